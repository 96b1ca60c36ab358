package com.kt.iot.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase 1.7.2's own mini cluster on the local file system, with every table of hbase-tables.txt.
 * Run as a main for local tries (args[0]: ZooKeeper port, default 2181); the tests share one per JVM.
 */
public class LocalHBase {

	private static int zkPort = -1;

	public static synchronized int start(int port) throws Exception {
		if (zkPort > 0) return zkPort;
		HBaseTestingUtility util = new HBaseTestingUtility();
		util.getConfiguration().setInt("hbase.master.info.port", -1);
		util.getConfiguration().setInt("hbase.regionserver.info.port", -1);
		util.startMiniZKCluster(1, port);
		util.startMiniHBaseCluster(1, 1);
		BufferedReader schema = new BufferedReader(new InputStreamReader(
				LocalHBase.class.getResourceAsStream("/hbase-tables.txt"), "UTF-8"));
		try {
			for (String line = schema.readLine(); line != null; line = schema.readLine()) {
				String[] table = line.trim().split("\\s+");
				if (table.length == 2) util.createTable(TableName.valueOf(table[0]), Bytes.toBytes(table[1]));
			}
		} finally {
			schema.close();
		}
		zkPort = port;
		return zkPort;
	}

	/** The cluster of this test JVM, started on a free port at the first call. */
	public static int testPort() throws Exception {
		if (zkPort > 0) return zkPort;
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return start(port);
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 2181);
		System.out.println("Local HBase is up: ZooKeeper on localhost:" + port);
		Thread.currentThread().join();
	}
}
