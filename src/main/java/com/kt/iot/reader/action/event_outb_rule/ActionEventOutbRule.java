/*
 * Reads event outbreak rule records from the HBase table event_outb_rule for one rule sequence
 * over a time window. A connection from getConnection is passed to scanEventOutbRule and left open
 * for the caller. The scan builds start and stop keys with makeRowKeyEventOutbRule, reads the
 * range through StoreUtil.listScan, and turns each column map into a field map with
 * extractEventOutbRule. Time is stored in descending form, so endTm gives the smaller key and the
 * scan walks from endTm back toward startTm.
 */
package com.kt.iot.reader.action.event_outb_rule;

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

public class ActionEventOutbRule {

    final static String TABLE_NAME = "event_outb_rule";

    /**
     * Points the client at the given ZooKeeper quorum and port, with three retries for both HBase
     * and ZooKeeper. It then calls isMasterRunning as a probe. If the probe throws, the new
     * connection is closed before the exception is rethrown, so a failed call leaves nothing open.
     */
    public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {

        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", hbaseHost);
        conf.set("hbase.zookeeper.property.clientPort", hbasePort);
        conf.set("hbase.client.retries.number", "3");
        conf.set("zookeeper.recovery.retry", "3");

        HConnection conn = HConnectionManager.createConnection(conf);
        try {
            conn.isMasterRunning();
        } catch (Exception e) {
            conn.close();
            throw e;
        }

        return conn;
    }

    public static List scanEventOutbRule(HConnection conn, String ruleSeq, long startTm, long endTm, int maxRows) throws Exception {

        String startRow = makeRowKeyEventOutbRule(ruleSeq, endTm);
        // Because time enters the key as Long.MAX_VALUE minus the value, startTm - 1 yields a key
        // just past every row stamped startTm. Clamping at 0 keeps the stop time from going
        // negative when startTm is 0.
        String stopRow = makeRowKeyEventOutbRule(ruleSeq, Math.max(startTm - 1, 0));  // "-1" means exclusive

        List infos = new LinkedList();

        // This check runs after both keys are built, so a non-numeric ruleSeq fails with
        // NumberFormatException before maxRows is looked at. Only 1 to 9999 is accepted.
        if ( maxRows <=0 || maxRows >= 10000) {
            throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
        }

        List<Map<String, byte[]>> rows = StoreUtil.listScan(
                conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);

        for (Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {

            Map<String, byte[]> row = it.next();
            Map info = extractEventOutbRule(row);
            infos.add(info);
        }

        return infos;
    }

    /**
     * Every column is decoded as UTF-8 text except outbScopRads, which is read as a big-endian
     * int. The returned map therefore mixes String and Integer values. A column missing from the
     * row maps to null.
     */
    private static Map extractEventOutbRule(Map<String, byte[]> row) {

        Map info = new HashMap();
        info.put("evetOutbId", !row.containsKey("evetOutbId") ? null : Bytes.toString(row.get("evetOutbId")));
        info.put("uSvcEvetId", !row.containsKey("uSvcEvetId") ? null : Bytes.toString(row.get("uSvcEvetId")));
        info.put("evetId", !row.containsKey("evetId") ? null : Bytes.toString(row.get("evetId")));
        info.put("evetNm", !row.containsKey("evetNm") ? null : Bytes.toString(row.get("evetNm")));
        info.put("evetCntn", !row.containsKey("evetCntn") ? null : Bytes.toString(row.get("evetCntn")));
        info.put("evetGdCd", !row.containsKey("evetGdCd") ? null : Bytes.toString(row.get("evetGdCd")));
        info.put("evDivCd", !row.containsKey("evDivCd") ? null : Bytes.toString(row.get("evDivCd")));
        info.put("evDtlDivCd", !row.containsKey("evDtlDivCd") ? null : Bytes.toString(row.get("evDtlDivCd")));
        info.put("outbDtm", !row.containsKey("outbDtm") ? null : Bytes.toString(row.get("outbDtm")));
        info.put("clrYn", !row.containsKey("clrYn") ? null : Bytes.toString(row.get("clrYn")));
        info.put("cmpdEvetYn", !row.containsKey("cmpdEvetYn") ? null : Bytes.toString(row.get("cmpdEvetYn")));
        info.put("evetProcSt", !row.containsKey("evetProcSt") ? null : Bytes.toString(row.get("evetProcSt")));
        info.put("outbScopRads", !row.containsKey("outbScopRads") ? null : Bytes.toInt(row.get("outbScopRads")));
        info.put("outbPlac", !row.containsKey("outbPlac") ? null : Bytes.toString(row.get("outbPlac")));
        info.put("eotDtm", !row.containsKey("eotDtm") ? null : Bytes.toString(row.get("eotDtm")));
        info.put("eotYn", !row.containsKey("eotYn") ? null : Bytes.toString(row.get("eotYn")));
        info.put("clrDtm", !row.containsKey("clrDtm") ? null : Bytes.toString(row.get("clrDtm")));
        info.put("rprtRecpId", !row.containsKey("rprtRecpId") ? null : Bytes.toString(row.get("rprtRecpId")));
        info.put("eotKnd", !row.containsKey("eotKnd") ? null : Bytes.toString(row.get("eotKnd")));
        info.put("svcTgtSeq", !row.containsKey("svcTgtSeq") ? null : Bytes.toString(row.get("svcTgtSeq")));
        info.put("spotDevSeq", !row.containsKey("spotDevSeq") ? null : Bytes.toString(row.get("spotDevSeq")));
        info.put("msrDt", !row.containsKey("msrDt") ? null : Bytes.toString(row.get("msrDt")));
        info.put("ruleSeq", !row.containsKey("ruleSeq") ? null : Bytes.toString(row.get("ruleSeq")));
        info.put("occDt", !row.containsKey("occDt") ? null : Bytes.toString(row.get("occDt")));
        info.put("collectEventObj", !row.containsKey("collectEventObj") ? null : Bytes.toString(row.get("collectEventObj")));
        info.put("complexEventObj", !row.containsKey("complexEventObj") ? null : Bytes.toString(row.get("complexEventObj")));
        info.put("outBreakEventObj", !row.containsKey("outBreakEventObj") ? null : Bytes.toString(row.get("outBreakEventObj")));
        return info;
    }

    public static String makeRowKeyEventOutbRule(String ruleSeq, long tm) throws Exception {
        // Long.parseLong throws NumberFormatException on null or non-numeric input. The value is
        // zero-padded to 19 digits, so "42" becomes 0000000000000000042.
        String ruleSeqF = String.format("%019d", Long.parseLong(ruleSeq));

        // scramble rowkey
        String revRuleSeq = StringUtils.reverse(ruleSeqF);

        // For tm of 0 or more the difference is non-negative and fits 19 digits, so later times
        // sort first. For example, tm = 1000 gives 9223372036854774807.
        long desc_tm = Long.MAX_VALUE - tm;

        // The reversed sequence leads the key, so consecutive rule sequences begin with different
        // characters. For example, "42" at tm 1000 yields
        // 2400000000000000000-0000000000000000042-9223372036854774807.
        return String.format("%s-%s-%019d", revRuleSeq, ruleSeqF, desc_tm);
    }
}
