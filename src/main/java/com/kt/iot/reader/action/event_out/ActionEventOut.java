/*
 * Reads event_out rows from HBase for one service target and device within a time window. A caller
 * opens a connection with getConnection and passes it to scanEventOut or getCount. Both turn the
 * window into start and stop keys with makeRowKeyEventOut and hand that range to StoreUtil. Rows
 * come back newest first because the key ends in an inverted time, and extractEventOut decodes
 * each one into a string map.
 */
package com.kt.iot.reader.action.event_out;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;

public class ActionEventOut {

	 final static String TABLE_NAME = "event_out";
	 
		/**
		 * Limits both HBase client and ZooKeeper retries to three. The returned connection belongs
		 * to the caller, who must close it.
		 */
		public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
			// Instantiating Configuration class
			Configuration conf = HBaseConfiguration.create();
			
			conf.set("hbase.zookeeper.quorum", hbaseHost);
			conf.set("hbase.zookeeper.property.clientPort", hbasePort);
			conf.set("hbase.client.retries.number", "3");
			conf.set("zookeeper.recovery.retry", "3");
						
			HConnection conn = HConnectionManager.createConnection(conf);
			
			try {
				conn.isMasterRunning(); //to make sure hbase is running
			} catch (Exception e) {
				// The connection never reaches the caller if the probe fails, so it is closed here
				// before rethrowing to avoid leaking it.
				conn.close();
				throw e;
			}
			
			return conn;
		
		}
		

		
		public static List<Map<String,String>> scanEventOut (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 long startTm,
				 long endTm,
				 int maxRows
				 
				 ) throws Exception {
			// Unpaged scan: paging is false, so the -1 page arguments are ignored and only maxRows
			// is checked.
			return scanEventOut (conn, svcCode, svcTgtSeq, spotDevSeq,	startTm, endTm, false, maxRows, -1, -1);
		
		}
		
		private static List<Map<String,String>> scanEventOut (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 long startTm,
				 long endTm,
				 boolean paging,
				 int maxRows,
				 int pageNumber,
				 int pageSize
				 ) throws Exception {
						
			// A later time gives a smaller key, so endTm yields the start key. Using startTm - 1
			// makes a row stamped exactly startTm sort before stopRow and stay in range. Math.max
			// stops startTm 0 from becoming -1, whose inversion would overflow to Long.MIN_VALUE
			// and print with a minus sign.
			String startRow = makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq,  endTm);			
			String stopRow =makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
			List<Map<String, byte[]>> rows;
			
			List<Map<String,String>> infos = new LinkedList<Map<String,String>> ();
			
			if (paging) {
				 // Only pages 1 to 99 pass; anything else throws before scanning.
				 if (pageNumber <= 0 || pageNumber >= 100) throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
				 rows = StoreUtil.listScanWithPaging (conn, TABLE_NAME, Bytes.toBytes( startRow), Bytes.toBytes(stopRow),  pageNumber, pageSize);
			} else {
				 // Only 1 to 9999 rows pass.
				 if (maxRows <= 0 || maxRows >= 10000) throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
				 rows = StoreUtil.listScan (conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);	
			}
			
			Iterator<Map<String, byte[]>> it = rows.iterator();
			while (it.hasNext()) {
				Map<String, byte[]>   row = it.next();
				Map<String,String> info = extractEventOut(row);
					// Add the row details to a List
				infos.add(info);
			}
			
			return infos;
		
		}
		
		 
		
		/**
		 * Every listed key is always put in the result, with null when the row lacks that column.
		 */
		private static Map<String,String> extractEventOut(Map<String, byte[] > row) {		
			Map<String, String > info = new HashMap<String, String > ();
			// The stored text is parsed and re-serialized by json-lib, so callers get json-lib's
			// rendering rather than the raw bytes.
			JSONObject attributes = JSONObject.fromObject ( Bytes.toString(row.get("attributes")) );
			
			info.put("rowId", !row.containsKey("rowId")?null:Bytes.toString(row.get("rowId")));
			info.put("svcCode", !row.containsKey("svcCode")?null:Bytes.toString(row.get("svcCode")));
			info.put("svcTgtSeq", !row.containsKey("svcTgtSeq")?null:Bytes.toString(row.get("svcTgtSeq")));
			info.put("eventSeq", !row.containsKey("eventSeq")?null:Bytes.toString(row.get("eventSeq")));
			info.put("spotDevSeq", !row.containsKey("spotDevSeq")?null:Bytes.toString(row.get("spotDevSeq")));
			
			info.put("devNm", !row.containsKey("devNm")?null:Bytes.toString(row.get("devNm")));
			
				
			info.put("outbDtm", !row.containsKey("outbDtm")?null:Bytes.toString(row.get("outbDtm")));
			info.put("evetId", !row.containsKey("evetId")?null:Bytes.toString(row.get("evetId")));
			info.put("attributes", !row.containsKey("attributes")?null:attributes.toString() );
			return info;
		}
				

		public static long getCount (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 long startTm,
				 long endTm
				 ) throws Exception {
		
			String startRow = makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq,  endTm);			
			String stopRow =makeRowKeyEventOut(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
			
			// Uses the same key range as scanEventOut, so it counts over the window a scan with
			// the same arguments would cover.
			return StoreUtil.getCount (conn, TABLE_NAME, startRow, stopRow);			
		}
		
	
		
		/**
		 * Joins reversed hex svcTgtSeq, svcCode, padded svcTgtSeq, padded spotDevSeq and inverted
		 * time with dashes. Example: svcTgtSeq 26 formats as 000000001a and reverses to
		 * a100000000, and outbDtm 1000 becomes 9223372036854774807. Fixed widths make string order
		 * follow numeric order within one target and device.
		 */
		public static String makeRowKeyEventOut(String svcCode, long svcTgtSeq, long spotDevSeq, long outbDtm) throws Exception{
			
			
			String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq)); // reversed hex prefix
			// descending time so that newer rows sort first
			long desc_outbDtm = Long.MAX_VALUE - outbDtm;
			
			String rowKey =String.format("%s-%s-%010d-%019d-%019d",  			
					revSvcTgtSeq, svcCode, svcTgtSeq, spotDevSeq, desc_outbDtm);	
			
			return rowKey;
		}
			
		
		

}
