/*
 * Writes and reads request/response history in the HBase table ext_req_hist, split by a division
 * code: CNTL, CONF, EXTE, FIRM or QURY. Each public put or scan method only fixes that code and
 * delegates to _putExtReqHist or _scanExtReqHist. Both paths build keys with makeRowKeyExtReqHist,
 * so a scan over one division, service code, target and device finds what the puts wrote. The
 * connection from getConnection is passed in and left open for the caller.
 */
package com.kt.iot.reader.action.ext_req_hist;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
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
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class ActionExtReqHist {

    static final String TABLE_NAME = "ext_req_hist";
    static final String COLFAM_NAME = "cf";
    static final long TTL_COLLECT_EVENT = Long.MAX_VALUE;

    /**
     * SimpleDateFormat holds mutable state and is not thread-safe, so each thread gets its own
     * instance of both patterns.
     */
    private static final ThreadLocal<SimpleDateFormat> sdfDate = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmssSSS"));
    private static final ThreadLocal<SimpleDateFormat> sdfDate2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    /**
     * Sets the ZooKeeper quorum and port with three retries and probes with isMasterRunning. If
     * the probe fails, it closes the connection before rethrowing. On success the caller owns the
     * connection.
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

    public static List<Map<String, String>> scanExtReqHist_CNTL(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq,
            long startTm, long endTm, int maxRows) throws Exception {

        // All five scan wrappers pass paging as false with page arguments of -1, so only the
        // maxRows branch of _scanExtReqHist is reached from them.
        return _scanExtReqHist(conn, "CNTL", svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<Map<String, String>> scanExtReqHist_CONF(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq,
            long startTm, long endTm, int maxRows) throws Exception {

        return _scanExtReqHist(conn, "CONF", svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<Map<String, String>> scanExtReqHist_EXTE(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq,
            long startTm, long endTm, int maxRows) throws Exception {

        return _scanExtReqHist(conn, "EXTE", svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<Map<String, String>> scanExtReqHist_FIRM(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq,
            long startTm, long endTm, int maxRows) throws Exception {

        return _scanExtReqHist(conn, "FIRM", svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
    }

    public static List<Map<String, String>> scanExtReqHist_QURY(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq,
            long startTm, long endTm, int maxRows) throws Exception {

        return _scanExtReqHist(conn, "QURY", svcCode, svcTgtSeq, spotDevSeq,startTm, endTm, false, maxRows, -1, -1);
    }

    private static List<Map<String, String>> _scanExtReqHist(HConnection conn, String divide, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm,
                                                 boolean paging, int maxRows, int pageNumber, int pageSize) throws Exception {

        // scan order : descending order by occDt
        String startRow = makeRowKeyExtReqHist(divide, svcCode, svcTgtSeq, spotDevSeq, endTm);
        // Both keys share every field except the time, so the range stays inside one division,
        // service code, target and device. Because time is stored as Long.MAX_VALUE minus the
        // value, the startTm - 1 key falls just after every row stamped startTm.
        String stopRow = makeRowKeyExtReqHist(divide, svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));  // -1 means exclusive

        List<Map<String, String>> infos = new LinkedList<Map<String, String>>();

        List<Map<String, byte[]>> rows;
        if (paging) {
            // Page numbers 1 to 99 are accepted. pageSize is passed on as given.
            if (pageNumber <= 0 || pageNumber >= 100) {
                throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
            }

            rows = StoreUtil.listScanWithPaging(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), pageNumber, pageSize);

        } else {
            // maxRows outside 1 to 9999 throws NotProperRangeException before any read.
            if (maxRows <= 0 || maxRows >= 10000) {
                throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
            }
            rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
        }

        // Rows are converted one at a time and appended, keeping the order listScan returned.
        for (Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {

            Map<String, byte[]> row = it.next();
            Map<String, String> info = extractExtReqHist(row);
            infos.add(info);
        }

        return infos;
    }

    /**
     * Every returned map holds the same eight keys. Columns that _putExtReqHist skipped, such as a
     * null requestObj, come back as null values.
     */
    private static Map<String, String> extractExtReqHist(Map<String, byte[]> row) {

        Map<String, String> info = new HashMap<String, String>();
        // A column absent from the row maps to null. rowId is the row key, which StoreUtil adds to
        // every row.
        info.put("rowId", !row.containsKey("rowId") ? null : Bytes.toString(row.get("rowId")));
        info.put("reqDiv", !row.containsKey("reqDiv") ? null : Bytes.toString(row.get("reqDiv")));
        info.put("svcCode", !row.containsKey("svcCode") ? null : Bytes.toString(row.get("svcCode")));
        info.put("svcTgtSeq", !row.containsKey("svcTgtSeq") ? null : Bytes.toString(row.get("svcTgtSeq")));
        info.put("spotDevSeq", !row.containsKey("spotDevSeq") ? null : Bytes.toString(row.get("spotDevSeq")));
        info.put("occDt", !row.containsKey("occDt") ? null : Bytes.toString(row.get("occDt")));
        info.put("requestObj", !row.containsKey("requestObj") ? null : Bytes.toString(row.get("requestObj")));
        info.put("responseObj", !row.containsKey("responseObj") ? null : Bytes.toString(row.get("responseObj")));
        return info;
    }

    public static void putExtReqHist_CNTL(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        // Each put wrapper fixes one division code, which becomes both the reqDiv column and the
        // second key field.
        _putExtReqHist(conn,"CNTL", svcCode, svcTgtSeq, spotDevSeq, occDt, requestObj, responseObj);
    }

    public static void putExtReqHist_CONF(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        _putExtReqHist(conn, "CONF", svcCode, svcTgtSeq, spotDevSeq, occDt, requestObj, responseObj);
    }

    public static void putExtReqHist_EXTE(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        _putExtReqHist(conn, "EXTE", svcCode, svcTgtSeq, spotDevSeq, occDt, requestObj, responseObj);
    }

    public static void putExtReqHist_FIRM(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        _putExtReqHist(conn, "FIRM", svcCode, svcTgtSeq, spotDevSeq, occDt, requestObj, responseObj);
    }

    public static void putExtReqHist_QURY(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        _putExtReqHist(conn, "QURY", svcCode, svcTgtSeq, spotDevSeq, occDt, requestObj, responseObj);
    }

    private static void _putExtReqHist(HConnection conn, String reqDiv, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt,
            String requestObj, String responseObj) throws Exception {

        // svcCode enters the key through %s, so a null svcCode becomes the text "null" in the key
        // even though no svcCode column is written.
        String rowkey = makeRowKeyExtReqHist(reqDiv, svcCode, svcTgtSeq, spotDevSeq, occDt);
        HTableInterface table = null;
        // occDt is epoch milliseconds. Wrapped as a Timestamp, it is formatted in the JVM's
        // default time zone.
        Timestamp occDtTmp = new Timestamp(occDt);
        String occDts = "";

        try {
            table = conn.getTable(Bytes.toBytes(TABLE_NAME));
            Put put = new Put(Bytes.toBytes(rowkey));

            byte[] family = Bytes.toBytes(COLFAM_NAME);

            // If the dashed pattern throws, the compact yyyyMMddHHmmssSSS pattern is used instead,
            // so a stored occDt may have either layout. The key always uses the raw milliseconds.
            try {
                occDts = sdfDate2.get().format(occDtTmp);
            } catch (Exception e) {
                occDts = sdfDate.get().format(occDtTmp);
            }

            // reqDiv, svcCode and the two payloads are written only when non-null. The two
            // sequences and occDt are always written.
            if (reqDiv != null) {
                put.add(family, Bytes.toBytes("reqDiv"), Bytes.toBytes(reqDiv));
            }
            if (svcCode != null) {
                put.add(family, Bytes.toBytes("svcCode"), Bytes.toBytes(svcCode));
            }
            // Sequence numbers are stored as decimal text, so extractExtReqHist can read every
            // column with Bytes.toString.
            put.add(family, Bytes.toBytes("svcTgtSeq"), Bytes.toBytes(Long.toString(svcTgtSeq)));
            put.add(family, Bytes.toBytes("spotDevSeq"), Bytes.toBytes(Long.toString(spotDevSeq)));
            put.add(family, Bytes.toBytes("occDt"), Bytes.toBytes(occDts));
            if (requestObj != null) {
                put.add(family, Bytes.toBytes("requestObj"), Bytes.toBytes(requestObj));
            }
            if (responseObj != null) {
                put.add(family, Bytes.toBytes("responseObj"), Bytes.toBytes(responseObj));
            }

            // A single Put carries all columns. The finally block closes the table handle whether
            // or not this throws, while the connection stays open.
            table.put(put);

        } finally {
            if (table != null) {
                table.close();
            }

        }
    }

    /**
     * Key layout, joined by dashes: svcTgtSeq as reversed 10-digit lowercase hex, reqDiv, svcCode,
     * svcTgtSeq as 10 decimal digits, spotDevSeq as 19 digits, and Long.MAX_VALUE - occDt as 19
     * digits. For example, CNTL, S1, 255, 7 and 1000 give
     * ff00000000-CNTL-S1-0000000255-0000000000000000007-9223372036854774807. The pad widths are
     * minimums, so larger values lengthen their field.
     */
    public static String makeRowKeyExtReqHist(String reqDiv, String svcCode, long svcTgtSeq, long spotDevSeq, long occDt) throws Exception {

        // scramble rowkey
        String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq));

        // For occDt of 0 or more the difference is non-negative and fits 19 digits, so later
        // events get smaller keys and sort first.
        long desc_occDt = Long.MAX_VALUE - occDt;
        return String.format("%s-%s-%s-%010d-%019d-%019d", revSvcTgtSeq, reqDiv, svcCode, svcTgtSeq, spotDevSeq,desc_occDt);
    }
}
