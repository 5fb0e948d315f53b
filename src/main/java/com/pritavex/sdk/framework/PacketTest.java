/*
 * Measures UDP round-trip latency, jitter and packet loss against a server, and runs download and
 * upload throughput tests through ThroughputTest. runPacketTest opens a datagram socket and starts
 * a receiver thread that collects numbered one-byte replies. It then sends numbered probes with
 * timestamps and polls until the receiver publishes its results through volatile fields, or until
 * a deadline or stop request ends the wait. computeMeasures pairs each distinct reply with its
 * send time, derives the figures, and writes them both to a result Bundle and to MeasurementStore.
 * Failure paths return a defaults Bundle instead of throwing, and the finally block stops the
 * receiver and closes the socket.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

class PacketTest {

    private final static String qosTestTag = "TTQoSHelperFunctions";
    /**
     * Created fresh by each runPacketTest call and shared with the receiver thread, which receives
     * on the same socket the probes were sent from.
     */
    private DatagramSocket socket = null;
    /**
     * The receiver thread sets this once it has at least one reply. runPacketTest polls it and
     * clears it before and after each run.
     */
    private volatile boolean hasResponse = false;
    /**
     * The receiver thread writes this before hasResponse. Both fields are volatile, so the polling
     * thread that sees hasResponse true also sees this bundle.
     */
    private volatile Bundle responseBundle;
    /**
     * Marks which receiver is current. stopReceiver sets it to null, which tells a still-running
     * ReceiverTask to discard its results.
     */
    private volatile Thread receiverThread;
    /**
     * Created on the receiver thread, so it is bound to that thread's Looper. stopReceiver quits
     * that Looper so the thread can finish.
     */
    private Handler handler;

    /**
     * Copies the list in order, widening each signed byte to int. An empty list yields the
     * one-element array {0} rather than an empty array.
     */
    private static int[] byteListToIntArray(ArrayList<Byte> ListIn) {
        int[] ret = new int[ListIn.size()];
        if (ListIn.size() <= 0) {
            ret = new int[1];
            ret[0] = 0;
            return ret;
        }
        Iterator<Byte> iterator = ListIn.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Follows the same rule: an empty list gives {0}. For the receive times, this zero is the
     * sentinel that ReceiverTask and runPacketTest check with rTimes[0] != 0.
     */
    private static long[] longListToArray(ArrayList<Long> ListIn) {
        long[] ret = new long[ListIn.size()];
        if (ListIn.size() <= 0) {
            ret = new long[1];
            ret[0] = 0;
            return ret;
        }
        Iterator<Long> iterator = ListIn.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Follows the same copy-and-{0}-on-empty rule; removeDuplicates uses it for the packet numbers
     * it keeps.
     */
    private static int[] integerListToIntArray(ArrayList<Integer> ListIn)
    {
        int[] ret = new int[ListIn.size()];
        if (ListIn.size() <= 0) {
            ret = new int[1];
            ret[0] = 0;
            return ret;
        }
        Iterator<Integer> iterator = ListIn.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Builds the fallback result for the packet test. Every jitter, latency, count and loss key
     * gets one shared value, passed is false and both server strings are empty. The key types
     * match computeMeasures' output (packets sent as an int, the other counts as doubles), so
     * readers use the same getters on success and failure.
     */
    static Bundle buildThroughputDefaults(boolean wasStopped, boolean isErrorOrNotTested) {

        Bundle resultBundle = new Bundle();
        double toReturn;

        // isErrorOrNotTested selects TestConfigDefaults.getBaseTimeout(); otherwise
        // getHalfTimeout() is used. Every caller in this class passes true.
        if (isErrorOrNotTested) {
            toReturn = TestConfigDefaults.getBaseTimeout();
        } else {
            toReturn = TestConfigDefaults.getHalfTimeout();
        }

        resultBundle.putBoolean(TestConfigDefaults.getQosTestStoppedAction(), wasStopped);

        resultBundle.putBoolean(TestConfigDefaults.getPassedKey(), false);

        resultBundle.putDouble(TestConfigDefaults.getAvgJitterKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getMaxJitterKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getMinJitterKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getAvgLatencyKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getMaxLatencyKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getMinLatencyKey(), toReturn);

        // Only the packets-sent key is an int, so the value is truncated here.
        resultBundle.putInt(TestConfigDefaults.getPacketsSentKey(), (int) toReturn);

        resultBundle.putDouble(TestConfigDefaults.getPacketsLostKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getPacketLostPercentKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getPacketsOutOfSeqKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getPacketsDiscardedKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getPacketsDiscardPercentKey(), toReturn);

        resultBundle.putString(TestConfigDefaults.getServerResponseDnsKey(), "");

        resultBundle.putString(TestConfigDefaults.getServerResponseIpKey(), "");

        return resultBundle;
    }

    /**
     * Builds the fallback result for the throughput test: empty download and upload server
     * strings, the stopped flag, and one shared value for both throughput keys.
     */
    static Bundle buildLatencyDefaults(boolean wasStopped, boolean isErrorOrNotTested) {
        Bundle resultBundle = new Bundle();
        double toReturn;

        // The passed key is written as false only on this branch. On the other branch the bundle
        // has no passed key at all.
        if (isErrorOrNotTested) {
            toReturn = TestConfigDefaults.getBaseTimeout();
            resultBundle.putBoolean(TestConfigDefaults.getPassedKey(), false);
        } else {
            toReturn = TestConfigDefaults.getHalfTimeout();
        }
        resultBundle.putString(TestConfigDefaults.getDlTpDnsKey(), "");

        resultBundle.putString(TestConfigDefaults.getDlTpIpKey(), "");

        resultBundle.putString(TestConfigDefaults.getUlTpDnsKey(), "");

        resultBundle.putString(TestConfigDefaults.getUlTpIpKey(), "");

        resultBundle.putBoolean(TestConfigDefaults.getQosTestStoppedAction(), wasStopped);

        resultBundle.putDouble(TestConfigDefaults.getDownloadThroughputKey(), toReturn);

        resultBundle.putDouble(TestConfigDefaults.getUploadThroughputKey(), toReturn);

        return resultBundle;
    }

    /**
     * Resets every packet-test value in MeasurementStore to getBaseTimeout(). The two throughput
     * values are left unchanged, so a failed packet test does not erase earlier throughput
     * figures.
     */
    static void resetMeasurements() {
        MeasurementStore.setMinLatency(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setMaxLatency(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setAverageLatency(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setAverageJitter(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setMaxJitter(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setMinJitter(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setPacketsSent(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setPacketsLost(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setPacketLossPercentage(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setPacketsOutOfSequence(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setPacketsDiscarded(TestConfigDefaults.getBaseTimeout());
        MeasurementStore.setDiscardPercentage(TestConfigDefaults.getBaseTimeout());
    }

    /**
     * Sends PackNum datagrams to the resolved server. For each index i, it records the
     * System.nanoTime() taken just before probe i was sent; computeMeasures later indexes this
     * array by the packet number echoed back. A resolution or send failure sets the first entry to
     * 0, the sentinel runPacketTest checks.
     */
    private long[] sendPackets(DatagramSocket socket,
            String serverUrl,
            int PackNum,
            int packetPayloadSize,
            int packetDelay
    ) throws InterruptedException {

        long[] Results = new long[PackNum];

        try {

            int server_port = 10050;
            InetAddress local = InetAddress.getByName(serverUrl);

            byte packetNumber = 0;
            byte[] message = new byte[packetPayloadSize];
            // Only the first byte of message is sent, and it holds the packet number, whatever
            // packetPayloadSize is.
            int msg_length = 1;     //BYTES
            for (int i = 0; i < PackNum; i++) {
                message[0] = packetNumber;
                DatagramPacket p = new DatagramPacket(message, msg_length, local, server_port);
                // The time is taken before send, so send overhead counts as part of the round
                // trip.
                long beforeTime = System.nanoTime();
                socket.send(p);
                Results[i] = beforeTime; // for the Time
                // packetNumber and i both start at 0 and go up by one per probe; computeMeasures
                // relies on this when it indexes sTime with the echoed number.
                packetNumber++;
                // packetDelay is in milliseconds, as Thread.sleep expects. For example, 10 probes
                // with a delay of 50 take at least 500 ms to send.
                Thread.sleep(packetDelay);
            }
        } catch (IOException e) {
            // Any IOException, including a failed InetAddress.getByName, leaves later entries
            // unset and marks the whole array as failed through entry 0.
            Results[0] = 0;
            return Results;

        }
        return Results;
    }

    // input number of packets and seconds to wait
    private Bundle receiveResponses(DatagramSocket socket, int numberOfPackets, long secondsToWait) {
        // Accepts up to twice the number of probes sent, so repeated replies can still be
        // collected; removeDuplicates later keeps only the first of each number. With 10 probes
        // and 5 seconds, the loop stops after 20 datagrams or 5000 ms.
        int PackNum = numberOfPackets * 2;
        Bundle returnBundle = new Bundle();
        int i = 0, j = 0; //i and j are always equal
        // The one-byte buffer keeps only the first byte of each reply, which is read as the packet
        // number.
        byte[] buffer = new byte[1];
        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
        ArrayList<Long> returnTimes = new ArrayList<Long>();
        ArrayList<Byte> returnPacketNumbersInBytesForm = new ArrayList<Byte>();
        long time = System.currentTimeMillis();
        long timeout = time + secondsToWait * 1000;
        // The deadline is checked only between receives. A receive that is blocked is bounded
        // instead by the 2000 ms socket timeout that runPacketTest sets.
        while (i < PackNum && System.currentTimeMillis() < timeout) {
            try {
                socket.receive(receivePacket);
                returnTimes.add(i, System.nanoTime());
                returnPacketNumbersInBytesForm.add(i, buffer[0]);
                i++;
                j++;
            } catch (IOException e) {
                // Collection ends with whatever has arrived when a SocketTimeoutException occurs
                // (2 seconds with no reply) or when runPacketTest closes the socket and receive
                // throws a SocketException.
                break;
            } catch (NullPointerException e) {
                // A null socket also ends collection instead of throwing out of the receiver
                // thread.
                break;
            }

        }
        // With no replies, both arrays become {0}, which makes the caller's rTimes[0] != 0 test
        // fail.
        long[] Results = longListToArray(returnTimes);

        int[] returnPacketNumbers = byteListToIntArray(returnPacketNumbersInBytesForm); //converts Byte list to an int array
        returnBundle.putString("SERVER DNS", "");
        returnBundle.putString("SERVER IP", "");
        // The address comes from the last datagram received. It stays null when nothing arrived,
        // which leaves both strings empty; getHostName may perform a reverse lookup.
        if (receivePacket.getAddress() != null) {
            returnBundle.putString("SERVER DNS", receivePacket.getAddress().getHostName());
            returnBundle.putString("SERVER IP", receivePacket.getAddress().getHostAddress());
        }
        // j counts every datagram received, duplicates included.
        returnBundle.putInt("PACKETS RETURNED", j);
        returnBundle.putLongArray("TIME", Results);
        returnBundle.putIntArray("PACKET NUMBERS", returnPacketNumbers);
        return returnBundle;
    }

    /**
     * Runs one packet test and returns a result bundle on every path shown. The method is
     * synchronized, so runs on one instance are serialized and wait(20) below can use this
     * object's monitor. Returns made inside the try still pass through finally, which stops the
     * receiver and closes the socket.
     */
    synchronized Bundle runPacketTest(TestConfig2 testParams, String serverUrl) throws InterruptedException {
        Bundle results = new Bundle(); // should return

        try {
            socket = new DatagramSocket();
            // The 2000 ms receive timeout is what lets the receiver loop give up after a silent
            // gap.
            socket.setSoTimeout(2000);

            Bundle packetResults;
            String serverIP;
            boolean worked;

            hasResponse = false;
            // The receiver starts before the first probe is sent, so replies that arrive while
            // later probes are still going out are captured. If a string setting fails to parse,
            // the catch-all below returns failure defaults.
            startReceiver(Integer.parseInt(testParams.getNumberOfServerResponsePackets()),
                    Integer.parseInt(testParams.getServerResponseTestTimeout()));
            long[] sendResults = sendPackets(socket, serverUrl, Integer.parseInt(testParams.getNumberOfServerResponsePackets()),
                    Integer.parseInt(testParams.getServerResponseTestPacketSize()),
                    Integer.parseInt(testParams.getServerResponsePacketDelay()));

            // Entry 0 is zero only when sendPackets hit an IOException.
            if (sendResults[0] == 0) {
                stopReceiver();
                results = buildThroughputDefaults(false, true);
                return results;
            }
            // This wait deadline is counted from after all probes were sent. The receiver counts
            // its own deadline from when its thread began running.
            long waitTime = System.currentTimeMillis()
                    + (Integer.parseInt(testParams.getServerResponseTestTimeout()) * 1000);

            while (!hasResponse) {
                if ((System.currentTimeMillis() < waitTime) && !StopSignal.isStopRequested()) {
                    // wait releases this object's monitor for up to 20 ms between checks of
                    // hasResponse. Nothing in this class calls notify, so each check comes on that
                    // 20 ms cadence.
                    wait(20);
                } else {
                    // On a timeout or a stop request, the measurements are reset and failure
                    // defaults are returned; the stopped flag tells the two causes apart.
                    sendResults[0] = 0;
                    stopReceiver();
                    resetMeasurements();
                    results = buildThroughputDefaults(StopSignal.isStopRequested(), true);
                    return results;
                }
            }
            // hasResponse is set only after receiveResponses returns, so the receiver has finished
            // collecting by this point. Stopping it here lets its thread leave Looper.loop.
            stopReceiver();

            hasResponse = false;

            long[] receiveTimes = responseBundle.getLongArray("TIME");
            // Checked again because responseBundle is trusted only when its time array has a
            // non-zero first entry.
            worked = receiveTimes != null && receiveTimes[0] != 0;

            if(worked) {

                serverIP = responseBundle.getString("SERVER IP");
                int[] packetNumbers = responseBundle.getIntArray("PACKET NUMBERS");

                // The received data is copied into locals and responseBundle is replaced, so this
                // run's replies are not left in the shared field.
                responseBundle = new Bundle();
                packetResults = computeMeasures(testParams, receiveTimes, sendResults, packetNumbers);
                boolean measured = packetResults != null;

                if (!measured) {
                    resetMeasurements();
                    packetResults = buildThroughputDefaults(false, true);
                }
                // Both the computed and the fallback bundle get the server name as given and the
                // IP the replies came from. passed reflects whether computeMeasures produced a
                // result.
                packetResults.putString(TestConfigDefaults.getServerResponseDnsKey(), serverUrl);
                packetResults.putString(TestConfigDefaults.getServerResponseIpKey(), serverIP);
                packetResults.putBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
                packetResults.putBoolean(TestConfigDefaults.getPassedKey(), measured);
                results = packetResults;
            }
            else{
                resetMeasurements();
                results = buildThroughputDefaults(false, true);
            }
        } catch (SocketException s) {
            // the socket could not be created or configured; failure defaults are returned
            Logger.log(LogLevel.WARNING.maxCode, getClass().getName(),
                    "runPacketTest failed: " + s.getMessage(), s);
            // Reached when the socket cannot be created or its timeout cannot be set.
            results = buildThroughputDefaults(false, true);
        } catch (Exception e){
            // any other failure returns failure defaults
            Logger.log(LogLevel.WARNING.maxCode, getClass().getName(),
                    "runPacketTest failed: " + e.getMessage(), e);
            results = buildThroughputDefaults(false, true);
        }
        finally{
                // stopReceiver may run a second time here; once receiverThread is null, it does
                // nothing. Closing the socket makes any receive still blocked on the receiver
                // thread throw, after which that thread finds it is no longer current and returns.
                stopReceiver();
                if (socket != null && socket.isClosed() == false) {
                    socket.close();
                }
            }
        return results;
    }

    /**
     * The lock is static, so computeMeasures calls on any instance update MeasurementStore one at
     * a time.
     */
    private static final Object measureLock = new Object();

    /**
     * Returns the measurement bundle, or null when the replies cannot be processed. rTime and
     * PacketNumReturn are parallel arrays in arrival order, while sTime is indexed by packet
     * number. A reply's latency is half its round trip, (receive time minus send time) / 2, and
     * stays in nanoseconds until the final conversion.
     */
    private Bundle computeMeasures(TestConfig2 testParams, long[] rTime, long[] sTime, int[] PacketNumReturn) {

        synchronized (measureLock) {

        try {
            long Jitter = 0;
            long tempJitt = 0;

            long maxJitt = 0;
            long minJitt = 0;
            //lowest measurable Jitter is zero
            long maxLat = 0;
            long minLat = 0;
            //lowest measurable Latency is zero
            long TotLat = 0;
            long TotJitt = 0;
            long tempLat = 0;

            long NumJitt = 0;
            long NumLat = 0;
            //lowest # of measurable is zero

            int totalPacketsSentI = 0;
            int packetsLostReturned = 0;
            int packetsDroppedOrNotInOrder = 0;

            // Creating variables for PacketNumbers

            int packetTest = 0;            
            //Create Bundle to check duplicates 
            Bundle duplicateRemovedBundle = removeDuplicates(rTime, PacketNumReturn);
            // From here on, the arrays hold only the first arrival of each packet number.
            rTime = duplicateRemovedBundle.getLongArray("ReceivedTimes");
            PacketNumReturn = duplicateRemovedBundle.getIntArray("ReceivedPackets");
            
            if (rTime == null || PacketNumReturn == null){
                return null;
            }
            // initiate maxLat and minLat
            // Figure out max/min Latency and max/min Jitter on the same count. (ie packet 43 but startTime at 32 would have been a problem).
            boolean firstJitterFlag = true; // to keep the maxJitt and minJitt from starting at
            // zero
            boolean veryfirst = true;
            
            // Walks the replies in arrival order. Example with arrivals numbered 0, 1, 3, 2:
            // packet 0 seeds latency; packet 1 follows 0 and yields one jitter sample; 3 and then
            // 2 each break the run of consecutive numbers, so both count as out of sequence. The
            // result is NumLat 4, NumJitt 1 and packetsDroppedOrNotInOrder 2.
            for (int i = 0; i < rTime.length; i++) {
                if (veryfirst) {
                    veryfirst = false;
                    packetTest = PacketNumReturn[i];
                    
                    // The first reply seeds min and max latency and the previous-latency value
                    // used for jitter. It adds no jitter sample.
                    tempLat = (rTime[i] - sTime[packetTest]) / 2;
                    tempJitt = tempLat;
                    TotLat += tempLat;
                    NumLat++;
                    minLat = tempLat;
                    maxLat = tempLat;
                } else {
                    // A reply numbered exactly one after the previous reply continues the run and
                    // contributes a jitter sample.
                    if ((packetTest + 1) == PacketNumReturn[i]) {
                        packetTest++;
                        
                        tempLat = (rTime[i] - sTime[PacketNumReturn[i]]) / 2;
                        // Jitter is the absolute change in latency between two consecutive
                        // packets; for example, latencies of 4 ms then 6 ms give 2 ms.
                        Jitter = Math.abs(tempLat - tempJitt);
                        tempJitt = tempLat;
                        // Min and max jitter are seeded from the first sample, so minJitt does not
                        // stay at its starting zero.
                        if (firstJitterFlag) {
                            firstJitterFlag = false;
                            maxJitt = Jitter;
                            minJitt = Jitter;
                        }
                        TotJitt += Jitter;
                        NumJitt++;
                        TotLat += tempLat;
                        NumLat++;
                        if (tempLat < minLat) {
                            minLat = tempLat;
                        }
                        if (tempLat > maxLat) {
                            maxLat = tempLat;
                        }
                        if (Jitter < minJitt) {
                            minJitt = Jitter;
                        }
                        if (Jitter > maxJitt) {
                            maxJitt = Jitter;
                        }
                    } else {
                        // A gap or reordering still counts the latency, but the jitter chain
                        // restarts from this packet, so no jitter is measured across the break.
                        packetTest = PacketNumReturn[i];

                        tempLat = (rTime[i] - sTime[packetTest]) / 2;
                        tempJitt = tempLat;
                        TotLat += tempLat;
                        if (tempLat < minLat) {
                            minLat = tempLat;
                        }
                        if (tempLat > maxLat) {
                            maxLat = tempLat;
                        }
                        NumLat++;
                        packetsDroppedOrNotInOrder++;
                    }
                }
            }

            // These defaults remain whenever no sample of that kind exists; for example, jitter
            // keeps its default when no two consecutive numbers arrived.
            double AverageJitt = TestConfigDefaults.getBaseTimeout();
            double finalMaxJitt = TestConfigDefaults.getBaseTimeout();
            double finalMinJitt = TestConfigDefaults.getBaseTimeout();
            double AverageLat = TestConfigDefaults.getBaseTimeout();
            double finalMaxLat = TestConfigDefaults.getBaseTimeout();
            double finalMinLat = TestConfigDefaults.getBaseTimeout();

            // Every distinct reply adds one to NumLat, so this is the count of distinct packets
            // received.
            int packetsReceived = (int)NumLat;

            if(NumJitt != 0){
                // Integer division of the nanosecond total truncates before the conversion to
                // milliseconds: 3,000,001 ns over 2 samples gives 1,500,000 ns, then 1.5 ms.
                long TotalTimeJitt = (TotJitt / NumJitt);
                AverageJitt = TotalTimeJitt / (1000000.0);
                finalMaxJitt = maxJitt / (1000000.0);
                finalMinJitt = minJitt / (1000000.0);
            }
            if(NumLat != 0){
                long TotalTimeLat = (TotLat / NumLat);
                AverageLat = TotalTimeLat / (1000000.0);
                finalMaxLat = maxLat / (1000000.0);
                finalMinLat = minLat / (1000000.0);
            }
            totalPacketsSentI = Integer.parseInt(testParams.getNumberOfServerResponsePackets());
            // Example: with 10 configured, 8 distinct replies and 1 out of sequence, 2 are lost,
            // 20.0 percent is lost, and (2 + 1) * 100 / 10 = 30.0 percent is discarded.
            packetsLostReturned = totalPacketsSentI - packetsReceived;
            double packLostPercentage = (double) (packetsLostReturned * 100) / totalPacketsSentI;
            double totalPacketLossDiscardPercentage =
                    (double) ((packetsLostReturned + packetsDroppedOrNotInOrder) * 100) / totalPacketsSentI;

            // The same figures go into MeasurementStore and into the returned bundle.
            MeasurementStore.setAverageJitter(AverageJitt);
            MeasurementStore.setMaxJitter(finalMaxJitt);
            MeasurementStore.setMinJitter(finalMinJitt);
            MeasurementStore.setAverageLatency(AverageLat);
            MeasurementStore.setMaxLatency(finalMaxLat);
            MeasurementStore.setMinLatency(finalMinLat);
            MeasurementStore.setPacketsSent(totalPacketsSentI);
            MeasurementStore.setPacketsLost(packetsLostReturned);
            MeasurementStore.setPacketLossPercentage(packLostPercentage);
            MeasurementStore.setPacketsOutOfSequence(packetsDroppedOrNotInOrder);
            MeasurementStore.setPacketsDiscarded(packetsLostReturned + packetsDroppedOrNotInOrder);
            MeasurementStore.setDiscardPercentage(totalPacketLossDiscardPercentage);

            Bundle results = new Bundle();

            results.putDouble(TestConfigDefaults.getAvgJitterKey(), AverageJitt);

            results.putDouble(TestConfigDefaults.getMaxJitterKey(), finalMaxJitt);

            results.putDouble(TestConfigDefaults.getMinJitterKey(), finalMinJitt);

            results.putDouble(TestConfigDefaults.getAvgLatencyKey(), AverageLat);

            results.putDouble(TestConfigDefaults.getMaxLatencyKey(), finalMaxLat);

            results.putDouble(TestConfigDefaults.getMinLatencyKey(), finalMinLat);

            results.putInt(TestConfigDefaults.getPacketsSentKey(), totalPacketsSentI);

            // Counts are stored as doubles, matching the types buildThroughputDefaults uses for
            // these keys.
            results.putDouble(TestConfigDefaults.getPacketsLostKey(), packetsLostReturned);

            results.putDouble(TestConfigDefaults.getPacketLostPercentKey(), packLostPercentage);

            results.putDouble(TestConfigDefaults.getPacketsOutOfSeqKey(),
                    packetsDroppedOrNotInOrder);

            results.putDouble(TestConfigDefaults.getPacketsDiscardedKey(),
                    packetsLostReturned + packetsDroppedOrNotInOrder);

            results.putDouble(TestConfigDefaults.getPacketsDiscardPercentKey(),
                    totalPacketLossDiscardPercentage);

            return results;
        } catch (Exception e) {
            // Any exception, such as an echoed number outside the bounds of sTime or an unparsable
            // packet-count setting, is logged and yields null; runPacketTest turns that null into
            // failure defaults.
            Logger.log(LogLevel.WARNING.maxCode, getClass()
                    .getName(), "calculateServerResponseMeasures failed: "
                            + e.getMessage(), e);
            return null;
        }
        }
    }

    /**
     * Keeps the first occurrence of each packet number with its receive time, preserving arrival
     * order, and counts the dropped repeats under NumberOfDuplicates. For numbers 0, 1, 1, 2, the
     * result is 0, 1, 2 with one duplicate. contains on an ArrayList is a linear scan, so the work
     * grows with the square of the reply count.
     */
    private Bundle removeDuplicates(long[] ReceivedTime, int[] receivedPackets) {
        ArrayList<Integer> usedIndex = new ArrayList<Integer>();
        ArrayList<Integer> packetNumbers = new ArrayList<Integer>();
        ArrayList<Long> receivedTimes = new ArrayList<Long>();
        int i = 0;
        int duplicateIndex = 0;
        for (int pack : receivedPackets) {
            // usedIndex and packetNumbers hold the same values; usedIndex is used only for this
            // membership check.
            if (usedIndex.contains(pack)) {
                duplicateIndex++;
            } else {
                usedIndex.add(pack);
                packetNumbers.add(pack);
                receivedTimes.add(ReceivedTime[i]);
            }
            i++;
        }
        Bundle finalBundle = new Bundle();
        finalBundle.putLongArray("ReceivedTimes", longListToArray(receivedTimes));
        finalBundle.putIntArray("ReceivedPackets", integerListToIntArray(packetNumbers));
        finalBundle.putInt("NumberOfDuplicates", duplicateIndex);
        return finalBundle;
    }
    
    /**
     * Runs on the receiver thread. It collects replies, then under stopLock either discards them,
     * if stopReceiver has already cleared or replaced receiverThread, or publishes them along with
     * its Handler. After publishing, it loops until stopReceiver quits its Looper.
     */
    private class ReceiverTask implements Runnable {

        private int packetCount;
        private int timeoutSeconds;

        protected ReceiverTask(int numberOfPacketsSent, int serverResponseTimeout) {
            packetCount = numberOfPacketsSent;
            timeoutSeconds = serverResponseTimeout;
        }

        @Override
        public void run() {
            // Looper.prepare must run before new Handler() can be created on this thread, and
            // Looper.loop below requires it as well.
            Looper.prepare();
            Bundle received = receiveResponses(socket, packetCount, timeoutSeconds);

            long[] rTimes = received.getLongArray("TIME");
            // stopReceiver uses the same lock, so either this check sees the thread was stopped
            // and returns before looping, or the stop sees the published handler and quits this
            // Looper.
            synchronized (stopLock) {
                if (receiverThread != Thread.currentThread()) {
                    return;
                }
                handler = new Handler(); // now, handler is associated with this thread
                responseBundle = received;
                // hasResponse becomes true only when at least one reply arrived; otherwise
                // runPacketTest keeps polling until its own deadline.
                hasResponse = (rTimes != null && rTimes[0] != 0);
            }

            // Blocks until stopReceiver quits this Looper.
            Looper.loop();
        }
    }
        
    /**
     * The lock is static, so startReceiver calls on all instances are serialized.
     */
    private static final Object threadLock = new Object();
    
    // starts the receiver thread
    private void startReceiver(int numberOfPacketsSent, int serverResponseTimeout) {
        // Starts a receiver only when none is recorded; a call while one is still set does
        // nothing. stopReceiver must therefore clear the field before a new run can start a
        // receiver.
        synchronized (threadLock) {            
            if (receiverThread == null) {
                receiverThread = new Thread(new ReceiverTask(numberOfPacketsSent, serverResponseTimeout));
                receiverThread.setName("TURec-t-0");
                receiverThread.start();
            }
        }
    }
    
    /**
     * A static lock shared by stopReceiver and the publish step of every ReceiverTask.
     */
    private static final Object stopLock = new Object();
    
    /**
     * Clears receiverThread first so the task's identity check fails, interrupts the thread, and
     * quits its Looper if a handler was published. Calling it again is harmless once the field is
     * null.
     */
    private void stopReceiver() {
        synchronized (stopLock) {
            if (receiverThread != null) {
                Thread moribund = receiverThread;
                receiverThread = null;
                moribund.interrupt();
    
                if(handler != null){
                    handler.getLooper().quit();
                }    
            }
        }
    }

    /**
     * The lock is static, so throughput runs on any instances happen one at a time.
     */
    private static final Object throughputLock = new Object();

    /**
     * Runs download and then upload and merges both results; servers[0] is the download base and
     * servers[1] is the upload URL. If either leg returns null, the throughput defaults come back
     * with the stopped flag true, and a failed download skips the upload. Timeouts are configured
     * in seconds and passed in milliseconds; for example, 15 becomes 15000.
     */
    Bundle runThroughputTest(Context appContext, TestConfig2 testParams, String[] servers) {

        synchronized (throughputLock) {

        Bundle resultsBundle = new Bundle();

        // The parsed test size selects a TestType. The ThroughputTest2 built from it supplies the
        // suffix appended to the download base and the first argument of the upload test, and
        // CONTINUOUS_TEST switches both legs into continuous mode.
        ThroughputTest2 th = new ThroughputTest2(TestType.fromValue(Integer.parseInt(testParams.getThroughputTestSize())));
        String downloadURL = servers[0] + th.getHost();
        String uploadURL = servers[1];
        boolean continuous = TestType.fromValue(Integer.parseInt(testParams.getThroughputTestSize())) == TestType.CONTINUOUS_TEST;
        
        Bundle dlTpResults = ThroughputTest.runDownloadTest(appContext, downloadURL, Integer.parseInt(testParams.getThroughputTestDownloadTimeout()) * 1000, continuous);

        if (dlTpResults == null) {
            resultsBundle = buildLatencyDefaults(true, true);
            return resultsBundle;
        }
        Bundle ulTpResults = ThroughputTest.runUploadTest(th.getUploadThroughput(),
                uploadURL, appContext, Integer.parseInt(testParams.getThroughputTestUploadTimeout()) * 1000, continuous);
        if (ulTpResults == null) {
            resultsBundle = buildLatencyDefaults(true, true);
            return resultsBundle;
        }

        // Reached only when both legs returned bundles, so MeasurementStore throughput changes
        // only on a complete run.
        MeasurementStore.setDownloadThroughput(dlTpResults
                .getDouble(TestConfigDefaults.getDownloadThroughputKey()));
        MeasurementStore.setUploadThroughput(ulTpResults
                .getDouble(TestConfigDefaults.getUploadThroughputKey()));

        resultsBundle.putAll(dlTpResults);
        // Upload results are merged second, so they replace download values under any key the two
        // share.
        resultsBundle.putAll(ulTpResults);
        
        resultsBundle.putBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
        // passed is true whenever both legs returned bundles, whatever values those bundles hold.
        resultsBundle.putBoolean(TestConfigDefaults.getPassedKey(), true);
        
        return resultsBundle;
        }
    }
}
