/*
 * Writes rows into workflow_outb_rule through the shared test base and checks how
 * scanWorkflowOutbRule filters them. The scan must keep only one rule and event, stay within a
 * time window, and return rows newest first.
 */
package com.kt.iot.reader.action.workflow_outb_rule;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionWorkflowOutbRuleTest extends HBaseTestBase {

	@Test
	public void scansOneRuleAndEventNewestFirst() throws Exception {
		HConnection conn = ActionWorkflowOutbRule.getConnection("localhost", port);
		try {
			// Seeds event EV at times 1000 and 2000, so both rows fall inside the 1000 to 2000
			// window scanned below.
			for (long tm = 1000; tm <= 2000; tm += 1000) {
				seed(conn, "workflow_outb_rule", ActionWorkflowOutbRule.makeRowKeyWorkflowOutbRule("207", "EV", tm),
						"evetActScrtId", "act" + tm, "outbScopRads", 9);
			}
			// An EW row at 1500 lies inside the window but under another event, so a count of two
			// shows the scan keeps to EV.
			seed(conn, "workflow_outb_rule", ActionWorkflowOutbRule.makeRowKeyWorkflowOutbRule("207", "EW", 1500), "evetId", "EW");

			List<Map<String, Object>> rows = ActionWorkflowOutbRule.scanWorkflowOutbRule(conn, "207", "EV", 1000, 2000, 10);
			assertEquals(2, rows.size());
			// Row 0 is the one stamped 2000, and its outbScopRads reads back equal to the integer
			// 9.
			assertEquals("act2000", rows.get(0).get("evetActScrtId"));
			assertEquals(9, rows.get(0).get("outbScopRads"));
			assertEquals("act1000", rows.get(1).get("evetActScrtId"));
			// a start time of 0 covers all history
			assertEquals(2, ActionWorkflowOutbRule.scanWorkflowOutbRule(conn, "207", "EV", 0, 2000, 10).size());
		} finally {
			conn.close();
		}
	}
}
