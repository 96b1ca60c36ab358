package com.kt.iot.reader.action.contl_occ_hist;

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
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 장치 제어 이력 조회
 */
public class ActionContlOccHist {
	/** 테이블 이름 */
	final static String TABLE_NAME = "contl_occ_hist";
	/** 생존기간 설정 : INFINITY */
	final static long TTL_COLLECT_EVENT = Long.MAX_VALUE;
	/** 컬럼패밀리 이름 */
	final static String COLFAM_NAME = "cf";
	
	/**
	 * HBase Host,Port 에 대해 해당 Connection 을 리턴 한다.
	 * @param hbaseHost HBaseHost 값
	 * @param hbasePort HBasePort 값
	 * @return HConnection
	 * @throws Exception 연결 오류 처리
	 */
	public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
		// Retries are capped at 3 for both the HBase client and ZooKeeper, so an unreachable
		// cluster fails after a few attempts.
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", hbaseHost);
		conf.set("hbase.zookeeper.property.clientPort", hbasePort);
        conf.set("hbase.client.retries.number", "3");
        conf.set("zookeeper.recovery.retry", "3");
		HConnection conn = HConnectionManager.createConnection(conf);
		// This is called only to reach the cluster now, so a wrong host or port throws here
		// instead of on the first scan or put. The caller owns the returned connection and must
		// close it.
		try {
			conn.isMasterRunning();
		} catch (Exception e) {
			conn.close();
			throw e;
		}
		return conn;
	}	
	
	
    /**
     * 장치 제어 이력 정보 조회
     * @param conn HConnection
     * @param svcCode 서비스 코드
     * @param svcTgtSeq 서비스 대상 일련번호
     * @param spotDevSeq 현장 장치 일련번호
     * @param startTm 시작 시간
     * @param endTm 종료 시간
     * @param maxRows 최대 조회 건수
     * @return List<Map<String, String>> Map을 아이템으로 하는 리스트 타입의 해당 장치 제어 이력 정보
     * @throws Exception 크기, 파라메터 오류 및 연결 오류 처리
     */
	public static List<Map<String, String>> scanContlOccHist(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, int maxRows) throws Exception {
		// This is the unpaged path only; the -1 page arguments are not read when paging is false.
		return _scanContlOccHist(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
	}
	
	/**
	 * 장치 제어 이력 정보 조회
	 * @param conn HConnection
	 * @param svcCode 서비스 코드
	 * @param svcTgtSeq 서비스 대상 일련번호
	 * @param spotDevSeq 현장 장치 일련번호
	 * @param startTm 시작 시간
	 * @param endTm 종료 시간
	 * @param paging 페이징 적용 여부
	 * @param maxRows 최대 조회 건수
	 * @param pageNumber 페이지 번호
	 * @param pageSize 페이지 크기
	 * @return List<Map<String, String>> Map을 아이템으로 하는 리스트 타입의 해당 장치 제어 이력 정보
	 * @throws Exception 크기, 파라메터 오류 및 연결 오류 처리
	 */
	private static List<Map<String, String>> _scanContlOccHist(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, boolean paging, int maxRows, int pageNumber, int pageSize) throws Exception {
		// Keys hold time descending, so endTm yields the smaller key and is the start row.
		// startTm-1 yields a key just beyond startTm, so an exclusive stop row still includes
		// startTm.
		String startRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, endTm);
		String stopRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
		List<Map<String, String>> infos = new LinkedList<Map<String, String>>();
		
		List<Map<String, byte[]>> rows = null;
		// The checks run before any scan: pageNumber must be 1 to 99 and maxRows 1 to 9999, both
		// bounds excluded.
		if( paging ) {
			if( pageNumber <= 0 || pageNumber >= 100 )	throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
			rows = StoreUtil.listScanWithPaging(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), pageNumber, pageSize);
		} else {
			if( maxRows <= 0 || maxRows >= 10000 )	throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");				
			rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
		}
	
		// Each row becomes one map, in scan order, which is newest first.
		for(Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {
			Map<String, byte[]> row = it.next();
			Map<String, String> event = extractContlOccHist(row);
			infos.add( event );
		}
		return infos;
	}	
	
	/**
	 * Entity 클래스에 담길 이벤트 정보 전달
	 * @param row 제어 이력 데이터
	 * @return Map<String, String> 해당 엔터티
	 */
	private static Map<String, String> extractContlOccHist(Map<String, byte[]> row) {
		// Every one of the 15 keys is always put, even when the row lacks that column. A missing
		// column maps to null, so callers can read any key without checking for its presence.
		Map<String, String> event = new HashMap<String, String>();
		event.put("rowId", 			(!row.containsKey("rowId")) 		? null : Bytes.toString(row.get("rowId")));
		event.put("svcCode", 		(!row.containsKey("svcCode")) 		? null : Bytes.toString(row.get("svcCode")) );
		event.put("svcTgtSeq", 		(!row.containsKey("svcTgtSeq")) 	? null : Bytes.toString(row.get("svcTgtSeq")) );
		event.put("contlSeq", 		(!row.containsKey("contlSeq")) 		? null : Bytes.toString(row.get("contlSeq")) );
		event.put("devTypeCd", 		(!row.containsKey("devTypeCd")) 	? null : Bytes.toString(row.get("devTypeCd")) );
		event.put("spotDevSeq", 	(!row.containsKey("spotDevSeq")) 	? null : Bytes.toString(row.get("spotDevSeq")) );
		event.put("devUuid", 		(!row.containsKey("devUuid")) 		? null : Bytes.toString(row.get("devUuid")) );
		event.put("devNm", 			(!row.containsKey("devNm")) 		? null : Bytes.toString(row.get("devNm")) );
		event.put("contlDt", 		(!row.containsKey("contlDt")) 		? null : Bytes.toString(row.get("contlDt")) );
		event.put("snsnTagCd", 		(!row.containsKey("snsnTagCd")) 	? null : Bytes.toString(row.get("snsnTagCd")) );
		event.put("contlVal", 		(!row.containsKey("contlVal")) 		? null : Bytes.toString(row.get("contlVal")) );
		event.put("contlTrtSttusCd",(!row.containsKey("contlTrtSttusCd")) 		? null : Bytes.toString(row.get("contlTrtSttusCd")) );
		event.put("mbrSeq",			(!row.containsKey("mbrSeq")) 		? null : Bytes.toString(row.get("mbrSeq")) );
		event.put("custNm", 		(!row.containsKey("custNm")) 		? null : Bytes.toString(row.get("custNm")) );
		event.put("acesUrlAdr", 	(!row.containsKey("acesUrlAdr")) 	? null : Bytes.toString(row.get("acesUrlAdr")) );
		return event;
	}

	/**
	 * 해당 조건에 대한 전채 데이터 수 조회
	 * @param conn HConnection
	 * @param svcCode 서비스 코드
	 * @param svcTgtSeq 서비스 대상 일련번호
	 * @param spotDevSeq 현장 장치 일련번호
	 * @param startTm 시작 시간
	 * @param endTm 종료 시간
	 * @return long 조건에 해당하는 데이터 수
	 * @throws Exception 연결 오류 처리
	 */	
	public static long getCount(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm) throws Exception {
		// Uses the same bounds as the scan, so the count matches the rows that range covers.
		String startRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, endTm);
		String stopRow = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
		return StoreUtil.getCount(conn, TABLE_NAME, startRow, stopRow);
	}	
	
	/**
	 * 장치 제어 이력 정보를 HBase 에 저장 처리한다.
	 * @param conn HConnection
	 * @param svcCode 서비스 코드
	 * @param svcTgtSeq 서비스 대상 일련번호
	 * @param spotDevSeq 현장 장치 일련번호
	 * @param contlDt 제어 일시
	 * @param values Map<String, Object> 저장할 컬럼 값
	 * @throws Exception 연결 오류 처리
	 */
	public static void putContlOccHist(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long contlDt, Map<String, Object> values) throws Exception {
		// The key comes from the parameters, not from values, so ids and contlDt inside values
		// only fill columns and never place the row. Writing again with the same arguments targets
		// the same row.
		String row = ActionContlOccHist.makeRowKeyContlOccHist(svcCode, svcTgtSeq, spotDevSeq, contlDt);
        HTableInterface table=null;
        try {
        		table = conn.getTable(Bytes.toBytes(TABLE_NAME));
                Put put = new Put(Bytes.toBytes(row));
                byte[] family = Bytes.toBytes(COLFAM_NAME);
                // null 인 값은 컬럼을 저장하지 않는다
                if( values.get("svcCode") != null )			put.add(family, Bytes.toBytes("svcCode"),		Bytes.toBytes((String)values.get("svcCode")));
                // svcTgtSeq and spotDevSeq go through String.valueOf, so numbers are accepted.
                // Every other field is cast to String, and a non-String value throws
                // ClassCastException before anything is written.
                if( values.get("svcTgtSeq") != null )		put.add(family, Bytes.toBytes("svcTgtSeq"), 	Bytes.toBytes(String.valueOf(values.get("svcTgtSeq"))));
                if( values.get("contlSeq") != null )		put.add(family, Bytes.toBytes("contlSeq"), 		Bytes.toBytes((String)values.get("contlSeq")));
                if( values.get("devTypeCd") != null )		put.add(family, Bytes.toBytes("devTypeCd"), 	Bytes.toBytes((String)values.get("devTypeCd")));
                if( values.get("spotDevSeq") != null )		put.add(family, Bytes.toBytes("spotDevSeq"), 	Bytes.toBytes(String.valueOf(values.get("spotDevSeq"))));
                if( values.get("devUuid") != null )			put.add(family, Bytes.toBytes("devUuid"), 		Bytes.toBytes((String)values.get("devUuid")));
                if( values.get("devNm") != null )			put.add(family, Bytes.toBytes("devNm"), 		Bytes.toBytes((String)values.get("devNm")));
                if( values.get("contlDt") != null )			put.add(family, Bytes.toBytes("contlDt"), 		Bytes.toBytes((String)values.get("contlDt")));
                if( values.get("snsnTagCd") != null )		put.add(family, Bytes.toBytes("snsnTagCd"), 	Bytes.toBytes((String)values.get("snsnTagCd")));
                if( values.get("contlVal") != null )		put.add(family, Bytes.toBytes("contlVal"), 		Bytes.toBytes((String)values.get("contlVal")));
                if( values.get("contlTrtSttusCd") != null )	put.add(family, Bytes.toBytes("contlTrtSttusCd"), Bytes.toBytes((String)values.get("contlTrtSttusCd")));
                if( values.get("mbrSeq") != null )			put.add(family, Bytes.toBytes("mbrSeq"), 		Bytes.toBytes((String)values.get("mbrSeq")));
                if( values.get("custNm") != null )			put.add(family, Bytes.toBytes("custNm"), 		Bytes.toBytes((String)values.get("custNm")));
                if( values.get("acesUrlAdr") != null )		put.add(family, Bytes.toBytes("acesUrlAdr"), 	Bytes.toBytes((String)values.get("acesUrlAdr")));
                // The put carries only the non-null columns, so columns left out keep whatever
                // that row already holds under the same key.
                table.put(put);
        	
        } finally {
            // The table is closed in finally so it is released even when the put throws; the
            // connection stays open for the caller.
            if ( table  != null) 	table.close();
        }
	}	

	/**
	 * 지정된 값들을 이용해 RowKey를 생성한다.
	 * @param svcCode 서비스 코드(3)
	 * @param svcTgtSeq 서비스 대상 일련번호(10)
	 * @param spotDevSeq 현장 장치 일련번호(19)
	 * @param contlDt 제어 일시(19)
	 * @return RowKey
	 * @throws Exception RowKey 생성 오류
	 */
	public static String makeRowKeyContlOccHist(String svcCode, long svcTgtSeq, long spotDevSeq, long contlDt) throws Exception {
		// The first key part is the reversed 10-digit lowercase hex of svcTgtSeq. For example, 255
		// gives "00000000ff", reversed to "ff00000000", which puts the fastest-changing digit
		// first.
		String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq));
		// Later times give smaller values and so sort first. contlDt must be 0 or more, or the
		// difference overflows to a negative value.
		long desc_contlDt = Long.MAX_VALUE - contlDt;
		// Fixed zero-padded widths keep string order equal to number order; a negative value or a
		// wider svcTgtSeq breaks that ordering.
		return String.format("%s-%s-%010d-%019d-%019d", revSvcTgtSeq, svcCode, svcTgtSeq, spotDevSeq, desc_contlDt);
	}
	
}
