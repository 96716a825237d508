/*
 * Mutable value holder returned by IChunkHeaderParser.parse(): the parser fills in the header
 * values through the setters, and callers read them back through the getters. Nothing is checked,
 * converted or derived here; each getter returns exactly what was last set.
 */
package nl.cyrofen.cea.chunk;

import java.util.Date;

/**
 * The fields of a chunk header that FastChunkHeaderParser reads.
 */
public class FastChunkHeader {
    /**
     * Every field starts as null and stays null until its setter is called, so readers must handle
     * null; unboxing an unset Integer field to int throws a NullPointerException.
     */
    private String agent;
    private Date startTime;
    private Date endTime;
    private Integer sublogCount;
    private Integer sourceInstanceId;
    private Integer sourceId;
    private String auditedMachine;
    private String timeZone;
    private String timeZoneDST;
    private Integer dst;
    private Integer timeZoneOffset;
    private String ism7;

    public String getAgent() { return agent; }
    public void setAgent(String agent) { this.agent = agent; }

    /**
     * The setter keeps the given Date object itself, not a copy, so later changes to that Date by
     * the caller show through the getter; endTime behaves the same way.
     */
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public Integer getSublogCount() { return sublogCount; }
    public void setSublogCount(Integer sublogCount) { this.sublogCount = sublogCount; }

    public Integer getSourceInstanceId() { return sourceInstanceId; }
    public void setSourceInstanceId(Integer sourceInstanceId) { this.sourceInstanceId = sourceInstanceId; }

    public Integer getSourceId() { return sourceId; }
    public void setSourceId(Integer sourceId) { this.sourceId = sourceId; }

    public String getAuditedMachine() { return auditedMachine; }
    public void setAuditedMachine(String auditedMachine) { this.auditedMachine = auditedMachine; }

    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public String getTimeZoneDST() { return timeZoneDST; }
    public void setTimeZoneDST(String timeZoneDST) { this.timeZoneDST = timeZoneDST; }

    public Integer getDst() { return dst; }
    public void setDst(Integer dst) { this.dst = dst; }

    public Integer getTimeZoneOffset() { return timeZoneOffset; }
    public void setTimeZoneOffset(Integer timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }

    public String getIsm7() { return ism7; }
    public void setIsm7(String ism7) { this.ism7 = ism7; }
}
