package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * QoS tests against the running stand-in (127.0.0.1:18080 and UDP 10050), behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QosTest.LoopbackTraffic.class)
public class QosTest {

    private final int sdkInt = Build.VERSION.SDK_INT;
    private Application app;
    private final List<Intent> results = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        SdkState.setApplication(app);
        SdkState.setContext(app);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The QoS addresses are the settings the default test reads.
        SdkSettings.setStringPref(app, "DownloadURL", "http://127.0.0.1:18080/download/testfile");
        SdkSettings.setStringPref(app, "UploadURL", "http://127.0.0.1:18080/upload");
        SdkSettings.setStringPref(app, "ServerResponseURL", "127.0.0.1");
        AutomationConfig.enablePassiveMode(false);
        AutomationConfig.enableServerResponseTestOverWifi(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("TTQoS: QoSTP_Action"));
    }

    @After
    public void tearDown() {
        new AutomatedCollector.StopRunnable(false, false, false).run();
        DbWriter.closeInstance();
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /** Startup behind a passed licence check, then the collection start on the SDK's main executor. */
    private void startBehindLicenceCheck(boolean throughputOverWifi) throws Exception {
        AutomationConfig.enableThroughputTestOverWifi(throughputOverWifi);
        SdkSettings.setStringPref(app, "DeploymentKey", "stored-deployment-key");
        // Behind the signature check: what refresh keeps once CertVerifier.verifyConfig has passed.
        new ConfigAccessor(app).storeConfig("{\"locationFilter\":[[-90,-180,90,180]]}", "signature", 0L);
        new AutomatedCollector.StartupRunnable(app, false).run();
        SdkState.getMainExecutor().submit(new AutomatedCollector.StartRunnable(false)).get();
        feedFix();
    }

    private void feedFix() throws Exception {
        // Without Play Services the real client's connection fails; a connected one stands in after.
        long end = System.currentTimeMillis() + 10000;
        while (LocationService.isConnecting() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ReflectionHelpers.setStaticField(LocationService.class, "googleApiClient", new DeviceNetworkTest.ConnectedClient());
        Location fix = new Location("fused");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAccuracy(8f);
        LocationCallback callback = ReflectionHelpers.getField(SdkState.getLocationList(), "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        SdkState.getLocationExecutor().submit(new Runnable() {
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first result broadcast for the given trigger, or null after 20 s. */
    private Bundle awaitResult(TriggerType trigger) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : results) {
                if (i.getIntExtra(TestConfigDefaults.getTestTriggerKey(), -1) == trigger.getRepNumber()) {
                    return i.getExtras();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The given columns of the first QoS row, once the result receiver has stored it. */
    private String[] awaitQosRow(String... columns) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (DbRetrieval.getQoSDataCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String[][] rows = DbRetrieval.getQoSDataAsStringArray();
        List<String> names = Arrays.asList(DbRetrieval.getQoSDataColumnNames());
        String[] values = new String[columns.length];
        for (int c = 0; c < columns.length; c++) {
            values[c] = rows[0][names.indexOf(columns[c])];
        }
        return values;
    }

    /** The device joins the Wi-Fi access point with this BSSID. */
    private void connectivityChange(String bssid) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("QosNet");
        shadowOf(wifi).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickTestBroadcastsAndStoresLatencyJitterAndLoss() throws Exception {
        startBehindLicenceCheck(false);
        connectivityChange("aa:bb:cc:dd:ee:01");

        Bundle r = awaitResult(TriggerType.OnStart);
        assertNotNull("no QoS result after the first connection", r);
        assertFalse(r.getBoolean(TestConfigDefaults.getThroughputTestOccurredAction()));
        assertTrue(r.getBoolean(TestConfigDefaults.getPassedKey()));
        assertEquals(20, r.getInt(TestConfigDefaults.getPacketsSentKey()));
        assertEquals(0.0, r.getDouble(TestConfigDefaults.getPacketsLostKey()), 0);
        double avgLatency = r.getDouble(TestConfigDefaults.getAvgLatencyKey());
        assertTrue(avgLatency > 0 && avgLatency < 1000);
        assertTrue(r.getDouble(TestConfigDefaults.getAvgJitterKey()) >= 0);
        assertEquals("127.0.0.1", r.getString(TestConfigDefaults.getServerResponseIpKey()));

        String[] row = awaitQosRow(QosTable.latitudeColumn, QosTable.packetLossColumn, QosTable.qosTriggerColumn);
        assertTrue(row[0], row[0].startsWith("[" + avgLatency + ","));
        assertTrue(row[1], row[1].startsWith("[20.0,0.0,"));
        assertEquals(String.valueOf(TriggerType.OnStart.getRepNumber()), row[2]);
    }

    @Test
    public void fullTestMeasuresAndStoresDownloadAndUploadRates() throws Exception {
        startBehindLicenceCheck(true);
        connectivityChange("aa:bb:cc:dd:ee:01");

        Bundle r = awaitResult(TriggerType.OnStart);
        assertNotNull("no QoS result after the first connection", r);
        assertTrue(r.getBoolean(TestConfigDefaults.getThroughputTestOccurredAction()));
        double dl = r.getDouble(TestConfigDefaults.getDownloadThroughputKey());
        double ul = r.getDouble(TestConfigDefaults.getUploadThroughputKey());
        assertTrue("download " + dl, dl > 0);
        assertTrue("upload " + ul, ul > 0);
        assertEquals(2097152, r.getDouble(TestConfigDefaults.getDlTpTestSizeKey()), 0);
        assertTrue(r.getDouble(TestConfigDefaults.getAvgLatencyKey()) > 0);

        String[] row = awaitQosRow(QosTable.dlThroughputColumn, QosTable.ulThroughputColumn);
        assertEquals(dl, Double.parseDouble(row[0]), dl * 1e-5);
        assertEquals(ul, Double.parseDouble(row[1]), ul * 1e-5);
    }

    @Test
    public void connectionChangeAndPeriodicTimerStartTests() throws Exception {
        AutomationConfig.setServerResponseTestFrequency(1);
        startBehindLicenceCheck(false);
        connectivityChange("aa:bb:cc:dd:ee:01");
        assertNotNull("no QoS result after the first connection", awaitResult(TriggerType.OnStart));

        connectivityChange("aa:bb:cc:dd:ee:02");
        assertNotNull("no QoS result for the connection change", awaitResult(TriggerType.ConnectionChange));
        assertNotNull("no QoS result from the periodic timer", awaitResult(TriggerType.OnServerResponseTimer));
    }

    @Test
    public void dynamicTestTakesTheDefaultTimeoutAndRecordsItsLastRun() throws Exception {
        startBehindLicenceCheck(false);
        TestConfig2 dflt = ConfigurationContainer.getDefaultTest();
        List<TestConfig2> dynamic = ConfigurationContainer.buildTestMap(
                "[{\"conditions\":{\"minThroughputTestDelta\":\"3600\"},\"config\":{\"throughputTestSize\":\"0\"}}]", dflt).get("0");
        TestConfig2 test = dynamic.get(0);
        assertEquals(dflt.getServerResponseTestTimeout(), test.getServerResponseTestTimeout());
        SdkState.setTrafficMap(Collections.singletonMap("0", dynamic));

        long before = System.currentTimeMillis() / 1000;
        assertTrue(new InsertDataHelper().runQosTest(true, TriggerType.OnManualRequest.getRepNumber(),
                System.currentTimeMillis(), new Bundle()));
        long end = System.currentTimeMillis() + 20000;
        while (QuotaPreferences.getLastTestTime(app, test.getId(), 0) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(QuotaPreferences.getLastTestTime(app, test.getId(), 0) >= before);
        // Within its interval the dynamic test is not run again.
        assertFalse(new InsertDataHelper().runQosTest(true, TriggerType.OnManualRequest.getRepNumber(),
                System.currentTimeMillis(), new Bundle()));
    }

    @Test
    public void pauseQosStopsARunningTest() throws Exception {
        // Nothing echoes on this loopback address, so the test waits for replies until stopped.
        SdkSettings.setStringPref(app, "ServerResponseURL", "127.0.0.2");
        startBehindLicenceCheck(false);
        final List<Intent> started = new CopyOnWriteArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent);
            }
        }, new IntentFilter(TestConfigDefaults.getQosTestStartedAction()));
        assertTrue(new InsertDataHelper().runQosTest(false, TriggerType.OnManualRequest.getRepNumber(),
                System.currentTimeMillis(), new Bundle()));
        long end = System.currentTimeMillis() + 5000;
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(started.isEmpty());
        Thread.sleep(1000);
        assertTrue(StopSignal.isTestRunning());

        AutomatedCollector.pauseQos();
        long paused = System.currentTimeMillis();
        while (StopSignal.isTestRunning() && System.currentTimeMillis() - paused < 5000) {
            Thread.sleep(20);
        }
        // Unstopped, it would wait out its 10 s timeout and then broadcast a failed result.
        assertTrue(System.currentTimeMillis() - paused < 2000);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void aDroppedPassiveRowResumesQos() throws Exception {
        startBehindLicenceCheck(false);
        // A row older than the newest connection is dropped after QoS was paused for it.
        AutomatedCollector.insertPassiveTest(0, false, false, TriggerType.OnStart, true, 1, new Bundle());
        assertTrue(NetworkQueue.isQueueRunning());
        assertFalse(StopSignal.isStopRequested());
    }

    /** The device's byte counters are those of the loopback interface, which carries the stand-in's traffic. */
    @Implements(TrafficStats.class)
    public static class LoopbackTraffic extends ShadowTrafficStats {
        @Implementation
        protected static long getTotalRxBytes() {
            return loopback(1);
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return loopback(9);
        }

        private static long loopback(int field) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                    if (line.trim().startsWith("lo:")) {
                        return Long.parseLong(line.split(":")[1].trim().split("\\s+")[field - 1]);
                    }
                }
            } catch (Exception e) {
                // no counters
            }
            return TrafficStats.UNSUPPORTED;
        }
    }
}
