/*
 * Manual check that scans log events for one service code, target and device over a fixed
 * millisecond window through ActionLogEvent. It also asks getCount for the number of rows in the
 * same window. The bounding row keys are printed first, then the count, the list size and each
 * event with a running index.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.log_event.ActionLogEvent;
import com.kt.iot.reader.vo.LogEvent;

import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;

public class LogEventScan {

	public static void main(String[] args) throws Exception {

		String hbaseHost	=	args[0];
		String hbasePort	=	args[1];
		
		String		svcCode		=	"001HIT001";
		long		svcTgtSeq	=	1000000537L;
		long		spotDevSeq	=	1L;
		
		int pageNumber	= 10;
		int pageSize	= 3;
		
		int				maxRow		=	30;
		int				cnt	=	0;
		
		long 	startDt	=	1432112400000L;
		long 	endDt	=	1432717200000L;

		HConnection conn	=	null;

		try {

			conn	=	ActionLogEvent.getConnection(hbaseHost,hbasePort);
			
			// The start key uses endDt with sequence 0 and the stop key uses startDt with
			// Integer.MAX_VALUE. They are printed for inspection and not passed to scanLogEvent.
			String startRow	= ActionLogEvent.makeRowKeyLogEvent(svcCode,svcTgtSeq,spotDevSeq,endDt, 0);
			String stopRow	= ActionLogEvent.makeRowKeyLogEvent(svcCode,svcTgtSeq,spotDevSeq,startDt, Integer.MAX_VALUE);
			

			System.out.println("startRow key ===========>" + startRow);
			System.out.println("stopRow key ===========>" + stopRow);
			
			List<LogEvent> rows	=	ActionLogEvent.scanLogEvent(conn, svcCode,svcTgtSeq,spotDevSeq,startDt,endDt, maxRow);
			// rows is requested with maxRow 30, while getCount takes no limit, so the printed
			// count and list size can differ.
			long row_cnt = ActionLogEvent.getCount(conn, svcCode,svcTgtSeq,spotDevSeq,startDt,endDt);
			System.out.println("row count ==================>" + row_cnt);
			System.out.println("list size===========>"+rows.size());
			System.out.println("list start===========");
			for (LogEvent smEvent : rows) {
				System.out.println("[" + cnt + "]==>" + smEvent);
				cnt++;
			}
			System.out.println("list end===========");
		} finally {

			if (conn != null) {
				conn.close();
			}

		}
	}

}
