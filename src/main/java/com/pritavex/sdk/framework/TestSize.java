/*
 * Lists fixed throughput test sizes, each with a display label and two byte counts. byteValue and
 * dlByteValue are equal for the two smallest sizes and differ for all the rest. For example,
 * MEDIUM_TEST is labelled 1MB and carries 512000 and 1048576 bytes.
 */
package com.pritavex.sdk.framework;

enum TestSize {
    SUPER_MICRO_TEST("100KB", 102400, 102400),
    MICRO_TEST("250KB", 256000, 256000),
    SMALL_TEST("500KB", 256000, 512000),
    MEDIUM_TEST("1MB", 512000, 1024 * 1024),
    MEDIUM_LARGE_TEST("2MB", 1024 * 1024, 1024 * 1024 * 2),
    LARGE_TEST("5MB", 1024 * 1024, 1024 * 1024 * 5),
    HUGE_TEST("10MB", 1024 * 1024 * 5, 1024 * 1024 * 10),
    MASSIVE_TEST2010("20MB", 1024 * 1024 * 10, 1024 * 1024 * 20),
    MASSIVE_TEST3015("30MB", 1024 * 1024 * 15, 1024 * 1024 * 30),
    MASSIVE_TEST5025("50MB", 1024 * 1024 * 25, 1024 * 1024 * 50),
    /**
     * 1024 * 1024 * 1024 is 1073741824, which is inside int range, while a doubled factor would
     * overflow the int field.
     */
    CONTINUOUS_TEST("1GB", 1024 * 1024 * 25, 1024 * 1024 *
            1024);

    private final String label;
    private final int byteValue;
    private final int dlByteValue;

    TestSize(String urlIn, int byteValue, int dlByteValue) {
        label = urlIn;
        this.byteValue = byteValue;
        this.dlByteValue = dlByteValue;
    }


    protected String getLabel() {
        return label;
    }

    protected int getByteValue() {
        return byteValue;
    }

    protected int getDlByteValue() {
        return dlByteValue;
    }
}
