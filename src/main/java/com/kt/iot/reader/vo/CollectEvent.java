/*
 * Value holder for one collected event: the constructor stores each argument unchanged, and
 * toString prints every field in declaration order.
 */
package com.kt.iot.reader.vo;

import java.util.Map;

/**
 * One collect_event row. Fields are public and hold the stored text as it is.
 */
public class CollectEvent {
    public String svcCode;
    public String svcTgtSeq;
    public String spotDevSeq;
    public String occDt;
    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show here.
     */
    public Map<String, Object> attributes;

    public CollectEvent(String svcCode, String svcTgtSeq, String spotDevSeq, String occDt, Map<String, Object> attributes) {
        this.svcCode = svcCode;
        this.svcTgtSeq = svcTgtSeq;
        this.spotDevSeq = spotDevSeq;
        this.occDt = occDt;
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "CollectEvent [svcCode=" + svcCode + ", svcTgtSeq=" + svcTgtSeq + ", spotDevSeq=" + spotDevSeq
                + ", occDt=" + occDt + ", attributes=" + attributes + "]";
    }
}
