package com.pritavex.sdk.framework;

import android.content.Context;

final class ConfigStateFactory {
    private ConfigStateFactory() {
    }

    /**
     * Creates the ConfigState.
     *
     * @return The implementation of ConfigState.
     */
    protected static ConfigState create(Context context) {
        // Each call returns a new instance, and nothing is cached.
        return new ConfigAccessor(context);
    }
}
