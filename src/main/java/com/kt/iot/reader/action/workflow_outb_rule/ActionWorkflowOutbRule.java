/*
 * Reads the workflow_outb_rule HBase table: opens a connection through a ZooKeeper quorum, builds
 * row keys from a rule sequence, event id and time, scans the rows between two such keys, and
 * turns each returned column map into a field map. The caller opens the connection with
 * getConnection, passes it to scanWorkflowOutbRule and must close it. Row keys hold time in
 * descending order, so ascending key order runs from newest to oldest.
 */
package com.kt.iot.reader.action.workflow_outb_rule;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;

public class ActionWorkflowOutbRule {
	static final String TABLE_NAME = "workflow_outb_rule";
	
	/**
	 * Points the client at the given ZooKeeper quorum and port. Client and ZooKeeper retries are
	 * both capped at three, so an unreachable cluster fails after a bounded number of attempts.
	 */
	public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
		
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", hbaseHost);
		conf.set("hbase.zookeeper.property.clientPort", hbasePort);
		conf.set("hbase.client.retries.number", "3");
		conf.set("zookeeper.recovery.retry", "3");
		
		HConnection conn = HConnectionManager.createConnection(conf);
		try {
			// isMasterRunning is called only to probe the cluster. On any failure the new
			// connection is closed before the exception is rethrown, so the caller never holds a
			// half-opened connection.
			conn.isMasterRunning();
		} catch (Exception e) {
			conn.close();
			throw e;
		}
		
