/*
 * Mutable holder for one collected event: a service code, two numeric sequence identifiers, an
 * occurrence time held as a long and a map of named raw byte values, with public fields and
 * nothing validated or copied.
 */
package com.kt.iot.reader.vo;

import java.util.Map;

public class CollectEvent_bak {
    public String svcCode;
    public long svcTgtSeq;
    public long spotDevSeq;
    public long occDt;
    /**
     * The constructor and setAttribute keep the caller's map itself, so later edits to that map
     * show through getAttributes.
     */
    public Map<String,byte[]> attributes;
    public CollectEvent_bak(String svcCode, long svcTgtSeq, long spotDevSeq, long occDt, Map<String, byte[]> attributes) {
        this.svcCode = svcCode;
        this.svcTgtSeq = svcTgtSeq;
        this.spotDevSeq = spotDevSeq;
        this.occDt = occDt;
        this.attributes = attributes;
    }
    public String getSvcCode() {
        return svcCode;
    }
    public void setSvcCode(String svcCode) {
        this.svcCode = svcCode;
    }
    public long getSvcTgtSeq() {
        return svcTgtSeq;
    }
    public void setSvcTgtSeq(long svcTgtSeq) {
        this.svcTgtSeq = svcTgtSeq;
    }
    public long getSpotDevSeq() {
        return spotDevSeq;
    }
    public void setSpotDevSeq(long spotDevSeq) {
        this.spotDevSeq = spotDevSeq;
    }
    public long getOccDt() {
        return occDt;
    }
    public void setOccDt(long occDt) {
        this.occDt = occDt;
    }
    public Map<String,byte[]> getAttributes() {
        return attributes;
    }
    public void setAttribute(Map<String,byte[]> attributes) {
        this.attributes = attributes;
    }
    @Override
    public String toString() {
        return "CollectEvent [svcCode=" + svcCode + ", svcTgtSeq=" + svcTgtSeq + ", spotDevSeq=" + spotDevSeq
                + ", occDt=" + occDt + ", attribute=" + attributes + "]";
    }

    
}
