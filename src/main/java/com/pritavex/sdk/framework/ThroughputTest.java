/*
 * Measures upload and download throughput by sending random data with an HTTP PUT or by reading a
 * URL's response body, then turns byte counts and elapsed time into kilobits per second (bytes /
 * 1000 * 8 / seconds). The plain and buffer-size variants take their byte counts from
 * TrafficStats: per-UID counters when getTrafficStatsMode finds them supported, device-wide
 * counters otherwise. The step variants instead record a timestamp and byte count every stepSize
 * bytes and hand those lists to summarizeThroughput for min, max and average. In continuous mode
 * each loop polls at StopSignal.getMinDelayMs() intervals and may return early, using static
 * baselines, last deltas and stable counters shared by every call in the process. Each test
 * returns null when it sees a stop request between writes or reads, and broadcastTestStarted and
 * broadcastResults publish start and result intents through LocalBroadcastManager.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Holds only static methods and static state, so no instance is needed. The counter fields below
 * are rewritten by whichever test runs and are read by the calculate helpers that test calls.
 */
@SuppressLint("NewApi")
class ThroughputTest {
    // Log tag
    private static final String logTag = "TTQoSFileIO";

    // Tx and Rx byte counter variables for UL and DL
    private static long downloadRxStart;
    /**
     * Baseline for the next continuous upload reading. It is set to the pre-test TX count, then
     * moved to uploadTxLatest after every poll, so each poll's delta covers only bytes counted
     * since the previous poll.
     */
    private static long uploadTxStart;
    /**
     * Last RX reading taken by calculateDownloadThroughput. The download loops copy it into
     * downloadRxStart after each poll, and the counter-based download tests reset it to 0 before
     * starting.
     */
    private static long downloadRxLatest;
    /**
     * Last TX reading, written by calculateUploadThroughput during polls and by the upload methods
     * after the last block. It is reset to 0 when a counter-based upload test starts.
     */
    private static long uploadTxLatest;

    // Byte count difference between the current and previous poll values
    private static double lastDownloadRxDiff = 0.0;
    /**
     * Previous upload delta used by the percent-change test, shared by calculateUploadThroughput
     * and calculateUploadThroughputFromTx. Like lastDownloadRxDiff, it is never reset between
     * tests, so a new test's first delta is compared with the last delta of the previous test.
     */
    private static double lastUploadRxDiff = 0.0;

    // The number of times the measured throughput has been within the threshold.
    private static int uploadStableCount;
    /**
     * Like uploadStableCount, holds a run length of stable readings. It goes back to zero after a
     * reading outside the threshold or a non-positive result, and it is compared against
     * StopSignal.getMinPacketCount().
     */
    private static int downloadStableCount;

    /**
     * Fills every upload payload. runUploadTestWithSteps replaces it with a new instance on each
     * call, and the other upload methods then use that instance.
     */
    private static Random random = new Random();

