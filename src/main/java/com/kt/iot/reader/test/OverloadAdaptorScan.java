/*
 * Manual check that reads records through ActionOverloadAdaptor.scanOverloadAdatpor. The cretDt
 * string is parsed to milliseconds and passed as both ends of the time range, together with six
 * identifying values and maxRow. Each returned map is printed with a running index.
 */
package com.kt.iot.reader.test;

import com.kt.iot.reader.action.ec.ActionOverloadAdaptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HConnection;

public class OverloadAdaptorScan {

	static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");

	public static void main(String[] args) throws Exception {

		String hbaseHost	=	args[0];
		String hbasePort	=	args[1];
		
		String		cretDt		=	"2015-14-21 12:14:51.040";
		String		commnAgntId		=	"001HIT001";
		String		sysDivCd	=	"sysDivCd";
		String		sysTypeCd	=	"sysTypeCd";
		String		riTypeCd	=	"riTypeCd";
		String		riId	=	"riId";
		String		riAtribCd	=	"riAtribCd";
		
		// Parsed outside the try, so a ParseException leaves main before any connection is opened.
		Date cretDt2 = formatter.parse (cretDt);
		
		int maxRow		=	30;
		int				cnt	=	0;
		
		HConnection conn	=	null;

		try {
			conn	=	ActionOverloadAdaptor.getConnection(hbaseHost,hbasePort);
			// The same millisecond is given as start and end, so the time range is that single
			// instant.
			List<Map<String,String>> rows = ActionOverloadAdaptor.scanOverloadAdatpor(conn, cretDt2.getTime(), cretDt2.getTime(), commnAgntId, sysDivCd, sysTypeCd, riTypeCd, riId, riAtribCd, maxRow);
			System.out.println("list size===========>" + rows.size());
			System.out.println("list start===========");
			for (Map<String,String> row : rows) {
				System.out.println("[" + cnt + "]==>" + row);
				cnt++;
			}
			System.out.println("list end===========");
		} catch (Exception ee){
			ee.printStackTrace();
		} finally {

			if (conn != null) {
				conn.close();
			}

		}
	}

}
