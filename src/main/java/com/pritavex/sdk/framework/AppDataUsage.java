/*
 * Builds and ranks per-app network usage for installed packages. It keeps one AppUsage per package
 * name in a static map that lives across calls. getTopApplications calls
 * collectInstalledApplications, which lists packages, filters system apps and (on API 26+) apps
 * without INTERNET, reads each UID's byte counters and creates or updates the map entry. It then
 * calls getSortedApplications. Before API 26 that sorts by byte deltas and truncates. On API 26+
 * it returns one unsorted subset, then null until reset(). reset() clears the map and records the
 * elapsed-realtime moment that AppUsage uses to clip uptimes.
 */
package com.pritavex.sdk.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

class AppDataUsage {

	static final int MAX_APPLICATIONS = 100;
	/**
	 * Count used by limitList when the caller passes -1.
	 */
	protected final static int DEFAULT_APP_COUNT = 10;
	private static String TAG = "TUApplicationDataUsage";
	private final static String TCP_SND_SUFFIX = "/tcp_snd";    
	private final static String TCP_RCV_SUFFIX = "/tcp_rcv";	
	/**
	 * Milliseconds since boot at the last reset(), 0 before the first one; passed to AppUsage as
	 * the earliest start time an uptime interval may use.
	 */
	private static long lastResetTime = 0;
	
	/**
	 * Set once a subset has been returned on API 26+; while true, getSortedApplications returns
	 * null, and only reset() on API 26+ clears it.
	 */
	private static boolean subsetTaken = false;

