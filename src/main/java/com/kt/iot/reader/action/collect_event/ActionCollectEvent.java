package com.kt.iot.reader.action.collect_event;

import com.kt.iot.NotProperRangeException;
import com.kt.iot.reader.StoreUtil;
import com.kt.iot.reader.vo.CollectEvent;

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

/**
 * 실시간 이벤트 정보 조회
 */
public class ActionCollectEvent {
	/** 테이블 이름 */
	final static String TABLE_NAME = "collect_event";
	
	/**
	 * HbaseHost 와 Port 를 받아 해당 Connection을 리턴 한다.
	 * 
	 * @param hbaseHost HbaseHost 값
	 * @param hbasePort HbasePort 값
	 * @return HConnection
	 * @throws Exception 연결 오류 처리
	 */
	public static HConnection getConnection(String hbaseHost, String hbasePort) throws Exception {
		// Retries are capped at 3 for both the HBase client and ZooKeeper, so a call against an
		// unreachable cluster gives up after a few attempts.
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", hbaseHost);
		conf.set("hbase.zookeeper.property.clientPort", hbasePort);
        conf.set("hbase.client.retries.number", "3");
        conf.set("zookeeper.recovery.retry", "3");
        
		HConnection conn = HConnectionManager.createConnection(conf);
		// This is called only for its side effect: it makes the connection reach the cluster now,
		// so a wrong host or port fails here rather than on the first scan. The caller owns the
		// returned connection and must close it.
		try {
			conn.isMasterRunning();
		} catch (Exception e) {
			conn.close();
			throw e;
		}
		return conn;
	}	
	
