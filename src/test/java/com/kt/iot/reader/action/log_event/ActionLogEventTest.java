/*
 * Seeds log_event and log_event_logtype rows by plain puts and checks capped scans, pages counted
 * from 1, and counts, all newest first.
 */
package com.kt.iot.reader.action.log_event;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;
import com.kt.iot.reader.vo.LogEvent;

import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionLogEventTest extends HBaseTestBase {

	@Test
	public void logEventScansPagesAndCountsNewestFirst() throws Exception {
		HConnection conn = ActionLogEvent.getConnection("localhost", port);
		try {
			for (long rcvDt = 1000; rcvDt <= 5000; rcvDt += 1000) {
				seed(conn, "log_event", ActionLogEvent.makeRowKeyLogEvent("SVC", 209, 1, rcvDt, 1),
						"rcvDt", String.valueOf(rcvDt), "devModelId", "M1", "attrs", "{\"k\":\"v" + rcvDt + "\"}");
			}

			// A cap of 3 over the five rows 1000 to 5000 keeps 5000, 4000 and 3000.
			List<LogEvent> rows = ActionLogEvent.scanLogEvent(conn, "SVC", 209, 1, 1000, 5000, 3);
			assertEquals(3, rows.size());
			assertEquals("5000", rows.get(0).rcvDt);
			// The attrs JSON text is expected back as a map.
			assertEquals("v5000", rows.get(0).attrs.get("k"));
			assertEquals("3000", rows.get(2).rcvDt);

			// Page 2 of size 2 skips 5000 and 4000 and returns 3000 and 2000; getCount ignores
			// paging and gives all 5.
			List<LogEvent> page = ActionLogEvent.scanLogEventWithPaging(conn, "SVC", 209, 1, 1000, 5000, 2, 2);
			assertEquals(2, page.size());
			assertEquals("3000", page.get(0).rcvDt);
			assertEquals("2000", page.get(1).rcvDt);
			assertEquals(5, ActionLogEvent.getCount(conn, "SVC", 209, 1, 1000, 5000));
		} finally {
			conn.close();
		}
	}

	@Test
	public void logTypeScansPagesAndCountsOneType() throws Exception {
		HConnection conn = ActionLogEventLogType.getConnection("localhost", port);
		try {
			for (long rcvDt = 1000; rcvDt <= 3000; rcvDt += 1000) {
				seed(conn, "log_event_logtype", ActionLogEventLogType.makeRowKeyLogEventLogType("SVC", "temp", rcvDt, 1),
						"rcvDt", String.valueOf(rcvDt), "attrs", "{}");
			}
			// A humid row at 2000 shares the service and the time range but not the type, so it
			// stays out of every temp result.
			seed(conn, "log_event_logtype", ActionLogEventLogType.makeRowKeyLogEventLogType("SVC", "humid", 2000, 1),
					"rcvDt", "2000", "attrs", "{}");

			List<LogEvent> rows = ActionLogEventLogType.scanLogEventLogType(conn, "SVC", "temp", 1000, 3000, 10);
			assertEquals(3, rows.size());
			assertEquals("3000", rows.get(0).rcvDt);
			// Three temp rows, page 2 of size 2: two are skipped and only 1000 is left.
			List<LogEvent> page = ActionLogEventLogType.scanLogEventLogTypeWithPaging(conn, "SVC", "temp", 1000, 3000, 2, 2);
			assertEquals(1, page.size());
			assertEquals("1000", page.get(0).rcvDt);
			assertEquals(3, ActionLogEventLogType.getCount(conn, "SVC", "temp", 1000, 3000));
		} finally {
			conn.close();
		}
	}
}
