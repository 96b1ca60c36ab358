/*
 * Reads log events for one service code, service target and spot device from the log_event_rcvdt
 * table within a received-time window. getConnection opens and probes the HBase connection that
 * callers pass to either public scan method. Both of those delegate to _scanLogEventRcvdt, passing
 * a limit type that sets the allowed maxRows range. The scan bounds come from
 * makeRowKeyLogEventRcvDt, which stores Long.MAX_VALUE minus the time so later times get smaller
 * keys, and each returned row map becomes a LogEvent2.
 */
package com.kt.iot.reader.action.log_event2;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;
import com.kt.iot.reader.vo.LogEvent2;

import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;

/*
*   [ rowkey ]
*    salt                     10 byte
*    - svcCode
*    - svcTgtSeq              10 byte
*    - spotDevSeq             19 byte
*    - max long - rcvdt       19 byte
*
*/
public class ActionLogEventRcvdt {

    static final String TABLE_NAME = "log_event_rcvdt";

    /**
     * Sets the ZooKeeper quorum and port from the arguments, with three client and ZooKeeper
     * retries, then calls isMasterRunning as a probe. If the probe throws, the connection is
     * closed before the exception is rethrown; on success the caller owns the connection and must
     * close it.
     */
    public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {

        // HBase 연결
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

    // svcCode ~ longMaxRcvdt 사이의 데이터 반환
    public static List<LogEvent2> scanLogEventRcvdt (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   long startTm, // 시작 시간(작은수)
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows) throws Exception {
        return _scanLogEventRcvdt(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, maxRows, "PAGE");
    }


    public static List<LogEvent2> scanLogEventRcvdtForDownload (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   long startTm, // 시작 시간(작은수)
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows) throws Exception {
        // PAGE allows 1 to 99 rows and DOWNLOAD allows 1 to 99999; outside that range the worker
        // throws NotProperRangeException.
        return _scanLogEventRcvdt(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, maxRows, "DOWNLOAD");
    }



    /**
     * limitType must not be null, since equals is called on it, and any value other than PAGE or
     * DOWNLOAD gets the narrowest range, 1 to 49 rows. The check comes after the keys are built
     * but before anything is read.
     */
    public static List<LogEvent2> _scanLogEventRcvdt (HConnection conn, 
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   long startTm, // 시작 시간(작은수)
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows,
                                                   String limitType
                                                   ) throws Exception {

        // endTm builds the start key because time is stored descending. For svcCode "A", svcTgtSeq
        // 123, spotDevSeq 45, endTm 2000 and startTm 1000, the start key ends in
        // 9223372036854773807 and the stop key in 9223372036854774808, so start is the smaller key
        // and the window runs from newest to oldest in key order.
        String start = makeRowKeyLogEventRcvDt(svcCode, svcTgtSeq, spotDevSeq, endTm); //큰수
        // startTm - 1 makes the stop key one larger than startTm's key, so rows stamped exactly
        // startTm still sort before it. It stops at 0, so the subtraction in the key cannot
        // overflow.
        String stop = makeRowKeyLogEventRcvDt(svcCode, svcTgtSeq,  spotDevSeq, Math.max(startTm - 1, 0)); ///작은수

        List<LogEvent2> infos = new java.util.LinkedList<LogEvent2>();
        
        if (limitType.equals("PAGE")) {
            if (!(maxRows > 0 && maxRows < 100))
            	throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100)");
        } else if (limitType.equals("DOWNLOAD")) {
            if (!(maxRows > 0 && maxRows < 100000))
            	throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 100000)");
        } else {
            if (!(maxRows > 0 && maxRows < 50))
            	throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 50)");
        }

		java.util.List<java.util.Map<String, byte []>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(start), Bytes.toBytes(stop), maxRows);

        for (java.util.Map<String, byte []> row : rows) {
        	// attrs is parsed as a JSON object and handed to LogEvent2 as a map, while the other
        	// columns read are decoded as strings, and a missing one becomes null.
        	java.util.Map attrMap = JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            // The seventh, eighth, tenth and eleventh constructor arguments are always null for
            // this table.
            infos.add(new LogEvent2(
                    row.get("svcCode")  == null? null: Bytes.toString(row.get("svcCode")),
                    row.get("svcTgtSeq")  == null? null: Bytes.toString(row.get("svcTgtSeq")),
                    row.get("spotDevSeq") == null? null: Bytes.toString(row.get("spotDevSeq")),
                    row.get("devModelId") == null? null: Bytes.toString(row.get("devModelId")),
                    row.get("rcvDt") == null? null: Bytes.toString(row.get("rcvDt")),
                    row.get("rcvDtSeq") == null? null: Bytes.toString(row.get("rcvDtSeq")),
                    null,
                    null,
                    attrMap,
                    null,    
                    null
                    )
           );
        }
        return infos;        
    }


    // log_event_rcvdt 관련 전달된 rowkey 생성(log_event_rcvdt테이블을 scan하기 위함)
    public static String makeRowKeyLogEventRcvDt (String svcCode, long svcTgtSeq, long spotDevSeq, long rcvDt) throws Exception {
        // The salt is svcTgtSeq padded to ten digits and reversed, so the key opens with its
        // lowest digit: 123 becomes "0000000123", then "3210000000".
        String salt = StringUtils.reverse(String.format ("%010d", svcTgtSeq));
        long desc_rcvDt = Long.MAX_VALUE - rcvDt;        
        // Fixed-width zero padding keeps string order equal to numeric order, and a non-negative
        // rcvDt always fits the 19-digit time field. The example above with rcvDt 2000 gives
        // "3210000000-A-0000000123-0000000000000000045-9223372036854773807".
        String rowkey = String.format("%s-%s-%010d-%019d-%019d", salt, svcCode, svcTgtSeq, spotDevSeq, desc_rcvDt);
        return rowkey;
    }

}
