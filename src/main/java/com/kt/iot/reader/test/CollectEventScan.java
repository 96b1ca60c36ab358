/*
 * Exercises ActionCollectEvent against one device over one connection. It prints the start and
 * stop row keys of a time window, then the row count in that window, then up to ten scanned
 * events, and finally the latest events. The connection is closed in finally.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.collect_event.ActionCollectEvent;
import com.kt.iot.reader.vo.CollectEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;

public class CollectEventScan {

	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1];
		
		// scan arguments
		String svcCode = "001HIT001";
		long svcTgtSeq = 1000001141;
		long spotDevSeq = 1;
		String occDt = "2015-06-15 20:20:46";
		int maxRow = 10;
		int cnt = 0;
		int pageNumber = 2;
		int pageSize = 10;
		
		long startDt = 0;
		long endDt = 0;
		
		HConnection conn = null;
		try {
			conn = ActionCollectEvent.getConnection(hbaseHost, hbasePort);
			// The parsed occDt gives a one-minute window (60000 ms), but the literal
			// epoch-millisecond bounds that follow replace it, so both queries use those fixed
			// bounds.
			Date occDt2 = formatter.parse(occDt);
			startDt = occDt2.getTime();
			endDt = occDt2.getTime() + 60000;
			
			startDt = 1434351600000L;
			endDt = 1434466799999L;
			
			// Keys are only printed, to compare against stored rows. The count and the scan below
			// receive the raw times, not these strings.
			String startRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, startDt);
			String stopRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, endDt);
			System.out.println("startRow key ===========>" + startRow);
			System.out.println("stopRow key ===========>" + stopRow);

			// getCount and scanCollectEvent get the same bounds, so the count can be set against
			// the list size, which maxRow caps at 10.
			long row_cnt = ActionCollectEvent.getCount(conn, svcCode, svcTgtSeq, spotDevSeq, startDt, endDt);
			System.out.println("row count ==================>" + row_cnt);
			
			List<CollectEvent> rows = ActionCollectEvent.scanCollectEvent(conn, svcCode, svcTgtSeq, spotDevSeq, startDt, endDt, maxRow);
			System.out.println("list size===========>" + rows.size());
			System.out.println("list start===========");
			for (Iterator<CollectEvent> it = rows.iterator();it.hasNext();) {
                CollectEvent event = it.next();
                
                System.out.println("["+ cnt +"]==>" + event); 
				
				
				cnt++;
			}
			System.out.println("list end===========");
			
			System.out.println("latest start===========");
			// The index restarts so the latest list is numbered from zero.
			cnt = 0;
			rows = ActionCollectEvent.getCollectEventLatest(conn, svcCode, svcTgtSeq, spotDevSeq);
			
			for (Iterator<CollectEvent> it = rows.iterator();it.hasNext();) {
                CollectEvent event = it.next();
                
				System.out.println("["+ cnt +"] latest one ===========>" + event); 
				
				cnt++;
			}
			System.out.println("latest end===========");
			
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
