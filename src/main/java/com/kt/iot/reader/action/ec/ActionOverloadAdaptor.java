/*
 * Records adaptor overload entries in the HBase table ec_overload_adaptor and reads them back as
 * string maps. makeRowKeyOverloadAdaptor builds the row key for both writing and scanning. The key
 * starts with a reversed descending time and continues with six padded fields, so
 * putOverloadAdaptor and scanOverloadAdatpor must pass the same fields in the same order. Each Put
 * carries the record's non-null fields plus stdDate and stdHour, and extractFrom turns each
 * scanned row back into a map.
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

public class ActionOverloadAdaptor {

	static final String TABLE_NAME = "ec_overload_adaptor";
	static final String COLFAM_NAME = "cf";
	static final long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/**
	 * A ThreadLocal gives each thread a private SimpleDateFormat, which is not safe to share. The
	 * two patterns differ only in the trailing milliseconds.
	 */
	static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	static final ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * Builds a fresh configuration with the given quorum and port and retries capped at three,
	 * then probes the master. A probe exception closes the connection before it is rethrown.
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
	 * The six filter fields go into both keys; only the time differs, with endTm for the start row
	 * and startTm - 1 for the stop row. Each row is turned into a map by extractFrom, in the order
	 * listScan returns them.
	 */
	public static List<Map<String, String>> scanOverloadAdatpor(HConnection conn, long startTm, long endTm,
			String commnAgntId, String sysDivCd, String sysTypeCd, String riTypeCd, String riId, String riAtribCd,
			int maxRows) throws Exception {
		String startRow = makeRowKeyOverloadAdaptor(endTm, commnAgntId, sysDivCd, sysTypeCd, riTypeCd, riId, riAtribCd);
		String stopRow = makeRowKeyOverloadAdaptor((startTm - 1), commnAgntId, sysDivCd, sysTypeCd, riTypeCd, riId,
				riAtribCd);
		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		// Rejects a maxRows of zero, a negative value or anything from 10000 up with
		// NotProperRangeException; the scan runs only for 1 to 9999.
		if (maxRows > 0 && maxRows < 10000) {
			List<Map<String, byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow),
					Bytes.toBytes(stopRow), maxRows);
			for (Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {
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
	 * All eight keys are always put: null for a qualifier the row lacks, UTF-8 text otherwise.
	 * Callers can therefore test for null instead of key presence.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> values) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("cretDt", !values.containsKey("cretDt") ? null : Bytes.toString(values.get("cretDt")));
		result.put("commnAgntId", !values.containsKey("commnAgntId") ? null : Bytes.toString(values.get("commnAgntId")));
		result.put("sysDivCd", !values.containsKey("sysDivCd") ? null : Bytes.toString(values.get("sysDivCd")));
		result.put("sysTypeCd", !values.containsKey("sysTypeCd") ? null : Bytes.toString(values.get("sysTypeCd")));
		result.put("riTypeCd", !values.containsKey("riTypeCd") ? null : Bytes.toString(values.get("riTypeCd")));
		result.put("riId", !values.containsKey("riId") ? null : Bytes.toString(values.get("riId")));
		result.put("riAtribCd", !values.containsKey("riAtribCd") ? null : Bytes.toString(values.get("riAtribCd")));
		result.put("riAtribVal", !values.containsKey("riAtribVal") ? null : Bytes.toString(values.get("riAtribVal")));
		return result;
	}

	/**
	 * Writes records in list order with one put each, through a table handle released in finally.
	 * A failing record, for example a cretDt matching neither pattern, ends the batch with the
	 * cause wrapped in a new Exception. Records already put are not undone.
	 */
	public static void putOverloadAdaptor(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		Date parsedDate;
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));
			for (int i = 0; i < data.size(); i++) {
				record = data.get(i);

				String cretDt = record.get("cretDt");
				// A cretDt with milliseconds matches formatter. Without them the first parse
				// throws and formatter2 is tried, and its own exception leaves the loop.
				try {
					parsedDate = formatter.get().parse(cretDt);
				} catch (Exception e) {
					parsedDate = formatter2.get().parse(cretDt);
				}

				// Two records with equal parsed time and equal key fields share one row, so the
				// later put adds newer versions of those cells. riAtribVal, stdDate and stdHour
				// never enter the key.
				String rowkey = makeRowKeyOverloadAdaptor(parsedDate.getTime(), record.get("commnAgntId"),
						record.get("sysDivCd"), record.get("sysTypeCd"), record.get("riTypeCd"), record.get("riId"),
						record.get("riAtribCd"));
				Put put = new Put(Bytes.toBytes(rowkey));

				byte[] family = Bytes.toBytes(COLFAM_NAME);

				if (record.get("cretDt") != null) {
					put.add(family, Bytes.toBytes("cretDt"), Bytes.toBytes(record.get("cretDt")));
				}
				if (record.get("commnAgntId") != null) {
					put.add(family, Bytes.toBytes("commnAgntId"), Bytes.toBytes(record.get("commnAgntId")));
				}
				if (record.get("sysDivCd") != null) {
					put.add(family, Bytes.toBytes("sysDivCd"), Bytes.toBytes(record.get("sysDivCd")));
				}
				if (record.get("sysTypeCd") != null) {
					put.add(family, Bytes.toBytes("sysTypeCd"), Bytes.toBytes(record.get("sysTypeCd")));
				}
				if (record.get("riTypeCd") != null) {
					put.add(family, Bytes.toBytes("riTypeCd"), Bytes.toBytes(record.get("riTypeCd")));
				}
				if (record.get("riId") != null) {
					put.add(family, Bytes.toBytes("riId"), Bytes.toBytes(record.get("riId")));
				}
				if (record.get("riAtribCd") != null) {
					put.add(family, Bytes.toBytes("riAtribCd"), Bytes.toBytes(record.get("riAtribCd")));
				}
				if (record.get("riAtribVal") != null) {
					put.add(family, Bytes.toBytes("riAtribVal"), Bytes.toBytes(record.get("riAtribVal")));
				}

				// Both values are cut from the cretDt text itself: stdDate is what precedes the
				// first space, and stdHour is what precedes the first colon after it, so 09:15:30
				// gives 09.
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
	 * The four code fields are padded with 'a' to 4 characters, and commnAgntId and riId to 30,
	 * with none truncated. For cretDt 1000, 9223372036854774807 reversed gives 7084774586302733229
	 * as the leading segment, followed by the padded fields joined by '-'.
	 */
	public static String makeRowKeyOverloadAdaptor(long cretDt, String commnAgntId, String sysDivCd, String sysTypeCd,
			String riTypeCd, String riId, String riAtribCd) throws Exception {
		// descending timestamp, zero-padded and with its digits reversed
		long desc_cretDt = (Long.MAX_VALUE - cretDt);
		// %019d keeps every non-negative value at 19 digits, so the reversed text has a fixed
		// width. A negative cretDt overflows the subtraction, and the result carries a minus sign
		// that reversal moves to the end.
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));

		return String.format("%s-%s-%s-%s-%s-%s-%s", rev_desc_cretDt, StringUtils.rightPad(commnAgntId, 30, 'a'),
				StringUtils.rightPad(sysDivCd, 4, 'a'), StringUtils.rightPad(sysTypeCd, 4, 'a'),
				StringUtils.rightPad(riTypeCd, 4, 'a'), StringUtils.rightPad(riId, 30, 'a'),
				StringUtils.rightPad(riAtribCd, 4, 'a'));
	}
}
