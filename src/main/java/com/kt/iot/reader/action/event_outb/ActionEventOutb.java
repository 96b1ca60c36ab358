/*
 * Reads event_outb rows from HBase for one service target, device and event id, either over a time
 * window or just the newest one. Callers get a connection from getConnection and pass it to
 * scanEventOutb, getEventOutbLast or getCount. Each builds its key range with makeRowKeyEventOutb,
 * whose inverted time part sorts newer rows first, and fetches through StoreUtil. extractEventOutb
 * decodes rows into raw Maps, so results are untyped and callers must cast values.
 */
package com.kt.iot.reader.action.event_outb;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;

public class ActionEventOutb {

	 final static String TABLE_NAME = "event_outb";
	 
		/**
		 * Same setup as the event_out reader: three client and ZooKeeper retries and a master
		 * probe. A returned connection is owned by the caller, who must close it.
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
				// Closes the connection the caller will never receive before rethrowing the probe
				// failure.
				conn.close();
				throw e;
			}
			
			return conn;
		
		}
		

		
		public static List scanEventOutb (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 String evetId, 
				 long startTm,
				 long endTm,
				 int maxRows
				 ) throws Exception {
			// Unpaged entry point: paging is false, so the -1 page arguments are ignored and only
			// maxRows bounds the result.
			return _scanEventOutb (conn, svcCode, svcTgtSeq, spotDevSeq,	evetId,	startTm, endTm, false, maxRows, -1, -1);
		
		}
		
		private static List _scanEventOutb (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 String evetId, 
				 long startTm,
				 long endTm,
				 boolean paging,
				 int maxRows,
				 int pageNumber,
				 int pageSize
				 ) throws Exception {
						
			// The start key comes from endTm because later times give smaller inverted values.
			// startTm - 1 keeps a row stamped exactly startTm before the stop key, and Math.max
			// stops startTm 0 from becoming -1, whose inversion would overflow. evetId is part of
			// both keys, so the range covers only keys built with that id.
			String startRow = makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId,  endTm);			
			String stopRow =makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId, Math.max(startTm - 1, 0));
			List<Map<String, byte[]>> rows;
			
			// Raw list holding the untyped maps built by extractEventOutb.
			List infos = new LinkedList ();
			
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
				Map info = extractEventOutb(row);
					// Add the row details to a List
				infos.add(info);
			}
			
			return infos;
		
		}
		
		 
		
		/**
		 * Each listed column always gets an entry, null when the row lacks it. Values are Strings
		 * except outbScopRads, which is an Integer, so callers must cast by field.
		 */
		private static Map extractEventOutb(Map<String, byte[]> row) {			
			Map info = new HashMap ();
			
			info.put("evetOutbId",	!row.containsKey("evetOutbId")?		null:Bytes.toString(row.get("evetOutbId")));

			info.put("uSvcEvetId",	!row.containsKey("uSvcEvetId")?		null:Bytes.toString(row.get("uSvcEvetId")));
			info.put("evetId",	!row.containsKey("evetId")?			null:Bytes.toString(row.get("evetId")));
			info.put("evetNm",	!row.containsKey("evetNm")?			null:Bytes.toString(row.get("evetNm")));
			info.put("evetCntn",	!row.containsKey("evetCntn")?		null:Bytes.toString(row.get("evetCntn")));
			info.put("evetGdCd",	!row.containsKey("evetGdCd")?		null:Bytes.toString(row.get("evetGdCd")));

			info.put("evDivCd",		!row.containsKey("evDivCd")?	null:Bytes.toString(row.get("evDivCd")));
			info.put("evDtlDivCd",	!row.containsKey("evDtlDivCd")?	null:Bytes.toString(row.get("evDtlDivCd")));
			info.put("outbDtm",		!row.containsKey("outbDtm")?	null:Bytes.toString(row.get("outbDtm")));
			info.put("clrYn",		!row.containsKey("clrYn")?		null:Bytes.toString(row.get("clrYn")));
			info.put("cmpdEvetYn",	!row.containsKey("cmpdEvetYn")?	null:Bytes.toString(row.get("cmpdEvetYn")));
			info.put("evetProcSt",	!row.containsKey("evetProcSt")?	null:Bytes.toString(row.get("evetProcSt")));
			// Bytes.toInt reads the first four bytes as a big-endian int and throws on a shorter
			// value.
			info.put("outbScopRads",	!row.containsKey("outbScopRads")?	null:Bytes.toInt(row.get("outbScopRads")));
			info.put("outbPlac",	!row.containsKey("outbPlac")?	null:Bytes.toString(row.get("outbPlac")));

			info.put("eotDtm",	!row.containsKey("eotDtm")?	null:Bytes.toString(row.get("eotDtm")));
			info.put("eotYn",	!row.containsKey("eotYn")?	null:Bytes.toString(row.get("eotYn")));
			info.put("clrDtm",	!row.containsKey("clrDtm")?	null:Bytes.toString(row.get("clrDtm")));
			info.put("rprtRecpId",	!row.containsKey("rprtRecpId")?	null:Bytes.toString(row.get("rprtRecpId")));
			info.put("eotKnd",	!row.containsKey("eotKnd")?	null:Bytes.toString(row.get("eotKnd")));
			info.put("svcTgtSeq",	!row.containsKey("svcTgtSeq")?	null:Bytes.toString(row.get("svcTgtSeq")));

			info.put("spotDevSeq",	!row.containsKey("spotDevSeq")?	null:Bytes.toString(row.get("spotDevSeq")));
			info.put("msrDt",	!row.containsKey("msrDt")?	null:Bytes.toString(row.get("msrDt")));
			info.put("ruleSeq",	!row.containsKey("ruleSeq")?	null:Bytes.toString(row.get("ruleSeq")));
			info.put("occDt",	!row.containsKey("occDt")?	null:Bytes.toString(row.get("occDt")));
			info.put("collectEventObj",	!row.containsKey("collectEventObj")?	null:Bytes.toString(row.get("collectEventObj")));
			info.put("complexEventObj",	!row.containsKey("complexEventObj")?	null:Bytes.toString(row.get("complexEventObj")));
			info.put("outBreakEventObj",	!row.containsKey("outBreakEventObj")?	null:Bytes.toString(row.get("outBreakEventObj")));			

			return info;
		}
				

