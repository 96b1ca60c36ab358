/*
 * Scans event outbreak rows for two devices of one service target at the same millisecond and
 * prints them as one list. Each scan goes through ActionEventOut with the same one-millisecond
 * window and row cap. The second device's rows are appended after the first device's rows before
 * printing, so the printed index runs across both.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.event_out.ActionEventOut;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.HConnection;

public class EventOutScan {

	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// scan arguments
		long svcTgtSeq = 104001;
		String svcCode = "001HIT001";
		long spotDevSeq = 1;
		long spotDevSeq_1 = 2;
		long spotDevSeq_2 = 3;
		String outbDtm = "2015-05-01 13:12:33.123";
		int maxRow = 30;
		int cnt = 0;
		
		HConnection conn = null;
		try {
			conn = ActionEventOut.getConnection(hbaseHost, hbasePort);
			Date outbDtm2 = formatter.parse(outbDtm);
			
			// Keys for device 2 are printed for inspection; the scan receives the raw times, not
			// these strings.
			String startRow = ActionEventOut.makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq_1, outbDtm2.getTime());
			String stopRow = ActionEventOut.makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq_1, outbDtm2.getTime()+1);
			System.out.println("#1 startRow key ===========>" + startRow);
			System.out.println("#1 endRow key ===========>" + stopRow);

			// Each scan returns up to thirty rows, so the merged list can hold up to sixty.
			List<Map<String,String>> rows = ActionEventOut.scanEventOut(conn, svcCode, svcTgtSeq, spotDevSeq_1, outbDtm2.getTime(), outbDtm2.getTime()+1, maxRow);
			
			
			startRow = ActionEventOut.makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq_2, outbDtm2.getTime());
			stopRow = ActionEventOut.makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq_2, outbDtm2.getTime()+1);
			System.out.println("#2 startRow key ===========>" + startRow);
			System.out.println("#2 endRow key ===========>" + stopRow);

			List<Map<String,String>> rows2 = ActionEventOut.scanEventOut(conn, svcCode, svcTgtSeq, spotDevSeq_2, outbDtm2.getTime(), outbDtm2.getTime()+1, maxRow);
			
			// Appending relies on the list returned by the first scan accepting add. rows2 is
			// copied entry by entry, keeping its order.
			for (Iterator<Map<String,String>> itt = rows2.iterator();itt.hasNext();) {
                rows.add(itt.next());
			}
			

			System.out.println("list size===========>" + rows.size());
			System.out.println("list start===========");
			for (Iterator<Map<String,String>> it = rows.iterator();it.hasNext();) {
                Map<String,String> event = it.next();
                Set<String> keyset = event.keySet();
                Iterator<String> jt = keyset.iterator();
                StringBuffer sb = new StringBuffer();
                // Entries print as K/V=>key/value with a trailing comma, in the map's iteration
                // order.
                while (jt.hasNext()){
                    String key = jt.next();
                    String val = event.get(key);
                    sb.append("K/V=>"+key+"/"+val+",");
                }
                
				System.out.println("["+cnt+"]====>" + sb.toString());
				
				cnt++;
			}
			System.out.println("list end===========");
			
		} catch(Exception ee) {
			ee.printStackTrace();
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
