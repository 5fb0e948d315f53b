package com.pritavex.sdk.framework.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;

import com.pritavex.sdk.framework.TutelaSDK;
import com.pritavex.sdk.framework.TutelaSDKConfig;
import com.pritavex.sdk.framework.TutelaSDKFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * An app that embeds the SDK, run on an emulated API 27 device against the stand-in server
 * (java stubs/StandInServer.java &amp; then mvn -B test -Dtest=ExampleHostApp). The stand-in refuses
 * the key registration, so the SDK reports a failed key and does not start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    private Boolean keyStatus = null;

    @Test
    public void run() throws Exception {
        int sdkInt = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            Application app = RuntimeEnvironment.getApplication();
            for (ServiceInfo service : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                System.out.println("manifest declares service " + service.name);
            }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            System.out.println("user granted location and phone-state permissions");
            // The SDK's server setting, pointed at the stand-in.
            app.getSharedPreferences(app.getPackageName() + ":Configuration", Context.MODE_PRIVATE).edit()
                    .putString("ServerURL", "http://127.0.0.1:18080").commit();

            TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
            System.out.println("SDK version " + TutelaSDK.VERSION_2);
            sdk.setConfig(TutelaSDKConfig.builder().build());
            sdk.userConsent(app, true);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    keyStatus = intent.getBooleanExtra(TutelaSDK.INITIALIZATION_COMPLETE_EXTRA, false);
                    System.out.println("SDK reports " + intent.getAction() + ": key accepted = " + keyStatus);
                }
            };
            sdk.registerReceiver(app, receiver, new IntentFilter(TutelaSDK.INITIALIZATION_COMPLETE_ACTION));
            sdk.initializeWithApiKey("example-api-key", app);
            System.out.println("initializeWithApiKey called; waiting for the SDK's report");

            long end = System.currentTimeMillis() + 40000;
            while (keyStatus == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("SDK service active: " + sdk.isTutelaServiceActive(app));
            sdk.unRegisterReceiver(app, receiver);
            assertNotNull("the SDK reported nothing", keyStatus);
            assertFalse(keyStatus);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }
}
