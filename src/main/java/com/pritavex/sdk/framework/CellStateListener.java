/*
 * Receives signal-strength and cell-location callbacks from the telephony service. The latest
 * signal strength and the TelephonyManager are static, so all instances share them.
 * initTelephonyManager must run before startListening or stopListening, because those call listen
 * on the manager; with a null manager the exception is caught and only logged. A cell-location
 * change is handed to ConnectivityReceiver as a fresh connection record, except the first one
 * after startListening and any that arrive on Wi-Fi.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

class CellStateListener extends PhoneStateListener {

   /**
    * Holds the last reading from any instance and is null until the first callback arrives.
    */
   private static SignalStrength lastSignalStrength = null;
   private static TelephonyManager telephonyManager = null;
   private static final String TAG = "TU_PhoneStateListener";
   private Context context = null;
   private boolean listening = true;

   // Getters
   protected static SignalStrength getSignalStrength() {
      return lastSignalStrength;
   }

   // Setters
   private static void setSignalStrength(SignalStrength strength) {
      lastSignalStrength = strength;
   }

   protected CellStateListener() {
   }

   // Getters
   protected static TelephonyManager getTelephonyManager() {
      return telephonyManager;
   }

   // Setters
   private static void setTelephonyManager(TelephonyManager manager) {
      telephonyManager = manager;
   }

   // helpers
   protected static void initTelephonyManager(Context cont) {
      // Only the first manager obtained is kept, and later calls with another Context do nothing.
      if (getTelephonyManager() == null) {
         setTelephonyManager((TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE));
      }
   }

   @Override
   public void onCellLocationChanged(CellLocation cell) {
      // The first callback after registering is skipped
      if (context != null && !listening) {
         NetworkType connState = ConnectionInformation.getConnectionKind(context);
         // Wi-Fi and Wi-Fi roaming are dropped here, so only other connection kinds reach
         // handleConnectionChange.
         if (connState == NetworkType.Wifi || connState == NetworkType.WifiRoaming) {
            return;
         }
         ConnectionInfoContainer connContainer = ConnectivityReceiver.createConnectionInfo(context,
               System.currentTimeMillis(), connState);
         ConnectivityReceiver.handleConnectionChange(context, connContainer);
      } else {
         listening = false;
         if (context == null) {
            Logger.log(LogLevel.WARNING.maxCode, TAG, "Context is null in TU_PhoneStateListener", null);
         }
      }
   }

   @Override
   public void onSignalStrengthsChanged(SignalStrength sigStr) {
      setSignalStrength(sigStr);
   }

   protected void startListening(Context cont) {
      context = cont;
      try {
         if (AppInfo2.hasPhoneStatePermission(context)) {
            // Without phone-state permission nothing is registered, yet listening is still set to
            // true below.
            getTelephonyManager().listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
         }
         // If listen throws, this line is skipped and listening keeps its previous value.
         listening = true;
      } catch (Exception e) {
         Logger.log(LogLevel.WARNING.maxCode, TAG, "Start Telephony Listener failed: " + e.getMessage(), e);
      }
   }

   protected void stopListening() {
      try {
         getTelephonyManager().listen(this, PhoneStateListener.LISTEN_NONE);
      } catch (Exception e) {
         Logger.log(LogLevel.WARNING.maxCode, TAG, "Stop Telephony Listener failed: " + e.getMessage(), e);
      }
   }
}
