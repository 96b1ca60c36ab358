/*
 * Scans event outbreak rows through ActionEventOutb for a target, device and event id given as
 * arguments, covering the last args[5] seconds, and prints each returned row.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.event_outb.ActionEventOutb;

import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;

public class EventOutbScan {
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// scan arguments
		int svcTgtSeq = Integer.parseInt(args[2]);	// 사물대상일련번호
        int spotDevSeq = Integer.parseInt(args[3]);		// 스팟디바이스일련번호
        String evetId = args[4];					// 이벤트아이디
        String svcCode = "001AAA001";
        // Seconds are converted to milliseconds, so args[5]=60 starts the window 60000 ms before
        // now. currentTimeMillis is read twice, so endTm can be a few milliseconds later than the
        // base of startTm.
        long startTm = System.currentTimeMillis() - Long.parseLong(args[5])*1000;	// 시작시간
        long endTm = System.currentTimeMillis();	// 종료시간
        int maxRows = 100;
        
        int   maxRow = 30;
		long startDt = System.currentTimeMillis() - 100*1000;
		long  endDt = System.currentTimeMillis();
		
		HConnection conn = null;
		try {
			conn = ActionEventOutb.getConnection(hbaseHost, hbasePort);
			List rows = ActionEventOutb.scanEventOutb(conn, svcCode, svcTgtSeq, spotDevSeq, evetId, startTm, endTm, maxRows);
			
			for (Iterator it = rows.iterator();it.hasNext();) {
				System.out.println(it.next()); 
			}
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
