/*
 * Connection types, each carrying a distinct integer code. Codes and constants can be looked up in
 * both directions through getRepNumber and fromRepNumber.
 */
package com.pritavex.sdk.framework;

import android.util.SparseArray;

enum NetworkType2 {

	None(-1),
	Wifi(0),
	WifiRoaming(1),
	Mobile(2),
	MobileRoaming(3),
	Unknown(-2);
	
	private final int repNumber;
	
	NetworkType2(int repNumberIn)	{

		this.repNumber = repNumberIn;
	}

	private static final SparseArray<NetworkType2> byRepNumber;
    static {
        // Builds the reverse index once, at class load. A repeated code throws, so class
        // initialization fails rather than letting one constant hide another.
        NetworkType2[] vals = values();
        byRepNumber = new SparseArray<>(vals.length);
        for (NetworkType2 type: vals)  {
       	 
       	 if (byRepNumber.get(type.repNumber) != null) {
       		 throw new RuntimeException("Duplicate representation number " + type.repNumber
       				 + " for " + type.name() + ", already assigned to "
       				 + byRepNumber.get(type.repNumber).name());
       	 }
       	 
            byRepNumber.put(type.repNumber, type);
        }
    }
    
    /**
     * Returns null for any code that no constant has, e.g. 5.
     */
    protected static NetworkType2 fromRepNumber(int repNumberIn)	{
    	return NetworkType2.byRepNumber.get(repNumberIn);
    }

    protected int getRepNumber()	{
    	return this.repNumber;
    }
}
