/*
 * Reads log events for one service code, target and device from the HBase table named by
 * TABLE_NAME, ordered by occurrence time with the newest first. After getConnection opens an
 * HConnection, scanLogEventOccdt and scanLogEventOccdtForDownload both call _scanLogEventOccdt.
 * The two differ only in the limit type they pass, which sets how many rows may be requested.
 * _scanLogEventOccdt builds the key range with makeRowKeyLogEventOccDt, checks maxRows against the
 * limit type, fetches rows through StoreUtil and maps each row to a LogEvent2.
 */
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
public class ActionLogEventOccdt {

    static final String TABLE_NAME = "log_event_occdt";
    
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
            // Used only as a probe. On failure the new connection is closed and the exception
            // rethrown, so no half-open connection is returned.
            conn.isMasterRunning();
        } catch (Exception e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * 서비스대상로그 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param startTm
     * @param endTm
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdt(HConnection conn, String svcCode, long svcTgtSeq, 
            long spotDevSeq, long startTm, long endTm, int maxRows) throws Exception {
        // PAGE allows maxRows from 1 to 99.
        return _scanLogEventOccdt(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, maxRows, "PAGE");
    }

    /**
     * 다운로드용 서비스대상로그 조회 
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param startTm
     * @param endTm
     * @param maxRows
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> scanLogEventOccdtForDownload(HConnection conn, String svcCode, long svcTgtSeq, 
           long spotDevSeq, long startTm, long endTm, int maxRows) throws Exception {
        // DOWNLOAD allows maxRows from 1 to 99999.
        return _scanLogEventOccdt(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, maxRows, "DOWNLOAD");
    }
    
    /**
     * 서비스대상로그 스캔처리  
     * 
     * @param conn
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param startTm
     * @param endTm
     * @param maxRows
     * @param limitType: "PAGE" or "DOWNLOAD" 
     * @return List<LogEvent2>
     * @throws Exception
     */
    public static List<LogEvent2> _scanLogEventOccdt(HConnection conn, String svcCode, long svcTgtSeq, 
                                                        long spotDevSeq, long startTm, long endTm, 
                                                        int maxRows, final String limitType) throws Exception {
        
        // Keys hold Long.MAX_VALUE minus occDt, so newer events sort first, and the endTm key is
        // the lower bound.
        String startRow = makeRowKeyLogEventOccDt(svcCode, svcTgtSeq, spotDevSeq, endTm);
        // The upper bound is built from one unit before startTm; that key sorts just after the
        // keys for startTm, so the range still reaches events at startTm. The Math.max clamp
        // matters when startTm is 0: -1 would make Long.MAX_VALUE - (-1) overflow to
        // Long.MIN_VALUE, which prints with a minus sign and breaks the fixed width.
        String stopRow = makeRowKeyLogEventOccDt(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
        List<LogEvent2> infos = new LinkedList<LogEvent2>();

        List<Map<String, byte[]>> rows = null;
        
        // Any limitType other than PAGE or DOWNLOAD falls to the last branch, which allows only 1
        // to 49. The method is public, so such values can reach it.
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

        // The same maxRows value limits the scan for every limit type; only its allowed range
        // differs.
        rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);   
         
        for (Map<String, byte[]> row : rows) {
            // The attrs JSON text becomes a json-lib JSONObject, cast as a Map. Each other column
            // is converted only when present and is otherwise passed as null. The fifth, sixth,
            // tenth and eleventh LogEvent2 arguments are always null for this table.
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
                                    null,
                                    null));
        }
        return infos;

    }
    
    /**
     * rowKey = salt-svcCode-svcTgtSeq-spotDevSeq-(MAX - occDt) 
     * 
     * @param svcCode
     * @param svcTgtSeq
     * @param spotDevSeq
     * @param occDt
     * @return String
     * @throws Exception 
     */
    public static String makeRowKeyLogEventOccDt(String svcCode, long svcTgtSeq, 
                                                        long spotDevSeq, long occDt) throws Exception {
        // The salt is the zero-padded svcTgtSeq reversed. For example, 12345 becomes 0000012345
        // and then 5432100000, so the low digits lead. With occDt 1000 the time field is
        // 9223372036854774807, and unlike the keys in ActionLogEvent there is no sequence suffix.
        String salt = StringUtils.reverse(String.format("%010d", svcTgtSeq));
        long desc_occDt = (Long.MAX_VALUE - occDt);
        
        return String.format("%s-%s-%010d-%019d-%019d", salt, svcCode, svcTgtSeq, spotDevSeq, desc_occDt);
    }
    
}
