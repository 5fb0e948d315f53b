package com.pritavex.sdk.framework;

import java.util.Date;

/**
 * Interface for interacting with report state
 */
interface ReportState {
    void setUserConsent(boolean userConsent);
    void reset();
    void save();
    /**
     * Each implementation decides when the report state counts as expired.
     */
    boolean isExpired();
    Date getLastReportDate();
    void load();
}
