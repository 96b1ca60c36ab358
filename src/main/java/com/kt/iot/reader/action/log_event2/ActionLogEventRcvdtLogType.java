/*
 * Reads log events for one service code, service target, spot device and log type from the
 * log_event_rcvdt_logtype table, either across all times for that type or within a received-time
 * window. Callers open a connection with getConnection and pass it to one of the four public scan
 * methods. Those methods forward their arguments and a PAGE or DOWNLOAD limit type to
 * _scanLogEventRcvdtLogType or _scanLogEventRcvdtLogTypeRange. The two workers build their bounds
 * with the key builders, which share one 12-character log type field, and turn each row map
 * returned by StoreUtil.listScan into a LogEvent2 that also carries the log type and value.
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
*    - logType                12 byte
*    - max long - rcvdt       19 byte
*/

//logType  의 데이터는 12자  를 넘는 경우  12자  까지만  입력하도록 한다.

public class ActionLogEventRcvdtLogType {

    /**
     * Table name used by both scan workers.
     */
    static final String TABLE_NAME = "log_event_rcvdt_logtype";

    /**
     * Same setup as in ActionLogEventRcvdt: ZooKeeper quorum and port come from the arguments,
     * with three retries each, and an isMasterRunning probe whose failure closes the connection
     * before the exception is rethrown. The returned connection belongs to the caller, who must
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

    public static List<LogEvent2> scanLogEventRcvdtLogType (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   int maxRows) throws Exception {
        // Page mode: maxRows must be 1 to 99 or NotProperRangeException is thrown, and the result
        // has no time bound within the type.
        return _scanLogEventRcvdtLogType(conn, svcCode, svcTgtSeq, spotDevSeq, logType, maxRows, "PAGE");
    }

    public static List<LogEvent2> scanLogEventRcvdtLogTypeForDownload (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   int maxRows) throws Exception {
        // Download mode raises the allowed maxRows to 1 to 99999.
        return _scanLogEventRcvdtLogType(conn, svcCode, svcTgtSeq, spotDevSeq, logType, maxRows, "DOWNLOAD");
    }


    /**
     * limitType must not be null, as equals is called on it; a value other than PAGE or DOWNLOAD
     * allows only 1 to 49 rows.
     */
    public static List<LogEvent2> _scanLogEventRcvdtLogType (HConnection conn, 
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   int maxRows,
                                                   String limitType
                                                   ) throws Exception {

        // start has no time part, so it is a prefix of every range key built for the same
        // arguments and sorts before all of them. Keys for one type differ only in the descending
        // time field, so key order runs from newest to oldest.
        String start = makeRowKeyLogEventRcvdtLogType(svcCode, svcTgtSeq, spotDevSeq, logType);
        // The "~" follows the padded type field: "temp" gives start "...-tempaaaaaaaa" and stop
        // "...-tempaaaaaaaa~". Since '~' sorts above '-', every time stored for the type falls
        // between the two keys, and no other type's field does.
        String stop = start + "~";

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

		// Both keys are passed as UTF-8 bytes together with maxRows.
		java.util.List<java.util.Map<String, byte []>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(start), Bytes.toBytes(stop), maxRows);

