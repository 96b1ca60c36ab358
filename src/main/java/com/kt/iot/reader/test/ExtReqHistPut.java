/*
 * Writes 1000 request/response history rows for one device through
 * ActionExtReqHist.putExtReqHist_CONF, each one second after the previous, and prints each row key
 * as it goes. An exception stops the loop and is printed, and the connection is closed in finally.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.ext_req_hist.ActionExtReqHist;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.hbase.client.HConnection;

public class ExtReqHistPut {
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static final SimpleDateFormat sdfDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1]; 
		
		// put arguments
		long svcTgtSeq = 104001;
		String svcCode = "001HIT001";
		long spotDevSeq = 10;
		String requestObj = "requestObj";
		String responseObj = "responseObj";
		
		String occDt = "";

		HConnection conn = null;
		try {
			conn = ActionExtReqHist.getConnection(hbaseHost, hbasePort);
			
			System.out.println("put start------------------------------------------->");
			for (int i = 0; i < 1000; i++) {
				// The same base time is parsed on every pass; only the offset i*1000 changes. The
				// last row, i=999, therefore lands 999000 ms (16.65 minutes) after the first.
				occDt = "2015-05-01 13:12:33.123";
				Date occDt2 = sdfDate2.parse(occDt);
				
				// The printed key is built with "CONF" as its first argument and the same time as
				// the put.
				String rowkey = ActionExtReqHist.makeRowKeyExtReqHist("CONF", svcCode, svcTgtSeq, spotDevSeq, occDt2.getTime()+i*1000);
				System.out.println("rowkey =========>" + rowkey);
				
				ActionExtReqHist.putExtReqHist_CONF(conn, svcCode, svcTgtSeq, spotDevSeq, occDt2.getTime()+i*1000, requestObj, responseObj);
				System.out.println("put # "+(i+1) + "...................................");
			}
			System.out.println("put end------------------------------------------->");
			
		} catch(Exception ee) {
			ee.printStackTrace();
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
