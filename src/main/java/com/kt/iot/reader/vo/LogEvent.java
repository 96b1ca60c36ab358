/*
 * Plain holder for one received log event, filled once by the constructor and printed field by
 * field by toString; nothing checks or converts the values.
 */
package com.kt.iot.reader.vo;

import java.util.Map;

/**
 * One log_event or log_event_logtype row. Every field is held as the stored String, unchecked.
 */
public class LogEvent {
    public String svcCode;
    public String svcTgtSeq;
    public String spotDevSeq;
    public String devModelId;
    public String rcvDt;
    /**
     * Attribute values are Strings here, and the constructor keeps the passed map itself, so the
     * caller and this object share it.
     */
    public Map<String, String> attrs;

    public LogEvent(String svcCode, String svcTgtSeq, String spotDevSeq, String devModelId, String rcvDt,
            Map<String, String> attrs) {
        this.svcCode = svcCode;
        this.svcTgtSeq = svcTgtSeq;
        this.spotDevSeq = spotDevSeq;
        this.devModelId = devModelId;
        this.rcvDt = rcvDt;
        this.attrs = attrs;
    }

    @Override
    public String toString() {
        return "LogEvent [svcCode=" + svcCode + ", svcTgtSeq=" + svcTgtSeq + ", spotDevSeq=" + spotDevSeq
                + ", devModelId=" + devModelId + ", rcvDt=" + rcvDt + ", attrs=" + attrs + "]";
    }
}
