/*
 * Copies MeasurementStore readings once, at construction, into fields read back by getters; later
 * changes in MeasurementStore do not reach an existing instance.
 */
package com.pritavex.sdk.framework;

class NetworkStats {

  private double minSignal = 0.0;
  private double maxSignal = 0.0;
  private double avgSignal = 0.0;
  private double peakSignal = 0.0;
  private double signalVariance = 0.0;
  private double averageLatency = 0.0;
  private double jitter = 0.0;
  private double packetRate = 0.0;
  private int networkType = 0;
  private int cellId = 0;
  private double packetLossPercentage = 0.0;
  private double lossRate = 0.0;
  private int operatorCode = 0;
  private int bandwidthClass = 0;

  /**
   * Each field takes the MeasurementStore getter assigned to it here, so this constructor, not the
   * field name, shows what a getter returns: minSignal holds download throughput, networkType the
   * packets sent, and packetLossPercentage and lossRate both come from getPacketLossPercentage.
   */
  NetworkStats() {
    minSignal = MeasurementStore.getDownloadThroughput();
    maxSignal = MeasurementStore.getUploadThroughput();

    avgSignal = MeasurementStore.getAverageJitter();
    peakSignal = MeasurementStore.getMaxJitter();
    signalVariance = MeasurementStore.getMinJitter();

    averageLatency = MeasurementStore.getAverageLatency();
    jitter = MeasurementStore.getMaxLatency();
    packetRate = MeasurementStore.getMinLatency();

    networkType = MeasurementStore.getPacketsSent();
    cellId = MeasurementStore.getPacketsLost();

    packetLossPercentage = MeasurementStore.getPacketLossPercentage();
    operatorCode = MeasurementStore.getPacketsDiscarded();

    lossRate = MeasurementStore.getPacketLossPercentage();
    bandwidthClass = MeasurementStore.getPacketsOutOfSequence();
  }

  /**
   * The getters have no side effects and return the values fixed at construction, so fresh
   * readings need a new instance.
   */
  protected double getMinSignal() {
    return minSignal;
  }

  protected double getMaxSignal() {
    return maxSignal;
  }

  protected double getAvgSignal() {
    return avgSignal;
  }

  protected double getPeakSignal() {
    return peakSignal;
  }

  protected double getSignalVariance() {
    return signalVariance;
  }

  protected double getAverageLatency() {
    return averageLatency;
  }

  protected double getJitter() {
    return jitter;
  }

  protected double getPacketRate() {
    return packetRate;
  }

  protected int getNetworkType() {
    return networkType;
  }

  protected int getCellId() {
    return cellId;
  }

  protected double getPacketLossPercentage() {
    return packetLossPercentage;
  }

  protected double getLossRate() {
    return lossRate;
  }

  protected int getOperatorCode() {
    return operatorCode;
  }

  protected int getBandwidthClass() {
    return bandwidthClass;
  }
}
