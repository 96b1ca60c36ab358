/*
 * Manual check that scans one target's and device's log events over roughly the last 100 seconds
 * through ActionLogEventLogType and prints them with a running index. The start and stop row keys
 * for that window are built and printed first so they can be compared with the scan's output. The
 * connection is closed in finally.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.log_event.ActionLogEventLogType;
import com.kt.iot.reader.vo.LogEvent;

import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;

public class LogEventLogTypeScan {

	public static void main(String[] args) throws Exception {

		String hbaseHost	=	args[0];
		String hbasePort	=	args[1];
		
		long		svcTgtSeq	=	104001L;
		long		spotDevSeq	=	1L;
		int			maxRow		=	30;
		int				cnt	=	0;
		
		// Two separate currentTimeMillis calls, so the window is 100000 ms wide plus the few
		// milliseconds between them.
		long 	startDt	=	System.currentTimeMillis() - 100000L;
		long 	endDt	=	System.currentTimeMillis();

		HConnection conn	=	null;

		try {

			conn	=	ActionLogEventLogType.getConnection(hbaseHost,hbasePort);
			
			// The start key pairs the later bound endDt with sequence 0, and the stop key pairs
			// the earlier startDt with Integer.MAX_VALUE. Both are only printed, while the scan
			// below receives the raw times.
			String startRow	= ActionLogEventLogType.makeRowKeyLogEventLogType(svcTgtSeq+"",spotDevSeq+"",endDt, 0);
			String stopRow	= ActionLogEventLogType.makeRowKeyLogEventLogType(svcTgtSeq+"",spotDevSeq+"",startDt, Integer.MAX_VALUE);
			

			System.out.println("startRow key ===========>" + startRow);
			System.out.println("stopRow key ===========>" + stopRow);
			
			List<LogEvent> rows	=	ActionLogEventLogType.scanLogEventLogType(conn, svcTgtSeq+"",spotDevSeq+"",startDt,endDt, maxRow);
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
