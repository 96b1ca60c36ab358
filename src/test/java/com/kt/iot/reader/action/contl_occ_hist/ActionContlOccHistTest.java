/*
 * Writes two control history rows through putContlOccHist and reads them back with
 * scanContlOccHist and getCount over the same device and times.
 */
package com.kt.iot.reader.action.contl_occ_hist;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionContlOccHistTest extends HBaseTestBase {

	@Test
	public void putRowsScanBackNewestFirstWithTheirKeyAndCount() throws Exception {
		HConnection conn = ActionContlOccHist.getConnection("localhost", port);
		try {
			for (long contlDt = 1000; contlDt <= 2000; contlDt += 1000) {
				Map<String, Object> values = new HashMap<String, Object>();
				// Given as a Long but read back below as the text "202", so the scan returns every
				// value as a String.
				values.put("svcTgtSeq", 202L);
				values.put("contlVal", "on" + contlDt);
				ActionContlOccHist.putContlOccHist(conn, "SVC", 202, 1, contlDt, values);
			}

			// Newest first: 2000 comes before 1000, and both range ends are included.
			List<Map<String, String>> rows = ActionContlOccHist.scanContlOccHist(conn, "SVC", 202, 1, 1000, 2000, 10);
			assertEquals(2, rows.size());
			assertEquals("on2000", rows.get(0).get("contlVal"));
			assertEquals("202", rows.get(0).get("svcTgtSeq"));
			// rowId holds the row key as text, equal to what makeRowKeyContlOccHist builds for the
			// newest time.
			assertEquals(ActionContlOccHist.makeRowKeyContlOccHist("SVC", 202, 1, 2000), rows.get(0).get("rowId"));
			assertEquals("on1000", rows.get(1).get("contlVal"));
			assertEquals(2, ActionContlOccHist.getCount(conn, "SVC", 202, 1, 1000, 2000));
			// a start time of 0 covers all history
			assertEquals(2, ActionContlOccHist.scanContlOccHist(conn, "SVC", 202, 1, 0, 2000, 10).size());
			assertEquals(2, ActionContlOccHist.getCount(conn, "SVC", 202, 1, 0, 2000));
		} finally {
			conn.close();
		}
	}
}
