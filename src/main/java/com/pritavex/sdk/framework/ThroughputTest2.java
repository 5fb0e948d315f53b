/*
 * Looks up the fixed upload and download byte sizes and label for a throughput test type.
 * TestRunner uses the two sizes to report test sizes in its results. Each TestType case copies
 * from the TestSize constant of the same name; a TestType not listed leaves the label empty and
 * both sizes 0.
 */
package com.pritavex.sdk.framework;

class ThroughputTest2 {
	private String host = "";
	/**
	 * Hold TestSize.getByteValue() and getDlByteValue() for the chosen type, 0 when the type is
	 * unmatched.
	 */
	private int uploadThroughput = 0;
	private int downloadThroughput = 0;
	
	protected ThroughputTest2(TestType test) {
		// host receives the TestSize label, not a network address read anywhere in this code.
		switch(test) {
			case MICRO_TEST : 
				host = TestSize.MICRO_TEST.getLabel();
				uploadThroughput = TestSize.MICRO_TEST.getByteValue();
				downloadThroughput = TestSize.MICRO_TEST.getDlByteValue();
				break;
				
			case SMALL_TEST :
				host = TestSize.SMALL_TEST.getLabel();
				uploadThroughput = TestSize.SMALL_TEST.getByteValue();
				downloadThroughput = TestSize.SMALL_TEST.getDlByteValue();
				break;
				
			case MEDIUM_TEST :
				host = TestSize.MEDIUM_TEST.getLabel();
				uploadThroughput = TestSize.MEDIUM_TEST.getByteValue();
				downloadThroughput = TestSize.MEDIUM_TEST.getDlByteValue();
				break;
				
			case MEDIUM_LARGE_TEST :
				host = TestSize.MEDIUM_LARGE_TEST.getLabel();
				uploadThroughput = TestSize.MEDIUM_LARGE_TEST.getByteValue();
				downloadThroughput = TestSize.MEDIUM_LARGE_TEST.getDlByteValue();
				break;
				
			case LARGE_TEST :
				host = TestSize.LARGE_TEST.getLabel();
				uploadThroughput = TestSize.LARGE_TEST.getByteValue();
				downloadThroughput = TestSize.LARGE_TEST.getDlByteValue();
				break;
				
			case HUGE_TEST :
				host = TestSize.HUGE_TEST.getLabel();
				uploadThroughput = TestSize.HUGE_TEST.getByteValue();
				downloadThroughput = TestSize.HUGE_TEST.getDlByteValue();
				break;
				
			case CONTINUOUS_TEST :
				host = TestSize.CONTINUOUS_TEST.getLabel();
				uploadThroughput = TestSize.CONTINUOUS_TEST.getByteValue();
				downloadThroughput = TestSize.CONTINUOUS_TEST.getDlByteValue();
				break;
				
			case MASSIVE_TEST2010 :
				host = TestSize.MASSIVE_TEST2010.getLabel();
				uploadThroughput = TestSize.MASSIVE_TEST2010.getByteValue();
				downloadThroughput = TestSize.MASSIVE_TEST2010.getDlByteValue();
				break;
				
			case MASSIVE_TEST3015 :
				host = TestSize.MASSIVE_TEST3015.getLabel();
				uploadThroughput = TestSize.MASSIVE_TEST3015.getByteValue();
				downloadThroughput = TestSize.MASSIVE_TEST3015.getDlByteValue();
				break;
				
			case MASSIVE_TEST5025 :
				host = TestSize.MASSIVE_TEST5025.getLabel();
				uploadThroughput = TestSize.MASSIVE_TEST5025.getByteValue();
				downloadThroughput = TestSize.MASSIVE_TEST5025.getDlByteValue();
				break;

			// Unmatched types keep the field defaults: "" and 0.
			default:
				break;
		}	
	}
	
	String getHost() {
		return host;
	}
	
	protected int getUploadThroughput() {
		return uploadThroughput;
	}
	
	protected int getDownloadThroughput() {
		return downloadThroughput;
	}
}
