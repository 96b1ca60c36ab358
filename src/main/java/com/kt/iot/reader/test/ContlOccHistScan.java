/*
 * Reads control history rows through ActionContlOccHist for one device at a single parsed time. It
 * prints the two bounding row keys, then scans up to thirty rows and prints each row as key/value
 * pairs. Errors are printed, not rethrown, and the connection is closed in finally.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.contl_occ_hist.ActionContlOccHist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.HConnection;

public class ContlOccHistScan {

	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// scan arguments
		String svcCode = "001HIT001";
		long svcTgtSeq = 104001;
		long spotDevSeq = 1;
		String occDt = "2015-05-01 13:12:33.123";
		int maxRow = 30;
		int cnt = 0;
		
		HConnection conn = null;
		try {
			conn = ActionContlOccHist.getConnection(hbaseHost, hbasePort);
			Date occDt2 = formatter.parse(occDt);
			
			String startRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, occDt2.getTime());
			// The end bound is one millisecond after the start, so the window covers a single
			// instant. The same two times are passed to the scan.
			String endRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, occDt2.getTime()+1);
			System.out.println("startRow key ===========>" + startRow);
			System.out.println("endRow key ===========>" + endRow);

			List<Map<String,String>> rows = ActionContlOccHist.scanContlOccHist(conn, svcCode, svcTgtSeq, spotDevSeq, occDt2.getTime(), occDt2.getTime()+1, maxRow);
			System.out.println("list size===========>" + rows.size());
			System.out.println("list start===========");
			// Each row map is flattened into one line, with every entry followed by a comma, in
			// the map's own iteration order. A null value prints as null.
			for (Iterator<Map<String,String>> it = rows.iterator();it.hasNext();) {
                Map<String,String> event = it.next();
                Set<String> keyset = event.keySet();
                Iterator<String> jt = keyset.iterator();
                StringBuffer sb = new StringBuffer();
                while (jt.hasNext()){
                    String key = jt.next();
                    String val = event.get(key);
                    sb.append("key/value=>"+key+"/"+val+",");
                }
                
				System.out.println("["+cnt+"]====>" + sb.toString());
				
				// The index counts rows across the whole list, starting at zero.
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
