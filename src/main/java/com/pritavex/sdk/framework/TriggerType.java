/*
 * Enumerates the trigger events, each carrying a fixed number. A static block indexes every
 * constant by its number in a SparseArray, and fromRepNumber looks numbers up there. An unknown
 * number such as 13 returns null.
 */
package com.pritavex.sdk.framework;

import android.util.SparseArray;

enum TriggerType {
    OnStart(0),
    ConnectionChange(1),
    LocationChange(2),
    BackgroundFetch(3),
    OnStop(4),
    OnEnteringForeground(5),
    OnEnteringBackground(6),
    OnManualRequest(7),
    OnExport(8),
    OnServerResponseTimer(9),
    OnThroughputTimer(10),
    ConnectionEnd(11),
    ExportStart(12);

    private final static SparseArray<TriggerType> byRepNumber;

    static {
        TriggerType[] vals = TriggerType.values();
        byRepNumber = new SparseArray<>(vals.length);

        for(TriggerType type : vals) {
            // If two constants share a number, a RuntimeException is thrown during class
            // initialization, so the enum cannot load at all.
            if (byRepNumber.get(type.getRepNumber()) != null) {
                throw new RuntimeException("Duplicate representation number "
                        + type.getRepNumber()
                        + " for " + type.name() + ", already assigned to "
                        + byRepNumber.get(type.getRepNumber()).name());
            }

            byRepNumber.put(type.getRepNumber(), type);
        }
    }

    private final int repNumber;

    TriggerType(int v) {
        repNumber = v;
    }

    protected static TriggerType fromRepNumber(int repNumberIn) {
        return byRepNumber.get(repNumberIn);
    }

    protected int getRepNumber() {
        return repNumber;
    }

}
