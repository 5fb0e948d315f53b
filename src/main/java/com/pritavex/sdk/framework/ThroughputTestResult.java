/*
 * Stores the outcome of one throughput test run: timing, pass flags, traffic counters, jitter,
 * latency, packet loss and discard, measured throughput, the servers used and radio readings. Two
 * package-private constructors fill it. The second sets only the counters, trigger and radio
 * readings. It writes TUException.getHalfErrorCode() into both size fields and leaves every
 * jitter, latency, packet, throughput and server field at its initializer. Fields are written only
 * in constructors and read through getters.
 */
package com.pritavex.sdk.framework;

class ThroughputTestResult {

    private boolean throughputOccurred = false;
    /**
     * Numeric fields start at TUException.getDefaultErrorCode(). That value is assignable to the
     * int fields, so it widens without loss into the long and double ones, and any field a
     * constructor skips reports it.
     */
    private long startTime = TUException.getDefaultErrorCode();
    private long endTime = TUException.getDefaultErrorCode();
    private boolean passed = false;
    private long txBytes = TUException.getDefaultErrorCode();
    private long rxBytes = TUException.getDefaultErrorCode();
    private long txPackets = TUException.getDefaultErrorCode();
    private long rxPackets = TUException.getDefaultErrorCode();
    private int connId = TUException.getDefaultErrorCode();
    private long dlTpSize = TUException.getDefaultErrorCode();
    private long ulTpSize = TUException.getDefaultErrorCode();
    private int trigger = TUException.getDefaultErrorCode();

    private double avgJitter = TUException.getDefaultErrorCode();
    private double maxJitter = TUException.getDefaultErrorCode();
    /**
     * Each jitter and latency triple is kept in avg, max, min order, the same order the first
     * constructor takes its arguments.
     */
    private double minJitter = TUException.getDefaultErrorCode();

    private double avgLatency = TUException.getDefaultErrorCode();
    private double maxLatency = TUException.getDefaultErrorCode();
    private double minLatency = TUException.getDefaultErrorCode();

    private long packetsSent = TUException.getDefaultErrorCode();
    private long packetsLost = TUException.getDefaultErrorCode();
    /**
     * Loss and discard percentages are doubles, while the counts they sit beside are longs.
     */
    private double packetsLostPercent = TUException.getDefaultErrorCode();
    private long packetsOutOfSeq = TUException.getDefaultErrorCode();
    private long packetsDiscarded = TUException.getDefaultErrorCode();
    private double discardPercent = TUException.getDefaultErrorCode();

    private double dlTp = TUException.getDefaultErrorCode();
    private double ulTp = TUException.getDefaultErrorCode();

    /**
     * The server strings default to "[,]", and the second constructor keeps that default. The
     * first constructor copies whatever it is given, null included.
     */
    private String dlTpServer = "[,]";
    private String ulTpServer = "[,]";
    private String srServer = "[,]";

    private int linkSpeed = TUException.getDefaultErrorCode();
    private int rssi = TUException.getDefaultErrorCode();
    private int rsrp = TUException.getDefaultErrorCode();
    private int rsrq = TUException.getDefaultErrorCode();
    private int rssnr = TUException.getDefaultErrorCode();
    private int cqi = TUException.getDefaultErrorCode();
    private int ta = TUException.getDefaultErrorCode();

    //Regular Test Result Constructor
    ThroughputTestResult(int ConnID, boolean tpOccurred, long start,
                         long end, boolean passFail, long txBytes, long rxBytes,
                         long txPack, long rxPack, long dltp_Size,
                         long ultp_Size, int test_Trigger, double avgJitt,
                         double maxJitt, double minJitt, double avgLat,
                         double maxLat, double minLat, long packetsSent,
                         long packetsLost, double packetsLostPercent,
                         long packetsOutOfSeq, long packetsDiscarded,
                         double discardPercent, double dlTp, double ulTp,
                         String dltpServer, String ultpServer, String srServer, int LINK_SPEED,
                         int RSSI, int RSRP, int RSRQ, int RSSNR, int CQI,
                         int TA) {

        super();
        // Assigns every parameter one-to-one in declaration order. The long runs (txBytes to
        // ulTpSize) and the double triples share types, so a swapped argument compiles unnoticed.
        this.connId = ConnID;
        this.throughputOccurred = tpOccurred;
        this.startTime = start;
        this.endTime = end;
        this.passed = passFail;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        this.txPackets = txPack;
        this.rxPackets = rxPack;
        this.dlTpSize = dltp_Size;
        this.ulTpSize = ultp_Size;
        this.trigger = test_Trigger;
        this.avgJitter = avgJitt;
        this.maxJitter = maxJitt;
        this.minJitter = minJitt;
        this.avgLatency = avgLat;
        this.maxLatency = maxLat;
        this.minLatency = minLat;
        this.packetsSent = packetsSent;
        this.packetsLost = packetsLost;
        this.packetsLostPercent = packetsLostPercent;
        this.packetsOutOfSeq = packetsOutOfSeq;
        this.packetsDiscarded = packetsDiscarded;
        this.discardPercent = discardPercent;
        this.dlTp = dlTp;
        this.ulTp = ulTp;
        this.dlTpServer = dltpServer;
        this.ulTpServer = ultpServer;
        this.srServer = srServer;
        this.linkSpeed = LINK_SPEED;
        this.rssi = RSSI;
        this.rsrp = RSRP;
        this.rsrq = RSRQ;
        this.rssnr = RSSNR;
        this.cqi = CQI;
        this.ta = TA;
    }

