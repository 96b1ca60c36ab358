/*
 * Calls several Action scans with a null connection and one bad limit or page number each, and
 * passes only if every call ends in NotProperRangeException.
 */
package com.kt.iot.reader.action;

import static org.junit.Assert.fail;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.action.collect_event.ActionCollectEvent;
import com.kt.iot.reader.action.ec.ActionOverloadAdaptor;
import com.kt.iot.reader.action.event_outb_rule.ActionEventOutbRule;
import com.kt.iot.reader.action.log_event.ActionLogEvent;
import com.kt.iot.reader.action.log_event2.ActionLogEventOccdtLogType;
import com.kt.iot.reader.action.log_event2.ActionLogEventRcvdt;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Out-of-range limits throw NotProperRangeException before any scan: the calls get no connection,
 * so a scan would fail otherwise.
 */
public class RangeLimitTest {

	/**
	 * Only NotProperRangeException is caught: a NullPointerException or any other failure from
	 * reaching the null connection propagates and fails the test, as does a call that returns
	 * normally.
	 */
	private static void assertRejected(String what, Callable<?> scan) throws Exception {
		try {
			scan.call();
			fail(what + " was accepted");
		} catch (NotProperRangeException expected) {
		}
	}

	@Test
	public void outOfRangeLimitsAreRejectedBeforeAnyScan() throws Exception {
		assertRejected("maxRows 0", () -> ActionCollectEvent.scanCollectEvent(null, "S", 1, 1, 0, 1, 0));
		assertRejected("maxRows 10000", () -> ActionOverloadAdaptor.scanOverloadAdatpor(null, 0, 1, "a", "b", "c", "d", "e", "f", 10000));
		assertRejected("maxRows 10000 of a rule", () -> ActionEventOutbRule.scanEventOutbRule(null, "1", 1, 2, 10000));
		assertRejected("log_event maxRows 100000", () -> ActionLogEvent.scanLogEvent(null, "S", 1, 1, 0, 1, 100000));
		assertRejected("pageNumber 0", () -> ActionLogEvent.scanLogEventWithPaging(null, "S", 1, 1, 0, 1, 0, 10));
		assertRejected("pageNumber 100", () -> ActionLogEvent.scanLogEventWithPaging(null, "S", 1, 1, 0, 1, 100, 10));
		// The same maxRows 100 that the download variant accepts in ActionLogEvent2Test is refused
		// by this page scan, so the two variants keep different caps.
		assertRejected("PAGE maxRows 100", () -> ActionLogEventRcvdt.scanLogEventRcvdt(null, "S", 1, 1, 1, 2, 100));
		assertRejected("DOWNLOAD maxRows 100000", () -> ActionLogEventRcvdt.scanLogEventRcvdtForDownload(null, "S", 1, 1, 1, 2, 100000));
		// A final argument of "OTHER" with maxRows 50 must be refused as well.
		assertRejected("other limit maxRows 50", () -> ActionLogEventOccdtLogType._scanLogEventOccdtLogTypeRange(null, "S", 1, 1, "t", 1, 2, 50, "OTHER"));
	}
}