    /**
     * Sends fileSize random bytes in 1,024-byte blocks with a fixed-length PUT and reports kbps
     * from the TX counter delta over the nanoTime span of the writes. It returns null on a stop
     * request, a polled bundle in continuous mode, or uploadResults holding either the measured
     * values or the getBaseTimeout() value in both throughput keys. The running flag is set on
     * entry and cleared in the finally block on every exit.
     */
    static Bundle runUploadTest(int fileSize, String URLString, Context thisContext, int uploadTestTimeoutInMilis, boolean isContinuous) {
        // initialize upload test results variable
        Bundle uploadResults = new Bundle();
        // Both throughput keys start at the failure value and the host and address start empty, so
        // any early return still yields a bundle with all four entries.
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), "");
        uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), "");

        // Cleared in the finally block, which also runs for the returns inside the try.
        StopSignal.setTestRunning(true);

        DataOutputStream wr = null;

        try {
            int uid = AppInfo2.getAppUid(thisContext);
            // Mode 1 reads per-UID counters, mode 2 reads device-wide counters, and mode 3 means
            // neither is available (see getTrafficStatsMode).
            int useStat = getTrafficStatsMode(uid);

            // Fall back to device-wide counters for uid 0
            if (uid == 0) {
                // This also overrides mode 3, so the mode-3 check below never returns early for
                // uid 0.
                useStat = 2;
            }

            // Without a counter there is nothing to measure, so the default bundle is returned
            // before any connection is made.
            if (useStat == 3) {
                return uploadResults;
            }

            // Cleared so that a value left from an earlier test is never read as this test's
            // latest count.
            uploadTxLatest = 0;

            // Upload test
            URL serverAddress = new URL(URLString);
            // The host is recorded even if the lookup below fails. A failed lookup only leaves the
            // address entry empty, and the test goes on.
            uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), serverAddress.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(serverAddress.getHost());
                uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "Network resolution failed:1", e);
            }

            // openConnection only builds the connection object. The network connection is made
            // later, when the output stream is requested.
            URLConnection urlConnection = serverAddress.openConnection();
            HttpURLConnection huc;

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                // Passing null key and trust managers makes the context use the platform's default
                // ones.
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                huc = (HttpsURLConnection) urlConnection;
            } else {
                huc = (HttpURLConnection) urlConnection;
            }

            // setDoOutput enables a request body, which the PUT below needs.
            huc.setDoOutput(true);
            huc.setRequestMethod("PUT");
            huc.setRequestProperty("Content-Type", "text/plain");
            huc.setRequestProperty("Content-Length", String.valueOf(fileSize));
            // Fixed-length streaming sends the body as it is written instead of holding it all in
            // memory. It requires exactly fileSize bytes to be written before the response is
            // read.
            huc.setFixedLengthStreamingMode(fileSize);
            // The same StopSignal value is used for both the connect and read timeouts. When
            // either expires, a SocketTimeoutException is raised and handled by the first catch
            // block.
            huc.setConnectTimeout(StopSignal.getUploadTimeout());
            huc.setReadTimeout(StopSignal.getUploadTimeout());

            // The random payload is generated before the clock starts, so generating it is not
            // timed. fullBuffer holds fileSize / bufferSize blocks, rounded up. For example,
            // 10,240 / 1,024 gives 10.
            final int bufferSize = 1024;
            // A fileSize of 0 gives no blocks, so the write loop below never runs.
            final int index = (fileSize + bufferSize - 1) / bufferSize;
            final byte[][] fullBuffer = new byte[index][bufferSize];
            for (int i = 0; i < index; i++) {
                byte[] nbyte = new byte[bufferSize];
                random.nextBytes(nbyte);
                fullBuffer[i] = nbyte;
            }

            // The baseline TX count is taken after the payload is built, so generating it adds no
            // counted bytes. The same value is also the starting baseline for polling.
            long TotalTxBeforeTest = getTxBytes(useStat, uid);

            // If the counter read returns the error code, the default bundle is returned before
            // the body stream is opened.
            if (TotalTxBeforeTest == TUException.getDefaultErrorCode()) {
                return uploadResults;
            }

            int totalBytes = fileSize;
            int i = 0;
            // Wall-clock milliseconds drive the deadline and the poll timing, while nanoTime below
            // times the transfer itself.
            long currentTime = System.currentTimeMillis();
            long continuousTimeout = currentTime;
            // Fixed at the start: early stable returns are allowed only once getDefaultDistance()
            // ms have passed since this moment.
            long stabilizeCutOffTimer = currentTime;
            uploadTxStart = TotalTxBeforeTest;
            // Absolute deadline in milliseconds. For example, a start at 1,000,000 with a 15,000
            // ms timeout gives 1,015,000, plus getPingIntervalMs() on mobile.
            long time2Finish = currentTime + uploadTestTimeoutInMilis;

            if (ConnectionInformation.isOnMobile(TestConfigDefaults.getContext())) {
                time2Finish = time2Finish + TestConfigDefaults.getPingIntervalMs();
            }

            // Requesting the output stream opens the connection, so connection setup happens
            // before StartTime is taken and is not part of the timed span.
            wr = new DataOutputStream(huc.getOutputStream());

            long StartTime = System.nanoTime();

            // Write to stream as many bytes till limit is reached
            while (totalBytes > 0) {
                // Read before the write, so the poll check below measures from the start of this
                // block's write.
                currentTime = System.currentTimeMillis();

                // Each pass writes one block, the last one possibly partial. The timeout and stop
                // checks run only between blocks, so a slow write delays them.
                wr.write(fullBuffer[i], 0, Math.min(bufferSize, totalBytes));

                // buffer index
                i++;

                // A full block is subtracted even for the partial last one, so totalBytes ends at
                // zero or below. For example, 2,500 bytes gives writes of 1,024, 1,024 and 452,
                // with totalBytes becoming 1,476, 452 and -572.
                totalBytes = totalBytes - bufferSize;

                // Checking for stopped signal here so we can break out of the loop and flush/close the data stream
                if (System.currentTimeMillis() >= time2Finish || StopSignal.isStopRequested()) {
                    // If it has been stopped we do not return any data
                    if (StopSignal.isStopRequested()) {
                        // A stop returns null, which callers can tell apart from the timeout and
                        // error paths, since those return a bundle.
                        wr.flush();
                        wr.close();
                        return null;
                    }

                    // On the deadline the result keeps the failure values rather than a partial
                    // rate.
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    wr.flush();
                    wr.close();
                    Logger.log(LogLevel.INFO.minCode, logTag, "UL TP was canceled due to TIMEOUT", null);
                    return uploadResults;
                }

                // Polling values at connecting interval
                if (isContinuous && ((currentTime - continuousTimeout) >= StopSignal.getMinDelayMs())) {

                    // Passes the same uploadResults bundle, which calculateUploadThroughput fills
                    // in place. It returns that bundle when stable or when the rate is not
                    // positive (with failure values), and null otherwise; either bundle ends the
                    // test here once past the cutoff.
                    Bundle _uploadThroughput = calculateUploadThroughput(StartTime, System.nanoTime(), useStat, uid, uploadResults, fileSize);

                    // Moves the baseline to the reading just taken, so the next poll measures only
                    // TX counted since this one.
                    uploadTxStart = uploadTxLatest;
                    // A stable reading ends the test early only once getDefaultDistance() ms have
                    // passed since the start. Before that, stable results are discarded and
                    // sending continues.
                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_uploadThroughput != null) {
                            return _uploadThroughput;
                        }
                    }
                    // Restarting the interval after the check keeps polls at least getMinDelayMs()
                    // apart.
                    continuousTimeout = System.currentTimeMillis();
                }
            }

            // End timer
            long EndTime = System.nanoTime();

            // Flush & close data stream
            wr.flush();
            wr.close();

            // The final TX reading is taken after close, so bytes flushed at the end are counted.
            uploadTxLatest = getTxBytes(useStat, uid);
            if (uploadTxLatest == TUException.getDefaultErrorCode()) {
                return uploadResults;
            }

            // Connection response code
            final int serverResponseCode = huc.getResponseCode();
            // Only status 200 counts as success. Any other status leaves the failure values in
            // place and closes the error stream.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                // For example, 1,250,000 bytes counted over 2.0 s gives 1,250,000 / 1000 / 2.0 * 8
                // = 5,000 kbps.
                double TimeDiff = EndTime - StartTime;
                TimeDiff = TimeDiff / 1000000000; //convert ns to s

                // This is the counter delta, which includes request headers, TLS framing and, in
                // mode 2, other device traffic, so it can exceed fileSize.
                double sentBytes = uploadTxLatest - TotalTxBeforeTest;
                double trafficStatsUploadTP = (sentBytes / 1000) / TimeDiff * 8;

                // A zero or negative delta, such as when the counter did not move, is reported
                // with the failure values.
                if (trafficStatsUploadTP <= 0) {
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());

                } else {
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), trafficStatsUploadTP);
                    // The bytes key records the requested fileSize, not the counted delta.
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), fileSize);
                }

                // close stream after processing input stream/ stream leaks
                huc.getInputStream().close();

                //return uploadResults as bundle
                return uploadResults;
            } else {
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());

                // close the error stream
                huc.getErrorStream().close();

                // return error values
                return uploadResults;
            }

        } catch (SocketTimeoutException e) {
            // The handlers differ only in their log messages. Each sets the failure values, keeps
            // the host and address entries already set, and falls through to the final return.
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#1", e);
        } catch (MalformedURLException ex) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#2", ex);
        } catch (UnknownHostException e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#3", e);
        } catch (Exception e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#4", e);
        } finally {
            // Runs on every exit from the try, including the early returns for a missing counter,
            // a stop and a timeout.
            StopSignal.setTestRunning(false);
            try {
                // wr stays null when the failure came before the output stream was created.
                if (wr != null) {
                    wr.flush();
                    wr.close();
                }
            } catch (IOException e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "UL TP Error#7", e);
            }
        }

        // Reached only after a caught exception, since every path inside the try returns.
        return uploadResults;
    }

    /**
     * Follows the same flow as runUploadTest, except that blocks are byteArraySize bytes, which
     * sets both the write size and the block count. Its finally block closes the stream without a
     * separate flush.
     */
    static Bundle runUploadTestWithBufferSize(int fileSize, String URLString, Context thisContext, int uploadTestTimeoutInMilis, boolean isContinuous,
                                              final int byteArraySize) {
        // initialize upload test results variable
        Bundle uploadResults = new Bundle();
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), "");
        uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), "");

        StopSignal.setTestRunning(true);

        DataOutputStream wr = null;

        try {
            int uid = AppInfo2.getAppUid(thisContext);
            int useStat = getTrafficStatsMode(uid);

            // Fall back to device-wide counters for uid 0
            if (uid == 0) {
                // As in runUploadTest, uid 0 uses device-wide counters even when mode 3 was found.
                useStat = 2;
            }

            if (useStat == 3) {
                return uploadResults;
            }

            uploadTxLatest = 0;

            // Upload test
            URL serverAddress = new URL(URLString);
            uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), serverAddress.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(serverAddress.getHost());
                uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "Network resolution failed:1", e);
            }

            URLConnection urlConnection = serverAddress.openConnection();
            HttpURLConnection huc;

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                huc = (HttpsURLConnection) urlConnection;
            } else {
                huc = (HttpURLConnection) urlConnection;
            }

            huc.setDoOutput(true);
            huc.setRequestMethod("PUT");
            huc.setRequestProperty("Content-Type", "text/plain");
            huc.setRequestProperty("Content-Length", String.valueOf(fileSize));
            huc.setFixedLengthStreamingMode(fileSize);
            huc.setConnectTimeout(StopSignal.getUploadTimeout());
            huc.setReadTimeout(StopSignal.getUploadTimeout());

            // fileSize / bufferSize, rounded up, gives the block count; byteArraySize of 0 throws
            // and is reported through the catch blocks.
            final int bufferSize = byteArraySize;
            // For example, fileSize 10,000 with byteArraySize 4,096 gives (10,000 + 4,095) / 4,096
            // = 3 blocks, and the last write is 1,808 bytes.
            final int index = (fileSize + bufferSize - 1) / bufferSize;
            final byte[][] fullBuffer = new byte[index][bufferSize];
            for (int i = 0; i < index; i++) {
                byte[] nbyte = new byte[bufferSize];
                random.nextBytes(nbyte);
                fullBuffer[i] = nbyte;
            }


            // The baseline is taken after the payload is built, so payload generation is not
            // counted.
            long TotalTxBeforeTest = getTxBytes(useStat, uid);

            if (TotalTxBeforeTest == TUException.getDefaultErrorCode()) {
                return uploadResults;
            }

            int totalBytes = fileSize;
            int i = 0;
            long currentTime = System.currentTimeMillis();
            long continuousTimeout = currentTime;
            long stabilizeCutOffTimer = currentTime;
            uploadTxStart = TotalTxBeforeTest;
            long time2Finish = currentTime + uploadTestTimeoutInMilis;

            if (ConnectionInformation.isOnMobile(TestConfigDefaults.getContext())) {
                time2Finish = time2Finish + TestConfigDefaults.getPingIntervalMs();
            }

            // Opening the output stream connects before StartTime is read, so connection setup is
            // not timed.
            wr = new DataOutputStream(huc.getOutputStream());

            long StartTime = System.nanoTime();

            // Write to stream as many bytes till limit is reached
            while (totalBytes > 0) {

                currentTime = System.currentTimeMillis();

                // Math.min trims the last block to the bytes still owed under fixed-length mode.
                wr.write(fullBuffer[i], 0, Math.min(bufferSize, totalBytes));

                // buffer index
                i++;

                // Goes to zero or below after the last block, which ends the loop.
                totalBytes = totalBytes - bufferSize;

                // Checking for stopped signal here so we can break out of the loop and flush/close the data stream
                if (System.currentTimeMillis() >= time2Finish || StopSignal.isStopRequested()) {
                    // If it has been stopped we do not return any data
                    if (StopSignal.isStopRequested()) {
                        wr.flush();
                        wr.close();
                        // A stop returns null, while the deadline path below returns the failure
                        // values.
                        return null;
                    }

                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    wr.flush();
                    wr.close();
                    Logger.log(LogLevel.INFO.minCode, logTag, "UL TP was canceled due to TIMEOUT", null);
                    return uploadResults;
                }


                // Polling values at connecting interval
                if (isContinuous && ((currentTime - continuousTimeout) >= StopSignal.getMinDelayMs())) {

                    // Shares calculateUploadThroughput and its static stable counter with
                    // runUploadTest.
                    Bundle _uploadThroughput = calculateUploadThroughput(StartTime, System.nanoTime(), useStat, uid, uploadResults, fileSize);

                    uploadTxStart = uploadTxLatest;
                    // An early return is allowed only after getDefaultDistance() ms have passed
                    // since the timers were set.
                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_uploadThroughput != null) {
                            return _uploadThroughput;
                        }
                    }
                    continuousTimeout = System.currentTimeMillis();
                }
            }

            // End timer
            long EndTime = System.nanoTime();

            // Flush & close data stream

            wr.flush();
            wr.close();

            // This reading is taken after close and compared with the pre-test baseline to get the
            // whole-transfer rate.
            uploadTxLatest = getTxBytes(useStat, uid);
            if (uploadTxLatest == TUException.getDefaultErrorCode()) {
                return uploadResults;
            }

            // Connection response code
            final int serverResponseCode = huc.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                double TimeDiff = EndTime - StartTime;
                TimeDiff = TimeDiff / 1000000000; //convert ns to s

                double sentBytes = uploadTxLatest - TotalTxBeforeTest;
                // For example, 4,000,000 bytes over 8.0 s gives 4,000 / 8.0 * 8 = 4,000 kbps.
                double trafficStatsUploadTP = (sentBytes / 1000) / TimeDiff * 8;

                if (trafficStatsUploadTP <= 0) {
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());

                } else {
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), trafficStatsUploadTP);
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), fileSize);
                }

                // close stream after processing input stream/ stream leaks
                huc.getInputStream().close();

                //return uploadResults as bundle
                return uploadResults;
            } else {
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());

                // close the error stream
                huc.getErrorStream().close();

                // return error values
                return uploadResults;
            }

        } catch (SocketTimeoutException e) {
            // Each handler sets the failure values and falls through to the return at the end.
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#1", e);
        } catch (MalformedURLException ex) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#2", ex);
        } catch (UnknownHostException e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#3", e);
        } catch (Exception e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#4", e);
        } finally {
            // Clears the running flag on every exit, including the early returns.
            StopSignal.setTestRunning(false);
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (IOException e) {
                Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#7", e);
            }
        }

        return uploadResults;
    }

    /**
     * Uploads whole writeSize blocks and records a timestamp and byte count each time at least
     * stepSize bytes have been written since the last record. The final result comes from
     * summarizeThroughput over those steps, not from per-UID counter deltas, and no counter mode
     * is checked before the upload starts.
     */
    static Bundle runUploadTestWithSteps(int fileSize, String URLString, int uploadTestTimeoutInMilis, boolean isContinuous, final int writeSize, final int stepSize) {
        // initialize upload test results variable
        Bundle uploadResults = new Bundle();
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), "");
        uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), "");

        StopSignal.setTestRunning(true);

        BufferedOutputStream wr = null;

        try {
            // Upload test
            URL serverAddress = new URL(URLString);
            uploadResults.putString(TestConfigDefaults.getUlTpDnsKey(), serverAddress.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(serverAddress.getHost());
                uploadResults.putString(TestConfigDefaults.getUlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "Network resolution failed:1", e);
            }

            URLConnection urlConnection = serverAddress.openConnection();
            HttpURLConnection huc;

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                huc = (HttpsURLConnection) urlConnection;
            } else {
                huc = (HttpURLConnection) urlConnection;
            }

            huc.setDoOutput(true);
            huc.setRequestMethod("PUT");
            final int index;
            // Only whole writes are sent: index is fileSize / writeSize rounded down, or 1 when a
            // single write is already larger than fileSize.
            if (writeSize <= fileSize) {
                index = fileSize / writeSize;
            } else {
                index = 1;
            }
            // For example, fileSize 10,000 with writeSize 3,000 gives index 3 and actualSize
            // 9,000, so 1,000 bytes are not sent. With writeSize 20,000, index is 1 and actualSize
            // is 20,000.
            int actualSize = index * writeSize;
            huc.setRequestProperty("Content-Type", "text/plain");
            huc.setRequestProperty("Content-Length", String.valueOf(actualSize));
            // Content-Length and the fixed length both use actualSize, which matches the bytes the
            // loop writes.
            huc.setFixedLengthStreamingMode(actualSize);
            huc.setConnectTimeout(StopSignal.getUploadTimeout());
            huc.setReadTimeout(StopSignal.getUploadTimeout());

            random = new Random();
            final byte[][] fullBuffer = new byte[index][writeSize];
            for (int i = 0; i < index; i++) {
                byte[] nbyte = new byte[writeSize];
                random.nextBytes(nbyte);
                fullBuffer[i] = nbyte;
            }

            int totalBytes = actualSize;
            int i = 0;
            long currentTime = System.currentTimeMillis();
            long continuousTimeout = currentTime;
            long stabilizeCutOffTimer = currentTime;
            // times, byteCountArray and systemByteCountArray grow together: entry 0 is the start,
            // and each later entry is one step.
            ArrayList<Long> times = new ArrayList<>(1000);
            ArrayList<Long> byteCountArray = new ArrayList<>(1000);
            ArrayList<Long> systemByteCountArray = new ArrayList<>(1000);

            long time2Finish = currentTime + uploadTestTimeoutInMilis;

            if (ConnectionInformation.isOnMobile(TestConfigDefaults.getContext())) {
                time2Finish = time2Finish + TestConfigDefaults.getPingIntervalMs();
            }

            // Entry 0 is seeded with zero bytes, so summarizeThroughput can pair step k's bytes
            // with the span from times[k-1] to times[k].
            byteCountArray.add(0, (long) 0);
            systemByteCountArray.add(0, (long) 0);
            wr = new BufferedOutputStream(huc.getOutputStream());

            // The start time is taken after the output stream is opened, so connection setup is
            // not part of the first step.
            long lastTime = System.nanoTime();

            times.add(lastTime);

            //keeps track of the byte size of the current measurement
            long counter = 0;

            // Write to stream as many bytes till limit is reached
            while (totalBytes > 0) {

                // Always writes a full block, so totalBytes reaches exactly zero.
                wr.write(fullBuffer[i], 0, writeSize);

                // summary for the size of data we write out
                counter += fullBuffer[i].length;

                // A step closes on the first write that brings counter to stepSize or more, so a
                // step can be larger than stepSize. For example, writeSize 1,000 with stepSize
                // 2,500 records a step every third write, holding 3,000 bytes.
                if (counter >= stepSize) {
                    times.add(System.nanoTime());
                    byteCountArray.add(counter);
                    // Stores the cumulative device-wide TX total, not a per-step delta.
                    systemByteCountArray.add(TrafficStats.getTotalTxBytes());
                    // Bytes written after the last closed step are never recorded as a step. They
                    // appear only in the total used for the average.
                    counter = 0;
                }

                totalBytes = totalBytes - writeSize;

                currentTime = System.currentTimeMillis();
                // lastTime marks the end of the latest write and becomes the end of the span used
                // for the average.
                lastTime = System.nanoTime();
                // Checking for stopped signal here so we can break out of the loop and flush/close the data stream
                if (currentTime >= time2Finish || StopSignal.isStopRequested()) {
                    // If it has been stopped we do not return any data
                    if (StopSignal.isStopRequested()) {
                        wr.flush();
                        wr.close();
                        return null;
                    }

                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    wr.flush();
                    wr.close();
                    Logger.log(LogLevel.INFO.minCode, logTag, "UL TP was canceled due to TIMEOUT", null);
                    return uploadResults;
                }


                // Polling values at the continuous interval
                if (isContinuous && currentTime - continuousTimeout >= StopSignal.getMinDelayMs()) {

                    int lastStep = times.size() - 1;
                    // Uses only the most recent step: its byte count over the gap between its time
                    // and the previous step's time. Before the first step closes there is nothing
                    // to measure, so the poll yields null.
                    Bundle _uploadThroughput = lastStep > 0 ? calculateUploadThroughputFromTx(times.get(lastStep - 1), times.get(lastStep), byteCountArray.get(lastStep), uploadResults, fileSize) : null;
                    // The summary covers the bytes written so far, actualSize - totalBytes. It is
                    // merged into the poll bundle only when that bundle is not null.
                    Bundle temp = summarizeThroughput(times, byteCountArray, actualSize - totalBytes, false, lastTime);
                    if (_uploadThroughput != null) {
                        _uploadThroughput.putAll(temp);
                    }

                    // Once past the cutoff, a stable reading or a non-positive one returns early.
                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_uploadThroughput != null) {
                            return _uploadThroughput;
                        }
                    }

                    continuousTimeout = System.currentTimeMillis();
                }

                // buffer index
                i++;
            }

            // Flush & close data stream
            wr.flush();
            wr.close();

            // Connection response code
            final int serverResponseCode = huc.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                // Replaces uploadResults with the summary bundle, so the returned bundle holds the
                // summary keys rather than the host, address and single-rate entries set earlier.
                uploadResults = summarizeThroughput(times, byteCountArray, actualSize, false, lastTime);
                summarizeThroughput(times, systemByteCountArray, actualSize, false, lastTime);

                // close stream after processing input stream/ stream leaks
                huc.getInputStream().close();

                //return uploadResults as bundle
                return uploadResults;
            } else {
                // A status other than 200 keeps the original bundle with the failure values.
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());

                // close the error stream
                huc.getErrorStream().close();

                // return error values
                return uploadResults;
            }

        } catch (SocketTimeoutException e) {
            // Each handler sets the failure values on the original bundle and falls through to the
            // final return.
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#1", e);
        } catch (MalformedURLException ex) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#2", ex);
        } catch (UnknownHostException e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#3", e);
        } catch (Exception e) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#4", e);
        } finally {
            // Runs on every exit from the try.
            StopSignal.setTestRunning(false);
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (IOException e) {
                Logger.log(LogLevel.INFO.minCode, logTag, "UL TP Error#7", e);
            }
        }

        return uploadResults;
    }

    /**
     * Computes kbps from the TX counter delta since uploadTxStart, divided by the time from
     * StartTime to EndTime, and writes it into uploadResults. Stability is judged by the percent
     * change from the previous delta. It returns uploadResults on a counter error, a non-positive
     * rate, or after getMinPacketCount() stable readings in a row, and null otherwise; it also
     * updates uploadTxLatest.
     */
    private static Bundle calculateUploadThroughput(long StartTime, long EndTime, int useStat, int uid, Bundle uploadResults, int bytesToSend) {
        uploadTxLatest = getTxBytes(useStat, uid);
        if (uploadTxLatest == TUException.getDefaultErrorCode()) {
            return uploadResults;
        }

        // StartTime is the start of sending, while the byte delta runs from the previous poll's
        // baseline.
        double TimeDiff = EndTime - StartTime;
        TimeDiff = TimeDiff / 1000000000; //convert ns to s

        double rxDiff = uploadTxLatest - uploadTxStart;

        // For example, 250,000 bytes over 0.5 s gives 250 / 0.5 * 8 = 4,000 kbps.
        double trafficStatsUploadTP = (rxDiff / 1000) / TimeDiff * 8;

        if (trafficStatsUploadTP <= 0) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            uploadStableCount = 0;
            Logger.log(LogLevel.WARNING.minCode, logTag, "UL TP Error#8", null);
            return uploadResults;
        } else {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), trafficStatsUploadTP);
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), bytesToSend);
        }

        double deltaPercent;

        // Percent change relative to the current delta. For example, 110,000 now and 100,000
        // before gives |100 * 10,000 / 110,000| ≈ 9.09, which counts as stable if
        // getMinJitterSamples() is 10 or more.
        deltaPercent = Math.abs(100 * (rxDiff - lastUploadRxDiff) / (rxDiff));

        // Stored before the stability test, so the next call compares with this delta whatever the
        // outcome.
        lastUploadRxDiff = rxDiff;

        // A result counts as stable only after getMinPacketCount() readings in a row fall within
        // the threshold. One reading outside it resets the run to zero.
        if (deltaPercent <= StopSignal.getMinJitterSamples()) {
            uploadStableCount++;
            if (uploadStableCount >= StopSignal.getMinPacketCount()) {
                return uploadResults;
            }
        } else {
            uploadStableCount = 0;
        }

        // null tells the caller to keep sending.
        return null;
    }

    /**
     * Applies the same rate and stability rules as calculateUploadThroughput, but the byte count
     * comes from the caller's step record rather than a TrafficStats read, so there is no counter
     * error path. It shares lastUploadRxDiff and uploadStableCount with calculateUploadThroughput.
     */
    private static Bundle calculateUploadThroughputFromTx(long StartTime, long EndTime, long txReturned, Bundle uploadResults, int bytesToSend) {
        double TimeDiff = EndTime - StartTime;
        TimeDiff = TimeDiff / 1000000000; //convert ns to s

        // txReturned is one step's byte count, so the percent test compares consecutive step sizes
        // rather than rates. With a fixed writeSize every step holds the same count, so the change
        // is 0.
        double rxDiff = txReturned;

        double trafficStatsUploadTP = (rxDiff / 1000) / TimeDiff * 8;

        if (trafficStatsUploadTP <= 0) {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            uploadStableCount = 0;
            Logger.log(LogLevel.WARNING.minCode, logTag, "UL TP Error#8", null);
            return uploadResults;
        } else {
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputKey(), trafficStatsUploadTP);
            uploadResults.putDouble(TestConfigDefaults.getUploadThroughputBytesKey(), bytesToSend);
        }

        double deltaPercent;

        deltaPercent = Math.abs(100 * (rxDiff - lastUploadRxDiff) / (rxDiff));

        lastUploadRxDiff = rxDiff;

        if (deltaPercent <= StopSignal.getMinJitterSamples()) {
            uploadStableCount++;
            if (uploadStableCount >= StopSignal.getMinPacketCount()) {
                return uploadResults;
            }
        } else {
            uploadStableCount = 0;
        }

        return null;
    }

    /**
     * Reads the URL's response to end of stream through a 1,024-byte array and reports kbps from
     * the larger of the RX counter delta and the bytes read, over the nanoTime span of the reads.
     * It returns null on a stop, and in continuous mode it returns a stable polled bundle or may
     * return null at end of stream. It does not touch StopSignal's running flag.
     */
    public static Bundle runDownloadTest(Context thisContext, String urlString, long timeoutDurationInMilis, boolean isContinuous) {
        Bundle downloadResults = new Bundle();
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), "");
        downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), "");

        InputStream bis = null;

        // The counter mode is chosen outside the try, so an exception here propagates to the
        // caller instead of reaching the handlers below.
        int uid = AppInfo2.getAppUid(thisContext);
        int useStat = getTrafficStatsMode(uid);

        // Fall back to device-wide counters for uid 0
        if (uid == 0) {
            // uid 0 forces device-wide counters, so mode 3 never applies to it.
            useStat = 2;
        }

        // Mode 3 returns the default bundle before any connection is made.
        if (useStat == 3) {
            return downloadResults;
        }

        downloadRxLatest = 0;

        try {
            // Download test
            URL url = new URL(urlString);
            // The host is stored first. A failed lookup leaves the address empty, and the test
            // continues.
            downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), url.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.INFO.maxCode, logTag, "Network resolution failed:2", e);
            }

            URLConnection urlConnection = url.openConnection();

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
            }

            // getDownloadTimeout() applies to the connect and to each read. Expiry throws
            // SocketTimeoutException, an IOException handled below.
            urlConnection.setConnectTimeout(StopSignal.getDownloadTimeout());
            urlConnection.setReadTimeout(StopSignal.getDownloadTimeout());

            // read buffer
            byte[] baf = new byte[1024];

            int byteCount = 0;

            // The baseline is taken before the request is sent, so request and response headers
            // fall within the delta.
            long totalRxBeforeTest = getRxBytes(useStat, uid);

            if (totalRxBeforeTest == TUException.getDefaultErrorCode()) {
                return downloadResults;
            }

            boolean mobileConnected = ConnectionInformation.isOnMobile(TestConfigDefaults.getContext());

            if (mobileConnected) {
                // On mobile, the extra getPingIntervalMs() lengthens the allowed time.
                timeoutDurationInMilis = timeoutDurationInMilis + TestConfigDefaults.getPingIntervalMs();
            }

            // getInputStream sends the request and waits for the response headers. An error status
            // of 400 or above throws here and ends in the IOException handler.
            InputStream is = urlConnection.getInputStream();

            // An 8,192-byte buffer sits under the 1,024-byte reads.
            bis = new BufferedInputStream(is, 8192);

            long beforeTimeNanos;
            long afterTimeNanos;

            int current;
            long beforeTimeMillis = System.currentTimeMillis();
            long currentTime;

            // Turns the duration into an absolute deadline measured from after the response
            // headers arrive, so connection time does not use up the allowance.
            timeoutDurationInMilis = timeoutDurationInMilis + System.currentTimeMillis();
            long continuousTimeout = beforeTimeMillis;
            long stabilizeCutOffTimer = beforeTimeMillis;

            // Polls measure RX from here, and the baseline moves after each poll.
            downloadRxStart = totalRxBeforeTest;
            // Timing starts after the headers are in, so it covers only the body reads.
            beforeTimeNanos = System.nanoTime();

            while ((current = bis.read(baf)) != -1) {
                // byteCount counts payload bytes from the start and is never reset, unlike the
                // counter baseline.
                byteCount += current;
                currentTime = System.currentTimeMillis();
                if (currentTime >= timeoutDurationInMilis || StopSignal.isStopRequested()) {
                    if (StopSignal.isStopRequested()) {
                        // The finally block closes the stream on this path.
                        return null;
                    }

                    // Reaching the deadline before end of stream is reported with the failure
                    // values, not a partial rate.
                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    return downloadResults;
                }

                // Polling DL TP at connecting interval to find out if it stabilizes and can cancel the current measurement early
                if (isContinuous && currentTime - continuousTimeout >= StopSignal.getMinDelayMs()) {

                    // Always passes true, so the poll applies the stability rule whatever the
                    // caller passed.
                    Bundle _downloadThroughput = calculateDownloadThroughput(beforeTimeNanos, System.nanoTime(), useStat, uid, byteCount, downloadResults, true);

                    // The next poll's counter delta covers only RX counted since this poll.
                    downloadRxStart = downloadRxLatest;

                    // An early return is allowed only after getDefaultDistance() ms have passed
                    // since the timers were set.
                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_downloadThroughput != null) {
                            return _downloadThroughput;
                        }
                    }

                    continuousTimeout = System.currentTimeMillis();
                }
            }

            afterTimeNanos = System.nanoTime();
            // The final counter reading in calculateDownloadThroughput is taken after this close.
            is.close();

            // Passes the caller's isContinuous. When it is true, this call also needs
            // getMinPacketCount() stable readings and otherwise returns null, and its counter
            // delta covers only RX since the last poll.
            return calculateDownloadThroughput(beforeTimeNanos, afterTimeNanos, useStat, uid, byteCount, downloadResults, isContinuous);



        } catch (IOException e) {
            // Both handlers set the failure values and fall through to the final return. The host
            // and address entries stay as set.
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP IOException: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } catch (Exception e) {
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP Exception: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } finally {
            try {
                if (bis != null) {
                    // Closes the buffered stream on every exit from the try once it has been
                    // created, including the stop and timeout returns.
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downloadResults;
    }

    /**
     * Follows the same flow as runDownloadTest, with the read array size and the
     * BufferedInputStream size given by the caller. A bufferedInputStreamSize of zero or less
     * makes the BufferedInputStream constructor throw IllegalArgumentException, which ends in the
     * generic handler with the failure values.
     */
    public static Bundle runDownloadTestWithBufferSizes(Context thisContext, String urlString, long timeoutDurationInMilis, boolean isContinuous, final int byteArraySize, final int bufferedInputStreamSize) {
        Bundle downloadResults = new Bundle();
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), "");
        downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), "");

        InputStream bis = null;

        int uid = AppInfo2.getAppUid(thisContext);
        int useStat = getTrafficStatsMode(uid);

        // Fall back to device-wide counters for uid 0
        if (uid == 0) {
            // uid 0 forces device-wide counters, so the mode-3 return below never applies to it.
            useStat = 2;
        }

        if (useStat == 3) {
            return downloadResults;
        }

        downloadRxLatest = 0;

        try {
            // Download test
            URL url = new URL(urlString);
            downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), url.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.INFO.maxCode, logTag, "Network resolution failed:2", e);
            }

            URLConnection urlConnection = url.openConnection();

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
            }

            urlConnection.setConnectTimeout(StopSignal.getDownloadTimeout());
            urlConnection.setReadTimeout(StopSignal.getDownloadTimeout());

            // read buffer
            byte[] baf = new byte[byteArraySize];

            int byteCount = 0;

            // The baseline is taken before the request is sent.
            long totalRxBeforeTest = getRxBytes(useStat, uid);

            if (totalRxBeforeTest == TUException.getDefaultErrorCode()) {
                return downloadResults;
            }

            boolean mobileConnected = ConnectionInformation.isOnMobile(TestConfigDefaults.getContext());

            if (mobileConnected) {
                timeoutDurationInMilis = timeoutDurationInMilis + TestConfigDefaults.getPingIntervalMs();
            }

            InputStream is = urlConnection.getInputStream();

            bis = new BufferedInputStream(is, bufferedInputStreamSize);

            long beforeTimeNanos;
            long afterTimeNanos;

            int current;
            long beforeTimeMillis = System.currentTimeMillis();
            long currentTime;

            // Absolute deadline, counted from after the response headers arrive.
            timeoutDurationInMilis = timeoutDurationInMilis + System.currentTimeMillis();
            long continuousTimeout = beforeTimeMillis;
            long stabilizeCutOffTimer = beforeTimeMillis;

            downloadRxStart = totalRxBeforeTest;
            beforeTimeNanos = System.nanoTime();

            while ((current = bis.read(baf)) != -1) {
                // Running total of bytes read since the first read.
                byteCount += current;
                currentTime = System.currentTimeMillis();
                if (currentTime >= timeoutDurationInMilis || StopSignal.isStopRequested()) {
                    if (StopSignal.isStopRequested()) {
                        return null;
                    }

                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    return downloadResults;
                }

                // Polling DL TP at connecting interval to find out if it stabilizes and can cancel the current measurement early
                if (isContinuous && currentTime - continuousTimeout >= StopSignal.getMinDelayMs()) {

                    // On the poll path the stability rule always applies.
                    Bundle _downloadThroughput = calculateDownloadThroughput(beforeTimeNanos, System.nanoTime(), useStat, uid, byteCount, downloadResults, true);

                    // The baseline moves to the reading just taken.
                    downloadRxStart = downloadRxLatest;

                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_downloadThroughput != null) {
                            return _downloadThroughput;
                        }
                    }

                    continuousTimeout = System.currentTimeMillis();
                }
            }

            afterTimeNanos = System.nanoTime();
            is.close();

            // With isContinuous true this can return null when the last readings were not stable.
            return calculateDownloadThroughput(beforeTimeNanos, afterTimeNanos, useStat, uid, byteCount, downloadResults, isContinuous);


        } catch (IOException e) {
            // Both handlers set the failure values and fall through to the final return.
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP IOException: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } catch (Exception e) {
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP Exception: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } finally {
            try {
                if (bis != null) {
                    // Closes the buffered stream on every exit once it has been created.
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downloadResults;

    }

    /**
     * Reads the response in byteArraySize chunks and records a timestamp and byte count each time
     * at least stepCount bytes have arrived since the last record, then summarizes them with
     * summarizeThroughput. It does not check counter support. On success it returns only the
     * summary keys, not the host and address entries.
     */
    public static Bundle runDownloadTestWithSteps(String urlString, long timeoutDurationInMilis, final int byteArraySize, boolean isContinuous, final int stepCount) {
        Bundle downloadResults = new Bundle();
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), "");
        downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), "");

        InputStream bis = null;

        try {
            // Download test
            URL url = new URL(urlString);
            downloadResults.putString(TestConfigDefaults.getDlTpDnsKey(), url.getHost());
            try {
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                downloadResults.putString(TestConfigDefaults.getDlTpIpKey(), inetAddress.getHostAddress());
            } catch (Exception e) {
                Logger.log(LogLevel.INFO.maxCode, logTag, "Network resolution failed:2", e);
            }

            URLConnection urlConnection = url.openConnection();

            // use a TLS socket factory for HTTPS connections
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());

                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
            }

            urlConnection.setConnectTimeout(StopSignal.getDownloadTimeout());
            urlConnection.setReadTimeout(StopSignal.getDownloadTimeout());

            byte[] baf = new byte[byteArraySize];

            int byteCount = 0;

            boolean mobileConnected = ConnectionInformation.isOnMobile(TestConfigDefaults.getContext());

            if (mobileConnected) {
                // On mobile, the extra getPingIntervalMs() lengthens the allowed time.
                timeoutDurationInMilis = timeoutDurationInMilis + TestConfigDefaults.getPingIntervalMs();
            }

            InputStream is = urlConnection.getInputStream();

            // Uses a default-size BufferedInputStream, unlike the other download variants.
            bis = new BufferedInputStream(is);

            int current;
            long currentTime;
            // If the body is empty the loop never runs and lastTime stays 0, which the final
            // summary then uses as the end of its span.
            long lastTime = 0;

            ArrayList<Long> times = new ArrayList<>(1000);
            ArrayList<Long> byteCountArray = new ArrayList<>(1000);
            ArrayList<Long> systemBytes = new ArrayList<>(1000);

            // Bytes read since the last recorded step.
            long stepNumber = 0;

            currentTime = System.currentTimeMillis();
            long stabilizeCutOffTimer = currentTime;
            long continuousTimeout = currentTime;

            // Deadline counted from after the response headers arrive.
            timeoutDurationInMilis = timeoutDurationInMilis + currentTime;

            // Entry 0 of each list is the start with zero bytes. summarizeThroughput pairs each
            // later entry with the gap from the entry before it.
            times.add(0, System.nanoTime());
            systemBytes.add(0, (long) 0);
            byteCountArray.add(0, (long) 0);

            while ((current = bis.read(baf)) != -1) {
                byteCount += current;
                stepNumber += current;
                // A step closes on the first read that brings the total to stepCount or more, so
                // step sizes vary with read sizes. For example, stepCount 10,000 with reads of
                // 4,096 closes a step after three reads, at 12,288 bytes.
                if (stepNumber >= stepCount) {
                    times.add(System.nanoTime());
                    byteCountArray.add(stepNumber);
                    // Stores the cumulative device-wide RX total, not a per-step delta.
                    systemBytes.add(TrafficStats.getTotalRxBytes());
                    stepNumber = 0;
                }
                // End of the latest read, used as the end of the average span.
                lastTime = System.nanoTime();
                if (System.currentTimeMillis() >= timeoutDurationInMilis || StopSignal.isStopRequested()) {
                    if (StopSignal.isStopRequested()) {
                        return null;
                    }

                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                    downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                    return downloadResults;
                }

                currentTime = System.currentTimeMillis();

                // Polling DL TP at connecting interval to find out if it stabilizes and can cancel the current measurement early
                if (isContinuous && currentTime - continuousTimeout >= StopSignal.getMinDelayMs()) {

                    // summarizeThroughput never returns null, so once past the
                    // getDefaultDistance() cutoff the first poll returns its summary. No stability
                    // test is made here.
                    Bundle _downloadThroughput = summarizeThroughput(times, byteCountArray, byteCount, true, lastTime);

                    if (currentTime - stabilizeCutOffTimer >= StopSignal.getDefaultDistance()) {
                        if (_downloadThroughput != null) {
                            return _downloadThroughput;
                        }
                    }

                    continuousTimeout = System.currentTimeMillis();
                }
            }
            is.close();

            summarizeThroughput(times, systemBytes, byteCount, true, lastTime);

            // The average uses all bytes read, including those after the last step.
            return summarizeThroughput(times, byteCountArray, byteCount, true, lastTime);

        } catch (IOException e) {
            // Both handlers set the failure values on the original bundle and fall through to the
            // final return.
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP IOException: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } catch (Exception e) {
            Logger.log(LogLevel.INFO.minCode, logTag, "DL TP Exception: " + e.getMessage(), e);
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downloadResults;
    }

    /**
     * Shared by the polling and final download paths. With isContinuous false it always returns a
     * bundle. With isContinuous true it returns null until getMinPacketCount() consecutive polls
     * fall within the delta threshold.
     */
    private static Bundle calculateDownloadThroughput(long beforeTimeNanos, long afterTimeNanos, int useStat, int uid, int byteCount, Bundle downloadResults, boolean isContinuous) {
        // Span in milliseconds, divided by 1000 below to get seconds.
        double timeDifferenceMillis = (afterTimeNanos - beforeTimeNanos) / 1000000.0;

        downloadRxLatest = getRxBytes(useStat, uid);
        if (downloadRxLatest == TUException.getDefaultErrorCode()) {
            return downloadResults;
        }

        // Counter delta since downloadRxStart, which is the pre-test value on the first call and
        // the previous poll's reading afterwards.
        double rxDiff = downloadRxLatest - downloadRxStart;

        // if the counters report fewer bytes than were read from the stream, use the stream's count
        if (rxDiff < byteCount) {
            // For example, a counter delta of 90,000 with 100,000 bytes read uses 100,000.
            rxDiff = byteCount;
        }

        if (rxDiff > 0) {
            double seconds = timeDifferenceMillis / 1000;
            // Guards the division below. A zero span reports the failure values without touching
            // the stable count.
            if (seconds == 0) {
                downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
                downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
                return downloadResults;
            }
            // For example, 500,000 bytes over 0.8 s gives 500 / 0.8 * 8 = 5,000 kbps.
            final double rxKbps = (rxDiff) / 1000 / seconds * 8;

            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), rxKbps);
            // The bytes key gets rxDiff, which can exceed the bytes read when the counters saw
            // more.
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), rxDiff);

            if (isContinuous) {
                // rxDiff is positive here, so the division is defined. For example, 95,000 after
                // 100,000 gives |100 * -5,000 / 95,000| ≈ 5.26.
                final double deltaPercent = Math.abs(100 * (rxDiff - lastDownloadRxDiff) / (rxDiff));

                // Saved before the test, so the next poll compares with this value whatever the
                // outcome.
                lastDownloadRxDiff = rxDiff;

                if (deltaPercent <= StopSignal.getMinJitterSamples()) {
                    downloadStableCount++;
                    if (downloadStableCount >= StopSignal.getMinPacketCount()) {
                        return downloadResults;
                    }
                } else {
                    // One reading outside the threshold restarts the run of stable readings.
                    downloadStableCount = 0;
                }
            } else {
                return downloadResults;
            }

        } else {
            // rxDiff is zero or below only when nothing was read and the counters did not rise.
            // That case reports the failure values and resets the stable count.
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputKey(), TestConfigDefaults.getBaseTimeout());
            downloadResults.putDouble(TestConfigDefaults.getDownloadThroughputBytesKey(), TestConfigDefaults.getBaseTimeout());
            downloadStableCount = 0;
            return downloadResults;
        }

        // Continuous and not yet stable: null tells the caller to keep reading.
        return null;
    }

    // given the lists of times and byte counts, structure the data
    private static Bundle summarizeThroughput(ArrayList<Long> listOfTime, ArrayList<Long> byteCountArray, final int totalByteCount, boolean isDownload, long lastTime) {
        double minThroughput = 0.0;
        double maxThroughput = 0.0;
        double avgThroughput = 0.0;

        int minCount = 0;
        int maxCount = 0;
        int numberOfMeasurements = 0;

        String throughputMeasurementsString = "";

        double currentThroughput;
        ArrayList<Double> throughputMeasurements = new ArrayList<>();
        ArrayList<Long> averagedTime = new ArrayList<>();

        // if we get multiple measurements, find the min/max/avg
        if (listOfTime.size() > 1) {

            //calculate the first throughput measurement
            currentThroughput = Double.valueOf(byteCountArray.get(1)) / 1000 * 8 / ((Double.valueOf(listOfTime.get(1)) - Double.valueOf(listOfTime.get(0))) / 1000000000);
            throughputMeasurements.add(0, currentThroughput);
            minThroughput = currentThroughput;
            maxThroughput = currentThroughput;

            //go through loop and find the min and max
            for (int i = 1; i < listOfTime.size() - 1; i++) {
                // Step i + 1 over the gap since step i. The list position equals i, so positions
                // line up with minCount and maxCount.
                currentThroughput = Double.valueOf(byteCountArray.get(i + 1)) / 1000 * 8 / ((Double.valueOf(listOfTime.get(i + 1)) - Double.valueOf(listOfTime.get(i))) / 1000000000);
                throughputMeasurements.add(i, currentThroughput);

                // The first rate seeds both extremes, and because of the else-if each later rate
                // can update at most one of them.
                if (currentThroughput < minThroughput) {
                    minThroughput = currentThroughput;
                    minCount = i;
                } else if (currentThroughput > maxThroughput) {
                    maxThroughput = currentThroughput;
                    maxCount = i;
                }
            }

            //avg
            //the avg comes from the total byte count; it replaces the min/max if it lies outside them
            avgThroughput = (totalByteCount / 1000.0) / ((Double.valueOf(lastTime) - Double.valueOf(listOfTime.get(0))) / 1000000000) * 8;

            // One rate per recorded step, not counting entry 0.
            numberOfMeasurements = listOfTime.size() - 1;

            // The average divides totalByteCount by 1000 as a double, so no bytes are dropped.
            // When the average lies outside the step range it replaces min or max.
            if (avgThroughput < minThroughput) {
                minThroughput = avgThroughput;
                // Set to listOfTime.size(), one past the last rate position, to mark that the
                // average became the minimum.
                minCount = listOfTime.size();
            } else if (avgThroughput > maxThroughput) {
                maxThroughput = avgThroughput;
                maxCount = listOfTime.size();
            }
        }
        //only got one reading
        else {
            // Only the start entry exists, so a single rate from totalByteCount over lastTime
            // minus the start is reported as min, max and average, with both counts set to 1.
            currentThroughput = (Double.valueOf(totalByteCount)) / 1000 * 8 / ((Double.valueOf(lastTime) - Double.valueOf(listOfTime.get(0))) / 1000000000);
            throughputMeasurements.add(0, currentThroughput);
            minCount = 1;
            maxCount = 1;
            minThroughput = currentThroughput;
            maxThroughput = currentThroughput;
            avgThroughput = currentThroughput;
            numberOfMeasurements = 1;
        }

        //build the string of the list
        throughputMeasurementsString = "[" + TextUtils.join(",", throughputMeasurements) + "]";

        //add the items we want to the bundle
        Bundle TPResults = new Bundle();
        // The same eight values go under download or upload keys, depending on isDownload.
        if (isDownload) {
            TPResults.putDouble(TestConfigDefaults.getDownloadThroughputMaxKey(), maxThroughput);
            TPResults.putInt(TestConfigDefaults.getDownloadThroughputMaxCountKey(), maxCount);

            TPResults.putDouble(TestConfigDefaults.getDownloadThroughputMinKey(), minThroughput);
            TPResults.putInt(TestConfigDefaults.getDownloadThroughputMinCountKey(), minCount);

            TPResults.putDouble(TestConfigDefaults.getDownloadThroughputAvgKey(), avgThroughput);
            // totalByteCount is stored as given, including any bytes after the last step.
            TPResults.putInt(TestConfigDefaults.getDownloadThroughputBytecountKey(), totalByteCount);

            TPResults.putString(TestConfigDefaults.getDownloadThroughputListKey(), throughputMeasurementsString);
            TPResults.putInt(TestConfigDefaults.getDownloadThroughputTotalNumMeasurementsKey(), numberOfMeasurements);
        } else {
            TPResults.putDouble(TestConfigDefaults.getUploadThroughputMaxKey(), maxThroughput);
            TPResults.putInt(TestConfigDefaults.getUploadThroughputMaxCountKey(), maxCount);

            TPResults.putDouble(TestConfigDefaults.getUploadThroughputMinKey(), minThroughput);
            TPResults.putInt(TestConfigDefaults.getUploadThroughputMinCountKey(), minCount);

            TPResults.putDouble(TestConfigDefaults.getUploadThroughputAvgKey(), avgThroughput);
            TPResults.putInt(TestConfigDefaults.getUploadThroughputBytecountKey(), totalByteCount);

            TPResults.putString(TestConfigDefaults.getUploadThroughputListKey(), throughputMeasurementsString);
            TPResults.putInt(TestConfigDefaults.getUploadThroughputTotalNumMeasurementsKey(), numberOfMeasurements);
        }

        return TPResults;
    }

    /**
     * Probes RX only: mode 1 when the per-UID RX counter is supported, otherwise 2 when the
     * device-wide RX counter is supported, otherwise 3. TX reads later reuse this mode without a
     * separate TX probe.
     */
    private static int getTrafficStatsMode(int uid) {
        int mode = 3;
        long value = TrafficStats.getUidRxBytes(uid);
        if (value == TrafficStats.UNSUPPORTED) {
            value = TrafficStats.getTotalRxBytes();
            if (value != TrafficStats.UNSUPPORTED) {
                mode = 2;
            }
        } else {
            mode = 1;
        }
        return mode;
    }

    /**
     * Reads received bytes for the chosen mode. Any mode other than 1 or 2 returns
     * TUException.getDefaultErrorCode(), and every caller compares against that value before using the
     * result.
     */
    private static long getRxBytes(int useStats, int uid) {
        long stats = 0L;

        switch (useStats) {
            case 1:
                stats = TrafficStats.getUidRxBytes(uid);
                break;
            case 2:
                stats = TrafficStats.getTotalRxBytes();
                break;
            default:
                stats = TUException.getDefaultErrorCode();
                break;
        }
        return stats;
    }

    /**
     * TX counterpart of getRxBytes, with the same mode numbers and the same error value for any
     * other mode.
     */
    private static long getTxBytes(int useStats, int uid) {
        long stats = 0L;

        switch (useStats) {
            case 1:
                stats = TrafficStats.getUidTxBytes(uid);
                break;
            case 2:
                stats = TrafficStats.getTotalTxBytes();
                break;
            default:
                stats = TUException.getDefaultErrorCode();
                break;
        }
        return stats;
    }

    /**
     * This broadcasts the results of a throughput test that has been run.
     */
    static void broadcastResults(Bundle results) {
        // Taken in whole seconds before the null check.
        String currentTimeAsSeconds = Long.toString(System.currentTimeMillis() / 1000);

        // A null result, which the tests above return on a stop, updates nothing.
        if (results == null) {
            return;
        }

        // update the time stamp of the kind of test that ran
        boolean TPOccurred = results.getBoolean(TestConfigDefaults.getThroughputTestOccurredAction());
        // Results flagged as a throughput test update one preference, and all other results update
        // a second one. This happens even for stopped results, which are not broadcast.
        if (TPOccurred) {
            SdkSettings.setStringPref(TestConfigDefaults.getContext(), "TTQoS: LAST_THROUGHPUT_TEST_TIME", currentTimeAsSeconds);
        } else {
            SdkSettings.setStringPref(TestConfigDefaults.getContext(), "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME", currentTimeAsSeconds);
        }

        // stopped tests are not broadcast
        boolean testStopped = results.getBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
        if (testStopped) {
            return;
        }

        Intent intent = new Intent();

        // set the intent's values
        String Action = TestConfigDefaults.getQosTpAction();
        // Device-wide cumulative counters, read at broadcast time.
        long txBytes = TrafficStats.getTotalTxBytes();
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txPackets = TrafficStats.getTotalTxPackets();
        long rxPackets = TrafficStats.getTotalRxPackets();
        String txBytesString = TestConfigDefaults.getEndTxByteCountAction();
        String rxBytesString = TestConfigDefaults.getEndRxByteCountAction();
        String txPacketsString = TestConfigDefaults.getEndTxPacketCountAction();
        String rxPacketsString = TestConfigDefaults.getEndRxPacketCountAction();
        String connectionID = TestConfigDefaults.getConnectionIdKey();

        intent.setAction(Action);
        // The result extras go in first, so the counter and connection entries below overwrite any
        // keys with the same names.
        intent.putExtras(results);

        intent.putExtra(txBytesString, txBytes);
        intent.putExtra(rxBytesString, rxBytes);
        intent.putExtra(txPacketsString, txPackets);
        intent.putExtra(rxPacketsString, rxPackets);
        // getInt yields 0 when the bundle has no connection ID or holds it as a different type.
        intent.putExtra(connectionID, results.getInt(connectionID));

        // send the local broadcast
        LocalBroadcastManager.getInstance(TestConfigDefaults.getContext()).sendBroadcast(intent);
    }

    /**
     * Marks a test as running and broadcasts that it has started.
     */
    static void broadcastTestStarted(Boolean hasThroughput) {
        // The flag is on before the start intent goes out. The upload tests set it again and clear
        // it when they finish, while the download tests leave it alone.
        StopSignal.setTestRunning(true);

        Intent intent = new Intent();
        String action = TestConfigDefaults.getQosTestStartedAction();

        intent.setAction(action);
        intent.putExtra(TestConfigDefaults.getQoSTestStartedExtraHasTp(), hasThroughput);
        // Start time in epoch milliseconds, whereas broadcastResults stores seconds.
        intent.putExtra(TestConfigDefaults.getStartTimeKey(), System.currentTimeMillis());
        LocalBroadcastManager.getInstance(TestConfigDefaults.getContext()).sendBroadcast(intent);
    }
}