    /**
     * 수집 이벤트 조회 실시간 이벤트 1건 조회
     * @param conn HConnection
     * @param svcCode 서비스 코드
     * @param svcTgtSeq 서비스 대상 일련번호
     * @param spotDevSeq 현장 장치 일련번호
     * @return List<CollectEvent> 리스트 타입의 실시간 이벤트 정보
     * @throws Exception 연결 오류 처리
     */
	public static List<CollectEvent> getCollectEventLatest(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq) throws Exception {
		// Neither key has a time field, and the stop key uses spotDevSeq+1, so the scan covers
		// every row of this one device. For example, device 5 keys start
		// "...-0000000000000000005-" and sort below the stop key "...-0000000000000000006". Time
		// is stored descending, so the single row kept by the limit of 1 is the newest event.
		String startRow = ActionCollectEvent.makeRowKeyCollectEventForLastest(svcCode, svcTgtSeq, spotDevSeq);
		String stopRow = ActionCollectEvent.makeRowKeyCollectEventForLastest(svcCode, svcTgtSeq, spotDevSeq+1);
		List<CollectEvent> infos = new LinkedList<CollectEvent>();
		
		List<Map<String, byte[]>> rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), 1);
		for(Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {
			Map<String, byte[]> row = it.next();
			
			Map<String, Object> attrs = StoreUtil.toMap(JSONObject.fromObject(Bytes.toString(row.get("attributes"))));
			infos.add( new CollectEvent(	Bytes.toString(row.get("svcCode")),
											Bytes.toString(row.get("svcTgtSeq")),
											Bytes.toString(row.get("spotDevSeq")),
											Bytes.toString(row.get("occDt")),
											attrs));
		}
		return infos;
	}
	
	
    /**
     * 실시간 이벤트 정보 조회
     * @param conn HConnection
     * @param svcCode 서비스 코드
     * @param svcTgtSeq 서비스 대상 일련번호
     * @param spotDevSeq 현장 장치 일련번호
     * @param startTm 시작 시간
     * @param endTm 종료 시간
     * @param maxRows 최대 조회 건수
     * @return List<CollectEvent> 리스트 타입의 실시간 이벤트 정보
     * @throws Exception 연결 오류 처리
     */
	public static List<CollectEvent> scanCollectEvent(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, int maxRows) throws Exception {
		return _scanCollectEvent(conn, svcCode, svcTgtSeq, spotDevSeq, startTm, endTm, false, maxRows, -1, -1);
	}
	
	/**
	 * 실시간 이벤트 정보 조회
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
	 * @return List<CollectEvent> 리스트 타입의 실시간 이벤트 정보
	 * @throws Exception 연결 오류 처리
	 */
	private static List<CollectEvent> _scanCollectEvent(HConnection conn, String svcCode, long svcTgtSeq, long spotDevSeq, long startTm, long endTm, boolean paging, int maxRows, int pageNumber, int pageSize) throws Exception {
		// Time is stored descending in the key, so the later bound endTm gives the smaller key and
		// becomes the start row. startTm-1 gives a key just past startTm, so with an exclusive
		// stop row both ends of the time range are included.
		String startRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, endTm);
		String stopRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
		List<CollectEvent> infos = new LinkedList<CollectEvent>();

		List<Map<String, byte[]>> rows = null;
		// Both limits are open ranges: pageNumber must be 1 to 99 and maxRows 1 to 9999.
		// Out-of-range values throw before any scan runs.
		if( paging ) {
			if( pageNumber <= 0 || pageNumber >= 100 )	throw new NotProperRangeException("pageNumber is not proper ranges(0 < pageNumber < 100)");
			rows = StoreUtil.listScanWithPaging(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), pageNumber, pageSize);
		} else {
			if( maxRows <= 0 || maxRows >= 10000 )	throw new NotProperRangeException("maxRows is not proper ranges(0 < maxRows < 10000)");				
			rows = StoreUtil.listScan(conn, TABLE_NAME, Bytes.toBytes(startRow), Bytes.toBytes(stopRow), maxRows);
		}
		
		for(Iterator<Map<String, byte[]>> it = rows.iterator(); it.hasNext();) {
			Map<String, byte[]> row = it.next();
			
			Map<String, Object> attrs = StoreUtil.toMap(JSONObject.fromObject(Bytes.toString(row.get("attributes"))));
			infos.add( new CollectEvent(	Bytes.toString(row.get("svcCode")),
											Bytes.toString(row.get("svcTgtSeq")),
											Bytes.toString(row.get("spotDevSeq")),
											Bytes.toString(row.get("occDt")),
											attrs));
		}
		return infos;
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
		// Uses the same key bounds as the scan, so it counts exactly the rows that range covers.
		String startRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, endTm);
		String stopRow = ActionCollectEvent.makeRowKeyCollectEvent(svcCode, svcTgtSeq, spotDevSeq, Math.max(startTm - 1, 0));
		return StoreUtil.getCount(conn, TABLE_NAME, startRow, stopRow);
	}	


	/**
	 * 지정된 값들을 이용해 RowKey를 생성한다.
	 * @param svcCode 서비스 코드(3)
	 * @param svcTgtSeq 서비스 대상 일련번호(10)
	 * @param spotDevSeq 현장 장치 일련번호(19)
	 * @param occDt 이벤트 발생 일시(19)
	 * @return String RowKey
	 * @throws Exception RowKey 생성 오류
	 */
	public static String makeRowKeyCollectEvent(String svcCode, long svcTgtSeq, long spotDevSeq, long occDt) throws Exception {
		// The first key part is the 10-digit lowercase hex of svcTgtSeq, reversed so its
		// fastest-changing digit leads. For example, 255 gives "00000000ff", reversed to
		// "ff00000000", so neighbouring sequence numbers get keys far apart.
		String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq));
		// Subtracting from Long.MAX_VALUE makes later times sort first. occDt must be 0 or more,
		// or the difference overflows to a negative value.
		long desc_occDt = Long.MAX_VALUE - occDt;
		// Zero padding keeps string order equal to number order. A negative value, or a svcTgtSeq
		// longer than 10 decimal digits, widens its field and breaks that ordering.
		return String.format("%s-%s-%010d-%019d-%019d", revSvcTgtSeq, svcCode, svcTgtSeq, spotDevSeq, desc_occDt);
	}
	
	/**
	 * 지정된 값들을 이용해 최근 1건의 RowKey를 생성한다.
	 * @param svcCode 서비스 코드(3)
	 * @param svcTgtSeq 서비스 대상 일련번호(10)
	 * @param spotDevSeq 현장 장치 일련번호(19)
	 * @return String RowKey
	 * @throws Exception RowKey 생성 오류
	 */
	public static String makeRowKeyCollectEventForLastest(String svcCode, long svcTgtSeq, long spotDevSeq) throws Exception {
		// This is the same layout as makeRowKeyCollectEvent without the time part, so it is a
		// prefix of every key for this device.
		String revSvcTgtSeq = StringUtils.reverse(String.format("%010x", svcTgtSeq));
		return String.format("%s-%s-%010d-%019d", revSvcTgtSeq, svcCode, svcTgtSeq, spotDevSeq);
	}
	
	
}
