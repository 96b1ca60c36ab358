package com.kt.iot.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;

/** Starts the JVM's one local HBase, seeds scan-only tables with plain HBase puts, and builds put batches. */
public abstract class HBaseTestBase {

	protected static String port;

	@BeforeClass
	public static void startHBase() throws Exception {
		port = String.valueOf(LocalHBase.testPort());
	}

	/** Puts columns and values in pairs into family cf; an Integer value is stored as a 4-byte int. */
	protected static void seed(HConnection conn, String table, String rowKey, Object... columnsAndValues) throws Exception {
		HTableInterface t = conn.getTable(table);
		try {
			Put put = new Put(Bytes.toBytes(rowKey));
			for (int i = 0; i < columnsAndValues.length; i += 2) {
				Object value = columnsAndValues[i + 1];
				put.add(Bytes.toBytes("cf"), Bytes.toBytes((String) columnsAndValues[i]),
						value instanceof Integer ? Bytes.toBytes((Integer) value) : Bytes.toBytes((String) value));
			}
			t.put(put);
		} finally {
			t.close();
		}
	}

	/** A put batch of one record, from column/value pairs. */
	protected static ArrayList<Map<String, String>> record(String... columnsAndValues) {
		Map<String, String> record = new HashMap<String, String>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			record.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		data.add(record);
		return data;
	}
}
