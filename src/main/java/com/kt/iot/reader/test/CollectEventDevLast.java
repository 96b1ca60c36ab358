package com.kt.iot.reader.test;

import org.apache.hadoop.hbase.client.HConnection;

/**
 * args[0] is the ZooKeeper host and args[1] its port. conn is never assigned here, so finally
 * closes nothing.
 */
public class CollectEventDevLast {
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		long svcTgtSeq = 2006;
		long spotDevSeq = 2;
		
		HConnection conn = null;
		try {
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
