/*
 * Holds one package's network counters and uptime, updated by AppDataUsage on each collection. The
 * counters at construction become a fixed baseline, and each later byte sample sets a delta from
 * it. Uptime methods add time from the later of process start, last reset and last sample up to
 * now. updateForegroundUptime advances lastSampleTime, which updateTotalUptime reads, so total
 * must be updated first in each sample, as collectInstalledApplications does. On API 26+ uptimes
 * and deltas hold TUException.getHalfErrorCode() instead.
 */
package com.pritavex.sdk.framework;

import android.os.Build;
import android.os.SystemClock;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

class AppUsage {
	private String appName = "";
	private String packageName = "";
	private int uid = -1;
	
	/**
	 * Most recent counters, -1 until set; a -1 from a failed read is stored like any other value.
	 */
	private long uploadBytes = -1;
	private long downloadBytes	= -1;
	
	/**
	 * Bytes since the baseline, never negative once computed; 0 after construction or a pre-API-26
	 * resetDeltas.
	 */
	private long uploadDelta = -1;
	private long downloadDelta = -1;	
	
	/**
	 * Baseline fixed at construction; nothing else writes it.
	 */
	private long initialUploadBytes = -1;
	private long initialDownloadBytes = -1;
	
	private long foregroundUptime = 0; 	
	private long totalUptime = 0;
	
	/**
	 * Stay -1 when the five-argument constructor is used.
	 */
	private long firstInstallTime = -1;
	private long lastUpdateTime = -1;
	/**
	 * Milliseconds since boot of the previous updateForegroundUptime call, -1 before the first.
	 */
	private long lastSampleTime = -1;
	
	AppUsage (String name, String packageName, int newUID, long uploadBytes, long downloadBytes) {
		this.appName = name;
		this.packageName = packageName;
		this.uid = newUID;		
		this.uploadBytes = uploadBytes;
		this.downloadBytes = downloadBytes;
		this.initialUploadBytes = uploadBytes;
		this.initialDownloadBytes = downloadBytes;
		this.uploadDelta = 0;
		this.downloadDelta = 0;
	}

	AppUsage (String name, String packageName, int newUID, long uploadBytes, long downloadBytes, long firstInstallTime, long lastUpdateTime) {
		this.appName = name;
		this.packageName = packageName;
		this.uid = newUID;		
		this.uploadBytes = uploadBytes;
		this.downloadBytes = downloadBytes;
		this.uploadDelta = 0;
		this.downloadDelta = 0;
		this.initialUploadBytes = uploadBytes;
		this.initialDownloadBytes = downloadBytes;
		
		this.firstInstallTime = firstInstallTime;
		this.lastUpdateTime = lastUpdateTime;
	}
	
	protected String getAppName() {
		return this.appName;
	}
	
	protected String getPackageName() {
		return this.packageName;
	}
	
	protected int getUid() {
		return uid;
	}
	
	long getUploadBytes() {
		return uploadBytes;
	}
	
	
	long getDownloadBytes() {
		return downloadBytes;
	}	
	
	protected long getUploadDelta() {
		return uploadDelta;		
	}

	protected long getDownloadDelta() {
		return downloadDelta;
	}
	
	/**
	 * getHalfErrorCode() leaves both delta and counter unchanged. Otherwise, with baseline 1000,
	 * 1500 gives delta 500 and 800 gives 0.
	 */
	void setUploadBytes(long upload) {
		if (upload == TUException.getHalfErrorCode()) {
			return;
		}
		
		this.uploadDelta = upload - initialUploadBytes;
		if (uploadDelta < 0) {
			uploadDelta = 0;
		}		
		this.uploadBytes = upload;
	}
		
	void setDownloadBytes(long download) {
		if (download == TUException.getHalfErrorCode()) {
			return;
		}
		
		this.downloadDelta = download - initialDownloadBytes;
		if (downloadDelta < 0) {
			downloadDelta = 0;
		}
		this.downloadBytes = download;
	}
	
	
	void setLastUpdateTime(long updateTime) {
		this.lastUpdateTime = updateTime;
	}

