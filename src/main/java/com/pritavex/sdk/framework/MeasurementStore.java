/*
 * Keeps the latest network measurements in static fields, and package code reads them back through
 * the getters. PacketTest.computeMeasures writes the jitter, latency, loss and sequence values
 * after each successful packet test. PacketTest.resetMeasurements sets those same values back to
 * TestConfigDefaults.getBaseTimeout() when a packet test fails. PacketTest.runThroughputTest
 * writes the two throughput values. Nothing here locks or marks a field volatile: PacketTest holds
 * its measureLock while it writes the packet values, but the getters read without any lock.
 */
package com.pritavex.sdk.framework;

class MeasurementStore {

    /**
     * Throughput values are taken from the throughput test bundles. resetMeasurements leaves these
     * two alone, so they keep the figures from the last run in which both legs returned results.
     */
    private static double downloadThroughput;
    private static double uploadThroughput;
    /**
     * Jitter values are in milliseconds, because computeMeasures divides nanosecond differences by
     * 1,000,000.0.
     */
    private static double averageJitter;
    private static double maxJitter;
    private static double minJitter;

    /**
     * Latency values are in milliseconds, each one half of a measured round trip.
     */
    private static double averageLatency;
    private static double maxLatency;
    private static double minLatency;
    /**
     * packetsSent is the configured packet count, and packetsLost is that count minus the number
     * of distinct replies received.
     */
    private static int    packetsSent;
    private static int    packetsLost;
    /**
     * A percentage on a 0 to 100 scale: for example, 2 lost out of 10 sent gives 20.0.
     */
    private static double packetLossPercentage;

    /**
     * These add out-of-sequence packets to lost ones: 2 lost plus 1 out of sequence, out of 10
     * sent, gives 3 discarded and 30.0 percent.
     */
    private static double discardPercentage;
    private static int packetsDiscarded;
    /**
     * Counts every reply whose number is not exactly one more than the previous reply's number, so
     * a gap is counted as well as a reordering.
     */
    private static int packetsOutOfSequence;

    static {
        /* Initialize base values. */
        downloadThroughput = TestConfigDefaults.getBaseTimeout();
        // The static block seeds every field with the same value. Because that value is also
        // assigned to the int counters, getBaseTimeout() must return a type assignable to int.
        uploadThroughput = TestConfigDefaults.getBaseTimeout();
        averageJitter = TestConfigDefaults.getBaseTimeout();
        maxJitter = TestConfigDefaults.getBaseTimeout();
        minJitter = TestConfigDefaults.getBaseTimeout();
        averageLatency = TestConfigDefaults.getBaseTimeout();
        maxLatency = TestConfigDefaults.getBaseTimeout();
        minLatency = TestConfigDefaults.getBaseTimeout();
        packetsSent = TestConfigDefaults.getBaseTimeout();
        packetsLost = TestConfigDefaults.getBaseTimeout();
        packetLossPercentage = TestConfigDefaults.getBaseTimeout();
        discardPercentage = TestConfigDefaults.getBaseTimeout();
        packetsDiscarded = TestConfigDefaults.getBaseTimeout();
        packetsOutOfSequence = TestConfigDefaults.getBaseTimeout();
    }

    static void setPacketsLost(int numberOfPacketsLost) {
        MeasurementStore.packetsLost = numberOfPacketsLost;
    }

    static void setPacketsDiscarded(int numberOfPacketsDiscarded) {
        MeasurementStore.packetsDiscarded = numberOfPacketsDiscarded;
    }

    static void setDiscardPercentage(double packetDiscardPercentage) {
        MeasurementStore.discardPercentage = packetDiscardPercentage;
    }

    static double getDownloadThroughput() {
        return downloadThroughput;
    }

    static void setDownloadThroughput(double downloadThroughputValue) {
        MeasurementStore.downloadThroughput = downloadThroughputValue;
    }

    static double getUploadThroughput() {
        return uploadThroughput;
    }

    static void setUploadThroughput(double uploadThroughputValue) {
        MeasurementStore.uploadThroughput = uploadThroughputValue;
    }

    static double getAverageJitter() {
        return averageJitter;
    }

    static void setAverageJitter(double averageJitterValue) {
        MeasurementStore.averageJitter = averageJitterValue;
    }

    static double getMaxJitter() {
        return maxJitter;
    }

    static void setMaxJitter(double maximumJitter) {
        MeasurementStore.maxJitter = maximumJitter;
    }

    static double getMinJitter() {
        return minJitter;
    }

    static void setMinJitter(double minimumJitter) {
        MeasurementStore.minJitter = minimumJitter;
    }

    static double getAverageLatency() {
        return averageLatency;
    }

    static void setAverageLatency(double averageLatencyValue) {
        MeasurementStore.averageLatency = averageLatencyValue;
    }

    static double getMaxLatency() {
        return maxLatency;
    }

    static void setMaxLatency(double maximumLatency) {
        MeasurementStore.maxLatency = maximumLatency;
    }

    static double getMinLatency() {
        return minLatency;
    }

    static void setMinLatency(double minLatencyValue) {
        MeasurementStore.minLatency = minLatencyValue;
    }

    static int getPacketsSent() {
        return packetsSent;
    }

    static void setPacketsSent(int numberOfPacketsSent) {
        MeasurementStore.packetsSent = numberOfPacketsSent;
    }

    static int getPacketsLost() {
        return packetsLost;
    }

    static double getPacketLossPercentage() {
        return packetLossPercentage;
    }

    static void setPacketLossPercentage(double packetLossPercentageValue) {
        MeasurementStore.packetLossPercentage = packetLossPercentageValue;
    }

    static int getPacketsDiscarded() {
        return packetsDiscarded;
    }

    static double getDiscardPercentage() {
        return discardPercentage;
    }

    static int getPacketsOutOfSequence() {
        return packetsOutOfSequence;
    }

    static void setPacketsOutOfSequence(int totalPacketsOutofSequence) {
        MeasurementStore.packetsOutOfSequence = totalPacketsOutofSequence;
    }
}
