/*
 * Runs each command-line driver's main against the test cluster and checks what it prints or
 * writes. Rows are seeded, or put directly, at the ids and times each driver reads. Some drivers
 * write rows that are then checked with direct scans. A fresh connection is opened before every
 * test and closed after it.
 */
package com.kt.iot.reader.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kt.iot.reader.HBaseTestBase;
import com.kt.iot.reader.action.collect_event.ActionCollectEvent;
import com.kt.iot.reader.action.contl_occ_hist.ActionContlOccHist;
import com.kt.iot.reader.action.ec.ActionOverloadAdaptor;
import com.kt.iot.reader.action.event_out.ActionEventOut;
import com.kt.iot.reader.action.event_outb.ActionEventOutb;
import com.kt.iot.reader.action.ext_req_hist.ActionExtReqHist;
import com.kt.iot.reader.action.log_event.ActionLogEvent;
import com.kt.iot.reader.action.log_event.ActionLogEventLogType;
import com.kt.iot.reader.action.log_event2.ActionLogEventRcvdt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each driver's main run against the test cluster, on rows at the ids and times that it names. */
public class DriversTest extends HBaseTestBase {

	/**
	 * Turns the text timestamps the drivers use into epoch milliseconds for scan bounds and direct
	 * puts.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private HConnection conn;

	@Before
	public void connect() throws Exception {
		conn = ActionCollectEvent.getConnection("localhost", port);
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	/** What the driver's main prints, given the cluster's host and port and then args. */
	private static String run(Class<?> driver, String... args) throws Exception {
		// Host and port go first, so a driver's own arguments start at index 2. For example,
		// run(EventOutbScan.class, "31", "4", "EVB", "60") passes localhost, port, 31, 4, EVB, 60.
		String[] all = new String[args.length + 2];
		all[0] = "localhost";
		all[1] = port;
		System.arraycopy(args, 0, all, 2, args.length);
		// Keeps the real stream so the finally block can restore it even when main throws. Without
		// that, later tests would print into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The static main is called with a null receiver. The array is cast to Object so
			// reflection passes it as the single String[] argument rather than spreading it as
			// varargs.
			driver.getMethod("main", String[].class).invoke(null, (Object) all);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private static void assertPrinted(String expected, String printed) {
		// This is a substring check, so the expected text may sit anywhere in the output. On
		// failure, the message shows the full output.
		assertTrue("missing " + expected + " in:\n" + printed, printed.contains(expected));
	}

	@Test
	public void collectEventDrivers() throws Exception {
		// Two rows share an occurrence time but differ in event code and device seq. The scan
		// driver finds one row, and both latest-one drivers print the row with spotDevSeq 2.
		seed(conn, "collect_event", ActionCollectEvent.makeRowKeyCollectEvent("001HIT001", 1000001141, 1, 1434400000000L),
				"occDt", "1434400000000", "attributes", "{}");
		seed(conn, "collect_event", ActionCollectEvent.makeRowKeyCollectEvent("001HIT001", 2006, 2, 1434400000000L),
				"occDt", "1434400000000", "spotDevSeq", "2", "attributes", "{}");
		String scan = run(CollectEventScan.class);
		assertPrinted("row count ==================>1", scan);
		assertPrinted("[0]==>CollectEvent [", scan);
		assertPrinted("[0] latest one ===========>CollectEvent [", scan);
		// svcCode and svcTgtSeq were never seeded, so they print as null.
		assertPrinted("[0] latest one ===========>CollectEvent [svcCode=null, svcTgtSeq=null, spotDevSeq=2, occDt=1434400000000", run(CollectEventLast.class));
		assertPrinted("[0] latest one ===========>CollectEvent [svcCode=null, svcTgtSeq=null, spotDevSeq=2, occDt=1434400000000", run(CollectEventDevLast.class));
	}

	@Test
	public void contlOccHistDrivers() throws Exception {
		// ContlOccHistPut writes its own row. The scan below uses equal start and end times to
		// match exactly the parsed contlDt, and expects one row.
		run(ContlOccHistPut.class);
		long contlDt = FORMAT.parse("2015-14-21 12:14:51.040").getTime();
		List<Map<String, String>> put = ActionContlOccHist.scanContlOccHist(conn, "001HIT001", 104001, 1, contlDt, contlDt, 10);
		assertEquals(1, put.size());
		assertEquals("2015-14-21 12:14:51.040", put.get(0).get("contlDt"));

		// This row is put at the time and ids that ContlOccHistScan reads, and is recognised by
		// its contlVal in the output.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("contlVal", "scanned");
		ActionContlOccHist.putContlOccHist(conn, "001HIT001", 104001, 1, FORMAT.parse("2015-05-01 13:12:33.123").getTime(), values);
		assertPrinted("contlVal/scanned", run(ContlOccHistScan.class));
	}

	@Test
	public void eventOutAndEventOutbDrivers() throws Exception {
		long outbDtm = FORMAT.parse("2015-05-01 13:12:33.123").getTime();
		seed(conn, "event_out", ActionEventOut.makeRowKeyEventOut("001HIT001", 104001, 2, outbDtm), "devNm", "dev2", "attributes", "{}");
		seed(conn, "event_out", ActionEventOut.makeRowKeyEventOut("001HIT001", 104001, 3, outbDtm), "devNm", "dev3", "attributes", "{}");
		String eventOut = run(EventOutScan.class);
		assertPrinted("list size===========>2", eventOut);
		assertPrinted("devNm/dev3", eventOut);

		// Stamped five seconds before now rather than at a fixed date, so the row is recent when
		// the driver scans with 31, 4, EVB and 60.
		seed(conn, "event_outb", ActionEventOutb.makeRowKeyEventOutb("001AAA001", 31, 4, "EVB", System.currentTimeMillis() - 5000), "evetNm", "outbName");
		assertPrinted("evetNm=outbName", run(EventOutbScan.class, "31", "4", "EVB", "60"));
	}

	@Test
	public void extReqHistDrivers() throws Exception {
		run(ExtReqHistPut.class);
		long occDt = FORMAT.parse("2015-05-01 13:12:33.123").getTime();
		// Equal bounds select only the row at occDt. Widening the end by 999000 ms must yield 1000
		// rows, all written by ExtReqHistPut within that span.
		List<Map<String, String>> first = ActionExtReqHist.scanExtReqHist_CONF(conn, "001HIT001", 104001, 10, occDt, occDt, 10);
		assertEquals(1, first.size());
		assertEquals("2015-05-01 13:12:33.123", first.get(0).get("occDt"));
		assertEquals(1000, ActionExtReqHist.scanExtReqHist_CONF(conn, "001HIT001", 104001, 10, occDt, occDt + 999000, 9999).size());

		// Put at the ids and epoch time the scan driver reads, and recognised by its request
		// value.
		ActionExtReqHist.putExtReqHist_CONF(conn, "001PTL001", 8000000063L, 1, 1431419261000L, "ptlRequest", "ptlResponse");
		assertPrinted("requestObj=ptlRequest", run(ExtReqHistScan.class));
	}

	@Test
	public void logEventDrivers() throws Exception {
		// Seeded at the ids and time LogEventScan queries, so exactly one row is printed.
		seed(conn, "log_event", ActionLogEvent.makeRowKeyLogEvent("001HIT001", 1000000537L, 1, 1432200000000L, 1), "rcvDt", "weekRow", "attrs", "{}");
		String logEvent = run(LogEventScan.class);
		assertPrinted("row count ==================>1", logEvent);
		assertPrinted("rcvDt=weekRow", logEvent);

		// Stamped just before now, like the event_outb row, because LogEventLogTypeScan is not
		// given a fixed date.
		seed(conn, "log_event_logtype", ActionLogEventLogType.makeRowKeyLogEventLogType("104001", "1", System.currentTimeMillis() - 5000, 1),
				"rcvDt", "recentRow", "attrs", "{}");
		assertPrinted("rcvDt=recentRow", run(LogEventLogTypeScan.class));

		// One row at the ids and time LogEvent2Scan reads; its size line confirms the single
		// match.
		seed(conn, "log_event_rcvdt", ActionLogEventRcvdt.makeRowKeyLogEventRcvDt("001HIT001", 1000001141L, 1, 1434400000000L), "rcvDt", "rcvdtRow", "attrs", "{}");
		assertPrinted("list size===scanLogEventRcvdt========>1", run(LogEvent2Scan.class));
	}

	@Test
	public void overloadAdaptorDrivers() throws Exception {
		// Equal cretDt bounds plus every key part ending in 1 pick out the single row written by
		// OverloadAdaptorPut.
		run(OverloadAdaptorPut.class);
		long cretDt = FORMAT.parse("2015-14-21 12:14:51.040").getTime();
		List<Map<String, String>> put = ActionOverloadAdaptor.scanOverloadAdatpor(conn, cretDt, cretDt, "001HIT0011", "sysDivCd1", "sysTypeCd1", "riTypeCd1", "riId1", "riAtribCd1", 10);
		assertEquals(1, put.size());
		assertEquals("riAtribVal1", put.get(0).get("riAtribVal"));

		// These key parts lack the trailing 1, so OverloadAdaptorScan finds only this row, as the
		// size of 1 below confirms.
		ActionOverloadAdaptor.putOverloadAdaptor(conn, record("cretDt", "2015-14-21 12:14:51.040", "commnAgntId", "001HIT001",
				"sysDivCd", "sysDivCd", "sysTypeCd", "sysTypeCd", "riTypeCd", "riTypeCd", "riId", "riId",
				"riAtribCd", "riAtribCd", "riAtribVal", "scannedVal"));
		String scan = run(OverloadAdaptorScan.class);
		assertPrinted("list size===========>1", scan);
		assertPrinted("riAtribVal=scannedVal", scan);
	}
}