	/**
	 * Clearing the map means the next collection creates fresh AppUsage objects, so their current
	 * counters become the new baseline for deltas.
	 */
	protected static void reset() {
		getApplicationMap().clear();
		updateResetTime();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			subsetTaken = false;
		}
	}

	
	/**
	 * Package names removed from the map before a subset is taken; the getter returns this same
	 * list, so callers fill it in place.
	 */
	private static List<String> packagesFromDb = new ArrayList<String>();

	protected static List<String> getPackagesFromDb() {
		return packagesFromDb;
	}
	
	
	private static void updateResetTime() {
		lastResetTime = SystemClock.elapsedRealtime();
	}

	private static ConcurrentHashMap<String, Object> applicationMap = new ConcurrentHashMap<String, Object>();

	private static final Object applicationMapLock = new Object();
	/**
	 * Returns the single shared map; the lock covers only fetching the reference, so concurrent
	 * reads and writes rely on ConcurrentHashMap itself.
	 */
	static ConcurrentHashMap<String, Object> getApplicationMap() {
		synchronized(applicationMapLock) {
			return applicationMap;
		}
	}

	/**
	 * Rebuilt on every collection, mapping package name to running process so each package's
	 * foreground flag and start time can be found without a scan.
	 */
	private static HashMap<String, AndroidAppProcess> runningProcessMap = new HashMap<String, AndroidAppProcess>();
	private static final Object runningProcessMapLock = new Object();
	private static HashMap<String, AndroidAppProcess> getRunningProcessMap() {
		synchronized(runningProcessMapLock) {
			return runningProcessMap;	
		}	
	}

	
	private static final Object topAppsLock = new Object();
	/**
	 * NumberOfApplications of -1 selects DEFAULT_APP_COUNT on the pre-API-26 path only.
	 */
	protected static List<Object> getTopApplications(Context context, boolean includeSystemApps, ArrayList<String> systemAppsToInclude, int NumberOfApplications) {
		
		synchronized(topAppsLock) {
			return getSortedApplications(getInstalledApplications(context, includeSystemApps, systemAppsToInclude), NumberOfApplications);
		}
	}

	protected static ConcurrentHashMap<String, Object> getInstalledApplications(Context context, boolean includeSystemApps, ArrayList<String> systemAppsToInclude) {
		return collectInstalledApplications(context, includeSystemApps, systemAppsToInclude);
	}

	static List<Object> getSortedApplications(ConcurrentHashMap<String, Object> hash, int numberOfApplications) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			return limitList(sortByNetworkUsage(hash), numberOfApplications);

		} else {
			// After the first subset on API 26+, this returns null rather than an empty list, so
			// callers must handle null until reset().
			if (!subsetTaken) {
				return getSubsetOfApplications(numberOfApplications, hash);
			} else {
				return null;
			}

		}
	}

	private static final Object sortLock = new Object();
	private static List<Object> sortByNetworkUsage(ConcurrentHashMap<String, Object> map) {
		synchronized(sortLock) {
			List<Object> sortedListMap = new ArrayList<Object>();

			try {

				// Works on a copied entry list so the sort does not touch the map, and drops null
				// entries before sorting.
				List<Entry<String, Object>> entries = new LinkedList<Entry<String, Object>>(map.entrySet());
				List<Entry<String, Object>> temp = new LinkedList<Entry<String, Object>>();
				for(Entry<String, Object> entry: entries){
					if(entry!=null)
						temp.add(entry);
				}
				entries = temp;

				// Sorts descending by download plus upload delta: A with 300+200=500 comes before
				// B with 100+0=100.
				Collections.sort(entries, new Comparator<Entry<String, Object>>() {
					public int compare(Entry<String, Object> o1, Entry<String, Object> o2) {
						AppUsage temp = (AppUsage) o1.getValue();
						Long networkTotal = temp.getDownloadDelta()    +     temp.getUploadDelta();
						AppUsage temp2 = (AppUsage) o2.getValue();
						Long networkTotal2 = temp2.getDownloadDelta()    +    temp2.getUploadDelta();
						return networkTotal2.compareTo(networkTotal);
					}
				});

				for (Entry<String, Object> entry : entries) {
					AppUsage tempObj = (AppUsage) entry.getValue();

					//exclude 0 values
					if (tempObj.getDownloadDelta() == 0 && tempObj.getUploadDelta() == 0) {
						continue;
					}

					sortedListMap.add(tempObj);
				}
			}
			catch (Exception e) {
				// Any failure, such as a map value that is not an AppUsage, is logged and whatever
				// was added so far is returned; a failed sort leaves it empty.
				Logger.log(LogLevel.ERROR.minCode, TAG, "Issue processing ADU: " + e.getMessage(), e);
			}

			return sortedListMap;
		}
	}

	private static List<Object> getSubsetOfApplications(int numberOfApplications, ConcurrentHashMap<String, Object> map) {
		synchronized(sortLock) {
			// The map here is the shared applicationMap when called via getTopApplications, so
			// these packages leave shared state and get new AppUsage objects on the next
			// collection.
			for (String packageFromDb : getPackagesFromDb()) {
				map.remove(packageFromDb);
			}

			List<Object> subsetAppMapList = new ArrayList<Object>();

			try {
				List<Entry<String, Object>> entries = new LinkedList<Entry<String, Object>>(map.entrySet());
				List<Entry<String, Object>> temp = new LinkedList<Entry<String, Object>>();
				for(Entry<String, Object> entry: entries){
					if(entry!=null)
						temp.add(entry);
				}
				entries = temp;
				// Takes entries in the map's iteration order, which ConcurrentHashMap does not
				// define: with 15 entries and n=10, ten arbitrary ones are kept; n=-1 runs the
				// loop zero times and yields an empty list.
				if (entries.size() <= numberOfApplications) {
					for (Entry<String, Object> entry : entries) {
						subsetAppMapList.add(entry.getValue());
					}
				}
				else {
					for (int i = 0; i < numberOfApplications; i++) {
						subsetAppMapList.add(entries.get(i).getValue());
					}
				}
			}
			catch (Exception e) {
				Logger.log(LogLevel.ERROR.minCode, TAG, "Issue processing getSubsetOfInstalledApps: " + e.getMessage(), e);
			}

			// Set even when the try block failed, so the null-returning state begins after any
			// attempt.
			subsetTaken = true;
			return subsetAppMapList;
		}
	}

	/**
	 * Examples: -1 becomes 10; a list of 4 with n=10 gives subList(0,4); a list of 25 gives its
	 * first 10. The result is a view backed by the sorted list.
	 */
	private static List<Object> limitList(List<Object> list, int NumberofApplications) {
		if (NumberofApplications == -1) {
			NumberofApplications = DEFAULT_APP_COUNT;
		}
		int size = NumberofApplications;
		if (list.size() < NumberofApplications) {
			size = list.size();
		}
		return list.subList(0, size);
	}

	private static final Object installedAppsLock = new Object();

	static ConcurrentHashMap<String, Object> collectInstalledApplications(Context cont, boolean includeSystemApps, ArrayList<String> systemAppsToInclude) {
		synchronized(installedAppsLock) {
			try {
				PackageManager pm = cont.getPackageManager();
				int pmFlag = 0;
				// Permissions are requested only on API 26+, the only level where
				// requestedPermissions is checked below.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
					pmFlag = PackageManager.GET_PERMISSIONS;
				}
				List<PackageInfo> packs = getPackageList(cont, pmFlag);
				// A null inclusion list becomes empty so isExcludedSystemApp can call contains on
				// it.
				if(systemAppsToInclude == null) {
					systemAppsToInclude = new ArrayList<String>();
				}

				// Cleared and refilled on every call; if several processes share a package name,
				// the last one put wins.
				getRunningProcessMap().clear();
				List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
				//build a HashMap of these processes so looking them up later is much more performant
				for(AndroidAppProcess appie : processes) {
					getRunningProcessMap().put(appie.getPackageName(), appie);
				}
				for(PackageInfo packInf : packs) {
					ApplicationInfo appInf = packInf.applicationInfo;

					// Skip not allowed system apps
					if(!includeSystemApps && isExcludedSystemApp(appInf, systemAppsToInclude)) {
						continue;
					}

					try {

						// On API 26+, packages with no requested permissions, or none equal to
						// INTERNET, are skipped.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
							String[] permissionInfos = packInf.requestedPermissions;
							if (permissionInfos == null || permissionInfos.length <= 0) {
								continue;
							}
							boolean internetPermission = false;
							for (String permission : permissionInfos) {
								if (permission.equals(Manifest.permission.INTERNET)) {
									internetPermission = true;
									break;
								}
							}
							if (!internetPermission) {
								continue;
							}
						}

						String appName = appInf.loadLabel(pm).toString();
						int uid = appInf.uid;
						long ulBytes = -1;
						long dlBytes = -1;

						// Counter source by API level: below 24 TrafficStats; 24 and 25 the
						// /proc/uid_stat files; 26+ the TUException.getHalfErrorCode() value,
						// which AppUsage's byte setters ignore.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							ulBytes = TrafficStats.getUidTxBytes(uid);
							dlBytes = TrafficStats.getUidRxBytes(uid);
						}
						else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							ulBytes = getUidBytes(uid, TCP_SND_SUFFIX);
							dlBytes = getUidBytes(uid, TCP_RCV_SUFFIX);
						}
						else {
							ulBytes = TUException.getHalfErrorCode();
							dlBytes = TUException.getHalfErrorCode();
						}

						String packageName = appInf.packageName;					
						if(packageName == null) {
							continue;
						}

						Object tempApplicationObject = getApplicationMap().get(packageName);
						AndroidAppProcess tempRunningProcessObject = getRunningProcessMap().get(packageName);
						boolean isforeground = false;
						if(tempRunningProcessObject!=null) {
							isforeground = tempRunningProcessObject.foreground;
						}
					
						if(tempApplicationObject == null) {

							// A new object takes the current counters as its baseline, so its
							// deltas start at 0.
							AppUsage temp_ApplicationObject = new AppUsage(appName, packageName, uid, ulBytes, dlBytes, getFirstInstallTime(packInf), getLastUpdateTime(packInf));
							temp_ApplicationObject.updateTotalUptime(tempRunningProcessObject, lastResetTime);
							temp_ApplicationObject.updateForegroundUptime(tempRunningProcessObject, lastResetTime, isforeground);
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
								// On API 26+ deltas are replaced by the getHalfErrorCode() value
								// instead of 0.
								temp_ApplicationObject.resetDeltas();
							}
							
							getApplicationMap().put(packageName, temp_ApplicationObject);

						}
						else {
							AppUsage newObject = (AppUsage) tempApplicationObject;
							// The setters compute deltas against the baseline captured when this
							// package's object was first created.
							newObject.setUploadBytes(ulBytes);
							newObject.setDownloadBytes(dlBytes);
							newObject.setLastUpdateTime(getLastUpdateTime(packInf));
							newObject.updateTotalUptime(tempRunningProcessObject, lastResetTime);
							newObject.updateForegroundUptime(tempRunningProcessObject, lastResetTime, isforeground);
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
								newObject.resetDeltas();
							}
						}
						
					}
					//getting information from the package failed
					catch(Exception e) {
						Logger.log(LogLevel.WARNING.minCode, TAG, "Exception: while getting Installed App info: " + e.getMessage(), e);
					}
				}
			}
			//entire iteration over package list failed
			catch(Exception e) {
				// A failure outside the per-package try is logged and the map is returned as it
				// stands.
				Logger.log(LogLevel.WARNING.minCode, TAG, "Exception: processInstalledApplications: " + e.getMessage(), e);
			}
			return getApplicationMap();
		}
	}

	/**
	 * Asks PackageManager first; if that throws, falls back to running the pm command and looking
	 * up each listed package.
	 */
	private static List<PackageInfo> getPackageList(Context context, int flags) {
		List<PackageInfo> result = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		try {
			result = pm.getInstalledPackages(flags);
		}
		catch (Exception e) {
			// Any partial result is discarded so only fallback results are returned.
			result.clear();
			BufferedReader bufferedReader = null;
			Process process = null;
			try {
				process = Runtime.getRuntime().exec("pm list packages");
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
				String line;
				int errorCount = 0;
				// readLine runs before errorCount is tested, so the loop ends on the read after
				// the third failed lookup.
				while ((line = bufferedReader.readLine()) != null && errorCount <= 2) {
					// Takes the text after the first ':' of lines in the form package:name; a line
					// with no ':' gives indexOf -1, so the whole line is used.
					String packageName = line.substring(line.indexOf(':') + 1);
					try {
						PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
						result.add(packageInfo);
					}
					catch (Exception exc) {
						errorCount++;
						Logger.log(LogLevel.WARNING.minCode, TAG, "Error getting package Info from package: " + packageName + ": " + exc.getMessage(), exc);
					}
				}
				// A non-null line means reading stopped early, so the process is destroyed before
				// waitFor.
				if (line != null) {
					process.destroy();
				}
				process.waitFor();
			}
			catch (Exception ex) {
				Logger.log(LogLevel.WARNING.minCode, TAG, "Exception: process Installed Apps from pm: " + ex.getMessage(), ex);
			}
			finally {
				// The process is destroyed in every case and the reader closed, and a close
				// failure is only logged.
				if (process != null) {
					process.destroy();
				}
				try {
					if(bufferedReader != null) {
						bufferedReader.close();
					}
				}
				catch (IOException ioEx) {
					Logger.log(LogLevel.WARNING.minCode, TAG, "Exception: process Installed Apps closing reader: " + ioEx.getMessage(), ioEx);
				}
			}
		}
		return result;
	}

	/***
	 * Returns true for a system app that is not in the exception list,
	 * so that it is left out of the app list.
	 */
	private static boolean isExcludedSystemApp(ApplicationInfo appInfo, ArrayList<String> exceptionList) {

		boolean exclude = true;
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			if(exceptionList.contains(appInfo.packageName)) {
				exclude = false;
			}
		}
		else {
			exclude = false;
		}

		return exclude;
	}

	static long getTotalTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	static long getTotalRxBytes() {
		return TrafficStats.getTotalRxBytes();	
	}


	private static long getFirstInstallTime(PackageInfo infos) {
		return AppInfo2.normalizeTimestamp(infos.firstInstallTime);
	}

	private static long getLastUpdateTime(PackageInfo infos) {
		return AppInfo2.normalizeTimestamp(infos.lastUpdateTime);
	}

	/**
	 * Reads the first line of /proc/uid_stat/<uid><suffix> as a byte count; a missing file, empty
	 * line or IOException gives -1.
	 */
	private static long getUidBytes(int uid, String transmitDirection) {
		File file = new File("/proc/uid_stat/" + String.valueOf(uid) + transmitDirection);

		if (file.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String byteString;
				if ( (byteString = br.readLine()) != null && !byteString.isEmpty()) {
					// A non-numeric line throws NumberFormatException, which is not caught here;
					// collectInstalledApplications' per-package catch logs it and skips that
					// package.
					return Long.parseLong(byteString);
				}
				else {
					return -1;
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return -1;
	}

}
