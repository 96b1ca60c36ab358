/*
 * Writes error-count detail records into the HBase table ec_error_counting_details and reads them
 * back as string maps. A caller opens an HConnection with getConnection and passes it to
 * putErrorCountingDetails or scanErrorCountingDetails. Both sides build row keys with
 * makeRowKeyErrorCountingDetails, so any change to the key layout must keep writes and scans in
 * step. The only shared state is the per-thread date formatters used when writing.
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

public class ActionErrorCountDetails {

	static final String TABLE_NAME = "ec_error_counting_details";
	static final String COLFAM_NAME = "cf";
	static final long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Both patterns
	 * read times in the JVM default time zone.
	 */
	static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	static final ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * Caps client and ZooKeeper recovery retries at three, then calls isMasterRunning as a probe.
	 * If the probe throws, the new connection is closed before the exception is rethrown, so a
	 * failed probe leaks no connection.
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
	 * The start row comes from endTm and the stop row from the millisecond before startTm, both
	 * with the same module name and agent id. Each row from StoreUtil.listScan is decoded by
	 * extractFrom and kept in the order returned.
	 */
	public static List<Map<String, String>> scanErrorCountingDetails(HConnection conn, long startTm, long endTm, String modulName, String commnAgntId, int maxRows) throws Exception {
		String startRow = makeRowKeyErrorCountingDetails(endTm, modulName, commnAgntId);
		String stopRow = makeRowKeyErrorCountingDetails((startTm - 1), modulName, commnAgntId);
		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		// A maxRows outside 1 to 9999, including zero or a negative value, raises
		// NotProperRangeException instead of scanning.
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
	 * Each of the eight keys is always present in the result. A qualifier missing from the row
	 * maps to null, and the others are decoded from UTF-8 bytes. Columns not listed, such as
	 * stdDate and stdHour, are dropped.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> values) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("cretDt", !values.containsKey("cretDt") ? null : Bytes.toString(values.get("cretDt")));
		result.put("commnAgntId", !values.containsKey("commnAgntId") ? null : Bytes.toString(values.get("commnAgntId")));
		result.put("sysDivCd", !values.containsKey("sysDivCd") ? null : Bytes.toString(values.get("sysDivCd")));
		result.put("sysTypeCd", !values.containsKey("sysTypeCd") ? null : Bytes.toString(values.get("sysTypeCd")));
		result.put("transacRiTypeCd", !values.containsKey("transacRiTypeCd") ? null : Bytes.toString(values.get("transacRiTypeCd")));
		result.put("transacRiId", !values.containsKey("transacRiId") ? null : Bytes.toString(values.get("transacRiId")));
		result.put("transacRiAtribCd", !values.containsKey("transacRiAtribCd") ? null : Bytes.toString(values.get("transacRiAtribCd")));
		result.put("transacRiAtribVal", !values.containsKey("transacRiAtribVal") ? null : Bytes.toString(values.get("transacRiAtribVal")));
		return result;
	}
	
	/**
	 * Issues one table.put per record through a single table handle that the finally block closes.
	 * The first failure, such as an unparsable cretDt, ends the loop and is rethrown wrapped in a
	 * plain Exception, after earlier records were already put.
	 */
	public static void putErrorCountingDetails(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
        HTableInterface table = null;
        Map<String, String> record = null;
        Date parsedDate;
        try {
        	table = conn.getTable(Bytes.toBytes(TABLE_NAME));
			for (int i = 0; i < data.size(); i++) {
				record = data.get(i);
				
		        String cretDt = record.get("cretDt");
		        // Text without the '.SSS' part fails the first pattern and falls back to the
		        // second. If both fail, that exception aborts the whole batch.
		        try {
		            parsedDate = formatter.get().parse(cretDt);
		        } catch (Exception e) {
		            parsedDate = formatter2.get().parse(cretDt);
		        }
				
				// Records with the same parsed millisecond, module name and agent id share a row
				// key, so the later one writes newer versions of the same cells.
				String rowkey = makeRowKeyErrorCountingDetails(parsedDate.getTime(), record.get("modulName"), record.get("commnAgntId"));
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

                // Both values are taken from the raw cretDt text: stdDate is everything before the
                // first space, and stdHour is the part before the first colon after it, so
                // 09:15:30.123 gives 09.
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
	 * Module name and agent id are right-padded with 'a' to 30 characters but never truncated. For
	 * cretDt 1000 the descending value 9223372036854774807 reverses to 7084774586302733229, which
	 * opens the key.
	 */
	public static String makeRowKeyErrorCountingDetails(long cretDt, String modulName, String commnAgntId) throws Exception {
		// descending timestamp, zero-padded and with its digits reversed
		long desc_cretDt = (Long.MAX_VALUE - cretDt);
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));

		return String.format("%s-%s-%s", rev_desc_cretDt, StringUtils.rightPad(modulName, 30, 'a'), StringUtils.rightPad(commnAgntId, 30, 'a'));
	}
}
