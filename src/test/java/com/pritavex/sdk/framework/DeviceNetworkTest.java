package com.pritavex.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.*;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device, connection, Wi-Fi scan, app usage and location data on the emulated device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceNetworkTest {
    private static final int APP_UID = 10123;
    private final int sdkInt = Build.VERSION.SDK_INT;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Behind the signature check: what refresh keeps once CertVerifier.verifyConfig has passed.
        new ConfigAccessor(app).storeConfig("{\"locationFilter\":[[-90,-180,90,180]]}", "signature", 0L);
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        ReflectionHelpers.setStaticField(SdkState.class, "application", null);
        SdkState.setContext(app);
        SdkState.setConfig(new ConfigurationContainer());
    }

    @After
    public void tearDown() {
        ConnectivityReceiver.unregister(app);
        LocationTracker.disconnectLocationServices();
        ReflectionHelpers.setStaticField(LocationService.class, "googleApiClient", null);
        DbWriter.closeInstance();
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    @Test
    public void wifiThenCellConnectionBroadcastsTheDevicesValues() {
        List<Intent> sent = capture("TU: CONNECTIVITY_CHANGE");
        ConnectivityReceiver.register(app, true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setFrequency(5180);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("234").setMnc("15").setCi(4711).setTac(77).build()).build()));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, sent.size());
        Intent onWifi = sent.get(0);
        assertEquals(NetworkType.Wifi.getRepNumber(), onWifi.getIntExtra(BroadcastActionNames.getConnectivityChangedType_Extra(), -1));
        assertEquals("HomeNet", onWifi.getStringExtra(BroadcastActionNames.getSsid()));
        assertEquals("aa:bb:cc:dd:ee:ff", onWifi.getStringExtra(BroadcastActionNames.getBssid()));
        assertEquals(5180, onWifi.getIntExtra(BroadcastActionNames.getWifiFreq(), -1));
        Intent onCell = sent.get(1);
        assertEquals(NetworkType.Mobile.getRepNumber(), onCell.getIntExtra(BroadcastActionNames.getConnectivityChangedType_Extra(), -1));
        assertEquals(234, onCell.getIntExtra(BroadcastActionNames.getMcc(), -1));
        assertEquals(15, onCell.getIntExtra(BroadcastActionNames.getMnc(), -1));
        assertEquals(4711, onCell.getIntExtra(BroadcastActionNames.getCid(), -1));
        assertEquals(77, onCell.getIntExtra(BroadcastActionNames.getLac(), -1));
    }

    @Test
    public void locationFixReachesTrackerAndBroadcastWithoutStoppingTheSdk() throws Exception {
        ReflectionHelpers.setStaticField(LocationService.class, "lastUpdateTime", 0L);
        List<Intent> sent = capture(BroadcastActionNames.getLocationChange());
        feedFix(45.5, -73.6);

        // The tracker reads latitude, longitude, accuracy, speed, altitude.
        assertEquals("[45.5,-73.6,8.0,3.0,120.0]", LocationTracker.getLocationString());
        assertEquals(1, sent.size());
        assertArrayEquals(new double[]{45.5, -73.6, 120, 8, TUException.getDefaultErrorCode()},
                sent.get(0).getDoubleArrayExtra(BroadcastActionNames.getLocationChangeExtra1()), 0);
        // Within the configured location filter a fix keeps the SDK running.
        assertFalse((Boolean) ReflectionHelpers.getStaticField(LocationService.class, "stopped"));
    }

    @Test
    public void scanResultsBecomeWifiRowsStrongestFirstWithTheLocation() throws Exception {
        feedFix(48.85, 2.35);
        SdkState.getDatabase().delete(DatabaseTableNames.WIFITableName, null, null);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("weak", "00:00:00:00:00:01", "[WPA2]", -80, 2412),
                ShadowScanResult.newInstance("strong", "00:00:00:00:00:02", "[ESS]", -40, 5180))));

        new ScanResultReceiver(0L).onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SdkState.getDbExecutor().submit(() -> { }).get();

        Cursor c = SdkState.getDatabase().rawQuery("SELECT SSID, FREQUENCY, LOCATION FROM "
                + DatabaseTableNames.WIFITableName + " ORDER BY _id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("strong", c.getString(0));
        assertEquals(5180, c.getInt(1));
        assertEquals("[48.85,2.35,8.0,3.0,120.0]", c.getString(2));
        c.close();
    }

    @Test
    @Config(shadows = UidTraffic.class)
    public void appDataUsageRowsForInstalledAppsWithTraffic() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.chat";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.uid = APP_UID;
        pkg.firstInstallTime = 1500000000000L;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        AutomationConfig.setCollectionConsent(app, true);
        AutomationConfig.enableCollectingAppDataUsage(true);
        SdkState.setConfig(new ConfigurationContainer());
        feedFix(51.5, -0.12);
        SdkState.getDatabase().delete(DatabaseTableNames.AppUsageTableName, null, null);
        UidTraffic.tx = 1000;
        UidTraffic.rx = 5000;

        // A new connection row takes the baseline; the next passive row stores what was used since.
        InsertDataHelper.insertConnection(ConnectionInfoBase.buildBaseContainer(System.currentTimeMillis(),
                NetworkType.Wifi), System.currentTimeMillis(), true, false);
        SdkState.getDbExecutor().submit(() -> { }).get();
        UidTraffic.tx = 1400;
        UidTraffic.rx = 7000;
        AutomatedCollector.insertPassiveTest(System.currentTimeMillis(), false, true, TriggerType.LocationChange,
                false, AutomatedCollector.getConnectionId(), null);

        Cursor c = SdkState.getDatabase().rawQuery("SELECT TA1, TA2, TA3, TA8 FROM "
                + DatabaseTableNames.AppUsageTableName, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("com.example.chat", c.getString(0));
        assertEquals(400, c.getLong(1));
        assertEquals(2000, c.getLong(2));
        assertEquals(1500000000L, c.getLong(3));
        c.close();
    }

    @Test
    public void checkLocationPermissionsFollowsTheGrant() {
        ReflectionHelpers.setStaticField(AppInfo2.class, "locationPermission", false);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        assertFalse(sdk.checkLocationPermissions(activity));
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        assertTrue(sdk.checkLocationPermissions(activity));
    }

    @Test
    public void setAaidStoresIdentifiersUntilConsentIsWithdrawnOrTheFixIsOutsideTheFilter() throws Exception {
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        sdk.userConsent(app, true);
        sdk.setAaid("ad-1_356938035643809_234150000000001", app);
        assertEquals("ad-1", DeviceInfo.getAppAaid(app));
        assertEquals("356938035643809", DeviceInfo.getImei(app));
        assertEquals("234150000000001", DeviceInfo.getImsi(app));

        sdk.userConsent(app, false);
        assertNull(DeviceInfo.getAppAaid(app));
        assertNull(DeviceInfo.getImsi(app));

        // A fresh fix outside the configured location filter clears instead of storing.
        sdk.setAaid("ad-2", app);
        feedFix(10.0, 10.0);
        new ConfigAccessor(app).storeConfig("{\"locationFilter\":[[40.0,-80.0,50.0,-70.0]]}", "applied", 0L);
        try {
            sdk.setAaid("ad-3", app);
        } finally {
            new ConfigAccessor(app).reset();
        }
        assertNull(DeviceInfo.getAppAaid(app));
    }

    @Test
    public void startStoresTheSdkVersionForTheUpgradeCheck() {
        SdkSettings.removePrefFromFile(app, SdkSettings.getMultiSdkPrefsName(app), "sdk_vrs");
        assertTrue(AutomatedCollector.checkAppVersionUpdate());
        assertEquals(SystemConfig.getVersion(), AppInfo2.getSdkVersion(app, "none"));
    }

    /**
     * Starts location services as the collector does and feeds a fix to LocationService's own
     * callback.
     */
    private void feedFix(double lat, double lon) throws Exception {
        LocationTracker.ensureLocationListExists();
        LocationTracker.connectLocationServices(false);
        // Without Play Services the client's connection fails (from another thread); after that a
        // connected client stands in.
        for (int i = 0; i < 250 && LocationService.isConnecting(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReflectionHelpers.setStaticField(LocationService.class, "googleApiClient", new ConnectedClient());
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(120.4);
        fix.setAccuracy(8f);
        fix.setSpeed(3f);
        LocationCallback callback = ReflectionHelpers.getField(SdkState.getLocationList(), "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        SdkState.getLocationExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The per-app byte counters of the emulated device. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static long tx;
        static long rx;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uid == APP_UID ? tx : -1;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uid == APP_UID ? rx : -1;
        }
    }

    /** A connected Play Services client (there is none on this host). */
    static class ConnectedClient extends GoogleApiClient {
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public ConnectionResult blockingConnect() { return null; }
        @Override public ConnectionResult blockingConnect(long l, TimeUnit t) { return null; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return null; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void dump(String s, FileDescriptor f, PrintWriter p, String[] a) { }
        @Override public void reconnect() { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks c) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public void stopAutoManage(FragmentActivity a) { }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public boolean hasConnectedApi(Api<?> api) { return true; }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return true; }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return true; }
    }
}
