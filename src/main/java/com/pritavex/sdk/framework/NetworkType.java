/*
 * Names network connection types, each with a distinct representation number, and maps a number
 * back to its type through a table built once when the enum loads.
 */
package com.pritavex.sdk.framework;

import android.util.SparseArray;

enum NetworkType {
    None(-1),
    Wifi(0),
    WifiRoaming(1),
    Mobile(2),
    MobileRoaming(3),
    Unknown(-2);

    private final static SparseArray<NetworkType> byRepNumber;

    static {
        NetworkType[] vals = values();
        byRepNumber = new SparseArray<NetworkType>(vals.length);

        for (NetworkType e : vals) {
            // A duplicated number fails class loading, so each number maps to exactly one type.
            if (byRepNumber.get(e.repNumber) != null)
                throw new RuntimeException("Duplicate representation number " + e.repNumber + " for " + e.name()
                        + ", already assigned to " + byRepNumber.get(e.repNumber).name());
            byRepNumber.put(e.repNumber, e);
        }
    }

    private final int repNumber;

    NetworkType(int repNumberIn) {
        this.repNumber = repNumberIn;
    }

    protected static NetworkType fromRepNumber(int repNumberIn) {
        // Returns null for numbers with no type, such as 5.
        return byRepNumber.get(repNumberIn);
    }

    protected int getRepNumber() {
        return repNumber;
    }
}
