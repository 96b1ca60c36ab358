/*
 * Stores and reads packet records in the HBase table ec_packet_module under column family cf.
 * getConnection opens a connection that the caller hands to putPacketModule and scanPakcetModule
 * and closes afterwards. Both the writer and the scanner derive row keys from
 * makeRowKeyPacketModule, whose layout leads with the padded packet division code, then the time
 * part, then three padded identifiers, so both paths must call it with the same field order.
 * extractFrom turns scanned rows into string maps, reading back the same 22 columns the writer can
 * store.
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

public class ActionPacketModule {

	final static String TABLE_NAME = "ec_packet_module";
	final static String COLFAM_NAME = "cf";
	final static long TTL_COLLECT_EVENT = Long.MAX_VALUE;

	/**
	 * Each thread gets its own SimpleDateFormat because the class is not thread-safe; parsing uses
	 * the JVM default time zone, so that zone decides the millisecond value placed in the row key.
	 */
	static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	static final ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	public ActionPacketModule() {
	}

	/**
	 * Configures the ZooKeeper quorum, client port and three retries, then calls isMasterRunning
	 * so an unreachable cluster fails immediately; if it throws, the connection is closed before
	 * rethrowing, so a caller never holds a dead connection and must close the one it receives.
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

	public static List<Map<String, String>> scanPakcetModule(HConnection conn, String packtDivCd, long startTm,
			long endTm, String connSrvrId, String sysId, String chId, boolean paging, int maxRows, int pageNumber,
			int pageSize) throws Exception {

		// Row keys hold the reversed descending time, so the scan runs from endTm back to startTm
		String startRow = makeRowKeyPacketModule(packtDivCd, endTm, connSrvrId, sysId, chId);
		// Both keys share the same packtDivCd, connSrvrId, sysId and chId and differ only in the
		// time part; the stop key is built from startTm - 1 instead of startTm.
		String stopRow = makeRowKeyPacketModule(packtDivCd, startTm - 1, connSrvrId, sysId, chId);

		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		// Accepted maxRows values are 1 through 9999; anything else throws NotProperRangeException
		// after the keys have been built but before any read.
		if (maxRows <= 0 || maxRows >= 10000) {
			throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
		}

		// The table name, both keys as bytes and maxRows are handed to StoreUtil.listScan, which
		// returns one name-to-bytes map per row.
		List<Map<String, byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow),
				Bytes.toBytes(stopRow), maxRows);

		Map<String, byte[]> row;
		Iterator<Map<String, byte[]>> it = rows.iterator();
		// Each row is converted and appended, so the result keeps the order the scan returned.
		while (it.hasNext()) {
			row = it.next();
			Map<String, String> info = extractFrom(row);
			infos.add(info);
		}
		return infos;
	}

	/**
	 * Copies 22 fixed names from a scanned row into a new map, decoding values with
	 * Bytes.toString; a name missing from the row is stored as null, so every result map has all
	 * 22 keys. The derived stdDate and stdHour columns are not read here.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> row) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("packtDivId", !row.containsKey("packtDivId") ? null : Bytes.toString(row.get("packtDivId")));
		info.put("packtSeq", !row.containsKey("packtSeq") ? null : Bytes.toString(row.get("packtSeq")));
		info.put("cretDt", !row.containsKey("cretDt") ? null : Bytes.toString(row.get("cretDt")));
		info.put("roundKey", !row.containsKey("roundKey") ? null : Bytes.toString(row.get("roundKey")));
		info.put("connSrvrId", !row.containsKey("connSrvrId") ? null : Bytes.toString(row.get("connSrvrId")));
		info.put("sysId", !row.containsKey("sysId") ? null : Bytes.toString(row.get("sysId")));
		info.put("chId", !row.containsKey("chId") ? null : Bytes.toString(row.get("chId")));
		info.put("packtTxn", !row.containsKey("packtTxn") ? null : Bytes.toString(row.get("packtTxn")));
		info.put("trtSttusCd", !row.containsKey("trtSttusCd") ? null : Bytes.toString(row.get("trtSttusCd")));
		info.put("packtTypeCd", !row.containsKey("packtTypeCd") ? null : Bytes.toString(row.get("packtTypeCd")));
		info.put("comndTypeCd", !row.containsKey("comndTypeCd") ? null : Bytes.toString(row.get("comndTypeCd")));
		info.put("sysAdr", !row.containsKey("sysAdr") ? null : Bytes.toString(row.get("sysAdr")));
		info.put("ecodDecodYn", !row.containsKey("ecodDecodYn") ? null : Bytes.toString(row.get("ecodDecodYn")));
		info.put("ecodDecodPacktTxn",
				!row.containsKey("ecodDecodPacktTxn") ? null : Bytes.toString(row.get("ecodDecodPacktTxn")));
		info.put("unitSvcCd", !row.containsKey("unitSvcCd") ? null : Bytes.toString(row.get("unitSvcCd")));
		info.put("m2mSvcNo", !row.containsKey("m2mSvcNo") ? null : Bytes.toString(row.get("m2mSvcNo")));
		info.put("svcTgtSeq", !row.containsKey("svcTgtSeq") ? null : Bytes.toString(row.get("svcTgtSeq")));
		info.put("spotDevSeq", !row.containsKey("spotDevSeq") ? null : Bytes.toString(row.get("spotDevSeq")));
		info.put("spotDevId", !row.containsKey("spotDevId") ? null : Bytes.toString(row.get("spotDevId")));
		info.put("sessnId", !row.containsKey("sessnId") ? null : Bytes.toString(row.get("sessnId")));
		info.put("transacId", !row.containsKey("transacId") ? null : Bytes.toString(row.get("transacId")));
		info.put("e2eTransacId", !row.containsKey("e2eTransacId") ? null : Bytes.toString(row.get("e2eTransacId")));

		return info;
	}

	/**
	 * Turns each record into one Put in list order. cretDt is required: it is parsed for the row
	 * key and split for stdDate and stdHour. Any exception ends the loop and is rethrown wrapped
	 * in a new Exception; records before it have already gone to table.put, and the table is
	 * always closed in the finally block.
	 */
	public static void putPacketModule(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));

			for (int i = 0; i < data.size(); i++) {
				record = data.get(i);
				String cretDt = record.get("cretDt");
				Date cretDate;

				// Accept timestamps with or without milliseconds
				try {
					// Tries the millisecond pattern first and falls back to the pattern without
					// milliseconds; if both fail, the second parse's exception reaches the outer
					// catch.
					cretDate = formatter.get().parse(cretDt);
				} catch (Exception e) {
					cretDate = formatter2.get().parse(cretDt);
				}

				// The key uses the record's packtDivCd, while the stored column is packtDivId;
				// these are separate record keys, so packtDivCd shapes only the row key and is not
				// kept as a column. Same instant plus same four key fields means the same row, and
				// the later Put overwrites it.
				String rowkey = makeRowKeyPacketModule(record.get("packtDivCd"), cretDate.getTime(),
						record.get("connSrvrId"), record.get("sysId"), record.get("chId"));
				Put put = new Put(Bytes.toBytes(rowkey));
				byte[] family = Bytes.toBytes(COLFAM_NAME);

				// A field becomes a cf column only when the record holds a non-null value for it,
				// so a missing field leaves no cell in the row.
				if (record.get("packtDivId") != null) {
					put.add(family, Bytes.toBytes("packtDivId"), Bytes.toBytes(record.get("packtDivId")));
				}
				if (record.get("packtSeq") != null) {
					put.add(family, Bytes.toBytes("packtSeq"), Bytes.toBytes(record.get("packtSeq")));
				}
				if (record.get("cretDt") != null) {
					put.add(family, Bytes.toBytes("cretDt"), Bytes.toBytes(record.get("cretDt")));
				}
				if (record.get("roundKey") != null) {
					put.add(family, Bytes.toBytes("roundKey"), Bytes.toBytes(record.get("roundKey")));
				}
				if (record.get("connSrvrId") != null) {
					put.add(family, Bytes.toBytes("connSrvrId"), Bytes.toBytes(record.get("connSrvrId")));
				}
				if (record.get("sysId") != null) {
					put.add(family, Bytes.toBytes("sysId"), Bytes.toBytes(record.get("sysId")));
				}
				if (record.get("chId") != null) {
					put.add(family, Bytes.toBytes("chId"), Bytes.toBytes(record.get("chId")));
				}
				if (record.get("packtTxn") != null) {
					put.add(family, Bytes.toBytes("packtTxn"), Bytes.toBytes(record.get("packtTxn")));
				}
				if (record.get("trtSttusCd") != null) {
					put.add(family, Bytes.toBytes("trtSttusCd"), Bytes.toBytes(record.get("trtSttusCd")));
				}
				if (record.get("packtTypeCd") != null) {
					put.add(family, Bytes.toBytes("packtTypeCd"), Bytes.toBytes(record.get("packtTypeCd")));
				}
				if (record.get("comndTypeCd") != null) {
					put.add(family, Bytes.toBytes("comndTypeCd"), Bytes.toBytes(record.get("comndTypeCd")));
				}
				if (record.get("sysAdr") != null) {
					put.add(family, Bytes.toBytes("sysAdr"), Bytes.toBytes(record.get("sysAdr")));
				}
				if (record.get("ecodDecodYn") != null) {
					put.add(family, Bytes.toBytes("ecodDecodYn"), Bytes.toBytes(record.get("ecodDecodYn")));
				}
				if (record.get("ecodDecodPacktTxn") != null) {
					put.add(family, Bytes.toBytes("ecodDecodPacktTxn"), Bytes.toBytes(record.get("ecodDecodPacktTxn")));
				}
				if (record.get("unitSvcCd") != null) {
					put.add(family, Bytes.toBytes("unitSvcCd"), Bytes.toBytes(record.get("unitSvcCd")));
				}
				if (record.get("m2mSvcNo") != null) {
					put.add(family, Bytes.toBytes("m2mSvcNo"), Bytes.toBytes(record.get("m2mSvcNo")));
				}
				if (record.get("svcTgtSeq") != null) {
					put.add(family, Bytes.toBytes("svcTgtSeq"), Bytes.toBytes(record.get("svcTgtSeq")));
				}
				if (record.get("spotDevSeq") != null) {
					put.add(family, Bytes.toBytes("spotDevSeq"), Bytes.toBytes(record.get("spotDevSeq")));
				}
				if (record.get("spotDevId") != null) {
					put.add(family, Bytes.toBytes("spotDevId"), Bytes.toBytes(record.get("spotDevId")));
				}
				if (record.get("sessnId") != null) {
					put.add(family, Bytes.toBytes("sessnId"), Bytes.toBytes(record.get("sessnId")));
				}
				if (record.get("transacId") != null) {
					put.add(family, Bytes.toBytes("transacId"), Bytes.toBytes(record.get("transacId")));
				}
				if (record.get("e2eTransacId") != null) {
					put.add(family, Bytes.toBytes("e2eTransacId"), Bytes.toBytes(record.get("e2eTransacId")));
				}

				// stdDate takes the text before the space (yyyy-MM-dd) and stdHour the text up to
				// the first colon after it (HH); a cretDt with no space makes the second split
				// index fail and aborts the whole batch.
				put.add(family, Bytes.toBytes("stdDate"), Bytes.toBytes(cretDt.split(" ")[0]));
				put.add(family, Bytes.toBytes("stdHour"), Bytes.toBytes(cretDt.split(" ")[1].split(":")[0]));
				// Every record is sent with its own table.put call rather than gathered into one
				// batched call.
				table.put(put);
			}

		} catch (Exception e) {
			// The caught exception becomes the cause of the new one, so callers must inspect
			// getCause to see what actually failed.
			throw new Exception(e);
		} finally {
			if (table != null) {
				table.close();
			}
		}
	}

	/**
	 * Pads packtDivCd with 'a' to 4 characters, then appends Long.MAX_VALUE - cretDt zero-padded
	 * to 19 digits and reversed, then connSrvrId, sysId and chId padded to 30, all joined by
	 * hyphens. Example: packtDivCd AB and cretDt 0 give ABaa followed by 7085774586302733229
	 * (Long.MAX_VALUE reversed). rightPad does not truncate longer values, and a null argument
	 * stays null and is formatted as the text null.
	 */
	public static String makeRowKeyPacketModule(String packtDivCd, long cretDt, String connSrvrId, String sysId,
			String chId) throws Exception {
		long desc_cretDt = Long.MAX_VALUE - cretDt;
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));

		return String.format("%s-%s-%s-%s-%s", StringUtils.rightPad(packtDivCd, 4, 'a'), rev_desc_cretDt,
				StringUtils.rightPad(connSrvrId, 30, 'a'), StringUtils.rightPad(sysId, 30, 'a'),
				StringUtils.rightPad(chId, 30, 'a'));
	}

}
