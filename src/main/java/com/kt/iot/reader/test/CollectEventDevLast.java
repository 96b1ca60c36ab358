/*
 * Command-line check that connects to HBase through ActionCollectEvent and prints each event
 * returned by getCollectEventLatest for one fixed service code, target and device, with a running
 * index.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.collect_event.ActionCollectEvent;
import com.kt.iot.reader.vo.CollectEvent;

import org.apache.hadoop.hbase.client.HConnection;

/**
 * args[0] is the ZooKeeper host and args[1] its port. Prints the latest collect event of the
 * device.
 */
public class CollectEventDevLast {
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// Fixed query keys; only the ZooKeeper address comes from the arguments.
		String svcCode = "001HIT001";
		long svcTgtSeq = 2006;
		long spotDevSeq = 2;
		
		HConnection conn = null;
		try {
			conn = ActionCollectEvent.getConnection(hbaseHost, hbasePort);
			int cnt = 0;
			System.out.println("latest start===========");
			for (CollectEvent event : ActionCollectEvent.getCollectEventLatest(conn, svcCode, svcTgtSeq, spotDevSeq)) {
				System.out.println("["+ cnt +"] latest one ===========>" + event);
				cnt++;
			}
			System.out.println("latest end===========");
		} finally {
			// Closing in finally releases the connection even when the query throws. conn stays
			// null if getConnection failed, hence the check.
			if(conn != null) { conn.close(); }
		}
	}
}
