/*
 * Seeds event_outb_rule rows for two rule sequences and checks that a scan of rule 205 returns
 * only its own rows, newest first, with the int column decoded.
 */
package com.kt.iot.reader.action.event_outb_rule;

import static org.junit.Assert.assertEquals;

import com.kt.iot.reader.HBaseTestBase;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.junit.Test;

public class ActionEventOutbRuleTest extends HBaseTestBase {

	@Test
	public void scansOneRuleNewestFirst() throws Exception {
		HConnection conn = ActionEventOutbRule.getConnection("localhost", port);
		try {
			for (long tm = 1000; tm <= 2000; tm += 1000) {
				seed(conn, "event_outb_rule", ActionEventOutbRule.makeRowKeyEventOutbRule("205", tm),
						"ruleSeq", "205", "outbDtm", String.valueOf(tm), "outbScopRads", 7);
			}
			// Rule 206 at 1500 falls inside the time range, so only the rule part of the key keeps
			// it out.
			seed(conn, "event_outb_rule", ActionEventOutbRule.makeRowKeyEventOutbRule("206", 1500), "ruleSeq", "206");

			List<Map<String, Object>> rows = ActionEventOutbRule.scanEventOutbRule(conn, "205", 1000, 2000, 10);
			assertEquals(2, rows.size());
			assertEquals("2000", rows.get(0).get("outbDtm"));
			// The 4-byte int seeded as 7 must come back as an Integer.
			assertEquals(7, rows.get(0).get("outbScopRads"));
			assertEquals("1000", rows.get(1).get("outbDtm"));
			// a start time of 0 covers all history
			assertEquals(2, ActionEventOutbRule.scanEventOutbRule(conn, "205", 0, 2000, 10).size());
		} finally {
			conn.close();
		}
	}
}
