package com.pritavex.sdk.framework;

import android.util.SparseArray;

enum RadioTechnology {
    UNKNOWN(0),
    GPRS(1),
    EDGE(2),
    UMTS(3),
    CDMA(4),
    EVDO0(5),
    EVDOA(6),
    XRTT(7),
    HSDPA(8),
    HSUPA(9),
    HSPA(10),
    IDEN(11),
    EVDOB(12),
    LTE(13),
    EHRPD(14),
    HSPAP(15),
    GSM(16),
    TD_SCDMA(17),
    IWLAN(18);

    /**
     * Maps each rep number to its constant. The static block fills it once.
     */
    private static final SparseArray<RadioTechnology> repNumberMap;
    private final int repNumber;

    static {
        RadioTechnology []vals = RadioTechnology.values();
        repNumberMap = new SparseArray<>(vals.length);
        for(RadioTechnology tucs : vals) {
            // A duplicate number throws during class initialization, so the enum's first use fails
            // instead of the map silently overwriting an entry.
            if(repNumberMap.get(tucs.repNumber) != null) {
                throw new RuntimeException("Duplicate representation number "
                        + tucs.repNumber
                        + " for "
                        + tucs.name()
                        + ", already assigned to "
                        + repNumberMap.get(tucs.repNumber).name());

            } else {
                repNumberMap.put(tucs.repNumber, tucs);
            }
        }
    }

    RadioTechnology(int repNumberIn) {
        this.repNumber = repNumberIn;
    }

    protected static RadioTechnology fromRepNumber(int repNumberIn) {
        // An unknown number returns null, not UNKNOWN.
        return repNumberMap.get(repNumberIn);
    }

    protected int getRepNumber() {
        return repNumber;
    }

}
