/*
 * Writes one row for each of five request divisions with the same service, target, device and
 * time, and checks that each division's scan finds only its own row.
 */
package com.kt.iot.reader.action.ext_req_hist;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionExtReqHistTest extends HBaseTestBase {

	/**
	 * Each scan must return one row whose division, request, response and rowId all match that
	 * division, so a row from another division fails here.
	 */
	private static void assertOnly(String reqDiv, List<Map<String, String>> rows) throws Exception {
		assertEquals(reqDiv, 1, rows.size());
		assertEquals(reqDiv, rows.get(0).get("reqDiv"));
		assertEquals("req" + reqDiv, rows.get(0).get("requestObj"));
		assertEquals("res" + reqDiv, rows.get(0).get("responseObj"));
		// The division is the first argument of makeRowKeyExtReqHist, so the expected key differs
		// per division though all else is equal.
		assertEquals(ActionExtReqHist.makeRowKeyExtReqHist(reqDiv, "SVC", 208, 1, 1000), rows.get(0).get("rowId"));
	}

	@Test
	public void eachDivisionPutsAndScansItsOwnRows() throws Exception {
		HConnection conn = ActionExtReqHist.getConnection("localhost", port);
		try {
			ActionExtReqHist.putExtReqHist_CNTL(conn, "SVC", 208, 1, 1000, "reqCNTL", "resCNTL");
			ActionExtReqHist.putExtReqHist_CONF(conn, "SVC", 208, 1, 1000, "reqCONF", "resCONF");
			ActionExtReqHist.putExtReqHist_EXTE(conn, "SVC", 208, 1, 1000, "reqEXTE", "resEXTE");
			ActionExtReqHist.putExtReqHist_FIRM(conn, "SVC", 208, 1, 1000, "reqFIRM", "resFIRM");
			ActionExtReqHist.putExtReqHist_QURY(conn, "SVC", 208, 1, 1000, "reqQURY", "resQURY");

			// Start and end are both 1000, so the single written time is included at both ends.
			assertOnly("CNTL", ActionExtReqHist.scanExtReqHist_CNTL(conn, "SVC", 208, 1, 1000, 1000, 10));
			assertOnly("CONF", ActionExtReqHist.scanExtReqHist_CONF(conn, "SVC", 208, 1, 1000, 1000, 10));
			assertOnly("EXTE", ActionExtReqHist.scanExtReqHist_EXTE(conn, "SVC", 208, 1, 1000, 1000, 10));
			assertOnly("FIRM", ActionExtReqHist.scanExtReqHist_FIRM(conn, "SVC", 208, 1, 1000, 1000, 10));
			assertOnly("QURY", ActionExtReqHist.scanExtReqHist_QURY(conn, "SVC", 208, 1, 1000, 1000, 10));
			// a start time of 0 covers all history
			assertOnly("CNTL", ActionExtReqHist.scanExtReqHist_CNTL(conn, "SVC", 208, 1, 0, 1000, 10));
		} finally {
			conn.close();
		}
	}
}
