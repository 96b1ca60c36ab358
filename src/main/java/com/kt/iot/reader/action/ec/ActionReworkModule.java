/*
 * Reads and writes packet records in an HBase table, one row per record, with every column in a
 * single family. getConnection opens and checks a connection, and the caller then passes it to the
 * other public methods. putPacketModule parses each record's rsndCretDt, builds a row key through
 * makeRowKeyReworkModule and writes the record's non-null fields. scanReworkModule builds its
 * start and stop keys the same way and turns each returned row back into a string map through
 * extractFrom. The two thread-local date formats are shared by every write on a thread.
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

public class ActionReworkModule {
	/**
	 * Every scan and put in this class targets this table and writes or reads under the single
	 * family COLFAM_NAME.
	 */
	final static String TABLE_NAME = "ec_rework_module";
	final static String COLFAM_NAME = "cf";
	final static long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. This millisecond
	 * pattern is tried first and parses in the JVM default time zone.
	 */
	final static ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	/**
	 * Fallback pattern without milliseconds, used only after the first pattern throws.
	 */
	final static ThreadLocal<SimpleDateFormat> formatter2 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * Points a fresh client configuration at the given ZooKeeper quorum and port, caps client and
	 * ZooKeeper retries at 3, and returns the connection only after the master probe succeeds. The
	 * caller owns the connection and must close it; the put and scan methods here never close it.
	 */
	public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
    	
    	Configuration conf = HBaseConfiguration.create();
    	
    	conf.set("hbase.zookeeper.quorum", hbaseHost);
    	conf.set("hbase.zookeeper.property.clientPort", hbasePort);
    	
    	conf.set("hbase.client.retries.number", "3");
    	conf.set("zookeeper.recovery.retry", "3");
    	HConnection conn = HConnectionManager.createConnection(conf);
    	try {
    		// Probing the master makes an unreachable cluster fail here rather than on the first
    		// table call. The connection is closed before rethrowing so it is not left open.
    		conn.isMasterRunning();
    	} catch (Exception e) {
    		conn.close();
    		throw e;
    	}
    	return conn;

    }
	
	/**
	 * Returns up to maxRows rows between the keys built for endTm and startTm-1, both with the
	 * same packtDivCd and rsndConnSrvrId. Each row goes through extractFrom, in the order
	 * StoreUtil.listScan returns them. Both keys are built before the range check runs.
	 */
	public static List<Map<String, String>> scanReworkModule(HConnection conn, String packtDivCd, long startTm, long endTm, String rsndConnSrvrId, int maxRows) throws Exception {
		
		String startRow = makeRowKeyReworkModule(packtDivCd, endTm, rsndConnSrvrId);
		// The stop key uses one millisecond before startTm, the same time shift applied to every
		// key in makeRowKeyReworkModule.
		String stopRow = makeRowKeyReworkModule(packtDivCd, (startTm-1), rsndConnSrvrId);
		
		List<Map<String, String>> infos = new LinkedList<Map<String,String>>();

		// maxRows must be 1 to 9999. A value of 0, a negative value, or 10000 and above throws
		// NotProperRangeException and no scan is made.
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
	 * Copies 22 fixed qualifiers from a scanned row into strings. A qualifier missing from the row
	 * maps to null, so the result always holds all 22 keys. Any other key in the row map is
	 * ignored.
	 */
	private static Map<String, String> extractFrom(Map<String, byte[]> row) {
		Map<String, String> result = new HashMap<String, String>();
		
        result.put("packtDivCd", !row.containsKey("packtDivCd")?null:Bytes.toString(row.get("packtDivCd")));
        result.put("rsndPacktSeq", !row.containsKey("rsndPacktSeq")?null:Bytes.toString(row.get("rsndPacktSeq")));
        result.put("rsndCretDt", !row.containsKey("rsndCretDt")?null:Bytes.toString(row.get("rsndCretDt")));
        result.put("roundKey", !row.containsKey("roundKey")?null:Bytes.toString(row.get("roundKey")));
        result.put("connSrvrId", !row.containsKey("connSrvrId")?null:Bytes.toString(row.get("connSrvrId")));
        result.put("sysId", !row.containsKey("sysId")?null:Bytes.toString(row.get("sysId")));
        result.put("chId", !row.containsKey("chId")?null:Bytes.toString(row.get("chId")));
        result.put("packtTxn", !row.containsKey("packtTxn")?null:Bytes.toString(row.get("packtTxn")));
        result.put("trtSttusCd", !row.containsKey("trtSttusCd")?null:Bytes.toString(row.get("trtSttusCd")));
        result.put("packtTypeCd", !row.containsKey("packtTypeCd")?null:Bytes.toString(row.get("packtTypeCd")));
        result.put("comndTypeCd", !row.containsKey("comndTypeCd")?null:Bytes.toString(row.get("comndTypeCd")));
        result.put("sysAdr", !row.containsKey("sysAdr")?null:Bytes.toString(row.get("sysAdr")));
        result.put("ecodDecodYn", !row.containsKey("ecodDecodYn")?null:Bytes.toString(row.get("ecodDecodYn")));
        result.put("ecodDecodPacktTxn", !row.containsKey("ecodDecodPacktTxn")?null:Bytes.toString(row.get("ecodDecodPacktTxn")));
        result.put("unitSvcCd", !row.containsKey("unitSvcCd")?null:Bytes.toString(row.get("unitSvcCd")));
        result.put("m2mSvcNo", !row.containsKey("m2mSvcNo")?null:Bytes.toString(row.get("m2mSvcNo")));
        result.put("svcTgtSeq", !row.containsKey("svcTgtSeq")?null:Bytes.toString(row.get("svcTgtSeq")));
        result.put("spotDevSeq", !row.containsKey("spotDevSeq")?null:Bytes.toString(row.get("spotDevSeq")));
        result.put("spotDevId", !row.containsKey("spotDevId")?null:Bytes.toString(row.get("spotDevId")));
        result.put("sessnId", !row.containsKey("sessnId")?null:Bytes.toString(row.get("sessnId")));
        result.put("transacId", !row.containsKey("transacId")?null:Bytes.toString(row.get("transacId")));
        result.put("e2eTransacId", !row.containsKey("e2eTransacId")?null:Bytes.toString(row.get("e2eTransacId")));
        
        return result;
	}
	
	/**
	 * Each record's row key comes from packtDivCd, the parsed rsndCretDt and rsndConnSrvrId. Rows
	 * are sent one Put at a time, so if a record fails, the records before it stay written. An
	 * empty list opens and closes the table without writing anything.
	 */
	public static void putPacketModule(HConnection conn, ArrayList<Map<String, String>> data) throws Exception {
		HTableInterface table = null;
		Map<String, String> record = null;
		
		try {
			table = conn.getTable(Bytes.toBytes(TABLE_NAME));
			
			for(int i=0; i<data.size(); i++) {
				record = data.get(i);
				String rsndCretDt = record.get("rsndCretDt");
				Date rsndCretDate;
				try {
					// A string without the millisecond part throws here and is retried with
					// formatter2. If both patterns fail, including for a null value, the exception
					// ends the whole batch.
					rsndCretDate = formatter.get().parse(rsndCretDt);
				}catch(Exception pe) {
					rsndCretDate = formatter2.get().parse(rsndCretDt);
				}
				
				// Records with the same packtDivCd, rsndConnSrvrId and creation millisecond share
				// a key, so a later put supersedes the earlier cells in the same columns.
				String rowkey = makeRowKeyReworkModule(record.get("packtDivCd"), rsndCretDate.getTime(), record.get("rsndConnSrvrId"));
				Put put = new Put(Bytes.toBytes(rowkey));
	            
	            byte[] family = Bytes.toBytes(COLFAM_NAME);
	            
	            // Only non-null fields become columns. A field that is absent leaves no cell,
	            // which extractFrom reads back as null.
	            if(record.get("rsndPacktSeq") != null)
	            	put.add(family, Bytes.toBytes("rsndPacktSeq"), Bytes.toBytes(record.get("rsndPacktSeq")));
	            if(record.get("rsndCretDt") != null)
	            	put.add(family, Bytes.toBytes("rsndCretDt"), Bytes.toBytes(record.get("rsndCretDt")));
	            if(record.get("rsndRoundKey") != null)
	            	put.add(family, Bytes.toBytes("rsndRoundKey"), Bytes.toBytes(record.get("rsndRoundKey")));
	            if(record.get("roundKey") != null)
	            	put.add(family, Bytes.toBytes("roundKey"), Bytes.toBytes(record.get("roundKey")));
	            if(record.get("connSrvrId") != null)
	            	put.add(family, Bytes.toBytes("connSrvrId"), Bytes.toBytes(record.get("connSrvrId")));
	            if(record.get("sysId") != null)
	            	put.add(family, Bytes.toBytes("sysId"), Bytes.toBytes(record.get("sysId")));
	            if(record.get("chId") != null)
	            	put.add(family, Bytes.toBytes("chId"), Bytes.toBytes(record.get("chId")));
	            if(record.get("packtTxn") != null)
	            	put.add(family, Bytes.toBytes("packtTxn"), Bytes.toBytes(record.get("packtTxn")));
	            if(record.get("trtSttusCd") != null)
	            	put.add(family, Bytes.toBytes("trtSttusCd"), Bytes.toBytes(record.get("trtSttusCd")));
	            if(record.get("packtTypeCd") != null)
	            	put.add(family, Bytes.toBytes("packtTypeCd"), Bytes.toBytes(record.get("packtTypeCd")));
	            if(record.get("comndTypeCd") != null)
	            	put.add(family, Bytes.toBytes("comndTypeCd"), Bytes.toBytes(record.get("comndTypeCd")));
	            if(record.get("sysAdr") != null)
	            	put.add(family, Bytes.toBytes("sysAdr"), Bytes.toBytes(record.get("sysAdr")));
	            if(record.get("ecodDecodYn") != null)
	            	put.add(family, Bytes.toBytes("ecodDecodYn"), Bytes.toBytes(record.get("ecodDecodYn")));
	            if(record.get("ecodDecodPacktTxn") != null)
	            	put.add(family, Bytes.toBytes("ecodDecodPacktTxn"), Bytes.toBytes(record.get("ecodDecodPacktTxn")));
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
	            if(record.get("transacId") != null)
	            	put.add(family, Bytes.toBytes("transacId"), Bytes.toBytes(record.get("transacId")));
	            if(record.get("e2eTransacId") != null)
	            	put.add(family, Bytes.toBytes("e2eTransacId"), Bytes.toBytes(record.get("e2eTransacId")));
	            
	            // stdDate is the text before the first space. stdHour is the time part up to its
	            // first colon, so a time part of 13:45:07.250 gives "13". Both lines need a space
	            // in rsndCretDt, which a successful parse above already ensures for these
	            // patterns.
	            put.add(family, Bytes.toBytes("stdDate"), Bytes.toBytes(rsndCretDt.split(" ")[0]) );
	            put.add(family, Bytes.toBytes("stdHour"), Bytes.toBytes(rsndCretDt.split(" ")[1].split(":")[0]) );
	            
				table.put(put);
			}
			
		}catch(Exception ex) {
			// The original exception is kept as the cause, and the finally block still closes the
			// table.
			throw new Exception(ex);
		}finally {
			if (table!=null)
				table.close();
		}
	}
	
	
	/**
	 * Joins three parts with hyphens: packtDivCd right-padded with 'a' to at least 4 characters,
	 * the reversed 19-digit value of Long.MAX_VALUE minus the time, and rsndConnSrvrId
	 * right-padded with 'a' to at least 30 characters. Longer ids are kept whole, so key length
	 * grows with them.
	 */
	public static String makeRowKeyReworkModule(String packtDivCd, long rsndCretDt, String rsndConnSrvrId) throws Exception {
		
		// Subtracting from Long.MAX_VALUE turns later times into smaller numbers. A time of 1000
		// ms gives 9223372036854774807.
		long desc_rsndCretDt = Long.MAX_VALUE - rsndCretDt;
		
		// %019d gives exactly 19 digits for any non-negative time. Reversing puts the lowest-order
		// digit first, so 9223372036854774807 becomes 7084774586302733229 and keys for nearby
		// times differ in their leading characters.
		String rev_desc_rsndCretDt = StringUtils.reverse(String.format("%019d", desc_rsndCretDt));
		
		String rowKey = String.format("%s-%s-%s", StringUtils.rightPad(packtDivCd	, 4, 'a')
											, rev_desc_rsndCretDt
											, StringUtils.rightPad(rsndConnSrvrId	, 30, 'a'));
		return rowKey;
		
	}
	
	
}
