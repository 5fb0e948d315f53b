package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;

class TokenCheck {

    /** The delay, in milliseconds, before each token check attempt. */
    private static final int[] RETRY_DELAYS_MS = new int[]{ 1000 * 2 , 1000 * 4};

    /** The TAG associated with this class, for logging. */
    static final String TAG = "TNAT_SDK_Token_Check";

    /**
     * Gets the retry delay array
     *
     * @return The array with the delay times
     */
    static int[] getRetryDelays() {
        return RETRY_DELAYS_MS;
    }

    /**
     * Gets the number of registration retry attempts that have been made so far.
     *
     * @param cont The {@link android.content.Context}
     * @return The number of retry attempts that have been made
     */
    static int getRetryAttempts(Context cont) {
        // The count is kept as a string preference. A missing value is written back as "0". A
        // stored value that is not an integer makes parseInt throw NumberFormatException.
        String attempts = SdkSettings.getStringPref(cont, "DKRetryAttempts");
        int numAttempts;
        if (attempts == null) {
            SdkSettings.setStringPref(cont, "DKRetryAttempts", "0");
            numAttempts = 0;
        } else {
            numAttempts = Integer.parseInt(attempts);
        }
        return numAttempts;
    }

    /**
     * Resets the number of times the registration service has been called.
     *
     * @param cont The {@link android.content.Context}
     */
    static void resetRetryAttempts(Context cont) {
        SdkSettings.setStringPref(cont, "DKRetryAttempts", "0");
        // Clearing the count also resets the registrar's error code, so a new round starts from a
        // clean state.
        DeploymentKeyRegistrar.resetErrorCode();
    }

    /**
     * Increments the number of token registration retries and sets that value in the preferences
     *
     * @param cont The {@link android.content.Context}
     */
    private static void incrementRetryAttempts(Context cont) {
        String attempts = SdkSettings.getStringPref(cont, "DKRetryAttempts");
        int numAttempts = 0;
        if (attempts != null) {
            numAttempts = Integer.parseInt(attempts);
        }
        numAttempts = numAttempts + 1;
        SdkSettings.setStringPref(cont, "DKRetryAttempts", String.valueOf(numAttempts));
    }

    /**
     * Starts the token check process
     *
     * @param tutInit The {@link AppSession}
     */
    static void startTokenCheck(AppSession tutInit) {
        AsyncTask<AppSession, Void, AppSession> tokenCheckRetry = new RetryTask();
        tokenCheckRetry.execute(tutInit);
    }

    /**
     * Waits the delay for the current retry attempt (if one is defined), increments the retry
     * count and then starts the deployment key check again.
     */
    static class RetryTask extends AsyncTask<AppSession, Void, AppSession> {

        @Override
        protected AppSession doInBackground(AppSession... params) {
            // The count read before sleeping is the index into RETRY_DELAYS_MS.
            int retryAttempts = getRetryAttempts(params[0].getApplication()
                    .getApplicationContext());
            try {
                if (retryAttempts < RETRY_DELAYS_MS.length) {
                    Thread.sleep(RETRY_DELAYS_MS[retryAttempts]);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Incrementing after the wait makes the next run use the next, longer delay.
            incrementRetryAttempts(
                    params[0].getApplication().getApplicationContext());
            return params[0];
        }

        @Override
        protected void onPostExecute(AppSession tutInit) {
            super.onPostExecute(tutInit);
            // Any exception from the check is caught and reported here, so it does not escape the
            // callback.
            try {
                DeploymentKeyRegistrar.startDeploymentKeyCheck(tutInit.getApplication(),
                        tutInit.getDepKey(), tutInit.isFromCreate(), tutInit.shouldBroadcast());
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.logThrowableError(TAG, e.getMessage(), e);
            }
        }
    }
}
