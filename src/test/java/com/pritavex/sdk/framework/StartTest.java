package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (run the stand-in first: java stubs/StandInServer.java): initializeWithApiKey up to the
 * refused licence check, the service and collection behind the check, the host's receivers and
 * the sister-app handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final int sdkInt = Build.VERSION.SDK_INT;
    private Application app;
    private final List<Intent> hostReceived = new ArrayList<>();
    private final BroadcastReceiver host = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hostReceived.add(intent);
        }
    };

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        SdkState.setContext(app);
        SdkSettings.setStringPref(app, "ServerURL", "http://127.0.0.1:18080");
        for (String flag : new String[]{"initReceiverRegistered", "serviceStartedReceiverRegistered",
                "sisterReceiverRegistered", "startFinished"}) {
            ReflectionHelpers.setStaticField(TutelaSDKStandard.class, flag, false);
        }
    }

    @After
    public void tearDown() {
        SdkState.setRunning(false);
        SdkState.setInitialized(false);
        TutelaSDKService.setForegroundService(false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    @Test
    public void initializeWithApiKeyRefusesMissingApplicationOrKeyAndThePlaceholderKey() {
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        assertThrows(TUException.MISSING_APPLICATION, () -> sdk.initializeWithApiKey("api-key", null));
        assertThrows(TUException.MISSING_APPLICATION, () -> sdk.initializeWithApiKey("api-key", null, true));
        assertThrows(TUException.MISSING_API_KEY, () -> sdk.initializeWithApiKey(null, app));
        assertThrows("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.",
                () -> sdk.initializeWithApiKey("your tutela api key", app, true));
    }

    @Test
    public void registrationRefusedByTheStandInReachesTheHostAsAFailedKeyAfterTheRetries() throws Exception {
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        final List<AppSession> registrations = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registrations.add((AppSession) intent.getSerializableExtra(BroadcastActionNames.getDeploymentKeySuccess()));
            }
        }, new IntentFilter(BroadcastActionNames.getDeploymentKeyCallbackReceived()));
        sdk.registerReceiver(app, host, new IntentFilter(TutelaSDK.INITIALIZATION_COMPLETE_ACTION));

        sdk.initializeWithApiKey("api-key", app);
        waitFor(() -> !hostReceived.isEmpty(), 40000);

        // The first try and one per retry delay, each refused.
        assertEquals(3, registrations.size());
        for (AppSession registration : registrations) {
            assertFalse(registration.getSuccessful());
        }
        assertEquals(1, hostReceived.size());
        assertFalse(hostReceived.get(0).getBooleanExtra(TutelaSDK.INITIALIZATION_COMPLETE_EXTRA, true));
        assertEquals(null, SdkSettings.getDeploymentKey(app));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertFalse(sdk.isTutelaServiceActive(app));
    }

    @Test
    public void behindThePassedCheckTheServiceRunsCollectsAndStops() throws Exception {
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        sdk.registerReceiver(app, host, new IntentFilter(TutelaSDK.INITIALIZATION_COMPLETE_ACTION));
        // Where the code goes on after a passed check: the application and key stored, the start
        // receiver listening (startWithDeploymentKey, startSdkInternal), then the start-up task.
        SdkState.setApplication(app);
        SdkSettings.setStringPref(app, "DeploymentKey", "stored-deployment-key");
        ReflectionHelpers.setField(sdk, "application", app);
        ReflectionHelpers.callInstanceMethod(sdk, "registerServiceStartedReceiver");
        // Behind the signature check: what refresh keeps once CertVerifier.verifyConfig has passed.
        new ConfigAccessor(app).storeConfig("{\"locationFilter\":[[-90,-180,90,180]]}", "signature", 0L);
        new AutomatedCollector.StartupRunnable(app, false).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(hostReceived.get(0).getBooleanExtra(TutelaSDK.INITIALIZATION_COMPLETE_EXTRA, false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TutelaSDKService.class.getName(), start.getComponent().getClassName());
        // The device runs the service it was asked to start.
        TutelaSDKService.setForegroundService(true);
        ServiceController<TutelaSDKService> service = Robolectric.buildService(TutelaSDKService.class, start)
                .create().startCommand(0, 1);
        // From API 26 the foreground notification must name a channel that exists.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(sdk.isTutelaServiceActive(app));
        waitFor(() -> SdkState.isRunning() && SdkState.getDatabase() != null
                && DatabaseUtils.getRowCount(SdkState.getDatabase(), DeviceTable.deviceTable) == 1, 20000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        sdk.stopTutelaService(app);
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        SdkState.getMainExecutor().submit(() -> { }).get();
        assertFalse(SdkState.isRunning());
        assertFalse(sdk.isTutelaServiceActive(app));
    }

    @Test
    public void hostReceiverGetsTheSdkBroadcastsUntilUnregisteredAndNullArgumentsThrow() {
        TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        IntentFilter filter = new IntentFilter(TutelaSDK.INITIALIZATION_COMPLETE_ACTION);
        sdk.registerReceiver(app, host, filter);
        assertThrows(TUException.MISSING_API_KEY, () -> sdk.initializeWithApiKey(null, app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hostReceived.size());
        assertFalse(hostReceived.get(0).getBooleanExtra(TutelaSDK.INITIALIZATION_COMPLETE_EXTRA, true));

        sdk.unRegisterReceiver(app, host);
        assertThrows(TUException.MISSING_API_KEY, () -> sdk.initializeWithApiKey(null, app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hostReceived.size());

        for (Runnable call : new Runnable[]{() -> sdk.registerReceiver(null, host, filter),
                () -> sdk.registerReceiver(app, null, filter), () -> sdk.registerReceiver(app, host, null),
                () -> sdk.unRegisterReceiver(null, host), () -> sdk.unRegisterReceiver(app, null)}) {
            try {
                call.run();
                fail("expected RuntimeException");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("All arguments must be initialized"));
            }
        }
    }

    @Test
    public void sisterAppsTheCopyThatStartedFirstRunsAndTheOtherStandsDown() throws Exception {
        TutelaSDKFactory.getTheSDK().initializeWithApiKey("api-key", app);
        long ourStart = ReflectionHelpers.getStaticField(TutelaSDKStandard.class, "sdkRunningTimestamp");

        // A copy that started later asks: this one answers that it runs, with its own start time.
        app.sendBroadcast(sister("REQUEST_SDK_RUNNING_ACTION", ourStart + 1000));
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("RESPONSE_SDK_RUNNING_ACTION".equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertNotNull(answer);
        assertEquals(app.getPackageName(), answer.getStringExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA"));
        assertEquals(ourStart, answer.getLongExtra("REQUEST_SDK_RUNNING_TS_EXTRA", 0));

        // A copy that started earlier answers: this one aborts its start and never registers.
        app.sendBroadcast(sister("RESPONSE_SDK_RUNNING_ACTION", ourStart - 1000));
        waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(TutelaSDKStandard.class, "startFinished"), 10000);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(TutelaSDKStandard.class, "sisterReceiverRegistered"));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(TutelaSDKStandard.class, "initReceiverRegistered"));
    }

    private static Intent sister(String action, long startTime) {
        return new Intent(action).putExtra("REQUEST_SDK_RUNNING_PACKAGE_EXTRA", "com.example.sister")
                .putExtra("REQUEST_SDK_RUNNING_TS_EXTRA", startTime);
    }

    interface Call {
        void run() throws Exception;
    }

    private static void assertThrows(String message, Call call) {
        try {
            call.run();
            fail("expected TUException: " + message);
        } catch (Exception e) {
            assertTrue(e instanceof TUException);
            assertEquals(message, e.getMessage());
        }
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
