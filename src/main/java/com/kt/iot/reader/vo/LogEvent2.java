/*
 * Mutable record of one logged device event. Identifiers, receive and occurrence times and their
 * sequence values are all kept as Strings, alongside a map of loosely typed attributes and a log
 * type and value. The only constructor takes all eleven values, so no instance exists without
 * supplying them, while public fields and setters let any value change later. Nothing is parsed,
 * checked or copied.
 */
package com.kt.iot.reader.vo;

import java.util.Map;

public class LogEvent2 {
    public String svcCode;
    public String svcTgtSeq;
    public String spotDevSeq;
    
    public String devModelId;
    public String rcvDt;
    public String rcvDtSeq;
    public String occDt;
    public String occDtSeq;
    /**
     * Values are typed Object, so readers must cast them, and the map is stored by reference
     * rather than copied.
     */
    public Map<String,Object> attrs;
    public String logType;
    public String logValue;

    

    public String getSvcCode() {
        return svcCode;
    }




    /**
     * The first eight parameters are all Strings, so passing two of them in swapped order, such as
     * rcvDt and rcvDtSeq, still compiles and stores each in the other's field; null is accepted
     * for every argument.
     */
    public LogEvent2(String svcCode, String svcTgtSeq, String spotDevSeq, String devModelId, String rcvDt,
            String rcvDtSeq, String occDt, String occDtSeq, Map<String, Object> attrs, String logType,
            String logValue) {
        super();
        this.svcCode = svcCode;
        this.svcTgtSeq = svcTgtSeq;
        this.spotDevSeq = spotDevSeq;
        this.devModelId = devModelId;
        this.rcvDt = rcvDt;
        this.rcvDtSeq = rcvDtSeq;
        this.occDt = occDt;
        this.occDtSeq = occDtSeq;
        this.attrs = attrs;
        this.logType = logType;
        this.logValue = logValue;
    }




    public String getSvcTgtSeq() {
        return svcTgtSeq;
    }

    public void setSvcTgtSeq(String svcTgtSeq) {
        this.svcTgtSeq = svcTgtSeq;
    }

    public String getSpotDevSeq() {
        return spotDevSeq;
    }

    public void setSpotDevSeq(String spotDevSeq) {
        this.spotDevSeq = spotDevSeq;
    }

    public String getDevModelId() {
        return devModelId;
    }

    public void setDevModelId(String devModelId) {
        this.devModelId = devModelId;
    }

    public String getRcvDt() {
        return rcvDt;
    }

    public void setRcvDt(String rcvDt) {
        this.rcvDt = rcvDt;
    }

    public String getRcvDtSeq() {
        return rcvDtSeq;
    }

    public void setRcvDtSeq(String rcvDtSeq) {
        this.rcvDtSeq = rcvDtSeq;
    }

    public String getOccDt() {
        return occDt;
    }

    public void setOccDt(String occDt) {
        this.occDt = occDt;
    }

    public String getOccDtSeq() {
        return occDtSeq;
    }

    public void setOccDtSeq(String occDtSeq) {
        this.occDtSeq = occDtSeq;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public void setSvcCode(String svcCode) {
        this.svcCode = svcCode;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogValue() {
        return logValue;
    }

    public void setLogValue(String logValue) {
        this.logValue = logValue;
    }

    @Override
    public String toString() {
        return "LogEvent2 [svcCode=" + svcCode + ", svcTgtSeq=" + svcTgtSeq + ", spotDevSeq=" + spotDevSeq
                + ", devModelId=" + devModelId + ", rcvDt=" + rcvDt + ", rcvDtSeq=" + rcvDtSeq + ", occDt=" + occDt
                + ", occDtSeq=" + occDtSeq + ", attrs=" + attrs + ", logType=" + logType + ", logValue=" + logValue
                + "]";
    }
}
