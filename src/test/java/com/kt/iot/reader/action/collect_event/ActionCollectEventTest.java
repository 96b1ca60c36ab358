/*
 * Seeds collect_event rows through the Action's own row-key builder, then checks that range scans
 * come back newest first as CollectEvent objects, that counts match, and that the latest read
 * returns one row.
 */
package com.kt.iot.reader.action.collect_event;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;
import com.kt.iot.reader.vo.CollectEvent;

import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionCollectEventTest extends HBaseTestBase {

	/**
	 * Every column is stored as text; attributes is JSON text that the scan is expected to turn
	 * into a map.
	 */
	private static void seedEvent(HConnection conn, long spotDevSeq, long occDt) throws Exception {
		seed(conn, "collect_event", ActionCollectEvent.makeRowKeyCollectEvent("SVC", 201, spotDevSeq, occDt),
				"svcCode", "SVC", "svcTgtSeq", "201", "spotDevSeq", String.valueOf(spotDevSeq),
				"occDt", String.valueOf(occDt), "attributes", "{\"temp\":\"t" + occDt + "\"}");
	}

	@Test
	public void scansNewestFirstCountsAndReadsTheDevicesLatest() throws Exception {
		HConnection conn = ActionCollectEvent.getConnection("localhost", port);
		try {
			seedEvent(conn, 7, 1000);
			seedEvent(conn, 7, 2000);
			seedEvent(conn, 7, 3000);
			// Device 8's row at 9000 lies outside device 7's key range and must not show in any
			// result below; svcTgtSeq 201 is used only by this test in the shared cluster.
			seedEvent(conn, 8, 9000);

			// Both ends are inclusive: 1000 to 3000 holds three rows, and the cap of 2 keeps 3000
			// and 2000.
			List<CollectEvent> rows = ActionCollectEvent.scanCollectEvent(conn, "SVC", 201, 7, 1000, 3000, 2);
			assertEquals(2, rows.size());
			assertEquals("3000", rows.get(0).occDt);
			assertEquals("2000", rows.get(1).occDt);
			assertEquals("t3000", rows.get(0).attributes.get("temp"));
			assertEquals(3, ActionCollectEvent.getCount(conn, "SVC", 201, 7, 1000, 3000));
			// a start time of 0 covers all history
			assertEquals(3, ActionCollectEvent.scanCollectEvent(conn, "SVC", 201, 7, 0, 3000, 10).size());
			assertEquals(3, ActionCollectEvent.getCount(conn, "SVC", 201, 7, 0, 3000));

			List<CollectEvent> latest = ActionCollectEvent.getCollectEventLatest(conn, "SVC", 201, 7);
			assertEquals(1, latest.size());
			assertEquals("3000", latest.get(0).occDt);
			assertEquals("7", latest.get(0).spotDevSeq);
		} finally {
			conn.close();
		}
	}
}
