/*
 * Stores inner parsing-flow records in the HBase table ec_inner_parsing_flow and reads them back
 * as maps of strings. putInnerParsingFlow parses each record's cretDt and builds a row key from
 * that time and three ids. It then writes the record's non-null fields plus derived stdDate and
 * stdHour columns. scanInnerParsingFlow builds start and stop keys with the same builder and
 * decodes each returned row. The put and scan methods both take an HConnection, such as one
 * returned by getConnection.
 */
package com.kt.iot.reader.action.ec;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class ActionInnerParsingFlow {

	static final String TABLE_NAME = "ec_inner_parsing_flow";
	static final String COLFAM_NAME = "cf";
	static final long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/**
	 * One SimpleDateFormat is kept per thread, since an instance holds mutable parse state.
	 * formatter expects milliseconds, and formatter2 is the second-resolution fallback.
	 */
	static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	static final ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * Sets the quorum and port and limits client and ZooKeeper recovery retries to three. If
	 * isMasterRunning throws, the connection is closed before the exception is rethrown.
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

	/**
	 * Both ends are keyed with the same commnAgntId, gwCnctId and modulName: endTm gives the start
	 * row and startTm - 1 gives the stop row. Rows returned by StoreUtil.listScan are converted
	 * one by one and keep their order.
	 */
	public static List<Map<String, String>> scanInnerParsingFlow(HConnection conn, long startTm, long endTm,
			String commnAgntId, String gwCnctId, String modulName, int maxRows) throws Exception {
		String startRow = makeRowKeyInnerParsingFlow(endTm, commnAgntId, gwCnctId, modulName);
		String stopRow = makeRowKeyInnerParsingFlow((startTm - 1), commnAgntId, gwCnctId, modulName);
		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		// A maxRows of 0 or 10000 is rejected with NotProperRangeException; only values from 1 to
		// 9999 reach the scan.
		if (maxRows > 0 && maxRows < 10000) {
			List<Map<String, byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
			for (Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext(); ) {
				Map<String, byte[]> row = it.next();
				Map<String, String> info = extractFrom(row);
				infos.add(info);
			}
		} else {
			throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
		}

		return infos;
	}

	/**
	 * Returns a map with all nine keys. A qualifier absent from the row is stored as null rather
	 * than left out, and present values are decoded as UTF-8.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> values) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("cretDt", !values.containsKey("cretDt") ? null : Bytes.toString(values.get("cretDt")));
		result.put("roundKey", !values.containsKey("roundKey") ? null : Bytes.toString(values.get("roundKey")));
		result.put("commnAgntId", !values.containsKey("commnAgntId") ? null : Bytes.toString(values.get("commnAgntId")));
		result.put("gwCnctId", !values.containsKey("gwCnctId") ? null : Bytes.toString(values.get("gwCnctId")));
		result.put("modulName", !values.containsKey("modulName") ? null : Bytes.toString(values.get("modulName")));
		result.put("svcTgtSeq", !values.containsKey("svcTgtSeq") ? null : Bytes.toString(values.get("svcTgtSeq")));
		result.put("spotDevId", !values.containsKey("spotDevId") ? null : Bytes.toString(values.get("spotDevId")));
		result.put("trtSttusCd", !values.containsKey("trtSttusCd") ? null : Bytes.toString(values.get("trtSttusCd")));
		result.put("dataDtlTxn", !values.containsKey("dataDtlTxn") ? null : Bytes.toString(values.get("dataDtlTxn")));
		return result;
	}

	/**
	 * All records share one table handle, which is closed in finally even on failure. Each record
	 * becomes one Put. An exception in any record, for example a malformed cretDt, stops the loop
	 * and is wrapped in a new Exception, so later records are not written.
	 */
	public static void putInnerParsingFlow(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		Date parsedDate;
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));
			for (int i = 0; i < data.size(); i++) {
				record = data.get(i);

				String cretDt = record.get("cretDt");
				// formatter requires the '.SSS' part. A time like 10:20:30 without it is retried
				// with formatter2, and a failure there propagates.
				try {
					parsedDate = formatter.get().parse(cretDt);
				} catch (Exception e) {
					parsedDate = formatter2.get().parse(cretDt);
				}

				// The key time is epoch milliseconds parsed in the JVM default time zone, so the
				// same cretDt text can give a different key on a host set to another zone.
				String rowkey = makeRowKeyInnerParsingFlow(parsedDate.getTime(), record.get("commnAgntId"),
						record.get("gwCnctId"), record.get("modulName"));
				Put put = new Put(Bytes.toBytes(rowkey));

				byte[] family = Bytes.toBytes(COLFAM_NAME);

				// Each field is written only when it is non-null, so a missing field produces no
				// column instead of an empty one.
				if (record.get("cretDt") != null) {
					put.add(family, Bytes.toBytes("cretDt"), Bytes.toBytes(record.get("cretDt")));
				}
				if (record.get("roundKey") != null) {
					put.add(family, Bytes.toBytes("roundKey"), Bytes.toBytes(record.get("roundKey")));
				}
				if (record.get("commnAgntId") != null) {
					put.add(family, Bytes.toBytes("commnAgntId"), Bytes.toBytes(record.get("commnAgntId")));
				}
				if (record.get("gwCnctId") != null) {
					put.add(family, Bytes.toBytes("gwCnctId"), Bytes.toBytes(record.get("gwCnctId")));
				}
				if (record.get("modulName") != null) {
					put.add(family, Bytes.toBytes("modulName"), Bytes.toBytes(record.get("modulName")));
				}
				if (record.get("svcTgtSeq") != null) {
					put.add(family, Bytes.toBytes("svcTgtSeq"), Bytes.toBytes(record.get("svcTgtSeq")));
				}
				if (record.get("spotDevId") != null) {
					put.add(family, Bytes.toBytes("spotDevId"), Bytes.toBytes(record.get("spotDevId")));
				}
				if (record.get("trtSttusCd") != null) {
					put.add(family, Bytes.toBytes("trtSttusCd"), Bytes.toBytes(record.get("trtSttusCd")));
				}
				if (record.get("dataDtlTxn") != null) {
					put.add(family, Bytes.toBytes("dataDtlTxn"), Bytes.toBytes(record.get("dataDtlTxn")));
				}

				// stdDate and stdHour are split from the raw text, not from parsedDate; for a time
				// part of 09:15:30, stdHour is 09. They are always added, so every Put carries at
				// least two columns.
				put.add(family, Bytes.toBytes("stdDate"), Bytes.toBytes(cretDt.split(" ")[0]));
				put.add(family, Bytes.toBytes("stdHour"), Bytes.toBytes(cretDt.split(" ")[1].split(":")[0]));

				table.put(put);
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (table != null) {
				table.close();
			}
		}
	}

	/**
	 * Joins the reversed descending time and the three ids with '-', each id right-padded with 'a'
	 * to 30 characters. Ids longer than 30 characters keep their full length, so the key width
	 * then varies.
	 */
	public static String makeRowKeyInnerParsingFlow(long cretDt, String commnAgntId, String gwCnctId, String modulName)
			throws Exception {
		// descending timestamp, zero-padded and with its digits reversed
		long desc_cretDt = (Long.MAX_VALUE - cretDt);
		// %019d fixes the width at the 19 digits of Long.MAX_VALUE before reversal; for cretDt 0
		// the key opens with 7085774586302733229. A negative cretDt, such as a scan with startTm
		// 0, overflows the subtraction into a negative value whose minus sign ends up last.
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));

		return String.format("%s-%s-%s-%s", rev_desc_cretDt, StringUtils.rightPad(commnAgntId, 30, 'a'),
				StringUtils.rightPad(gwCnctId, 30, 'a'), StringUtils.rightPad(modulName, 30, 'a'));
	}
}