	/**
	 * Adds running time only when pack is non-null, and does not move lastSampleTime.
	 */
	void updateTotalUptime(AndroidAppProcess pack, long lastResetTime) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			this.totalUptime = TUException.getHalfErrorCode();
			return;
		}
		
		if(pack != null) {
			try {
				// Divides the process start value by 100 and multiplies by 1000 with integer
				// division, so 12345 becomes 123000, compared below with elapsedRealtime
				// milliseconds.
				long startTime = (pack.stat().starttime()/100L)*1000L;
				long currentTimeSinceBoot = SystemClock.elapsedRealtime();
				
				// Start is pushed forward to the last reset and then to the last sample: start
				// 2000, reset 5000, last sample 8000, now 10000 adds 2000.
				if(startTime < lastResetTime) {
					startTime = lastResetTime;
				}
				
				if(lastSampleTime != -1) {
					if(startTime <= lastSampleTime) {					
						startTime = lastSampleTime;
					}					
				}
				
				long diff = (currentTimeSinceBoot - startTime);
				
				if (diff < 0) {
					Logger.log(LogLevel.WARNING.minCode, "TUApplicationObject", "Diff1 is negative: " + diff, null);
					diff = 0;
				}
				
				totalUptime += diff;
			}
			catch(Exception e) {
				Logger.log(LogLevel.WARNING.minCode, "TUApplicationObject", "updateTotalAppUptime error likely while obtaining app startTime.", e);
			}
		}
		
		
		
	}
	
	void updateForegroundUptime(AndroidAppProcess pack, long lastResetTime, boolean inForeground) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			this.foregroundUptime = TUException.getHalfErrorCode();
			return;
		}

		long currentTimeSinceBoot = SystemClock.elapsedRealtime();
		
		if(inForeground && pack != null) {
			try {
				long startTime = (pack.stat().starttime()/100L)*1000L;
				
				if(startTime < lastResetTime) {
					startTime = lastResetTime;
				}
				
				if(lastSampleTime != -1) {
					if(startTime <= lastSampleTime) {					
						startTime = lastSampleTime;
					}					
				}
				
				long diff = (currentTimeSinceBoot - startTime);
				
				if (diff < 0) {
					Logger.log(LogLevel.WARNING.minCode, "TUApplicationObject", "Diff2 is negative: " + diff, null);
					diff = 0;
				}
				
				foregroundUptime += diff;
			}
			catch(Exception e) {
				Logger.log(LogLevel.WARNING.minCode, "TUApplicationObject", "updateApplicationUptimeDelta error likely while obtaining app startTime.", e);
			}	
		}			
		
		// Updated even for background or missing processes, so the next interval always begins at
		// this sample.
		lastSampleTime = currentTimeSinceBoot;		
	}	
	
	/**
	 * API 26+ marks deltas with getHalfErrorCode(); earlier levels zero them, but the baseline
	 * stays, so the next setter call restores a delta from it.
	 */
	protected void resetDeltas() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			this.uploadDelta = TUException.getHalfErrorCode();
			this.downloadDelta = TUException.getHalfErrorCode();
		} else {
			this.uploadDelta = 0;
			this.downloadDelta = 0;
		}
	}
	
	protected long getLastUploadBytes() {
		return uploadBytes;
	}
	
	
	protected long getLastDownloadBytes() {
		return downloadBytes;
	}
	
	protected long getForegroundUptime() {
		return foregroundUptime;
	}

	protected long getTotalUptime() {
		return totalUptime;
	}
	
	protected long getFirstInstallTime() {
		return this.firstInstallTime;
	}	
	
	protected long getLastUpdateTimeValue() {
		return this.lastUpdateTime;
	}
}
