/*
 * Manual check that opens one HBase connection from a host and port argument, then runs four
 * log-event scans on it in turn: by collection time, by collection time plus log type, by
 * occurrence time, and by occurrence time plus log type. The first scan uses a fixed millisecond
 * range. The other three use one parsed timestamp as both bounds. Each result list is printed row
 * by row, and the connection is closed in finally whether or not a scan throws.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.log_event2.ActionLogEventOccdt;
import com.kt.iot.reader.action.log_event2.ActionLogEventOccdtLogType;
import com.kt.iot.reader.action.log_event2.ActionLogEventRcvdt;
import com.kt.iot.reader.action.log_event2.ActionLogEventRcvdtLogType;
import com.kt.iot.reader.vo.LogEvent2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;

public class LogEvent2Scan {

	/**
	 * Tried first on both rcvDt and occDt; formatter2 is used only when a parse with this
	 * millisecond pattern throws.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	static SimpleDateFormat formatter2 = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	public static void main(String[] args) throws Exception {

		// Both arguments are required; with fewer than two, an ArrayIndexOutOfBoundsException is
		// thrown before any connection is opened.
		String hbaseHost	=	args[0];
		String hbasePort	=	args[1];
		
		String		svcCode		=	"001HIT001";
		long		svcTgtSeq 	=  1000001141L;
		long		spotDevSeq	=	1L;
		String		rcvDt 		= 	"2015-06-08 16:14:54.706";
		String		occDt 		= 	"2015-06-08 16:14:10.985";
		int			rcvDtSeq	=	2;
		String		logType		=	"ETC";
		String		devModelId	=	"K9183381";
		
		Map<String, String> attrMap = new LinkedHashMap<String, String>();
		{
			attrMap.put("61000001", "2015-06-08 16:14:10.985");
			attrMap.put("60000008", "ETC"); 
			attrMap.put("60000007", "9893CC32C8EF");
			attrMap.put("-1",		"[RCV] 484F4D4543435456 00005200 80000002 A95FF457 0000000400000000");
		}
		
		int pageNumber	= 10;
		int pageSize	= 3;
		int maxRow		= 10;
		// Shared by all four print loops and never reset, so indices keep counting across
		// sections: if the first scan returns 3 rows, the second scan's first row prints as [3].
		int				cnt	=	0;
		
		// Millisecond bounds used only by the first scan; the later sections take their bounds
		// from rcvDt and occDt instead.
		long 	startDt	=	1434351600000L;
		long 	endDt	=	1434466799999L;

		HConnection conn	=	null;

		try {

			// The connection comes from ActionLogEventRcvdt but is passed to all four scan
			// classes.
			conn	=	ActionLogEventRcvdt.getConnection(hbaseHost,hbasePort);
			
			// Parsed before any scan because the later sections need getTime() values; if both
			// patterns fail, the ParseException leaves main and finally still closes conn.
			Date rcvDtD = null;
			Date occDtD = null;
			
			// fall back to the format without milliseconds
			try {
				rcvDtD = formatter.parse (rcvDt);
			} catch (Exception e) {
				rcvDtD = formatter2.parse (rcvDt);	
			}
			
			try {
				occDtD = formatter.parse (occDt);
			} catch (Exception e) {
				occDtD = formatter2.parse (occDt);	
			}
			
			/*************************************************************
			 * 수집일시 검색
			 *************************************************************/
			
			List<LogEvent2> rows	=	ActionLogEventRcvdt.scanLogEventRcvdt(conn, svcCode, svcTgtSeq, spotDevSeq, startDt, endDt, maxRow);
			System.out.println("list size===scanLogEventRcvdt========>"+rows.size());
			System.out.println("list start===========");
			for (LogEvent2 event : rows) {
				System.out.println("[" + cnt + "]==>" + event);
				cnt++;
			}
			System.out.println("list end===scanLogEventRcvdt========");
			
			/*************************************************************
			 * 수집일시+로그타입 검색
			 *************************************************************/			
			
			rows	=	ActionLogEventRcvdtLogType.scanLogEventRcvdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, rcvDtD.getTime(), rcvDtD.getTime(), maxRow);
			// The call above passes rcvDtD's millisecond value as both start and end, so the time
			// range is that one instant, filtered further by logType.
			System.out.println("list size===scanLogEventRcvdtLogType========>"+rows.size());
			System.out.println("list start===========");
			for (LogEvent2 event : rows) {
				System.out.println("[" + cnt + "]==>" + event);
				cnt++;
			}
			System.out.println("list end===scanLogEventRcvdtLogType========");
					
			/*************************************************************
			 * 발생일시 검색
			 *************************************************************/
			
			
			rows = ActionLogEventOccdt.scanLogEventOccdt(conn, svcCode, svcTgtSeq, spotDevSeq, occDtD.getTime(), occDtD.getTime(), maxRow);
			// As in the log-type section, occDtD's single millisecond value serves as both start
			// and end.
			System.out.println("list size===scanLogEventOccdt========>"+rows.size());
			System.out.println("list start===========");
			for (LogEvent2 event : rows) {
				System.out.println("[" + cnt + "]==>" + event);
				cnt++;
			}
			System.out.println("list end===scanLogEventOccdt========");
			
			/*************************************************************
			 * 발생일시 + 로그타입 검색
			 *************************************************************/
			rows	=	ActionLogEventOccdtLogType.scanLogEventOccdtLogTypeRange(conn, svcCode, svcTgtSeq, spotDevSeq, logType, occDtD.getTime(), occDtD.getTime(), maxRow);
			// Same single-instant occurrence bound as the previous section, with logType added to
			// the lookup.
			System.out.println("list size===scanLogEventOccdtLogType========>"+rows.size());
			System.out.println("list start===========");
			for (LogEvent2 event : rows) {
				System.out.println("[" + cnt + "]==>" + event);
				cnt++;
			}
			System.out.println("list end===scanLogEventOccdtLogType========");
					
		} finally {

			// conn is still null when getConnection threw, so this guard keeps a
			// NullPointerException from hiding that error.
			if (conn != null) {
				conn.close();
			}

		}
	}

}
