/*
 * Runs SDK data collection inside an Android service that the system restarts after killing it.
 * Each start registers two local receivers. One restarts collection when an init-complete
 * broadcast reports success, and the other stops the service on request. If the SDK is not yet
 * initialized, a start begins initialization and leaves the restart to the init receiver.
 * Otherwise it starts collection directly, listens for an uninstall response, and can show a
 * foreground notification built from static settings. Teardown stops the SDK unless the stop
 * receiver caused it, then unregisters the receivers.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class TutelaSDKService extends Service {
    private static final String TAG = "TutelaSDKService";
    /**
     * LocalBinder declares no members, so a bound client gets a handle with nothing to call on it.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * These flags let onStartCommand, which runs on every startService call, register each local
     * receiver only once.
     */
    private boolean initReceiverRegistered = false;
    private boolean stopReceiverRegistered = false;
    /**
     * Set only by stopReceiver so that onDestroy can tell a requested stop from any other
     * shutdown.
     */
    private boolean stopRequested = false;

    /**
     * These static settings are shared by every instance and are meant to be set before the
     * service starts. Only startForegroundNotification and onDestroy read them.
     */
    private static boolean foregroundService = false;
    /**
     * The value -1 means no icon was set, and the builder is then left without a small icon.
     */
    private static int smallIcon = -1;
    private static Bitmap largeBitmap = null;
    private static CharSequence title = null;
    private static CharSequence ticker = null;
    private static CharSequence text = null;
    private static PendingIntent launchIntent = null;

    protected static void setForegroundService(boolean useInForegroundService){
        foregroundService = useInForegroundService;
    }

    protected static void setSmallIcon(int icon){
        smallIcon = icon;
    }

    protected static void setLargeIcon(Bitmap bitmap){
        largeBitmap = bitmap;
    }

    protected static void setTitle(CharSequence titleIn){
        title = titleIn;
    }

    protected static void setTicker(CharSequence tickerIn){
        ticker = tickerIn;
    }

    protected static void setLaunchIntent(PendingIntent intent){
        launchIntent = intent;
    }

    protected static void setText(CharSequence textIn){
        text = textIn;
    }


    private static class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        try {
            // The SDK is stopped only when it is both initialized and running and the stop
            // receiver did not end the service. Any exception is logged so that the cleanup below
            // still runs.
            if(! stopRequested && SdkState.isInitialized() && SdkState.isRunning()) {
                AutomatedCollector.stopSdk(true, false);
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        // This matches startForeground in startForegroundNotification, and the true argument also
        // removes the notification.
        if(foregroundService){
            stopForeground(true);
        }
        unregisterInitReceiver(getApplicationContext());
        unregisterUnInitReceiver(getApplicationContext());
        // SDK_INT > 25 means API 26 or later, the same condition under which onCreate registered
        // this receiver.
        if (Build.VERSION.SDK_INT > 25) {
            TutelaSDKStandard.unregisterSisterReceiver(getApplicationContext());
        }
        stopRequested = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT > 25) {
            TutelaSDKStandard.registerSisterReceiver(getApplicationContext());
        }
    }

    private final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as failure, so the broadcast is ignored.
            boolean success = intent.getBooleanExtra(TestConfigDefaults.getInitSuccessKey(), false);
            if (success) {
                try {
                    if (SdkState.isInitialized()) {
                        // Collection that is already running is stopped first, so startCollection
                        // below restarts it and does not start a second one.
                        if (SdkState.isRunning()) {
                            AutomatedCollector.stopCollectionAsync(true, false, false);
                        }
                        AutomatedCollector.checkInitialized();
                        AutomatedCollector.startCollection(true);
                        // This path does not start the foreground notification; only the
                        // already-initialized branch of onStartCommand does that.
                        registerUnInitReceiver(getApplicationContext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerStopReceiver(getApplicationContext());
        registerInitReceiver(getApplicationContext());
        // On the first start the service only begins initialization. Collection then starts in
        // initReceiver once a successful init-complete broadcast arrives.
        if(! SdkState.isInitialized()) {
            try {
                AutomatedCollector.initializeRunningInService(SdkSettings.getDeploymentKey(getApplicationContext()), getApplication());
            } catch (TUException e) {
                e.printStackTrace();
            }
        } else {
            try {
                AutomatedCollector.checkInitialized();
                AutomatedCollector.startCollection(true);
                registerUnInitReceiver(getApplicationContext());
            } catch (Exception ex) {
                Log.e(TAG, String.valueOf(ex.getMessage()));
            }
            // The foreground notification is shown only when setForegroundService(true) was called
            // before this start.
            if(foregroundService){
                startForegroundNotification();
            }
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method again, possibly with a null intent. The intent is never read here.
        return START_STICKY;
    }

    private void startForegroundNotification(){
        try {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            // From API 26 startForeground rejects a notification without a channel.
            if (Build.VERSION.SDK_INT > 25) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(TAG,
                        getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
                notificationBuilder.setChannelId(TAG);
            }
            // Each optional field is applied only if its setter supplied a value, so unset fields
            // leave the builder's defaults.
            if(smallIcon != -1) {
                notificationBuilder.setSmallIcon(smallIcon);
            }
            if(largeBitmap != null) {
                notificationBuilder.setLargeIcon(largeBitmap);
            }
            if(ticker != null){
                notificationBuilder.setTicker(ticker);
            }
            if(title != null){
                notificationBuilder.setContentTitle(title);
            }
            if(text != null){
                notificationBuilder.setContentText(text);
            }
            if(launchIntent != null) {
                notificationBuilder.setContentIntent(launchIntent);
            }
            notificationBuilder.setAutoCancel(false).setOngoing(true);
            // The fixed id 123 identifies this notification, and stopForeground in onDestroy
            // removes it.
            startForeground(123, notificationBuilder.build());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Checked in onReceive so that a broadcast arriving after unregistration is ignored.
     */
    private boolean unInitReceiverRegistered = false;
    private final BroadcastReceiver unInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(! unInitReceiverRegistered) {
                    return;
                }
                // If the extra is absent, the equals call below throws. The catch block prints the
                // error and the service keeps running.
                String packageName = intent.getStringExtra(BroadcastActionNames.getUninstallAlternateSdkPackage());
                // Only react to the broadcast aimed at this application's package
                if (! packageName.equals(context.getPackageName())) {
                    return;
                }
                unregisterUnInitReceiver(context);
                // stopRequested stays false here, so onDestroy still stops the SDK if it is
                // initialized and running.
                stopSelf();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void registerUnInitReceiver(Context cont) {
        IntentFilter unInitFilter = new IntentFilter(BroadcastActionNames.getUninstallAlternateSdkResponse());
        // Registered on the Context rather than through LocalBroadcastManager, so it hears broadcasts
        // sent through the system.
        cont.registerReceiver(unInitReceiver, unInitFilter);
        // Unlike the other register methods, this one sets its flag without checking it first.
        unInitReceiverRegistered = true;
    }

    private void unregisterUnInitReceiver(Context cont) {
        // The flag check keeps unregisterReceiver from being called for a receiver that is not
        // registered, which would throw.
        if(unInitReceiverRegistered) {
            if(unInitReceiver != null) {
                cont.unregisterReceiver(unInitReceiver);
            }
            unInitReceiverRegistered = false;
        }
    }

    private void registerInitReceiver(Context context) {
        if (!initReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(TestConfigDefaults.getInitCompleteKey());
            LocalBroadcastManager.getInstance(context).registerReceiver(initReceiver, intentFilter);
            initReceiverRegistered = true;
        }
    }

    private void unregisterInitReceiver(Context context) {
        if (initReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(initReceiver);
            initReceiverRegistered = false;
        }
    }

    private void registerStopReceiver(Context context) {
        if (!stopReceiverRegistered) {
            // Like initReceiver, this listens only through LocalBroadcastManager, so only
            // broadcasts sent inside this app can stop the service.
            IntentFilter intentFilter = new IntentFilter(TestConfigDefaults.getNatStopActionKey());
            LocalBroadcastManager.getInstance(context).registerReceiver(stopReceiver, intentFilter);
            stopReceiverRegistered = true;
        }
    }

    private void unregisterStopReceiver(Context context) {
        if (stopReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stopReceiver);
            stopReceiverRegistered = false;
        }
    }

    // Stops the service; onDestroy then skips stopping the SDK
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop receiver unregisters itself here because onDestroy does not unregister it.
            unregisterStopReceiver(context);
            // Set before stopSelf so that the flag is already true when onDestroy runs.
            stopRequested = true;
            stopSelf();
        }
    };

}