    //Null Test Result Constructor
    ThroughputTestResult(int ConnID, boolean tpOccurred, long start,
                         long end, boolean passFail, long txBytes, long rxBytes,
                         long txPack, long rxPack, int trig, int LINK_SPEED, int RSSI, int RSRP, int RSRQ,
                         int RSSNR, int CQI, int TA) {
        super();
        this.connId = ConnID;
        this.throughputOccurred = tpOccurred;
        this.startTime = start;
        this.endTime = end;
        this.passed = passFail;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        this.txPackets = txPack;
        this.rxPackets = rxPack;
        this.trigger = trig;
        // Both size fields get the half error code, while the unmeasured jitter, latency and
        // packet fields keep the default code.
        this.dlTpSize = TUException.getHalfErrorCode();
        this.ulTpSize = TUException.getHalfErrorCode();
        this.linkSpeed = LINK_SPEED;
        this.rssi = RSSI;
        this.rsrp = RSRP;
        this.rsrq = RSRQ;
        this.rssnr = RSSNR;
        this.cqi = CQI;
        this.ta = TA;
    }

    String getDlTpServer() {
        return dlTpServer;
    }

    String getUlTpServer() {
        return ulTpServer;
    }

    String getSrServer() {
        return srServer;
    }

    int getConnId() {
        return connId;
    }

    /**
     * Whether a throughput transfer took place is held separately from whether the test passed, so
     * the two flags can disagree.
     */
    boolean isThroughputOccurred() {
        return throughputOccurred;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    boolean isPassed() {
        return passed;
    }

    long getTxBytes() {
        return txBytes;
    }

    long getRxBytes() {
        return rxBytes;
    }

    long getTxPackets() {
        return txPackets;
    }

    long getRxPackets() {
        return rxPackets;
    }

    /**
     * Returns the size passed to the first constructor, or the half error code when the second
     * constructor built the object.
     */
    long getDlTpSize() {
        return dlTpSize;
    }

    long getUlTpSize() {
        return ulTpSize;
    }

    int getTrigger() {
        return trigger;
    }

    double getAvgJitter() {
        return avgJitter;
    }

    double getMaxJitter() {
        return maxJitter;
    }

    double getMinJitter() {
        return minJitter;
    }

    double getAvgLatency() {
        return avgLatency;
    }

    double getMaxLatency() {
        return maxLatency;
    }

    double getMinLatency() {
        return minLatency;
    }

    long getPacketsSent() {
        return packetsSent;
    }

    long getPacketsLost() {
        return packetsLost;
    }

    double getPacketsLostPercent() {
        return packetsLostPercent;
    }

    long getPacketsOutOfSeq() {
        return packetsOutOfSeq;
    }

    long getPacketsDiscarded() {
        return packetsDiscarded;
    }

    double getDiscardPercent() {
        return discardPercent;
    }

    double getDlTp() {
        return dlTp;
    }

    double getUlTp() {
        return ulTp;
    }

    protected int getLinkSpeed() {
        return linkSpeed;
    }

    protected int getRssi() {
        return rssi;
    }

    protected int getRsrp() {
        return rsrp;
    }

    protected int getRsrq() {
        return rsrq;
    }

    protected int getRssnr() {
        return rssnr;
    }

    protected int getCqi() {
        return cqi;
    }

    protected int getTa() {
        return ta;
    }
}
