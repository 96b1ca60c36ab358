/*
 * Every test writes one record built by record(), whose cretDt is text, then scans with start and
 * end both set to the instant parsed from that text, and expects exactly one row carrying the
 * written columns. Each test uses its own ids, so rows left in the shared cluster by other tests
 * fall outside its scan.
 */
package com.kt.iot.reader.action.ec;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

/** Each ec_* table: a put, then a scan of the same instant and ids. */
public class ActionEcTest extends HBaseTestBase {

	/**
	 * Millisecond precision matters: the scan bounds below are this exact instant, so the put must
	 * turn the text into the same millisecond.
	 */
	private static final String CRET_DT = "2015-05-01 13:12:33.123";

	private static long instant() throws Exception {
		// Parsed with SimpleDateFormat in the JVM's default time zone, giving milliseconds since
		// the epoch.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(CRET_DT).getTime();
	}

	/**
	 * Fails unless the scan returned exactly one row, then hands that row back for column checks.
	 */
	private static Map<String, String> only(List<Map<String, String>> rows) {
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void overloadAdaptor() throws Exception {
		HConnection conn = ActionOverloadAdaptor.getConnection("localhost", port);
		try {
			ActionOverloadAdaptor.putOverloadAdaptor(conn, record("cretDt", CRET_DT, "commnAgntId", "A15",
					"sysDivCd", "SD", "sysTypeCd", "ST", "riTypeCd", "RT", "riId", "RI", "riAtribCd", "RA", "riAtribVal", "v15"));
			// Start equals end, so the range is one millisecond wide and includes both ends;
			// cretDt comes back as the same text that was put.
			Map<String, String> row = only(ActionOverloadAdaptor.scanOverloadAdatpor(conn, instant(), instant(), "A15", "SD", "ST", "RT", "RI", "RA", 10));
			assertEquals("v15", row.get("riAtribVal"));
			assertEquals(CRET_DT, row.get("cretDt"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void overloadTransaction() throws Exception {
		HConnection conn = ActionOverloadTransaction.getConnection("localhost", port);
		try {
			ActionOverloadTransaction.putOverloadAdaptor(conn, record("cretDt", CRET_DT, "commnAgntId", "A16",
					"transacRiTypeCd", "RT", "transacRiId", "RI", "transacRiAtribCd", "RA", "transacRiAtribVal", "v16"));
			// The scan takes the agent id and all three transac ids, and each of them is checked
			// again in the returned row.
			Map<String, String> row = only(ActionOverloadTransaction.scanOverloadTransaction(conn, instant(), instant(), "A16", "RT", "RI", "RA", 10));
			assertEquals("RT", row.get("transacRiTypeCd"));
			assertEquals("RI", row.get("transacRiId"));
			assertEquals("RA", row.get("transacRiAtribCd"));
			assertEquals("v16", row.get("transacRiAtribVal"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void errorCountingDetails() throws Exception {
		HConnection conn = ActionErrorCountDetails.getConnection("localhost", port);
		try {
			ActionErrorCountDetails.putErrorCountingDetails(conn, record("cretDt", CRET_DT, "modulName", "M17", "commnAgntId", "A17",
					"transacRiTypeCd", "RT", "transacRiId", "RI", "transacRiAtribCd", "RA", "transacRiAtribVal", "v17"));
			// The scan names only the module and agent, yet the transac columns written with them
			// still come back in the row.
			Map<String, String> row = only(ActionErrorCountDetails.scanErrorCountingDetails(conn, instant(), instant(), "M17", "A17", 10));
			assertEquals("RT", row.get("transacRiTypeCd"));
			assertEquals("RI", row.get("transacRiId"));
			assertEquals("RA", row.get("transacRiAtribCd"));
			assertEquals("v17", row.get("transacRiAtribVal"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void innerParsingFlow() throws Exception {
		HConnection conn = ActionInnerParsingFlow.getConnection("localhost", port);
		try {
			ActionInnerParsingFlow.putInnerParsingFlow(conn, record("cretDt", CRET_DT, "commnAgntId", "A18",
					"gwCnctId", "G18", "modulName", "M18", "dataDtlTxn", "d18"));
			// The agent, gateway and module ids written above are the values this scan is given.
			Map<String, String> row = only(ActionInnerParsingFlow.scanInnerParsingFlow(conn, instant(), instant(), "A18", "G18", "M18", 10));
			assertEquals("d18", row.get("dataDtlTxn"));
			assertEquals("G18", row.get("gwCnctId"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void packetModule() throws Exception {
		HConnection conn = ActionPacketModule.getConnection("localhost", port);
		try {
			ActionPacketModule.putPacketModule(conn, record("cretDt", CRET_DT, "packtDivCd", "P19",
					"connSrvrId", "C19", "sysId", "S19", "chId", "H19", "packtSeq", "q19"));
			// The boolean and the two -1 values are passed as they stand; the test only checks
			// that the one row comes back with its columns.
			Map<String, String> row = only(ActionPacketModule.scanPakcetModule(conn, "P19", instant(), instant(), "C19", "S19", "H19", false, 10, -1, -1));
			assertEquals("q19", row.get("packtSeq"));
			assertEquals("C19", row.get("connSrvrId"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void reworkModule() throws Exception {
		HConnection conn = ActionReworkModule.getConnection("localhost", port);
		try {
			ActionReworkModule.putPacketModule(conn, record("rsndCretDt", CRET_DT, "packtDivCd", "P20",
					"rsndConnSrvrId", "C20", "rsndPacktSeq", "q20", "roundKey", "r20"));
			// Rework rows carry their time in rsndCretDt rather than cretDt, and that text comes
			// back unchanged.
			Map<String, String> row = only(ActionReworkModule.scanReworkModule(conn, "P20", instant(), instant(), "C20", 10));
			assertEquals("q20", row.get("rsndPacktSeq"));
			assertEquals(CRET_DT, row.get("rsndCretDt"));
			assertEquals("r20", row.get("roundKey"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void sessionCreateDestory() throws Exception {
		HConnection conn = ActionSessionCreateDestory.getConnection("localhost", port);
		try {
			ActionSessionCreateDestory.putSessionCreateDestory(conn, record("cretDt", CRET_DT, "connSrvrId", "C21",
					"rcvSysId", "S21", "rcvChId", "H21", "sessnId", "n21"));
			// Connection server, receiving system and channel ids select the row, and sessnId is
			// read back from it.
			Map<String, String> row = only(ActionSessionCreateDestory.scanSessionCreateDestory(conn, instant(), instant(), "C21", "S21", "H21", 10));
			assertEquals("n21", row.get("sessnId"));
			assertEquals("H21", row.get("rcvChId"));
		} finally {
			conn.close();
		}
	}
}
