/*
 * Reads log events for one service code, target and device from the HBase table named by
 * TABLE_NAME, within a time window. A caller first opens an HConnection with getConnection, then
 * passes it to scanLogEvent, scanLogEventWithPaging or getCount. Each of these builds its start
 * and stop keys with makeRowKeyLogEvent. The two scan methods share _scanLogEvent, which checks
 * the limit, hands the key range to StoreUtil and turns each returned row map into a LogEvent.
 */
package com.kt.iot.reader.action.log_event;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;
import com.kt.iot.reader.vo.LogEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A Single Action would be a unit of usecase
 *
 */
public class ActionLogEvent {

    final static String TABLE_NAME = "log_event";

    /**
     * 
     * @return HConnection
     */
    public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
        Configuration config = HBaseConfiguration.create();
        config.set("hbase.zookeeper.quorum", hbaseHost);
        config.set("hbase.zookeeper.property.clientPort", hbasePort);
        // Caps client retries and ZooKeeper recovery retries at 3 each for this connection.
        config.set("hbase.client.retries.number", "3");
        config.set("zookeeper.recovery.retry", "3");
        HConnection conn = HConnectionManager.createConnection(config);
        try {
            // Called only as a probe, so a bad quorum or port fails here. On failure the new
            // connection is closed before the exception is rethrown, so the caller gets either a
            // working connection or the exception.
            conn.isMasterRunning();
        } catch (Exception e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    public static List<LogEvent> scanLogEvent(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, int maxRows) throws Exception {
        return _scanLogEvent(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<LogEvent> scanLogEventWithPaging(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, int pageNumber, int pageSize) throws Exception {
        return _scanLogEvent(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, true, -1, pageNumber, pageSize);
    }
    
    private static List<LogEvent> _scanLogEvent(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, boolean isPaging, int maxRows, int pageNumber, int pageSize) throws Exception {
        // The key stores Long.MAX_VALUE minus the time, so later times sort first. That makes
        // endTm with sequence 0 the lower bound, and startTm with Integer.MAX_VALUE the upper
        // bound.
        String startRow = makeRowKeyLogEvent(svcCode, svcTgtSeq, spotDevSeq, endTm, 0);
        String stopRow = makeRowKeyLogEvent(svcCode, svcTgtSeq, spotDevSeq, startTm, Integer.MAX_VALUE);
        List<LogEvent> infos = new LinkedList<LogEvent>();

        List<Map<String, byte[]>> rows = null;
        if (isPaging) {
            // Paging accepts page numbers 1 to 99; pageSize is passed on without a range check
            // here.
            if (pageNumber <= 0 || pageNumber >= 100) {
                throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
            }

            rows = StoreUtil.listScanWithPaging(conn,TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), pageNumber, pageSize);
        } else {
            // Without paging, maxRows must lie between 1 and 99999.
            if (maxRows <= 0 || maxRows >= 100_000) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100000)");
            }
            
            rows = StoreUtil.listScan(conn,TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
        }

        for (Map<String, byte[]> row : rows) {
            // The attrs column holds JSON text. json-lib's JSONObject implements Map, which is
            // what allows the cast to the attribute map.
            Map<String, String> attrs = (Map<String, String>) JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            // Every other LogEvent field is the string form of the column with the same name, not
            // a value taken from the row key.
            infos.add(new LogEvent(Bytes.toString(row.get("svcCode")), 
                                    Bytes.toString(row.get("svcTgtSeq")), 
                                    Bytes.toString(row.get("spotDevSeq")), 
                                    Bytes.toString(row.get("devModelId")), 
                                    Bytes.toString(row.get("rcvDt")), 
                                    attrs));
        }
        return infos;
    }
    
    public static long getCount(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm) throws Exception {
        // Uses the same bounds as _scanLogEvent, but passes the keys to StoreUtil as strings
        // rather than byte arrays.
        String startRow = makeRowKeyLogEvent(svcCode, svcTgtSeq, spotDevSeq, endTm, 0);
        String stopRow = makeRowKeyLogEvent(svcCode, svcTgtSeq, spotDevSeq, startTm, Integer.MAX_VALUE);
        
        return StoreUtil.getCount(conn, TABLE_NAME, startRow, stopRow);
    }
    

    /**
     * rowKey = salt-svcCode-svcTgtSeq-spotDevSeq-(MAX - rcvDt)-rcvDtSeq
     * 
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param rcvDt
     * @param rcvDtSeq
     * @return String
     * @throws Exception 
     */
    public static String makeRowKeyLogEvent(String svcCode, long svcTgtSeq, long spotDevSeq, long rcvDt, int rcvDtSeq) throws Exception {

        //--rowKey 생성시 의도치 않은 로드분산 수행을 위한 pre-rowkey 생성
        String salt = StringUtils.reverse(String.format("%016x", (svcTgtSeq + "" + spotDevSeq).hashCode()));

        //--rcvDt를 거꾸로 배치
        long desc_rcvDt = (Long.MAX_VALUE - rcvDt);

        // Example: svcTgtSeq 1 and spotDevSeq 2 hash the text "12" to 1569, which is hex 621. That
        // is padded to 0000000000000621 and reversed to 1260000000000000, so the varying low
        // digits lead the key. With rcvDt 1000 the time field is 9223372036854774807. The fixed
        // zero-padded widths keep string order equal to numeric order for non-negative values.
        return String.format("%s-%s-%010d-%019d-%019d-%08d", salt, svcCode, svcTgtSeq, spotDevSeq, desc_rcvDt, rcvDtSeq);
        
    }
}