		/**
		 * Returns the newest row for this target, device and event id, or an empty map when there
		 * is none. The scan runs from now back to time 0 and is capped at one row. Newer rows have
		 * smaller keys, so that single row is the latest.
		 */
		public static Map getEventOutbLast(
				HConnection conn, 
				String svcCode, 
				long svcTgtSeq, 
				long spotDevSeq,
				String evetId) throws Exception {
			long endTm =  System.currentTimeMillis(); 
			long startTm = 0;
			
			String startRow = makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId, endTm);			
			// Time 0 goes in directly rather than as startTm - 1, because -1 would overflow when
			// inverted.
			String endRow = makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId, startTm);
			
			
			Map info = new HashMap ();
			
			List<Map<String, byte[]>> rows = StoreUtil.listScan (conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(endRow), 1);
			
			Iterator<Map<String, byte[]>> it = rows.iterator();
			if (it.hasNext()) {
				Map<String, byte[]>   row = it.next();
				
				info = extractEventOutb(row);
				
			}
			
			return info;
		}
		
		/**
		 * Counts over the same range a scanEventOutb call with these arguments would scan. The
		 * keys go to StoreUtil as Strings, not bytes.
		 */
		public static long getCount (
				HConnection conn,
				String svcCode, 
				 long svcTgtSeq,
				 long spotDevSeq,
				 String evetId, 
				 long startTm,
				 long endTm
				 ) throws Exception {		
						
			String startRow = makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId,  endTm);			
			String stopRow =makeRowKeyEventOutb(svcCode, svcTgtSeq, spotDevSeq, evetId, Math.max(startTm - 1, 0));			
			return StoreUtil.getCount (conn, TABLE_NAME, startRow, stopRow);			
		}
	
		
		/**
		 * Same layout as the event_out key, with evetId inserted unpadded before the inverted
		 * time. Example: svcTgtSeq 255 gives hex 00000000ff, reversed to ff00000000. With svcCode
		 * S, spotDevSeq 7, evetId E1 and tm 0, the key is
		 * ff00000000-S-0000000255-0000000000000000007-E1-9223372036854775807. A negative tm would
		 * overflow the inversion.
		 */
		public static String makeRowKeyEventOutb(String svcCode, long svcTgtSeq, long spotDevSeq, String evetId, long tm) throws Exception{			
			
			String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq)); // reversed hex prefix
			// descending time so that newer rows sort first
			long desc_tm = Long.MAX_VALUE - tm;
			
			String rowKey =String.format("%s-%s-%010d-%019d-%s-%019d",  			
					revSvcTgtSeq, 
					svcCode, 
					svcTgtSeq, 
					spotDevSeq, 		 
					evetId,
					desc_tm
					);	
			
			return rowKey;
		}
			
		
		

}
