/*
 * Writes one row to the control history table through ActionContlOccHist. It fills a map of column
 * values for a fixed device, prints the row key for the control time, and calls putContlOccHist
 * with that same time. Failures are printed rather than thrown, and the connection is closed
 * either way.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.StoreUtil;
import com.kt.iot.reader.action.contl_occ_hist.ActionContlOccHist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;

public class ContlOccHistPut {
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static final SimpleDateFormat sdfDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
	public static void main(String[] args) throws Exception {
		String hbaseHost = args[0];
		String hbasePort = args[1]; 
		
		// put arguments
		long svcTgtSeq = 104001;
		String svcCode = "001HIT001";
		long spotDevSeq = 1;
		
		// A fresh control sequence from StoreUtil is stored as the contlSeq column.
		String contlSeq = StoreUtil.getContlSeq();
		
		// SimpleDateFormat parses leniently by default, so month 14 rolls over into February of
		// the next year. The key time comes from that parsed Date, while the contlDt column keeps
		// the raw text.
		String contlDt = "2015-14-21 12:14:51.040";
		Date contlDt2 = sdfDate2.parse(contlDt);
		
		Map<String,Object> values = new HashMap<String,Object>();

		values.put("svcCode", svcCode);
		values.put("svcTgtSeq", svcTgtSeq);
		values.put("contlSeq", contlSeq);
		
		values.put("devTypeCd", "devTypeCd");
		values.put("spotDevSeq", spotDevSeq);
		values.put("devUuid", "devUuid");
		values.put("devNm", "devNm");
		values.put("contlDt", contlDt);
		values.put("snsnTagCd", "snsnTagCd");
		values.put("contlVal", "contlVal");
		values.put("contlTrtSttusCd", "contlTrtSttusCd");
		values.put("mbrSeq", "mbrSeq");
		values.put("custNm", "custNm");
		values.put("acesUrlAdr", "acesUrlAdr");
		
		HConnection conn = null;
		try {
			conn = ActionContlOccHist.getConnection(hbaseHost, hbasePort);
			
			// The printed key is built from the same arguments as the put that follows.
			String row = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, contlDt2.getTime());
			System.out.println("rowkey =========>" + row);

			System.out.println("put start------------------------------------------->");
			ActionContlOccHist.putContlOccHist(conn, svcCode, svcTgtSeq, spotDevSeq, contlDt2.getTime(), values);
			System.out.println("put end------------------------------------------->");
						
		} catch(Exception ee) {
			ee.printStackTrace();
		} finally {
			if(conn != null) { conn.close(); }
		}
	}
}
