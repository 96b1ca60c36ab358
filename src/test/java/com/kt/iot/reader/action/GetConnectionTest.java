/*
 * Checks that each listed Action class has a public static getConnection(host, port) that opens an
 * open HBase connection to the shared test cluster, and that a port with no cluster makes the call
 * fail.
 */
package com.kt.iot.reader.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.kt.iot.reader.HBaseTestBase;
import com.kt.iot.reader.action.collect_event.ActionCollectEvent;
import com.kt.iot.reader.action.contl_occ_hist.ActionContlOccHist;
import com.kt.iot.reader.action.ec.*;
import com.kt.iot.reader.action.event_out.ActionEventOut;
import com.kt.iot.reader.action.event_outb.ActionEventOutb;
import com.kt.iot.reader.action.event_outb_rule.ActionEventOutbRule;
import com.kt.iot.reader.action.ext_req_hist.ActionExtReqHist;
import com.kt.iot.reader.action.log_event.ActionLogEvent;
import com.kt.iot.reader.action.log_event.ActionLogEventLogType;
import com.kt.iot.reader.action.log_event2.*;
import com.kt.iot.reader.action.workflow_outb_rule.ActionWorkflowOutbRule;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class GetConnectionTest extends HBaseTestBase {

	/**
	 * Twenty classes, called by reflection so one loop covers them; a class without a public
	 * getConnection(String, String) fails the test with NoSuchMethodException.
	 */
	private static final Class<?>[] ACTIONS = { ActionCollectEvent.class, ActionContlOccHist.class,
			ActionEventOut.class, ActionEventOutb.class, ActionEventOutbRule.class, ActionWorkflowOutbRule.class,
			ActionExtReqHist.class, ActionLogEvent.class, ActionLogEventLogType.class, ActionLogEventRcvdt.class,
			ActionLogEventRcvdtLogType.class, ActionLogEventOccdt.class, ActionLogEventOccdtLogType.class,
			ActionOverloadAdaptor.class, ActionOverloadTransaction.class, ActionErrorCountDetails.class,
			ActionInnerParsingFlow.class, ActionPacketModule.class, ActionReworkModule.class,
			ActionSessionCreateDestory.class };

	@Test
	public void everyActionClassConnectsToTheGivenCluster() throws Exception {
		for (Class<?> action : ACTIONS) {
			// The null receiver works only because getConnection is static; port is the shared
			// cluster's ZooKeeper port, set by the base class before any test runs.
			HConnection conn = (HConnection) action.getMethod("getConnection", String.class, String.class)
					.invoke(null, "localhost", port);
			assertFalse(action.getSimpleName(), conn.isClosed());
			conn.close();
		}
	}

	@Test
	public void aPortWithNoClusterFailsInGetConnection() {
		try {
			// Any Exception from connecting or closing counts as a pass, while the AssertionError
			// thrown by fail is not an Exception and so still fails the test.
			ActionCollectEvent.getConnection("localhost", "1").close();
			fail("connected to a port with no cluster");
		} catch (Exception expected) {
		}
	}
}
