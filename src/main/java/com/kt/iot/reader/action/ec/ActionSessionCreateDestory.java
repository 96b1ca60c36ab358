/*
 * Reads and writes session event records in an HBase table, one row per record, with every column
 * in a single family. getConnection opens and checks a connection, and the caller passes it to the
 * other public methods. putSessionCreateDestory parses each record's cretDt and keys the row by
 * that time plus three ids through makeRowKeySessionCreateDestory. scanSessionCreateDestory builds
 * start and stop keys the same way and maps each returned row back to strings through extractFrom.
 * Both date formats are thread-local and shared by all writes on a thread.
 */
package com.kt.iot.reader.action.ec;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class ActionSessionCreateDestory {
	/**
	 * All scans and puts here use this table with the single family COLFAM_NAME.
	 */
	final static String TABLE_NAME = "ec_session_create_destory";
	final static String COLFAM_NAME = "cf";
	final static long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/**
	 * One SimpleDateFormat per thread, since the class is not thread-safe. This millisecond
	 * pattern is tried before formatter2.
	 */
	final static ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	final static ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * Opens a connection to the given ZooKeeper quorum and port with retries capped at 3 and
	 * returns it once the master answers. Closing it is left to the caller.
	 */
	public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
    	
    	Configuration conf = HBaseConfiguration.create();
    	
    	conf.set("hbase.zookeeper.quorum", hbaseHost);
    	conf.set("hbase.zookeeper.property.clientPort", hbasePort);
    	
    	conf.set("hbase.client.retries.number", "3");
    	conf.set("zookeeper.recovery.retry", "3");
    	HConnection conn = HConnectionManager.createConnection(conf);
    	try {
    		// If the probe fails, the connection is closed before the error is rethrown, so a
    		// failed check leaves nothing open.
    		conn.isMasterRunning();
    	} catch (Exception e) {
    		conn.close();
    		throw e;
    	}
    	return conn;

    }
	
	/**
	 * Scans up to maxRows rows between the keys built for endTm and startTm-1, using the same
	 * connSrvrId, rcvSysId and rcvChId for both keys. Each row is converted by extractFrom.
	 */
	public static List<Map<String, String>> scanSessionCreateDestory(HConnection conn, long startTm, long endTm, String connSrvrId, String rcvSysId, String rcvChId, int maxRows) throws Exception {
		
		String startRow = makeRowKeySessionCreateDestory(endTm, connSrvrId, rcvSysId, rcvChId);
		String stopRow = makeRowKeySessionCreateDestory((startTm-1), connSrvrId, rcvSysId, rcvChId);
		
		List<Map<String, String>> infos = new LinkedList<Map<String,String>>();

		// Only 1 to 9999 rows are allowed. Any other value throws NotProperRangeException before
		// the table is touched.
		if(maxRows >0 && maxRows < 10000) {
			List<Map<String,byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
			for(Iterator<Map<String,byte[]>> iterator = rows.iterator(); iterator.hasNext(); ) {
				Map<String, byte[]> row = iterator.next();
				Map<String, String> info = extractFrom(row);
				infos.add(info);
	        }
		} else
			throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");
		
		return infos;
	}

	
	
	/**
	 * Reads 15 fixed qualifiers into strings and puts null for any that are missing, so every
	 * result map has the same 15 keys. stdDate, stdHour and any other keys in the row are ignored.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> row) {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("cretDt", !row.containsKey("cretDt")?null:Bytes.toString(row.get("cretDt")));
        result.put("roundKey", !row.containsKey("roundKey")?null:Bytes.toString(row.get("roundKey")));
        result.put("connSrvrId", !row.containsKey("connSrvrId")?null:Bytes.toString(row.get("connSrvrId")));
        result.put("rcvSysId", !row.containsKey("rcvSysId")?null:Bytes.toString(row.get("rcvSysId")));
        result.put("rcvChId", !row.containsKey("rcvChId")?null:Bytes.toString(row.get("rcvChId")));
        result.put("sessnEvDivCd", !row.containsKey("sessnEvDivCd")?null:Bytes.toString(row.get("sessnEvDivCd")));
        result.put("rcvSysAdr", !row.containsKey("rcvSysAdr")?null:Bytes.toString(row.get("rcvSysAdr")));
        result.put("rcvSysIp", !row.containsKey("rcvSysIp")?null:Bytes.toString(row.get("rcvSysIp")));
        result.put("rcvSysPort", !row.containsKey("rcvSysPort")?null:Bytes.toString(row.get("rcvSysPort")));
        result.put("unitSvcCd", !row.containsKey("unitSvcCd")?null:Bytes.toString(row.get("unitSvcCd")));
        result.put("m2mSvcNo", !row.containsKey("m2mSvcNo")?null:Bytes.toString(row.get("m2mSvcNo")));
        result.put("svcTgtSeq", !row.containsKey("svcTgtSeq")?null:Bytes.toString(row.get("svcTgtSeq")));
        result.put("spotDevSeq", !row.containsKey("spotDevSeq")?null:Bytes.toString(row.get("spotDevSeq")));
        result.put("spotDevId", !row.containsKey("spotDevId")?null:Bytes.toString(row.get("spotDevId")));
        result.put("sessnId", !row.containsKey("sessnId")?null:Bytes.toString(row.get("sessnId")));
        
        return result;
	}
	
	/**
	 * Writes one Put per record, keyed by the parsed cretDt and the record's connSrvrId, rcvSysId
	 * and rcvChId. A failure stops the loop, leaves earlier rows written, and is rethrown wrapped
	 * in a plain Exception. The table is closed in every case.
	 */
	public static void putSessionCreateDestory(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));
			
			for(int i=0; i<data.size(); i++) {
				record = data.get(i);
				String cretDt = record.get("cretDt");
				Date cretDate;
				try {
					// cretDt must match the millisecond or the seconds pattern. A null or
					// otherwise unparsable value fails both attempts and aborts the batch.
					cretDate = formatter.get().parse(cretDt);
				}catch(Exception pe) {
					cretDate = formatter2.get().parse(cretDt);
				}
				
				String rowkey = makeRowKeySessionCreateDestory(cretDate.getTime(), record.get("connSrvrId"), record.get("rcvSysId"), record.get("rcvChId"));
				Put put = new Put(Bytes.toBytes(rowkey));
	            
	            byte[] family = Bytes.toBytes(COLFAM_NAME);
	            
	            // Null fields are skipped, so they produce no cell rather than an empty one.
	            if(record.get("cretDt") != null)
	            	put.add(family, Bytes.toBytes("cretDt"), Bytes.toBytes(record.get("cretDt")));
	            if(record.get("roundKey") != null)
	            	put.add(family, Bytes.toBytes("roundKey"), Bytes.toBytes(record.get("roundKey")));
	            if(record.get("connSrvrId") != null)
	            	put.add(family, Bytes.toBytes("connSrvrId"), Bytes.toBytes(record.get("connSrvrId")));
	            if(record.get("rcvSysId") != null)
	            	put.add(family, Bytes.toBytes("rcvSysId"), Bytes.toBytes(record.get("rcvSysId")));
	            if(record.get("rcvChId") != null)
	            	put.add(family, Bytes.toBytes("rcvChId"), Bytes.toBytes(record.get("rcvChId")));
	            if(record.get("sessnEvDivCd") != null)
	            	put.add(family, Bytes.toBytes("sessnEvDivCd"), Bytes.toBytes(record.get("sessnEvDivCd")));
	            if(record.get("rcvSysAdr") != null)
	            	put.add(family, Bytes.toBytes("rcvSysAdr"), Bytes.toBytes(record.get("rcvSysAdr")));
	            if(record.get("rcvSysIp") != null)
	            	put.add(family, Bytes.toBytes("rcvSysIp"), Bytes.toBytes(record.get("rcvSysIp")));
	            if(record.get("rcvSysPort") != null)
	            	put.add(family, Bytes.toBytes("rcvSysPort"), Bytes.toBytes(record.get("rcvSysPort")));
	            if(record.get("unitSvcCd") != null)
	            	put.add(family, Bytes.toBytes("unitSvcCd"), Bytes.toBytes(record.get("unitSvcCd")));
	            if(record.get("m2mSvcNo") != null)
	            	put.add(family, Bytes.toBytes("m2mSvcNo"), Bytes.toBytes(record.get("m2mSvcNo")));
	            if(record.get("svcTgtSeq") != null)
	            	put.add(family, Bytes.toBytes("svcTgtSeq"), Bytes.toBytes(record.get("svcTgtSeq")));
	            if(record.get("spotDevSeq") != null)
	            	put.add(family, Bytes.toBytes("spotDevSeq"), Bytes.toBytes(record.get("spotDevSeq")));
	            if(record.get("spotDevId") != null)
	            	put.add(family, Bytes.toBytes("spotDevId"), Bytes.toBytes(record.get("spotDevId")));
	            if(record.get("sessnId") != null)
	            	put.add(family, Bytes.toBytes("sessnId"), Bytes.toBytes(record.get("sessnId")));
	            
	            // stdDate takes the text before the first space and stdHour the time part up to
	            // its first colon. For a time part of 08:05:00 it stores "08".
	            put.add(family, Bytes.toBytes("stdDate"), Bytes.toBytes(cretDt.split(" ")[0]) );
	            put.add(family, Bytes.toBytes("stdHour"), Bytes.toBytes(cretDt.split(" ")[1].split(":")[0]) );
	            
				table.put(put);
			}
			
		}catch(Exception ex) {
			throw new Exception(ex);
		}finally {
			if (table!=null)
				table.close();
		}
	}
	
	
	/**
	 * Joins the reversed 19-digit value of Long.MAX_VALUE minus cretDt with connSrvrId, rcvSysId
	 * and rcvChId, each right-padded with 'a' to at least 30 characters, using hyphens. A
	 * connSrvrId of "S1" becomes "S1" followed by 28 'a' characters.
	 */
	public static String makeRowKeySessionCreateDestory(long cretDt, String connSrvrId, String rcvSysId, String rcvChId ) throws Exception {
		
		
		// Later times give smaller values. For 1000 ms the result is 9223372036854774807.
		long desc_cretDt = Long.MAX_VALUE - cretDt;
		
		// The value is zero-padded to 19 digits and then reversed, so the time's lowest-order
		// digit leads the key. 9223372036854774807 turns into 7084774586302733229.
		String rev_desc_cretDt = StringUtils.reverse(String.format("%019d", desc_cretDt));
		
		String rowKey = String.format("%s-%s-%s-%s", rev_desc_cretDt 
											, StringUtils.rightPad(connSrvrId	, 30, 'a')
											, StringUtils.rightPad(rcvSysId	, 30, 'a')
											, StringUtils.rightPad(rcvChId	, 30, 'a'));
		return rowKey;
		
	}
	
	
}