        for (java.util.Map<String, byte []> row : rows) {
			// attrs is parsed as a JSON object and handed over as a map; every other column read
			// is decoded as a string, and a missing one becomes null.
			java.util.Map attrMap = JSONObject.fromObject(Bytes.toString(row.get("attrs")));
            // The last two constructor arguments carry the logType and logValue columns, while the
            // seventh and eighth are always null.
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
                    row.get("logType") == null? null: Bytes.toString(row.get("logType")),
                    row.get("logValue") == null? null: Bytes.toString(row.get("logValue"))
                    )
           );
        }
        return infos;        
    }


    /**
     * Page mode of the time-bounded scan: events of the type received between startTm and endTm,
     * with maxRows limited to 1 to 99.
     */
    public static List<LogEvent2> scanLogEventRcvdtLogTypeRange (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   long startTm, //작은수
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows) throws Exception {
        return _scanLogEventRcvdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, startTm, endTm, maxRows, "PAGE");
    }

    /**
     * Download mode of the time-bounded scan, allowing 1 to 99999 rows.
     */
    public static List<LogEvent2> scanLogEventRcvdtLogTypeRangeForDownload (HConnection conn,
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   long startTm, //작은수
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows) throws Exception {
        return _scanLogEventRcvdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, startTm, endTm, maxRows, "DOWNLOAD");
    }


    /**
     * Narrows the prefix scan to a time window by appending the descending time to the type key.
     * limitType must not be null, and values other than PAGE or DOWNLOAD allow 1 to 49 rows.
     */
    public static List<LogEvent2> _scanLogEventRcvdtLogTypeRange (HConnection conn, 
                                                   String svcCode,
                                                   long svcTgtSeq,
                                                   long spotDevSeq,                                                   
                                                   String logType,
                                                   long startTm, //작은수                                                    
                                                   long endTm, // 끝 시간(큰수)
                                                   int maxRows,
                                                   String limitType
                                                   ) throws Exception {

        // endTm gives the smaller key. With log type "temp", endTm 2000 and startTm 1000, start
        // ends in "-tempaaaaaaaa-9223372036854773807" and stop ends in
        // "-tempaaaaaaaa-9223372036854774808", so the window runs from the newest wanted time back
        // to the oldest.
        String start = makeRowKeyLogEventRcvdtLogTypeRange(svcCode, svcTgtSeq, spotDevSeq, logType, endTm); //큰수
        // startTm - 1 keeps rows stamped exactly startTm before the stop key. It stops at 0, so
        // MAX - (-1) cannot overflow.
        String stop = makeRowKeyLogEventRcvdtLogTypeRange(svcCode, svcTgtSeq,  spotDevSeq, logType, Math.max(startTm - 1, 0)); ///작은수

        List<LogEvent2> infos = new java.util.LinkedList<LogEvent2>();
        
        // The range is checked after the keys are built but before StoreUtil.listScan reads
        // anything.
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
        	// Rows are mapped exactly as in _scanLogEventRcvdtLogType, including logType and
        	// logValue.
        	java.util.Map attrMap = JSONObject.fromObject(Bytes.toString(row.get("attrs")));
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
                    row.get("logType") == null? null: Bytes.toString(row.get("logType")),
                    row.get("logValue") == null? null: Bytes.toString(row.get("logValue"))
                    )
           );
        }
        return infos;        
    }


    // log_event_rcvdt_logtype 관련 전달된 rowkey 생성(log_event_rcvdt_logtype테이블을 scan하기 위함)
    public static String makeRowKeyLogEventRcvdtLogType (String svcCode, long svcTgtSeq, long spotDevSeq, String logType) throws Exception {
        // The salt is svcTgtSeq padded to ten digits and reversed, so 123 becomes "3210000000" and
        // the key opens with the lowest digit of the sequence.
        String salt = StringUtils.reverse(String.format ("%010d", svcTgtSeq));
        String logTypeF = "";
        // logType must not be null, as its length is read. A type longer than 12 characters keeps
        // its first 12 and a shorter one is right-padded with 'a' to exactly 12, so "temp" becomes
        // "tempaaaaaaaa" and the field always has one width.
        if (logType.length() > 12) {
        	logTypeF = logType.substring(0, 12);        	
        } else {
        	logTypeF = StringUtils.rightPad(logType, 12, "a");
        }        
        // The key ends right after the type field with no dash, e.g.
        // "3210000000-A-0000000123-0000000000000000045-tempaaaaaaaa" for svcCode "A", svcTgtSeq
        // 123 and spotDevSeq 45.
        String rowkey = String.format("%s-%s-%010d-%019d-%s", salt, svcCode, svcTgtSeq, spotDevSeq, logTypeF);
        return rowkey;
    }

    // log_event_rcvdt_logtype 관련 전달된 rowkey 생성(log_event_rcvdt_logtype테이블을 scan하기 위함)
    public static String makeRowKeyLogEventRcvdtLogTypeRange (String svcCode, long svcTgtSeq, long spotDevSeq, String logType, long rcvDt) throws Exception {
        String salt = StringUtils.reverse(String.format ("%010d", svcTgtSeq));
        String logTypeF = "";
        // Same 12-character rule as makeRowKeyLogEventRcvdtLogType, so this key always extends
        // that builder's key for the same arguments.
        if (logType.length() > 12) {
        	logTypeF = logType.substring(0, 12);        	
        } else {
        	logTypeF = StringUtils.rightPad(logType, 12, "a");
        }    

        // Subtracting from Long.MAX_VALUE puts later times first. For a non-negative rcvDt the
        // result fits the 19-digit field, so padding keeps string and numeric order equal.
        long desc_rcvDt = Long.MAX_VALUE - rcvDt;

        // For rcvDt 2000 the earlier example becomes
        // "3210000000-A-0000000123-0000000000000000045-tempaaaaaaaa-9223372036854773807".
        String rowkey = String.format("%s-%s-%010d-%019d-%s-%019d", salt, svcCode, svcTgtSeq, spotDevSeq, logTypeF, desc_rcvDt);
        return rowkey;
    }    

}
