package com.pritavex.sdk.framework;

/**
 * The kind of QoS test a filter or counter applies to.
 */
enum NetworkTag {
    PassiveTAG,
    ResponseTAG,
    ThroughputTAG
}
