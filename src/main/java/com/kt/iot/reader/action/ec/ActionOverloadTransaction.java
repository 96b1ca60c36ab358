/*
 * Stores and reads overload transaction records in the HBase table ec_overload_transaction, one
 * row per record under column family cf. getConnection opens a connection that the caller passes
 * to putOverloadAdaptor and scanOverloadTransaction and must close afterwards. Writing and
 * scanning both build row keys through makeRowKeyOverloadTransaction, so the two paths depend on
 * one key layout: a time part derived from the creation timestamp, then four padded identifier
 * fields. extractFrom turns each scanned row into a map of strings.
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

public class ActionOverloadTransaction {

	final static String TABLE_NAME = "ec_overload_transaction";
	final static String COLFAM_NAME = "cf";
	final static long TTL_COLLECT_EVENT = Long.MAX_VALUE;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; both formats
	 * parse in the JVM default time zone, which therefore decides the millisecond value that ends
	 * up in the row key.
	 */
	static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	static final ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	public ActionOverloadTransaction() {
	}

	/**
	 * Points a client configuration at the given ZooKeeper quorum and port with three retries,
	 * then probes the master so an unreachable cluster fails here; on that failure the new
	 * connection is closed before rethrowing, so the caller only receives a connection it must
	 * close itself.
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

	public static List<Map<String, String>> scanOverloadTransaction(HConnection conn, long startTm, long endTm,
			String commnAgntId, String transacRiTypeCd, String transacRiId, String transacRiAtribCd, int maxRows)
			throws Exception {

		// Row keys hold the reversed descending time, so the scan runs from endTm back to startTm
		String startRow = makeRowKeyOverloadTransaction(endTm, commnAgntId, transacRiTypeCd, transacRiId,
				transacRiAtribCd);
		// Both keys carry the same four padded identifiers and differ only in the time part; the
		// stop key is built from startTm - 1 rather than startTm.
		String stopRow = makeRowKeyOverloadTransaction(startTm - 1, commnAgntId, transacRiTypeCd, transacRiId,
				transacRiAtribCd);

		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		// maxRows must lie between 1 and 9999; the check runs only after both keys have been
		// built.
		if (maxRows <= 0 || maxRows >= 10000) {
			throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
		}

		List<Map<String, byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow),
				Bytes.toBytes(stopRow), maxRows);

		Map<String, byte[]> row;
		// Rows are converted one by one and appended, keeping the order StoreUtil.listScan
		// returned them in.
		Iterator<Map<String, byte[]>> it = rows.iterator();
		while (it.hasNext()) {
			row = it.next();
			Map<String, String> info = extractFrom(row);
			infos.add(info);
		}
		return infos;
	}

	/**
	 * Copies eight fixed names from a scanned row into a new map, decoding each value with
	 * Bytes.toString; an absent name is still put with a null value, so every returned map holds
	 * all eight keys.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> row) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("cretDt", !row.containsKey("cretDt") ? null : Bytes.toString(row.get("cretDt")));
		info.put("commnAgntId", !row.containsKey("commnAgntId") ? null : Bytes.toString(row.get("commnAgntId")));
		info.put("sysDivCd", !row.containsKey("sysDivCd") ? null : Bytes.toString(row.get("sysDivCd")));
		info.put("sysTypeCd", !row.containsKey("sysTypeCd") ? null : Bytes.toString(row.get("sysTypeCd")));
		info.put("transacRiTypeCd", !row.containsKey("transacRiTypeCd") ? null : Bytes.toString(row.get("transacRiTypeCd")));
		info.put("transacRiId", !row.containsKey("transacRiId") ? null : Bytes.toString(row.get("transacRiId")));
		info.put("transacRiAtribCd", !row.containsKey("transacRiAtribCd") ? null : Bytes.toString(row.get("transacRiAtribCd")));
		info.put("transacRiAtribVal", !row.containsKey("transacRiAtribVal") ? null : Bytes.toString(row.get("transacRiAtribVal")));

		return info;
	}

	/**
	 * Writes each record as its own Put, in list order. Any failure stops the loop and is rethrown
	 * wrapped in a new Exception; records before the failing one have already been passed to
	 * table.put, and the table is closed in every case.
	 */
	public static void putOverloadAdaptor(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));

			for (int i = 0; i < data.size(); i++) {
				record = data.get(i);
				String cretDt = record.get("cretDt");
				Date cretDate;

				// Accept timestamps with or without milliseconds
				try{
					// The millisecond pattern is tried first; if it throws, the same text is
					// parsed without milliseconds, and an exception from that second parse leaves
					// through the outer catch.
					cretDate = formatter.get().parse(cretDt);
				} catch(Exception e){
					cretDate = formatter2.get().parse(cretDt);
				}

				// The key comes from the parsed epoch milliseconds, so records with the same
				// instant and the same four identifiers map to one row and a later Put overwrites
				// its cells.
				String rowkey = makeRowKeyOverloadTransaction(cretDate.getTime(), record.get("commnAgntId"),
						record.get("transacRiTypeCd"), record.get("transacRiId"), record.get("transacRiAtribCd"));
				Put put = new Put(Bytes.toBytes(rowkey));
				byte[] family = Bytes.toBytes(COLFAM_NAME);

				if (record.get("cretDt") != null) {
					put.add(family, Bytes.toBytes("cretDt"), Bytes.toBytes(record.get("cretDt")));
				}
				if (record.get("commnAgntId") != null) {
					put.add(family, Bytes.toBytes("commnAgntId"), Bytes.toBytes(record.get("commnAgntId")));
				}
				if (record.get("transacRiTypeCd") != null) {
					put.add(family, Bytes.toBytes("transacRiTypeCd"), Bytes.toBytes(record.get("transacRiTypeCd")));
				}
				if (record.get("transacRiId") != null) {
					put.add(family, Bytes.toBytes("transacRiId"), Bytes.toBytes(record.get("transacRiId")));
				}
				if (record.get("transacRiAtribCd") != null) {
					put.add(family, Bytes.toBytes("transacRiAtribCd"), Bytes.toBytes(record.get("transacRiAtribCd")));
				}
				if (record.get("transacRiAtribVal") != null) {
					put.add(family, Bytes.toBytes("transacRiAtribVal"), Bytes.toBytes(record.get("transacRiAtribVal")));
				}
				// stdDate is the text before the space (the yyyy-MM-dd part) and stdHour the text
				// before the first colon after it (the HH part); both are written for every
				// record, so cretDt must contain a space.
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
	 * Subtracts cretDt from Long.MAX_VALUE, zero-pads to 19 digits and reverses the characters,
	 * then joins the four identifiers with hyphens, right-padded with 'a' to 30, 4, 30 and 4
	 * characters. For cretDt 1000 the difference is 9223372036854774807, giving time part
	 * 7084774586302733229. rightPad never shortens a longer value, and a null identifier stays
	 * null and is formatted as the text null.
	 */
	public static String makeRowKeyOverloadTransaction(long cretDt, String commnAgntId, String transacRiTypeCd,
			String transacRiId, String transacRiAtribCd) throws Exception {
		long desc_cretDt = Long.MAX_VALUE - cretDt;
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));

		return String.format("%s-%s-%s-%s-%s",
				rev_desc_cretDt,
				StringUtils.rightPad(commnAgntId, 30, 'a'),
				StringUtils.rightPad(transacRiTypeCd, 4, 'a'),
				StringUtils.rightPad(transacRiId, 30, 'a'),
				StringUtils.rightPad(transacRiAtribCd, 4, 'a'));
	}

}
