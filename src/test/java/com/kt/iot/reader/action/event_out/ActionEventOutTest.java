/*
 * Seeds three event_out rows for one device with plain puts and checks the scan cap, newest-first
 * order, raw column values, rowId and count.
 */
package com.kt.iot.reader.action.event_out;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionEventOutTest extends HBaseTestBase {

	@Test
	public void scansNewestFirstWithinTheCapAndCounts() throws Exception {
		HConnection conn = ActionEventOut.getConnection("localhost", port);
		try {
			for (long outbDtm = 1000; outbDtm <= 3000; outbDtm += 1000) {
				// svcTgtSeq 203 keeps these keys apart from the other tests' rows in the shared
				// cluster.
				seed(conn, "event_out", ActionEventOut.makeRowKeyEventOut("SVC", 203, 1, outbDtm),
						"outbDtm", String.valueOf(outbDtm), "evetId", "EV", "attributes", "{\"a\":\"" + outbDtm + "\"}");
			}

			// The cap of 2 keeps 3000 and 2000 and drops 1000, which getCount still counts, giving
			// 3.
			List<Map<String, String>> rows = ActionEventOut.scanEventOut(conn, "SVC", 203, 1, 1000, 3000, 2);
			assertEquals(2, rows.size());
			assertEquals("3000", rows.get(0).get("outbDtm"));
			// attributes comes back as the stored JSON text, unparsed, because this scan returns a
			// map of Strings.
			assertEquals("{\"a\":\"3000\"}", rows.get(0).get("attributes"));
			assertEquals(ActionEventOut.makeRowKeyEventOut("SVC", 203, 1, 3000), rows.get(0).get("rowId"));
			assertEquals("2000", rows.get(1).get("outbDtm"));
			assertEquals(3, ActionEventOut.getCount(conn, "SVC", 203, 1, 1000, 3000));
			// a start time of 0 covers all history
			assertEquals(3, ActionEventOut.scanEventOut(conn, "SVC", 203, 1, 0, 3000, 10).size());
			assertEquals(3, ActionEventOut.getCount(conn, "SVC", 203, 1, 0, 3000));
		} finally {
			conn.close();
		}
	}
}
