/*
 * Manual check that writes two sample records in a single putOverloadAdaptor call. Each record is
 * a map keyed by field name. The two records differ only in a suffix of 1 or 2 appended to every
 * value except cretDt, and in their own cretDt strings. Any exception from connecting or putting
 * is caught and printed, and the connection is closed in finally.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.ec.ActionOverloadAdaptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;

public class OverloadAdaptorPut {

	private static final SimpleDateFormat sdfDate	= new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static final SimpleDateFormat sdfDate2	= new SimpleDateFormat("YYYY-MM-dd HH:mm:ss.SSS");
		
	public static void main(String[] args) throws Exception {

		String hbaseHost	=	args[0];
		String hbasePort	=	args[1];
		
		String		commnAgntId		=	"001HIT001";
		String		sysDivCd	=	"sysDivCd";
		String		sysTypeCd	=	"sysTypeCd";
		String		riTypeCd	=	"riTypeCd";
		String		riId	=	"riId";
		String		riAtribCd	=	"riAtribCd";
		String		riAtribVal	=	"riAtribVal";
		String		cretDt		=	"2015-14-21 12:14:51.040";
	
		ArrayList<Map<String, String>> arrList = new ArrayList<Map<String, String>>();
		
		// Keys name the fields: cretDt plus the six code and id fields and riAtribVal. Each value
		// except cretDt gets suffix 1, so for example commnAgntId becomes 001HIT0011.
		Map<String,String> m1 = new HashMap<String,String>();
		m1.put("cretDt", cretDt);
		m1.put("commnAgntId", commnAgntId+"1");
		m1.put("sysDivCd", sysDivCd+"1");
		m1.put("sysTypeCd", sysTypeCd+"1");
		m1.put("riTypeCd", riTypeCd+"1");
		m1.put("riId", riId+"1");
		m1.put("riAtribCd", riAtribCd+"1");
		m1.put("riAtribVal", riAtribVal+"1");
		
		arrList.add(m1);

		Map<String,String> m2 = new HashMap<String,String>();
		// Reassigned before m2 is filled so the second record carries its own cretDt; m1 still
		// holds the earlier string.
		cretDt		=	"2015-14-21 12:14:52.135";
		m2.put("cretDt", cretDt);
		m2.put("commnAgntId", commnAgntId+"2");
		m2.put("sysDivCd", sysDivCd+"2");
		m2.put("sysTypeCd", sysTypeCd+"2");
		m2.put("riTypeCd", riTypeCd+"2");
		m2.put("riId", riId+"2");
		m2.put("riAtribCd", riAtribCd+"2");
		m2.put("riAtribVal", riAtribVal+"2");
		
		arrList.add(m2);
		
		HConnection conn	=	null;

		try {

			conn	=	ActionOverloadAdaptor.getConnection(hbaseHost,hbasePort);
			
			System.out.println("put start------------------------------------------->");
			// Both maps go in one call, in list order: m1, then m2.
			ActionOverloadAdaptor.putOverloadAdaptor(conn, arrList);
			
			System.out.println("put end------------------------------------------->");
		} catch(Exception ee){
			ee.printStackTrace();
		} finally {

			if (conn != null) {
				conn.close();
			}

		}
	}

}
