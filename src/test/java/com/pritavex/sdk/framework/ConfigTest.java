package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The configuration jobs: setConfig, userConsent, the configuration refresh against the stand-in
 * (run it first: java stubs/StandInServer.java) and the TNAT_SDK settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final int sdkInt = Build.VERSION.SDK_INT;
    private Application app;

    interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkState.setContext(app);
        SdkState.setUpdateManager(null);
        SdkSettings.setStringPref(app, "ServerURL", "http://127.0.0.1:18080");
        ReflectionHelpers.setStaticField(TutelaSDKStandard.class, "initReceiverRegistered", false);
        ReflectionHelpers.setStaticField(TutelaSDKStandard.class, "serviceStartedReceiverRegistered", false);
    }

    @After
    public void tearDown() {
        ConfigurationContainer.getConfigStore(app, false, false).cancelRefresh();
        ConfigurationContainer.updateEnabled = TestConfigDefaults.defaultUpdateEnabled;
        ConfigurationContainer.updateFrequency = TestConfigDefaults.defaultUpdateFrequency;
        SdkState.setRunning(false);
        SdkState.setInitialized(false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    @Test
    public void setConfigHandsNotificationOptionsToTheServiceAndRefusesNullOrLateConfig() throws Exception {
        TutelaSDK sdk = new TutelaSDKStandard();
        sdk.setConfig(TutelaSDKConfig.builder().setForegroundService(true).setSmallIcon(7)
                .setTitle("title").setText("text").setTicker("ticker").build());
        assertEquals(true, ReflectionHelpers.getStaticField(TutelaSDKService.class, "foregroundService"));
        assertEquals(7, (int) ReflectionHelpers.getStaticField(TutelaSDKService.class, "smallIcon"));
        assertEquals("title", ReflectionHelpers.getStaticField(TutelaSDKService.class, "title"));
        assertEquals("text", ReflectionHelpers.getStaticField(TutelaSDKService.class, "text"));
        assertEquals("ticker", ReflectionHelpers.getStaticField(TutelaSDKService.class, "ticker"));

        assertThrows(TUException.NULL_CONFIG, () -> sdk.setConfig(null));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        sdk.initializeWithApiKey("api-key", app);
        // From API 26 on, initialization goes on once other SDKs in the process had 3 s to answer.
        waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(TutelaSDKStandard.class, "initReceiverRegistered"));
        assertThrows(TUException.ALREADY_INITIALIZED, () -> sdk.setConfig(TutelaSDKConfig.builder().build()));
    }

    @Test
    public void withdrawnConsentDeletesAppUsageRowsAndIdentifiers() throws Exception {
        // Below API 26 app data usage may be collected at all.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        TutelaSDK sdk = new TutelaSDKStandard();
        AutomationConfig.enableCollectingAppDataUsage(true);
        SdkState.setConfig(new ConfigurationContainer());
        DbUtility.initDatabases();
        SdkState.getDatabase().insert(DatabaseTableNames.AppUsageTableName, null,
                AppDataUsageTable.buildContentValues(1, 1, "app", "com.example", 1, 2, 3, 4, 5, 6, 7, 8));
        DeviceInfo.setAaid("aaid", app);
        SdkState.setRunning(true);

        sdk.userConsent(app, true);
        SdkState.getMainExecutor().submit(() -> { }).get();
        assertEquals(AutomationConfig.ConsentState.YES, AutomationConfig.getCollectionConsent());
        assertEquals(1, DatabaseUtils.getRowCount(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName));
        assertEquals("aaid", DeviceInfo.getAppAaid(app));

        sdk.userConsent(app, false);
        SdkState.getMainExecutor().submit(() -> { }).get();
        assertEquals(AutomationConfig.ConsentState.NO, AutomationConfig.getCollectionConsent());
        assertEquals(0, DatabaseUtils.getRowCount(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName));
        assertNull(DeviceInfo.getAppAaid(app));
    }

    @Test
    public void unsignedConfigurationIsRejectedDefaultsStayAndTheNextRefreshFollows() throws Exception {
        SdkSettings.setStringPref(app, "DeploymentKey", "deployment-key");
        final List<Intent> refreshes = capture(ConfigState.CONFIG_REFRESHED_ACTION);

        ConfigurationContainer.updateEnabled = true;
        ConfigurationContainer.updateFrequency = 300;
        ConfigurationContainer.rescheduleDscRefresh();
        waitFor(() -> refreshes.size() >= 2);
        // An export reschedule, as at a connection change, replaces the event timer; the refresh goes on.
        SdkState.setConfig(new ConfigurationContainer());
        AutomatedCollector.scheduleExportTimer(false, true);
        int before = refreshes.size();
        waitFor(() -> refreshes.size() > before);

        for (Intent refresh : refreshes) {
            assertFalse(refresh.getBooleanExtra(ConfigState.DOWNLOAD_DSC_SUCCESS_ACTION, true));
        }
        ConfigState store = ConfigurationContainer.getConfigStore(app, false, false);
        assertNull(store.getConfigHash());
        assertTrue(store.isExpired());
        assertEquals(ConfigState.EMPTY_VALUE, store.resolveConfigValue("nat"));
        assertEquals(60, new ConfigurationContainer().serverResponseTestFrequency);
    }

    @Test
    public void verifiedConfigurationReachesContainerAndTestConfig() throws Exception {
        ConfigAccessor store = (ConfigAccessor) ConfigurationContainer.getConfigStore(app, false, false);
        // What refresh keeps once CertVerifier.verifyConfig has passed.
        store.storeConfig("{\"meta\":{\"updateFrequency\":\"3600\"},\"wifiReportInterval\":600000,"
                + "\"locationFilter\":[[40,-80,50,-70]],\"nat\":{\"default\":{"
                + "\"periodicServerResponseTestFrequency\":\"90\",\"enablePassiveTest\":\"false\","
                + "\"locationFilter\":[[1,2,3,4]],\"qos\":{\"throughputTestDownloadTimeout\":\"40\","
                + "\"downloadThroughputTestUrl\":\"http://127.0.0.1:18080/download/testfile\"}}}}",
                "signature", System.currentTimeMillis() / 1000 + 3600);

        assertTrue(ConfigurationContainer.refreshConfiguration(app, false, false, false));

        ConfigurationContainer container = new ConfigurationContainer();
        assertEquals(90, container.serverResponseTestFrequency);
        assertFalse(container.passiveModeEnabled);
        assertEquals(3.0, container.locationFilter.get(0)[2], 0);
        assertEquals(40, TestConfig.getThroughputTestDownloadTimeOut());
        assertEquals("http://127.0.0.1:18080/download/testfile", SdkSettings.getStringPref(app, "DownloadURL"));
        assertEquals(3600, ConfigurationContainer.getUpdateFrequency());
        assertFalse(store.isExpired());
        assertEquals(600000, ConfigAccessor.getInstance(app).getWifiReportInterval());
        assertEquals(40.0, ConfigAccessor.getInstance(app).getLocationFilter().get(0)[0], 0);
    }

    @Test
    public void withoutAStoredLocationFilterCollectionDoesNotStart() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        SdkSettings.setStringPref(app, "DeploymentKey", "stored-deployment-key");
        List<Intent> stops = capture(TestConfigDefaults.getNatStopActionKey());

        new AutomatedCollector.StartupRunnable(app, false).run();
        SdkState.getMainExecutor().submit(new AutomatedCollector.StartRunnable(false)).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(stops.isEmpty());
        assertFalse(SdkState.isRunning());
        assertEquals(0, DatabaseUtils.getRowCount(SdkState.getDatabase(), DeviceTable.deviceTable));
    }

    @Test
    public void tnatSettersCheckTheirRangesAndGettersReturnWhatWasSet() throws Exception {
        SdkState.setInitialized(true);
        // Every default lies within its setter's range.
        TNAT_SDK.resetNATSettingsToDefaultValues();
        assertEquals(30, TNAT_SDK.getLocationUpdateDistance());

        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setPeriodicServerResponseTestFrequency(29));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setPeriodicThroughputTestFrequency(119));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setNumberOfServerResponseTestPackets(101));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setServerResponseTestTimeOut(9));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setThroughputTestDownloadTimeOut(24));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setThroughputTestUploadTimeOut(14));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setLocationUpdateDistance(-1));
        assertThrows(TUException.OUT_OF_RANGE, () -> TNAT_SDK.setLocationActiveUpdateTime(0));

        TNAT_SDK.setPeriodicServerResponseTestFrequency(30);
        TNAT_SDK.setPeriodicThroughputTestFrequency(120);
        TNAT_SDK.setNumberOfServerResponseTestPackets(100);
        TNAT_SDK.setThroughputTestDownloadTimeOut(25);
        TNAT_SDK.setLocationUpdateDistance(0);
        TNAT_SDK.setLocationActiveUpdateTime(45);
        TNAT_SDK.setLocationRequestType(LocationPriority.PRIORITY_HIGH_ACCURACY.getPriority());
        assertEquals(30, TNAT_SDK.getServerResponseTestFrequency());
        assertEquals(120, TNAT_SDK.getPeriodicThroughputTestFrequency());
        assertEquals(100, TNAT_SDK.getNumberOfServerResponseTestPackets());
        assertEquals(25, TNAT_SDK.getThroughputTestDownloadTimeOut());
        assertEquals(0, TNAT_SDK.getLocationUpdateDistance());
        assertEquals(45, TNAT_SDK.getLocationActiveUpdateTime());
        assertEquals(LocationPriority.PRIORITY_HIGH_ACCURACY.getPriority(), TNAT_SDK.getLocationRequestType());
    }

    private List<Intent> capture(String action) {
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertThrows(String message, Call call) throws Exception {
        try {
            call.run();
            fail("expected TUException: " + message);
        } catch (TUException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
