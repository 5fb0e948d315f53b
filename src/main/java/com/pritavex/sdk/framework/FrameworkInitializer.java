/*
 * Stores the given context and an initialized flag in TestConfigDefaults, reports that flag, and
 * on shutdown clears only the flag, leaving the stored context in place.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class FrameworkInitializer {
    protected static void initialize(Context mainActivityContext) {
        TestConfigDefaults.setContext(mainActivityContext);
        TestConfigDefaults.setInitialized(true);
    }

    protected static boolean isInitialized() {
        return TestConfigDefaults.isInitialized();
    }

    public static void shutdown() {
        TestConfigDefaults.setInitialized(false);
    }
}