		return conn;
		
	}
	
	/**
	 * Keys store time in descending order, so the newer bound endTm gives the start row and
	 * startTm-1 gives the stop row. For example, with startTm=1000 the stop key ends in MAX-999,
	 * and a row at tm=1000 (MAX-1000) sorts before it. The stop time stops at 0, because
	 * MAX-(-1) would overflow to a negative number.
	 */
	public static List scanWorkflowOutbRule(HConnection conn, String ruleSeq, String evetId, long startTm, long endTm, int maxRows) throws Exception {
		String startRow = ActionWorkflowOutbRule.makeRowKeyWorkflowOutbRule(ruleSeq, evetId, endTm);
		String stopRow = ActionWorkflowOutbRule.makeRowKeyWorkflowOutbRule(ruleSeq, evetId, Math.max(startTm - 1, 0));
		
		List infos = new LinkedList();
		// The range check runs after both keys are built, so a non-numeric ruleSeq fails with
		// NumberFormatException before maxRows is checked. The limits 0 and 10000 are themselves
		// rejected.
		if (maxRows <= 0 || maxRows >= 10000) {
			throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
		}
		// Bounds are passed as the UTF-8 bytes of the key strings, so the byte order of the keys
		// matches the string order built by makeRowKeyWorkflowOutbRule.
		List<Map<String,byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
		for (Map<String,byte[]> row:rows) {
			Map info = extractWorkflowOutbRule(row);
			infos.add(info);
		}
		
		return infos;
	}
	
	/**
	 * Copies a fixed set of 25 qualifiers out of a row. A missing qualifier still gets its key,
	 * mapped to null, so every result map has the same 25 keys. Qualifiers outside the list are
	 * dropped.
	 */
	private static Map extractWorkflowOutbRule(Map<String,byte[]> row) {
		
		Map result = new HashMap();
		result.put("evetOutbId", !row.containsKey("evetOutbId") ? null : Bytes.toString(row.get("evetOutbId")));
		result.put("uSvcEvetId", !row.containsKey("uSvcEvetId") ? null : Bytes.toString(row.get("uSvcEvetId")));
		result.put("evetId", !row.containsKey("evetId") ? null : Bytes.toString(row.get("evetId")));
		result.put("evetNm", !row.containsKey("evetNm") ? null : Bytes.toString(row.get("evetNm")));
		result.put("evetCntn", !row.containsKey("evetCntn") ? null : Bytes.toString(row.get("evetCntn")));
		result.put("evetGdCd", !row.containsKey("evetGdCd") ? null : Bytes.toString(row.get("evetGdCd")));
		result.put("evDivCd", !row.containsKey("evDivCd") ? null : Bytes.toString(row.get("evDivCd")));
		result.put("evDtlDivCd", !row.containsKey("evDtlDivCd") ? null : Bytes.toString(row.get("evDtlDivCd")));
		result.put("outbDtm", !row.containsKey("outbDtm") ? null : Bytes.toString(row.get("outbDtm")));
		result.put("clrYn", !row.containsKey("clrYn") ? null : Bytes.toString(row.get("clrYn")));
		result.put("cmpdEvetYn", !row.containsKey("cmpdEvetYn") ? null : Bytes.toString(row.get("cmpdEvetYn")));
		result.put("evetProcSt", !row.containsKey("evetProcSt") ? null : Bytes.toString(row.get("evetProcSt")));
		// outbScopRads is the only field decoded as a number, read as a big-endian 4-byte int.
		// Every other value is decoded as a UTF-8 string.
		result.put("outbScopRads", !row.containsKey("outbScopRads") ? null : Bytes.toInt(row.get("outbScopRads")));
		result.put("outbPlac", !row.containsKey("outbPlac") ? null : Bytes.toString(row.get("outbPlac")));
		result.put("eotDtm", !row.containsKey("eotDtm") ? null : Bytes.toString(row.get("eotDtm")));
		result.put("eotYn", !row.containsKey("eotYn") ? null : Bytes.toString(row.get("eotYn")));
		result.put("clrDtm", !row.containsKey("clrDtm") ? null : Bytes.toString(row.get("clrDtm")));
		result.put("rprtRecpId", !row.containsKey("rprtRecpId") ? null : Bytes.toString(row.get("rprtRecpId")));
		result.put("eotKnd", !row.containsKey("eotKnd") ? null : Bytes.toString(row.get("eotKnd")));
		result.put("svcTgtSeq", !row.containsKey("svcTgtSeq") ? null : Bytes.toString(row.get("svcTgtSeq")));
		result.put("spotDevSeq", !row.containsKey("spotDevSeq") ? null : Bytes.toString(row.get("spotDevSeq")));
		result.put("msrDt", !row.containsKey("msrDt") ? null : Bytes.toString(row.get("msrDt")));
		
		result.put("ruleSeq", !row.containsKey("ruleSeq") ? null : Bytes.toString(row.get("ruleSeq")));
		result.put("evetActScrtId", !row.containsKey("evetActScrtId") ? null : Bytes.toString(row.get("evetActScrtId")));
		result.put("eventActionObj", !row.containsKey("eventActionObj") ? null : Bytes.toString(row.get("eventActionObj")));
		
		return result;
	}
	
	// row key: reversed padded ruleSeq - padded ruleSeq - evetId - descending time
	public static String makeRowKeyWorkflowOutbRule(String ruleSeq, String evetId, long tm) throws Exception {
		// Pads ruleSeq to 19 digits, so "123" becomes 0000000000000000123, and its reversed copy
		// 3210000000000000000 leads the key. Sequences that differ only in their last digit
		// therefore already differ in the first key character. Long.parseLong throws on null or
		// non-numeric input.
		String ruleSeqF = String.format("%019d", Long.parseLong(ruleSeq));
		String revRuleSeq = StringUtils.reverse(ruleSeqF);
		// For tm of 0 or more, MAX_VALUE - tm is non-negative and at most 19 digits. %019d then
		// gives fixed-width text whose string order is the reverse of time order: tm=1000 gives
		// 9223372036854774807.
		long desc_tm = Long.MAX_VALUE - tm;
		return String.format("%s-%s-%s-%019d", revRuleSeq, ruleSeqF, evetId, desc_tm);
	}
}
