package com.pritavex.sdk.framework;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * Options an app passes to {@link TutelaSDK#setConfig(TutelaSDKConfig)} before initializing: the
 * referrer sent with the key registration, and whether and how TutelaSDKService shows itself as a
 * foreground notification. Options left unset keep TutelaSDKService's own defaults (no
 * foreground service, no icon, no texts, no launch intent).
 */
public class TutelaSDKConfig {
    private final String referrer;
    private final boolean foregroundService;
    private final int smallIcon;
    private final Bitmap largeBitmap;
    private final CharSequence title;
    private final CharSequence text;
    private final CharSequence ticker;
    private final PendingIntent launchIntent;

    protected TutelaSDKConfig(Builder builder) {
        referrer = builder.referrer;
        foregroundService = builder.foregroundService;
        smallIcon = builder.smallIcon;
        largeBitmap = builder.largeBitmap;
        title = builder.title;
        text = builder.text;
        ticker = builder.ticker;
        launchIntent = builder.launchIntent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getReferrer() {
        return referrer;
    }

    public boolean isForegroundService() {
        return foregroundService;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public Bitmap getLargeBitmap() {
        return largeBitmap;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getText() {
        return text;
    }

    public CharSequence getTicker() {
        return ticker;
    }

    public PendingIntent getLaunchIntent() {
        return launchIntent;
    }

    public static class Builder {
        private String referrer = null;
        private boolean foregroundService = false;
        private int smallIcon = -1;
        private Bitmap largeBitmap = null;
        private CharSequence title = null;
        private CharSequence text = null;
        private CharSequence ticker = null;
        private PendingIntent launchIntent = null;

        public Builder setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        public Builder setForegroundService(boolean foregroundService) {
            this.foregroundService = foregroundService;
            return this;
        }

        public Builder setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder setLargeBitmap(Bitmap largeBitmap) {
            this.largeBitmap = largeBitmap;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            this.ticker = ticker;
            return this;
        }

        public Builder setLaunchIntent(PendingIntent launchIntent) {
            this.launchIntent = launchIntent;
            return this;
        }

        public TutelaSDKConfig build() {
            return new TutelaSDKConfig(this);
        }
    }
}
