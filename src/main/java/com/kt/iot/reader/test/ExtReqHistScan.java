/*
 * Scans CONF request history for one fixed device through ActionExtReqHist and prints each
 * returned row, up to 100 rows.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.ext_req_hist.ActionExtReqHist;

import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;

public class ExtReqHistScan {
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// scan arguments
		String svcCode = "001PTL001";
		long svcTgtSeq = 8000000063l;	// 사물대상일련번호
		long spotDevSeq = 1;		// 스팟디바이스일련번호
		// The l suffix makes the multiplication long: 1431419260 fits in an int, but its product
		// with 1000 would not. The window spans 10,000,000,000 ms, about 116 days.
		long startTm = 1431419260*1000l;	// 시작시간
		long endTm = 1441419260*1000l;	// 종료시간
		int maxRows = 100;
		
		HConnection conn = null;
		try {
			conn = ActionExtReqHist.getConnection(hbaseHost, hbasePort);
			List rows = ActionExtReqHist.scanExtReqHist_CONF(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, maxRows);
			
			for (Iterator it = rows.iterator();it.hasNext();) {
				System.out.println(it.next()); 
			}
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
