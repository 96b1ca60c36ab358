package com.kt.iot.reader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Scans, pages and counts shared by the Action classes. Each row comes back as a map of column
 * qualifier to value, with "rowId" holding the row key.
 */
public class StoreUtil {

	/**
	 * Rows from startRow (inclusive) to stopRow (exclusive), at most maxRows, in scan order.
	 */
	public static List<Map<String, byte[]>> listScan(HConnection conn, String tableName, byte[] startRow, byte[] stopRow, int maxRows) throws Exception {
		return scanRows(conn, tableName, startRow, stopRow, 0, maxRows);
	}

	/**
	 * Page pageNumber (counted from 1) of pageSize rows of the same range as listScan.
	 */
	public static List<Map<String, byte[]>> listScanWithPaging(HConnection conn, String tableName, byte[] startRow, byte[] stopRow, int pageNumber, int pageSize) throws Exception {
		return scanRows(conn, tableName, startRow, stopRow, (long) (pageNumber - 1) * pageSize, pageSize);
	}

	/**
	 * Number of rows from startRow (inclusive) to stopRow (exclusive).
	 */
	public static long getCount(HConnection conn, String tableName, String startRow, String stopRow) throws Exception {
		Scan scan = new Scan(Bytes.toBytes(startRow), Bytes.toBytes(stopRow));
		scan.setFilter(new FirstKeyOnlyFilter());
		long count = 0;
		HTableInterface table = null;
		ResultScanner scanner = null;
		try {
			table = conn.getTable(tableName);
			scanner = table.getScanner(scan);
			while (scanner.next() != null) {
				count++;
			}
		} finally {
			if (scanner != null) scanner.close();
			if (table != null) table.close();
		}
		return count;
	}

	public static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Object key : json.keySet()) {
			map.put((String) key, json.get(key));
		}
		return map;
	}

	/**
	 * A new control sequence, unique on every call.
	 */
	public static String getContlSeq() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Skips the first skip rows of the range, then returns up to maxRows rows.
	 */
	private static List<Map<String, byte[]>> scanRows(HConnection conn, String tableName, byte[] startRow, byte[] stopRow, long skip, int maxRows) throws Exception {
		List<Map<String, byte[]>> rows = new LinkedList<Map<String, byte[]>>();
		HTableInterface table = null;
		ResultScanner scanner = null;
		try {
			table = conn.getTable(tableName);
			scanner = table.getScanner(new Scan(startRow, stopRow));
			Result result;
			while (rows.size() < maxRows && (result = scanner.next()) != null) {
				if (skip > 0) {
					skip--;
					continue;
				}
				Map<String, byte[]> row = new HashMap<String, byte[]>();
				for (Cell cell : result.rawCells()) {
					row.put(Bytes.toString(CellUtil.cloneQualifier(cell)), CellUtil.cloneValue(cell));
				}
				row.put("rowId", result.getRow());
				rows.add(row);
			}
		} finally {
			if (scanner != null) scanner.close();
			if (table != null) table.close();
		}
		return rows;
	}
}
