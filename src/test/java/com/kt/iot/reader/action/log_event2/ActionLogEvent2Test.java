/*
 * Seeds the four log_event2 tables by plain puts, keyed with each Action's own row-key builder,
 * and reads them back as LogEvent2 objects. The rcvdt and occdt tests check the cap, newest-first
 * order and download variants; the logtype tests add scans by type alone and by type and time,
 * with rows of other types mixed in.
 */
package com.kt.iot.reader.action.log_event2;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;
import com.kt.iot.reader.vo.LogEvent2;

import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionLogEvent2Test extends HBaseTestBase {

	@Test
	public void rcvdtScansNewestFirstWithinTheCap() throws Exception {
		HConnection conn = ActionLogEventRcvdt.getConnection("localhost", port);
		try {
			for (long rcvDt = 1000; rcvDt <= 3000; rcvDt += 1000) {
				seed(conn, "log_event_rcvdt", ActionLogEventRcvdt.makeRowKeyLogEventRcvDt("SVC", 211, 1, rcvDt),
						"rcvDt", String.valueOf(rcvDt), "attrs", "{\"k\":\"v" + rcvDt + "\"}");
			}
			// A cap of 2 over 1000, 2000 and 3000 keeps the two newest.
			List<LogEvent2> rows = ActionLogEventRcvdt.scanLogEventRcvdt(conn, "SVC", 211, 1, 1000, 3000, 2);
			assertEquals(2, rows.size());
			assertEquals("3000", rows.get(0).rcvDt);
			assertEquals("v3000", rows.get(0).attrs.get("k"));
			// The download variant takes maxRows 100, which RangeLimitTest expects the page scan
			// scanLogEventRcvdt to refuse, and returns all three rows.
			assertEquals(3, ActionLogEventRcvdt.scanLogEventRcvdtForDownload(conn, "SVC", 211, 1, 1000, 3000, 100).size());
			// a start time of 0 covers all history
			assertEquals(3, ActionLogEventRcvdt.scanLogEventRcvdtForDownload(conn, "SVC", 211, 1, 0, 3000, 100).size());
		} finally {
			conn.close();
		}
	}

	@Test
	public void rcvdtLogTypeScansByTypeAndByTypeAndTime() throws Exception {
		HConnection conn = ActionLogEventRcvdtLogType.getConnection("localhost", port);
		try {
			for (long rcvDt = 1000; rcvDt <= 2000; rcvDt += 1000) {
				// logType is also stored as a column, which byType.get(1).logType reads back.
				seed(conn, "log_event_rcvdt_logtype", ActionLogEventRcvdtLogType.makeRowKeyLogEventRcvdtLogTypeRange("SVC", 212, 1, "temp", rcvDt),
						"rcvDt", String.valueOf(rcvDt), "logType", "temp", "attrs", "{}");
			}
			seed(conn, "log_event_rcvdt_logtype", ActionLogEventRcvdtLogType.makeRowKeyLogEventRcvdtLogTypeRange("SVC", 212, 1, "humid", 1500),
					"rcvDt", "1500", "logType", "humid", "attrs", "{}");
			// A type that begins with "temp" checks the type boundary: the temp scans below must
			// still return two rows, not three.
			seed(conn, "log_event_rcvdt_logtype", ActionLogEventRcvdtLogType.makeRowKeyLogEventRcvdtLogTypeRange("SVC", 212, 1, "temperatures", 1500),
					"rcvDt", "1500", "logType", "temperatures", "attrs", "{}");

			// Scans by type alone, with no time range, newest first: 2000 then 1000.
			List<LogEvent2> byType = ActionLogEventRcvdtLogType.scanLogEventRcvdtLogType(conn, "SVC", 212, 1, "temp", 10);
			assertEquals(2, byType.size());
			assertEquals("2000", byType.get(0).rcvDt);
			assertEquals("temp", byType.get(1).logType);
			assertEquals(2, ActionLogEventRcvdtLogType.scanLogEventRcvdtLogTypeForDownload(conn, "SVC", 212, 1, "temp", 1000).size());
			assertEquals(1, ActionLogEventRcvdtLogType.scanLogEventRcvdtLogType(conn, "SVC", 212, 1, "temperatures", 10).size());

			// Start and end both at 1000 pick exactly the 1000 row, so both ends are inclusive.
			List<LogEvent2> inRange = ActionLogEventRcvdtLogType.scanLogEventRcvdtLogTypeRange(conn, "SVC", 212, 1, "temp", 1000, 1000, 10);
			assertEquals(1, inRange.size());
			assertEquals("1000", inRange.get(0).rcvDt);
			// The humid row at 1500 is the only one of its type between 1000 and 2000, and the cap
			// of 1000 is far above it.
			assertEquals(1, ActionLogEventRcvdtLogType.scanLogEventRcvdtLogTypeRangeForDownload(conn, "SVC", 212, 1, "humid", 1000, 2000, 1000).size());
			// A start time of 0 reaches both temp rows, as it does for the other tables.
			assertEquals(2, ActionLogEventRcvdtLogType.scanLogEventRcvdtLogTypeRange(conn, "SVC", 212, 1, "temp", 0, 2000, 10).size());
		} finally {
			conn.close();
		}
	}

	@Test
	public void occdtScansNewestFirstWithinTheCap() throws Exception {
		HConnection conn = ActionLogEventOccdt.getConnection("localhost", port);
		try {
			for (long occDt = 1000; occDt <= 3000; occDt += 1000) {
				seed(conn, "log_event_occdt", ActionLogEventOccdt.makeRowKeyLogEventOccDt("SVC", 213, 1, occDt),
						"occDt", String.valueOf(occDt), "attrs", "{\"k\":\"v" + occDt + "\"}");
			}
			// Same cap behaviour as the rcvdt table, keyed on occDt instead of rcvDt.
			List<LogEvent2> rows = ActionLogEventOccdt.scanLogEventOccdt(conn, "SVC", 213, 1, 1000, 3000, 2);
			assertEquals(2, rows.size());
			assertEquals("3000", rows.get(0).occDt);
			assertEquals("v3000", rows.get(0).attrs.get("k"));
			assertEquals(3, ActionLogEventOccdt.scanLogEventOccdtForDownload(conn, "SVC", 213, 1, 1000, 3000, 100).size());
			// a start time of 0 covers all history
			assertEquals(3, ActionLogEventOccdt.scanLogEventOccdtForDownload(conn, "SVC", 213, 1, 0, 3000, 100).size());
		} finally {
			conn.close();
		}
	}

	@Test
	public void occdtLogTypeScansByTypeAndByTypeAndTime() throws Exception {
		HConnection conn = ActionLogEventOccdtLogType.getConnection("localhost", port);
		try {
			for (long occDt = 1000; occDt <= 2000; occDt += 1000) {
				seed(conn, "log_event_occdt_logtype", ActionLogEventOccdtLogType.makeRowKeyLogEventOccdtLogTypeRange("SVC", 214, 1, "temp", occDt),
						"occDt", String.valueOf(occDt), "logValue", "v" + occDt, "attrs", "{}");
			}
			// This humid row has no logValue column; only its presence in the count is checked.
			seed(conn, "log_event_occdt_logtype", ActionLogEventOccdtLogType.makeRowKeyLogEventOccdtLogTypeRange("SVC", 214, 1, "humid", 1500),
					"occDt", "1500", "attrs", "{}");
			seed(conn, "log_event_occdt_logtype", ActionLogEventOccdtLogType.makeRowKeyLogEventOccdtLogTypeRange("SVC", 214, 1, "temperatures", 1500),
					"occDt", "1500", "attrs", "{}");

			List<LogEvent2> byType = ActionLogEventOccdtLogType.scanLogEventOccdtLogType(conn, "SVC", 214, 1, "temp", 10);
			assertEquals(2, byType.size());
			assertEquals("2000", byType.get(0).occDt);
			// logValue is read into its own field of the older temp row.
			assertEquals("v1000", byType.get(1).logValue);
			// The download form by type returns the same two temp rows with a cap of 1000.
			assertEquals(2, ActionLogEventOccdtLogType.scanLogEventOccdtLogTypeForDownload(conn, "SVC", 214, 1, "temp", 1000).size());
			// Scanning the longer type returns its one row only, none of the temp rows.
			assertEquals(1, ActionLogEventOccdtLogType.scanLogEventOccdtLogType(conn, "SVC", 214, 1, "temperatures", 10).size());

			// A one-millisecond range at 2000 returns just that row.
			List<LogEvent2> inRange = ActionLogEventOccdtLogType.scanLogEventOccdtLogTypeRange(conn, "SVC", 214, 1, "temp", 2000, 2000, 10);
			assertEquals(1, inRange.size());
			assertEquals("2000", inRange.get(0).occDt);
			assertEquals(1, ActionLogEventOccdtLogType.scanLogEventOccdtLogTypeRangeForDownload(conn, "SVC", 214, 1, "humid", 1000, 2000, 1000).size());
			assertEquals(2, ActionLogEventOccdtLogType.scanLogEventOccdtLogTypeRange(conn, "SVC", 214, 1, "temp", 0, 2000, 10).size());
		} finally {
			conn.close();
		}
	}
}
