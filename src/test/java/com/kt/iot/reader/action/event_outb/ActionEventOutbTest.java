/*
 * Seeds event_outb rows around the current time for two event ids, then checks that the scan, the
 * count and the last read keep to one id and to the time range.
 */
package com.kt.iot.reader.action.event_outb;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionEventOutbTest extends HBaseTestBase {

	@Test
	public void scansOneEventIdCountsAndReadsTheLastUpToNow() throws Exception {
		HConnection conn = ActionEventOutb.getConnection("localhost", port);
		long now = System.currentTimeMillis();
		try {
			// The row an hour ahead lies past the end time now, so it stays out of every check,
			// the last read included.
			for (long tm : new long[] { now - 2000, now - 1000, now + 3600000 }) {
				seed(conn, "event_outb", ActionEventOutb.makeRowKeyEventOutb("SVC", 204, 1, "EV1", tm),
						"evetId", "EV1", "outbDtm", String.valueOf(tm), "outbScopRads", 50);
			}
			// Same device and a time inside the range, but event id EV2, so it must not appear in
			// any EV1 result.
			seed(conn, "event_outb", ActionEventOutb.makeRowKeyEventOutb("SVC", 204, 1, "EV2", now - 500), "evetId", "EV2");

			List<Map<String, Object>> rows = ActionEventOutb.scanEventOutb(conn, "SVC", 204, 1, "EV1", now - 2000, now, 10);
			assertEquals(2, rows.size());
			assertEquals(String.valueOf(now - 1000), rows.get(0).get("outbDtm"));
			// Seeded as a 4-byte int, so the scan must decode it to Integer 50 for
			// assertEquals(Object, Object) to pass.
			assertEquals(50, rows.get(0).get("outbScopRads"));
			assertEquals(2, ActionEventOutb.getCount(conn, "SVC", 204, 1, "EV1", now - 2000, now));
			// a start time of 0 covers all history
			assertEquals(2, ActionEventOutb.scanEventOutb(conn, "SVC", 204, 1, "EV1", 0, now, 10).size());
			assertEquals(2, ActionEventOutb.getCount(conn, "SVC", 204, 1, "EV1", 0, now));

			Map<String, Object> last = ActionEventOutb.getEventOutbLast(conn, "SVC", 204, 1, "EV1");
			assertEquals(String.valueOf(now - 1000), last.get("outbDtm"));
		} finally {
			conn.close();
		}
	}
}
