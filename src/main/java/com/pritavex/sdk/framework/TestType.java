package com.pritavex.sdk.framework;

/**
 * Throughput test tiers, each with the int code the configuration sends as "throughputTestSize"
 * and the preferences store. ThroughputTest2 maps each tier to its TestSize.
 */
enum TestType {
    MICRO_TEST(0),
    SMALL_TEST(1),
    MEDIUM_TEST(2),
    MEDIUM_LARGE_TEST(3),
    LARGE_TEST(4),
    HUGE_TEST(5),
    CONTINUOUS_TEST(6),
    MASSIVE_TEST2010(7),
    MASSIVE_TEST3015(8),
    MASSIVE_TEST5025(9);

    private final int value;

    TestType(int v) {
        value = v;
    }

    protected int getValue() {
        return value;
    }

    /**
     * An unknown code gives the default tier, never null.
     */
    protected static TestType fromValue(int v) {
        for (TestType type : TestType.values()) {
            if (type.getValue() == v)
                return type;
        }
        return TestConfigDefaults.getTestSizeTier();
    }
}
