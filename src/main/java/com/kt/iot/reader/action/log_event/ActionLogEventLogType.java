/*
 * Reads log events for one service code and log type from the HBase table named by TABLE_NAME,
 * within a time window; no device appears in the key. getConnection opens the HConnection that
 * scanLogEventLogType, scanLogEventLogTypeWithPaging and getCount then take. Each builds its start
 * and stop keys through makeRowKeyLogEventLogType. The two scan methods share
 * _scanLogEventLogType, which checks the limit, asks StoreUtil for the rows and maps each one to a
 * LogEvent.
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
public class ActionLogEventLogType {

    /**
     * Read by both _scanLogEventLogType and getCount, so scans and counts cover the same table.
     */
    final static String TABLE_NAME = "log_event_logtype";

    /**
     * 
     * @return HConnection
     */
    public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
        Configuration config = HBaseConfiguration.create();
        config.set("hbase.zookeeper.quorum", hbaseHost);
        config.set("hbase.zookeeper.property.clientPort", hbasePort);
        config.set("hbase.client.retries.number", "3");
        config.set("zookeeper.recovery.retry", "3");
        HConnection conn = HConnectionManager.createConnection(config);
        try {
            // Used only as a probe. A failure closes the fresh connection and rethrows, so callers
            // receive either a live connection or the exception.
            conn.isMasterRunning();
        } catch (Exception e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    public static List<LogEvent> scanLogEventLogType(HConnection conn, String svcCode, String logType, long startTm, long endTm, int maxRows) throws Exception {
        return _scanLogEventLogType(conn, svcCode, logType, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<LogEvent> scanLogEventLogTypeWithPaging(HConnection conn, String svcCode, String logType, long startTm, long endTm, int pageNumber, int pageSize) throws Exception {
        return _scanLogEventLogType(conn, svcCode, logType, startTm, endTm, true, -1, pageNumber, pageSize);
    }
    
    private static List<LogEvent> _scanLogEventLogType(HConnection conn, String svcCode, String logType, long startTm, long endTm, boolean isPaging, int maxRows, int pageNumber, int pageSize) throws Exception {
        // Later times give smaller keys, so endTm with sequence 0 is the lower bound and startTm
        // with Integer.MAX_VALUE is the upper one. The logType argument becomes the key's
        // logValue.
        String startRow = makeRowKeyLogEventLogType(svcCode, logType, endTm, 0);
        String stopRow = makeRowKeyLogEventLogType(svcCode, logType, startTm, Integer.MAX_VALUE);
        List<LogEvent> infos = new LinkedList<LogEvent>();

        List<Map<String, byte[]>> rows = null;
        if (isPaging) {
            // Only page numbers 1 to 99 are accepted; pageSize is not range-checked here.
            if (pageNumber <= 0 || pageNumber >= 100) {
                throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
            }

            rows = StoreUtil.listScanWithPaging(conn,TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), pageNumber, pageSize);
        } else {
            // Without paging, maxRows must be from 1 to 99999.
            if (maxRows <= 0 || maxRows >= 100_000) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100000)");
            }
            
            rows = StoreUtil.listScan(conn,TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
        }

        for (Map<String, byte[]> row : rows) {
            // attrs is JSON text that json-lib parses into a JSONObject, which is a Map and so can
            // be cast. The remaining LogEvent fields come from columns of the same name, not from
            // the key.
            Map<String, String> attrs = (Map<String, String>) JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            infos.add(new LogEvent(Bytes.toString(row.get("svcCode")), 
                                    Bytes.toString(row.get("svcTgtSeq")), 
                                    Bytes.toString(row.get("spotDevSeq")), 
                                    Bytes.toString(row.get("devModelId")), 
                                    Bytes.toString(row.get("rcvDt")), 
                                    attrs));
        }
        return infos;
    }
    
    public static long getCount(HConnection conn, String svcCode, String logType, long startTm, long endTm) throws Exception {
        // Uses the same bounds as the scans, handed to StoreUtil as strings.
        String startRow = makeRowKeyLogEventLogType(svcCode, logType, endTm, 0);
        String stopRow = makeRowKeyLogEventLogType(svcCode, logType, startTm, Integer.MAX_VALUE);
        
        return StoreUtil.getCount(conn, TABLE_NAME, startRow, stopRow);
    }
    

    /**
     * rowKey = salt-svcCode-logType(12)-(MAX - rcvDt)-rcvDtSeq
     * 
     * @param svcCode
     * @param logValue
     * @param rcvDt
     * @param rcvDtSeq
     * @return String
     * @throws Exception 
     */
    public static String makeRowKeyLogEventLogType(String svcCode, String logValue, long rcvDt, int rcvDtSeq) throws Exception {
        //--rowKey 생성시 의도치 않은 로드분산 수행을 위한 pre-rowkey 생성
        String salt = StringUtils.reverse(String.format("%016x", (svcCode + logValue).hashCode()));

        // logType을 12자로 맞춤(초과분은 자르고 부족분은 'a'로 채움)
        String logTypeF = "";
        // Example: "temp" becomes tempaaaaaaaa and "temperature_high" is cut to temperature_. The
        // field is therefore always 12 characters, so for a given svcCode the time field starts at
        // a fixed offset.
        if (logValue.length() > 12) {
            logTypeF = logValue.substring(0, 12);
        } else {
            logTypeF = StringUtils.rightPad(logValue, 12, "a");
        }
        
        //--rcvDt를 거꾸로 배치
        long desc_rcvDt = (Long.MAX_VALUE - rcvDt);

        // The salt hashes svcCode joined to the full, untrimmed logValue. For example, svcCode "A"
        // with logValue "B" hashes "AB" to 2081, which is hex 821, and gives the salt
        // 1280000000000000. With rcvDt 1000 the time field is 9223372036854774807, and %08d pads a
        // sequence of 5 to 00000005.
        return String.format("%s-%s-%s-%019d-%08d", salt, svcCode, logTypeF, desc_rcvDt, rcvDtSeq);
    }
}
