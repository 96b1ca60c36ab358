package com.kt.iot.reader.action.log_event2;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;
import com.kt.iot.reader.vo.LogEvent2;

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
 *  
 * log_event2에 대한 Action Class 
 */
public class ActionLogEventOccdtLogType {

    final static String TABLE_NAME = "log_event_occdt_logtype";
    
    /**
     * 
     * @return HConnection
     */
    public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
        // A new connection is built on every call, and closing it is up to the caller. Retries are
        // capped at 3 for both the client and ZooKeeper.
        Configuration config = HBaseConfiguration.create();
        config.set("hbase.zookeeper.quorum", hbaseHost);
        config.set("hbase.zookeeper.property.clientPort", hbasePort);
        config.set("hbase.client.retries.number", "3");
        config.set("zookeeper.recovery.retry", "3");
        HConnection conn = HConnectionManager.createConnection(config);
        // The master is contacted here, so a wrong host or port throws from this method.
        try {
            conn.isMasterRunning();
        } catch (Exception e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * 서비스대상단말유형로그 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdtLogType(HConnection conn, String svcCode, long svcTgtSeq, 
            long spotDevSeq, String logType, int maxRows) throws Exception {
        return _scanLogEventOccdtLogType(conn, svcCode, svcTgtSeq, spotDevSeq, logType, maxRows, "PAGE");
    }

    /**
     * 다운로드용 서비스대상단말로그유형 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdtLogTypeForDownload(HConnection conn, String svcCode, long svcTgtSeq, 
            long spotDevSeq, String logType, int maxRows) throws Exception {
        return _scanLogEventOccdtLogType(conn, svcCode, svcTgtSeq, spotDevSeq, logType, maxRows, "DOWNLOAD");
    }
    
    /**
     * 서비스대상단말로그유형 스캔처리  
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param maxRows
     * @param limitType: "PAGE" or "DOWNLOAD" 
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> _scanLogEventOccdtLogType(HConnection conn, String svcCode, long svcTgtSeq, 
                                                            long spotDevSeq, String logType, int maxRows, 
                                                            final String limitType) throws Exception {
        
        // A key with no time part is a prefix of every key for that log type that carries a time.
        // Starting here therefore begins at that type's newest row.
        String startRow = makeRowKeyLogEventOccdtLogType(svcCode, svcTgtSeq, spotDevSeq, logType);
        // The "~" is appended after padding, so "temp" gives start tempaaaaaaaa and stop
        // tempaaaaaaaa~. '~' sorts above '-', so every time stored for the type falls in range,
        // and no other type's field, "temperature" among them, does.
        String stopRow = startRow + "~";
        List<LogEvent2> infos = new LinkedList<LogEvent2>();

        List<Map<String, byte[]>> rows = null;
        
        // PAGE accepts 1 to 99 rows and DOWNLOAD 1 to 99,999. Every other limitType string is held
        // to 1 to 49.
        if (limitType.equals("PAGE")) {
            if (maxRows <= 0 || maxRows >= 100) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100)"); 
            }
        } else if (limitType.equals("DOWNLOAD")) {
            if (maxRows <= 0 || maxRows >= 100_000) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100000)"); 
            }
        } else {
            if (maxRows <= 0 || maxRows >= 50) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 50)");
            }
        }

        rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);   
         
        for (Map<String, byte[]> row : rows) {
            
            Map<String, Object> attrs = (Map<String, Object>) JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            // Absent columns are passed on as null. Unlike the occDt-only table, logType and
            // logValue come from the row.
            infos.add(new LogEvent2(row.get("svcCode")==null?null:Bytes.toString(row.get("svcCode")), 
                                    row.get("svcTgtSeq")==null?null:Bytes.toString(row.get("svcTgtSeq")), 
                                    row.get("spotDevSeq")==null?null:Bytes.toString(row.get("spotDevSeq")), 
                                    row.get("devModelId")==null?null:Bytes.toString(row.get("devModelId")), 
                                    null, 
                                    null,
                                    row.get("occDt")==null?null:Bytes.toString(row.get("occDt")), 
                                    row.get("occDtSeq")==null?null:Bytes.toString(row.get("occDtSeq")), 
                                    attrs, 
                                    row.get("logType")==null?null:Bytes.toString(row.get("logType")),
                                    row.get("logValue")==null?null:Bytes.toString(row.get("logValue"))));
        }

        return infos;
    }
    
    /**
     * 서비스대상단말로그유형Range 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param startTm
     * @param endTm
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdtLogTypeRange(HConnection conn, String svcCode, long svcTgtSeq, 
            long spotDevSeq, String logType, long startTm, long endTm, int maxRows) throws Exception {
        return _scanLogEventOccdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, startTm, endTm, maxRows, "PAGE");
    }

    /**
     * 다운로드용 서비스대상단말로그유형Range 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param startTm
     * @param endTm
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdtLogTypeRangeForDownload(HConnection conn, String svcCode, long svcTgtSeq, 
            long spotDevSeq, String logType, long startTm, long endTm, int maxRows) throws Exception {
        return _scanLogEventOccdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, startTm, endTm, maxRows, "DOWNLOAD");
    }
    
    /**
     * 서비스대상단말로그유형Range 스캔처리  
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param startTm
     * @param endTm
     * @param maxRows
     * @param limitType: "PAGE" or "DOWNLOAD" 
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> _scanLogEventOccdtLogTypeRange(HConnection conn, String svcCode, long svcTgtSeq, 
                                                        long spotDevSeq, String logType, long startTm, long endTm, 
                                                        int maxRows, final String limitType) throws Exception {
        // This table shares its keys with the builder without a time part. The time part is
        // Long.MAX_VALUE minus occDt, so endTm gives the start row and results run newest first
        // within one log type.
        String startRow = makeRowKeyLogEventOccdtLogTypeRange(svcCode, svcTgtSeq, spotDevSeq, logType, endTm);
        // With an exclusive stop row, startTm - 1 pushes the stop key one above startTm's key,
        // which keeps rows at exactly startTm. For startTm 1000 the row key holds
        // 9223372036854774807 and the stop row 9223372036854774808.
        String stopRow = makeRowKeyLogEventOccdtLogTypeRange(svcCode, svcTgtSeq, spotDevSeq, logType, Math.max(startTm - 1, 0));
        List<LogEvent2> infos = new LinkedList<LogEvent2>();

        List<Map<String, byte[]>> rows = null;
        
        // The limits match the other scans: 1 to 99 for PAGE, 1 to 99,999 for DOWNLOAD and 1 to 49
        // for anything else.
        if (limitType.equals("PAGE")) {
            if (maxRows <= 0 || maxRows >= 100) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100)"); 
            }
        } else if (limitType.equals("DOWNLOAD")) {
            if (maxRows <= 0 || maxRows >= 100_000) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100000)"); 
            }
        } else {
            if (maxRows <= 0 || maxRows >= 50) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 50)");
            }
        }

        rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);   
         
        for (Map<String, byte[]> row : rows) {
            // A null column yields a null field. All eleven LogEvent2 arguments keep the same
            // order as in the other scan.
            Map<String, Object> attrs = (Map<String, Object>) JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            infos.add(new LogEvent2(row.get("svcCode")==null?null:Bytes.toString(row.get("svcCode")), 
                                    row.get("svcTgtSeq")==null?null:Bytes.toString(row.get("svcTgtSeq")), 
                                    row.get("spotDevSeq")==null?null:Bytes.toString(row.get("spotDevSeq")), 
                                    row.get("devModelId")==null?null:Bytes.toString(row.get("devModelId")), 
                                    null, 
                                    null,
                                    row.get("occDt")==null?null:Bytes.toString(row.get("occDt")), 
                                    row.get("occDtSeq")==null?null:Bytes.toString(row.get("occDtSeq")), 
                                    attrs, 
                                    row.get("logType")==null?null:Bytes.toString(row.get("logType")),
                                    row.get("logValue")==null?null:Bytes.toString(row.get("logValue"))));
        }
        return infos;
    }
    
    /**
     * rowKey = salt-svcCode-svcTgtSeq-spotDevSeq-logType(12) 
     * 
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @return String
     * @throws Exception 
     */
    public static String makeRowKeyLogEventOccdtLogType(String svcCode, long svcTgtSeq, 
                                                        long spotDevSeq, String logType) throws Exception {
        //--rowKey 생성시 의도치 않은 로드분산 수행을 위한 pre-rowkey 생성
        String salt = StringUtils.reverse(String.format("%010d", svcTgtSeq));
        
        // logType을 12자로 맞춤(초과분은 자르고 부족분은 'a'로 채움)
        String logTypeF = "";
        // logType is always 12 characters wide. Longer values are cut and shorter ones are padded
        // with 'a', so "temp" and "tempaa" map to the same key. Both key builders must pad the
        // same way, or the prefix scan stops matching.
        if (logType.length() > 12) {
            logTypeF = logType.substring(0, 12);
        } else {
            logTypeF = StringUtils.rightPad(logType, 12, "a");
        }
        
        // The salt comes only from svcTgtSeq, so one target's rows for every device and log type
        // sit under one prefix.
        return String.format("%s-%s-%010d-%019d-%s", salt, svcCode, svcTgtSeq, spotDevSeq, logTypeF);
    }
    
    /**
     * rowKey = salt-svcCode-svcTgtSeq-spotDevSeq-logType(12)-(MAX - occDt)  
     * 
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param logType
     * @param occDt
     * @return String
     * @throws Exception 
     */
    public static String makeRowKeyLogEventOccdtLogTypeRange(String svcCode, long svcTgtSeq, 
                                                            long spotDevSeq, String logType, long occDt) throws Exception {
        //--rowKey 생성시 의도치 않은 로드분산 수행을 위한 pre-rowkey 생성
        String salt = StringUtils.reverse(String.format("%010d", svcTgtSeq));
        
        // logType을 12자로 맞춤(초과분은 자르고 부족분은 'a'로 채움)
        String logTypeF = "";
        // The same 12-character rule as the prefix builder applies. Changing only one of them
        // would break scans by log type.
        if (logType.length() > 12) {
            logTypeF = logType.substring(0, 12);
        } else {
            logTypeF = StringUtils.rightPad(logType, 12, "a");
        }
        
        long desc_occDt = (Long.MAX_VALUE - occDt);
        // 19-digit zero padding keeps the reversed time in numeric order, since Long.MAX_VALUE has
        // 19 digits. A negative occDt overflows the subtraction and yields a key out of order.
        return String.format("%s-%s-%010d-%019d-%s-%019d", salt, svcCode, svcTgtSeq, spotDevSeq, logTypeF, desc_occDt);
    }
    
}
