/*
 * Static helpers shared by the SDK: archiving a database copy into a rolling zip in the app's
 * files directory, permission checks, version and time arithmetic, network and captive-portal
 * probes, and location-box filtering. Archiving runs archiveDatabase, then copyFile, then zipFiles
 * for a new archive or replaceFileInZip for an existing one, then deleteGarbageFiles, all under
 * archiveLock. Permission results are cached in four static flags that latch once true and are
 * re-checked while false. checkRuntimePermission also caches the host's target SDK in SdkSettings
 * until resetPermissionCache writes "0". relaxStrictModePolicy must be paired with
 * restoreStrictModePolicy on the same thread, as isOnCaptivePortal does around its HTTP probe.
 */
package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

// Static utility functions
class AppInfo2 {

	private static final String logTag = "TUUtilityFunctions";
    /**
     * Inclusive lower bound, in epoch milliseconds, that isTimeInValidRange checks the device
     * clock against.
     */
    private static final long VALID_START_MS = 1485823139000L;
    /**
     * Inclusive upper bound, in epoch milliseconds, for the same clock check.
     */
    private static final long VALID_END_MS = 7260712739000L;

	/**
	 * Name of the rolling archive inside getFilesDir(). archiveDatabase and getArchiveFileSize
	 * build the same path from it. listGarbageFiles matches "TEMPZIP" as a substring, so the
	 * archive is deleted by deleteGarbageFiles unless its absolute path is passed as the
	 * exception.
	 */
	private static final String TEMP_ZIP_NAME = "TEMPZIP.zip";
    /**
     * The four flags below are set only by their hasXPermission methods and only move from false
     * to true. A false value is re-checked on every call, and nothing here resets a true value for
     * the life of the process.
     */
    private static boolean locationPermission = false;
    private static boolean storagePermission = false;
    private static boolean phoneStatePermission = false;
    private static boolean wifiStatePermission = false;
	
	/**
	 * Utility function to zip the folder
	 * 
	 * @param inputFolder
	 *            folder to be zipped
	 * @param zipFile
	 *            zipped file to be outputed (excluded from the archive)
	 */
	protected static void zipDirectory(File inputFolder, File zipFile)
			throws IOException {
		// Opening the stream creates or truncates the archive before the walk. Because the archive
		// may sit inside inputFolder, its File is passed down so the walk can skip it.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		// inputFolder is passed both as the starting directory and as the base, so every entry
		// name is relative to the folder being zipped.
		addFilesToZip(inputFolder, inputFolder, zos, zipFile);
		zos.close();
	}

	/**
	 * Recursive walk that adds each regular file as an entry named by its path minus the base path
	 * and one separator. Example: base /d/files and file /d/files/logs/a.txt give the entry
	 * "logs/a.txt". Failures are logged and swallowed, so the caller cannot tell a partial archive
	 * from a full one.
	 */
	private static void addFilesToZip(File directory, File base,
			ZipOutputStream zos, File databaseFile) {
		FileInputStream fis = null;
		File[] files = null;
		try {
			files = directory.listFiles();
	        // listFiles returns null when the path is not a directory or cannot be read, so this
	        // level contributes nothing.
	        if (files==null){
	        	Logger.log(LogLevel.INFO.maxCode, logTag,
						"There is no file to archive", null);
	        	return;
	        }
			// One buffer is reused for every file at this directory level.
			byte[] buffer = new byte[8192];
			for (File file : files) {
				// Absolute paths are compared so the archive being written is never read back into
				// itself.
				if (file.getAbsolutePath().equals(databaseFile.getAbsolutePath())){
					Logger.log(LogLevel.INFO.maxCode, logTag,
							"Excluding files", null);
				}
				else if (file.isDirectory()) {
					// The recursive call has its own catch, so a failure inside a subdirectory is
					// logged there and the walk of this directory carries on.
					addFilesToZip(file, base,
							zos,databaseFile);
					continue;
				} else {
					fis = new FileInputStream(file);
					// The substring drops the base path plus its separator. putNextEntry also
					// closes the entry that was open before it, so no explicit closeEntry is
					// needed between files.
					ZipEntry zipEntry = new ZipEntry(file.getPath()
							.substring(base.getPath().length() + 1));
					zos.putNextEntry(zipEntry);
					int len = 0;
					while (-1 != (len = fis.read(buffer))) {
						zos.write(buffer, 0, len);
					}
					closeQuietly(fis);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop for this directory only, and the stream of the file being
			// copied is closed here.
			closeQuietly(fis);
			Logger.log(LogLevel.INFO.maxCode, logTag,
					e.getMessage(), e);
		}
	}
	
	/**
	 * Swaps one entry of an existing zip. The archive is renamed to a ".tuttmp" temp, every other
	 * entry is streamed into a fresh file at the original path, and newDBFile is appended under
	 * its bare name before the temp is deleted. A failed rename throws TUException before anything
	 * is written.
	 */
	protected static void replaceFileInZip(File zipFile, File newDBFile)
			throws Exception {
		// The ".tuttmp" suffix is also matched by listGarbageFiles, so a temp left by a failed run
		// is removed by the next cleanup.
		File tempFile = new File(zipFile.getAbsolutePath() + ".tuttmp");

		// A temp left by an earlier run is removed first so the rename has a free target. If the
		// delete fails this is only logged, and the rename below decides whether the method goes
		// on.
		if (tempFile.exists() && !tempFile.delete())
			Logger.log(LogLevel.WARNING.maxCode, logTag,
					"File " + tempFile.getAbsoluteFile()
							+ " could not be deleted", null);

		// After a successful rename the original path is free, and the temp holds the only copy of
		// the existing entries until the rewrite finishes.
		boolean renameOk = zipFile.renameTo(tempFile);
		if (!renameOk) {
			Logger.log(LogLevel.WARNING.maxCode, logTag,
					"Could not rename the file " + zipFile.getAbsolutePath()
							+ " to " + tempFile.getAbsolutePath(), null);
			throw new TUException("Could not rename the file "
					+ zipFile.getAbsolutePath() + " to "
					+ tempFile.getAbsolutePath() + ", zipFile exist:"
					+ zipFile.exists() + " temp exist:" + tempFile.exists());
		}

		byte[] buf = new byte[1024];

		// Opening this stream recreates an empty file at the archive's original path, which the
		// copy loop then fills.
		FileOutputStream zipFileOutputStream = new FileOutputStream(zipFile);
		ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
		ZipOutputStream out = new ZipOutputStream(zipFileOutputStream);
		ZipEntry entry = null;
		try {

			entry = zin.getNextEntry();
			while (entry != null) {
				String name = entry.getName();
				boolean notInFiles = true;
				if (newDBFile.getName().equals(name)) {
					notInFiles = false;
				}
				// Entries whose compressed size is reported as zero are dropped. An unknown size,
				// which ZipEntry reports as -1, still passes.
				if (entry.getCompressedSize() != 0 && notInFiles) {
					out.putNextEntry(new ZipEntry(name));
					int len;
					// zin.read returns only the data of the current entry and reports the end of
					// that entry, so each entry is copied separately.
					while ((len = zin.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				}

				entry = zin.getNextEntry();
			}
			// The temp's input stream must be closed before tempFile.delete() at the end of the
			// method.
			closeQuietly(zin);

		} catch (Exception ex) {
			closeQuietly(zin);
			closeQuietly(zipFileOutputStream);
			throw ex;
		}

		Logger.log(LogLevel.INFO.maxCode, logTag,
				"Adding file " + newDBFile.getAbsoluteFile() + " into zip: "
						+ zipFile.getAbsolutePath(), null);

		InputStream inStreamDBFile = new FileInputStream(newDBFile);
		try {
			// The new file is always written as the last entry of the rebuilt archive.
			out.putNextEntry(new ZipEntry(newDBFile.getName()));
			int len;
			while ((len = inStreamDBFile.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
			// Closing the ZipOutputStream writes the zip's central directory. Without that step
			// the rebuilt archive cannot be read.
			closeQuietly(out);
			closeQuietly(inStreamDBFile);

		} catch (Exception e) {
			closeQuietly(zipFileOutputStream);
			closeQuietly(inStreamDBFile);
			throw e;
		}

		// A failed delete is only logged. The leftover ".tuttmp" file is picked up later by
		// listGarbageFiles.
		if (!tempFile.delete()) {
			Logger.log(LogLevel.WARNING.maxCode, logTag,
					"File " + tempFile.getAbsoluteFile()
							+ " could not be deleted", null);
		}

	}
	
    /**
     * Takes Object so callers can pass either stream type or null. Only InputStream and
     * OutputStream instances are closed, anything else is ignored, and close errors are logged at
     * WARNING minCode and never rethrown.
     */
    private static void closeQuietly(Object stream) {
        if (stream != null) {
            if(stream instanceof InputStream)
            {
                try {
                	((InputStream) stream).close();
                } catch (Exception e) { // NOSONAR - ignore errors during close
                    Logger.log(LogLevel.WARNING.minCode, logTag, "Error closing input stream.", e);
                }
            }
            else
            {
                if(stream instanceof OutputStream)
                {
                    try {
                    	((OutputStream) stream).close();
                    } catch (Exception e) { // NOSONAR - ignore errors during close
                        Logger.log(LogLevel.WARNING.minCode, logTag, "Error closing output stream.", e);
                    }
                }
            }
        }
    }
	
	/**
	 * Zips the given absolute paths into a new file in the app's private files directory;
	 * MODE_PRIVATE truncates any existing file. Each entry is named by the text after the last
	 * '/'. On success the bare name _zipFile is returned, not a full path, and any exception gives
	 * the literal "Failed". Example: "/d/files/db_5.sqlite" becomes entry "db_5.sqlite".
	 */
	protected static String zipFiles(String[] _files, String _zipFile,
			Context _context) {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			// The same size is used for the read buffer, the BufferedInputStream and each read
			// call.
			int BUFFER = 2048;
			FileOutputStream dest = _context.openFileOutput(_zipFile,
					Context.MODE_PRIVATE);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];
			for (String file : _files) {
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(file.substring(file
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}

				closeQuietly(origin);
			}
			// Closing the zip stream here flushes the buffered stream beneath it and writes the
			// central directory before the name is returned.
			closeQuietly(out);

			return _zipFile;

		} catch (Exception e) {
			closeQuietly(origin);
			closeQuietly(out);
			Logger.log(LogLevel.WARNING.maxCode, logTag,
					"Zip failed: " + e.getMessage(), e);
		}
		// archiveDatabase prefixes whatever comes back with the files directory, so this marker
		// becomes a path to a file named "Failed" that it then checks with isFile.
		return "Failed";
	}
	
    /**
     * Overwrites dst with the bytes of src. Only an IOException turns the result false, and both
     * streams are closed in finally either way. An empty src gives an empty dst and true.
     */
    protected static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        boolean success = true;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns 0 only for a zero-length buffer, so with 1024 bytes the loop ends at
            // end of stream (-1).
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            success = false;
            Logger.log(LogLevel.WARNING.minCode, logTag,
                    "Error while copying file(" + src.getAbsolutePath() + ") to" + dst.getAbsolutePath(), e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);

        }

        return success;
    }
    
    
    /**
     * Lists the direct children of directory, without recursing, whose names end with "." plus
     * extension. Pass the extension without a dot; the match is case-sensitive. Example: "zip"
     * matches "a.zip" but not "a.ZIP". A path that is not a directory, or a listing of null, gives
     * an empty list.
     */
    protected static ArrayList<File> listFilesWithExtension(File directory,
            String extension) {
        ArrayList<File> zipFiles = new ArrayList<File>();
        if (!directory.isDirectory())
            return zipFiles;

        File[] listFiles = directory.listFiles();
        if (listFiles == null)
            return zipFiles;

        for (File file : listFiles) {
            if (file.getName().endsWith("." + extension))
                zipFiles.add(file);
        }
        return zipFiles;
    }
    
    private static ArrayList<String> listZipFiles(Context context) {
        ArrayList<String> zipFileList = new ArrayList<String>();
        String extension = "";
        // Only the top level of getFilesDir() is scanned, and a null listing gives an empty list.
        File[] fileList = context.getFilesDir().listFiles();
        if (fileList == null)
            return zipFileList;

        for (File file : fileList) {
            int i = file.getName().lastIndexOf('.');
            if (i > 0) {
                extension = file.getName().substring(i + 1);
            }
            if (extension.equals("zip")) {
                zipFileList.add(file.getAbsolutePath());
            }
        }
        return zipFileList;
    }
    
    /**
     * Returns the Linux uid of the calling app's own package. A null context or a package lookup
     * failure both give 0.
     */
    protected static int getAppUid(Context context) {
        int uid = 0;
        ApplicationInfo app = null;
        try {
            if (context != null) {
                String packageName = context.getPackageName();
                app = context.getPackageManager().getApplicationInfo(packageName, 0);
            }
            if (app != null) {
                uid = app.uid;
            }
            return uid;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    
    /**
     * Replaces the calling thread's whole StrictMode policy with one built to permit network
     * access, and returns the previous policy for restoreStrictModePolicy. On API 9 and below it
     * changes nothing and returns null. Thread policies are per thread, so the restore must run on
     * the same thread.
     */
    static StrictMode.ThreadPolicy relaxStrictModePolicy() {
        if (Build.VERSION.SDK_INT > 9) {
        	StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().penaltyLog()
                    .build();
        	StrictMode.setThreadPolicy(policy);
            return oldPolicy;
        }
        return null;
    }

    /**
     * Sets the StrictMode policy back to the original policy.
     *
     * @param policy the policy to set StrictMode to.
     */
    static void restoreStrictModePolicy(StrictMode.ThreadPolicy policy) {
        // The null check keeps a restore after a no-op relax harmless.
        if ((policy != null) && (Build.VERSION.SDK_INT > 9))
            StrictMode.setThreadPolicy(policy);
    }
    
    /**
     * Formats as "[a,b,c]" using String.valueOf for each double, with no spaces. Example: {1.0,
     * 2.5} gives "[1.0,2.5]", and an empty array gives "[]".
     */
    protected static String arrayToString(double[] array){
    	StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Iterate
        for (int i = 0; i < array.length; i++) {
            // Append value
            sb.append(String.valueOf(array[i]));
            // Check if last iteration
            if (i + 1 != array.length) {
                // Append comma
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Reads versionCode of the app's own package. A lookup failure surfaces as an unchecked
     * RuntimeException instead of a fallback value.
     */
    static int getVersionCode(Context ctx) {

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * getOffset at the current instant includes any daylight-saving shift in force now. Integer
     * division truncates toward zero. Example: UTC+5:30 gives 19800000 ms, which becomes 19800.
     * Any exception returns -1.
     */
    protected static int getTimezoneOffsetSeconds() {
        try {
        	TimeZone tzone = TimeZone.getDefault();
        	int timeInMillis = tzone.getOffset(System.currentTimeMillis());
        	return (timeInMillis / 1000);
        } catch(Exception e) {
        	return -1;
        }
    }

    /**
     * Returns "[long,short]" from the display's real size, so the result does not depend on
     * orientation. Example: a 1080x2340 portrait panel gives "[2340,1080]". A missing
     * WindowManager or display, or any exception, leaves TUException's default error code in both
     * places.
     */
    protected static String getScreenResolution(Context context) {
        int width = TUException.getDefaultErrorCode();
        int height = TUException.getDefaultErrorCode();

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null)
                return "[" + TUException.getDefaultErrorCode() + "," + TUException.getDefaultErrorCode() + "]";

            Display display = wm.getDefaultDisplay();
            if (display == null)
                return "[" + TUException.getDefaultErrorCode() + "," + TUException.getDefaultErrorCode() + "]";

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // get real metrics
            Point size = new Point();
            // getRealSize reports the full panel, including areas the plain display size excludes.
            display.getRealSize(size);

            // Taking max and min ignores rotation, so width is always the longer side.
            width = Math.max(size.x, size.y);
            height = Math.min(size.x, size.y);
        } catch (Exception e) {
        	Logger.log(LogLevel.WARNING.minCode, logTag,
                    "getScreenResolution failed: " + e.getMessage(), e);
        }

        return "[" + width + "," + height + "]";
    }

    /**
     * Example: "2.1" vs "2.0.5" stops at index 1, and 1 > 0 gives true. "2.0" vs "2.0.1" is a
     * prefix case with 2 < 3 components, so true. "2.0.1" vs "2.0" and equal strings give false.
     * Chunks are compared first as text, so "01" vs "1" counts as a difference and then compares
     * equal as numbers, giving false. A differing chunk that is not numeric throws
     * NumberFormatException.
     */
    protected static boolean isVersionNewer(String newVersion, String oldVersion) {
        // split the version into chunks using "." as a reference
        String[] vals1 = newVersion.split("\\.");
        String[] vals2 = oldVersion.split("\\.");
        int i = 0;

        // set pointer "i" to the first difference between the versions
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            // conditional is required because if i equal to or exceeds the
            // length of vals1 or vals2
            // then there is no difference between the versions for the length
            // of the shorter version
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff) > 0; // returns false if equal
        } else {
            // if it gets here, versions differ in length, so if length
            // difference is
            // negative, it means newVersion is shorter, and was at least
            // identical up to that point
            return Integer.signum(vals1.length - vals2.length) < 0; // returns
                                                                    // false if
                                                                    // equal, so
                                                                    // true if
                                                                    // newVersion
                                                                    // is shorter
        }
    }

    /**
     * Mirror of isVersionNewer. Example: "1.9" vs "2.0" differs at index 0 and gives true. "2.0.1"
     * vs "2.0" is a prefix case where newVersion is longer, so true. Equal strings give false. The
     * same NumberFormatException applies to non-numeric differing chunks.
     */
    protected static boolean isVersionOlder(String newVersion, String oldVersion) {
        // split the version into chunks using "." as a reference
        String[] vals1 = newVersion.split("\\.");
        String[] vals2 = oldVersion.split("\\.");
        int i = 0;

        // set pointer "i" to the first difference between the versions
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            // conditional is required because if i equal to or exceeds the
            // length of vals1 or vals2
            // then there is no difference between the versions for the length
            // of the shorter version
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff) < 0; // returns false if equal
        } else {
            // if it gets here, versions differ in length, so if length
            // difference is
            // positive, it means newVersion is longer, comparing oldVersion to
            // new version
            return Integer.signum(vals1.length - vals2.length) > 0; // returns
                                                                    // false if
                                                                    // equal, so
                                                                    // true if
                                                                    // newVersion
                                                                    // is longer
        }
    }
    
    /**
     * Stops at the first permission not granted and throws a TUException whose message names the
     * manifest entry to add. An empty array passes.
     */
    protected static void checkPermissions(Context context, String[] permissions) throws TUException {
        //check for each permission
        for(String permission : permissions) {
            if(!hasPermission(context, permission)) {
                throw new TUException("Missing Permission: <uses-permission android:name=\"" + permission
                        + "\" /> Please add it to the AndroidManifest.xml");
            }
        }
    }

    /**
     * Granted means PERMISSION_GRANTED for the caller or this app. Only if the check itself throws
     * does the answer fall back to whether the manifest declares the permission.
     */
    protected static boolean hasPermission(Context context, String permission) {
        try {
            int res = context.checkCallingOrSelfPermission(permission);
            return (res == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            return isPermissionRequested(context, permission);
        }
    }
    
    /**
     * Answers whether the manifest declares the permission, not whether it is granted. A package
     * that declares no permissions has requestedPermissions null, which lands in the catch and
     * gives false, as does any lookup failure.
     */
    protected static boolean isPermissionRequested(Context context, String permission) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionList = packageinfo.requestedPermissions;

            for (String permissionName : permissionList) {
                if (permissionName.equals(permission))
                    return true;
            }

            return false;

        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, logTag, "Check permission requested exc: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Looks up the support-library PermissionChecker by reflection and throws when the class or
     * method is absent. checkRuntimePermission treats any such exception as a missing class.
     */
    private static boolean checkPermissionSupportLib(Context context, String permission) throws Exception {
        // Checks the permission through the support library's PermissionChecker via reflection
        boolean isPermissionEnabled = false;
        Class<?> c = Class.forName("android.support.v4.content.PermissionChecker");
        Method checkSelfPermission = c.getMethod("checkSelfPermission", Context.class, String.class);
        Integer permAccess = (Integer) checkSelfPermission.invoke(null, context, permission);
        // permAccess is unboxed here, so the comparison is by int value.
        if (permAccess == PackageManager.PERMISSION_GRANTED) {
            isPermissionEnabled = true;
        }
        return isPermissionEnabled;

    }
    
    /**
     * On API 23+ the host's target SDK decides the path. Targets of 23 or more use
     * checkSelfPermission. Lower targets try the support-library checker and, when it is missing,
     * probe the resource itself. Below API 23 the plain granted check is used. On the probe path,
     * permissions without a probe keep the initial true.
     */
    @SuppressLint("MissingPermission")
    protected static boolean checkRuntimePermission(Context context, String permission) {
        boolean result = true;
        // Runtime permissions only exist from API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the host app's targetSdkVersion is checked; it is cached in the settings
            int targetSdkVersion = 0;
            try {
                String targetSdkVersionString = SdkSettings.getStringPref(context, "AppSDKTargetVersion");
				// A stored "0", as written by resetPermissionCache, or a missing value forces a
				// fresh lookup. A non-numeric value throws into the catch below and leaves
				// targetSdkVersion at 0, which selects the legacy branch.
				if (targetSdkVersionString != null && Integer.parseInt(targetSdkVersionString) != 0) {
                    targetSdkVersion = Integer.parseInt(targetSdkVersionString);
                } else {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    targetSdkVersion =  info.applicationInfo.targetSdkVersion;
                    // Both values are cached together. resetPermissionCache clears them together,
                    // so the next call reads them again.
                    SdkSettings.setStringPref(context, "AppSDKTargetVersion", String.valueOf(targetSdkVersion));
                    SdkSettings.setStringPref(context, "VersionNameAndVersionCode", AppInfo.formatVersion(info));
                }

            } catch (Exception e) {
                Logger.log(
                        LogLevel.WARNING.minCode,
                        logTag,
                        "Error retrieving host app targetSDKversion: "
                                + e.getMessage(), e);
            }

            // For hosts targeting below 23, PermissionChecker, which also consults app ops, is
            // tried first instead of the plain self-permission check.
            if (targetSdkVersion >= 23) {
                try {
                    result = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                } catch (Exception e) {
                    Logger.log(LogLevel.INFO.minCode, logTag,
                            permission + " is FALSE due to exception:" + e.getMessage(), e);
                    return false;
                }

            } else {

                // Try the support library first
                boolean classFound = true;
                try {
                    result = checkPermissionSupportLib(context,permission);

                } catch (Exception e) {
                    // Any reflection failure, not only a missing class, sends the check to the
                    // resource probes below.
                    classFound = false;
                }

                if (classFound == false) {

                    try {
                        if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                || permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            LocationManager locationManager =
                                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // A null last known network location is read as not granted, so a
                            // device with no cached network fix also reads as denied.
                            Location getLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (getLocation == null) {
                                return false;
                            }
                        } else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // The existence of the external storage directory stands in for the
                            // storage permission.
                            boolean exists = Environment.getExternalStorageDirectory().exists();
                            if (!exists) {
                                return false;
                            }
                        } else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                            // Throws if READ_PHONE_STATE is not granted
                            TelephonyManager telephonyManager =
                                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Only an exception matters here; the returned version string is
                            // ignored and any throw gives false.
                            telephonyManager.getDeviceSoftwareVersion();
                        }
                    } catch (Exception e) {
                        return false;
                    }

                }
            }

        } else {
            // should be fine for pre-api 23
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        // result still holds the initial true when the probe path ran without returning false.
        return result;
    }


    protected static boolean hasLocationPermission(Context context) {
        if (locationPermission == false) {
            // Either coarse or fine counts. The OR short-circuits, so the fine check runs only
            // when coarse is not granted.
            locationPermission = checkRuntimePermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    || checkRuntimePermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return locationPermission;
    }

    protected static boolean hasPhoneStatePermission(Context context) {
        if (phoneStatePermission == false) {
            phoneStatePermission = checkRuntimePermission(context, android.Manifest.permission.READ_PHONE_STATE);
        }
        return phoneStatePermission;
    }

    /**
     * If the manifest declares neither storage permission, access is taken as granted. Otherwise
     * either WRITE or READ passing the runtime check sets the flag.
     */
    protected static boolean hasStoragePermission(Context context) {
        if (storagePermission == false) {
            // check permission for both WRITE and READ, if not found, assume permission
            if (!(isPermissionRequested(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || isPermissionRequested(context, android.Manifest.permission.READ_EXTERNAL_STORAGE))) {
                storagePermission = true;
            } else {
                if (checkRuntimePermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || checkRuntimePermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                    storagePermission = true;
            }
        }
        return storagePermission;
    }

    protected static boolean hasWifiStatePermission(Context context) {
        if (wifiStatePermission == false) {
            // ACCESS_WIFI_STATE is a normal permission granted at install, so the plain granted
            // check is used rather than checkRuntimePermission.
            wifiStatePermission = hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE);
        }
        return wifiStatePermission;
    }

    /**
     * The radio state, not a connection: scans arrive while Wi-Fi is on but not connected. Any
     * exception gives false.
     */
    protected static boolean isWifiEnabled(Context context) {
        try {
            // The application context is used for WIFI_SERVICE so the manager is not tied to a
            // shorter-lived context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * True when the package manager resolves an explicit intent for serviceClass, meaning the
     * service is declared and resolvable. It says nothing about whether the service is running.
     */
    protected static boolean isServiceAvailable(Context context, Class<?> serviceClass){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, serviceClass);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }
    
    /**
     * Compares the full class name of each running service and requires its foreground flag. Since
     * API 26 getRunningServices returns only the caller's own services. Any exception gives false.
     */
    protected static boolean isServiceRunningForeground(Context context, String serviceName) {
    	try {
	        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (serviceName.equals(service.service.getClassName()) && service.foreground) {
	                return true;
	            }
	        }
    	} catch (Exception e) {
    		return false;
    	}
    	
        return false;
    }
    
    /**
     * Deletes every file in the files directory that listGarbageFiles matches, or all but the one
     * whose absolute path equals exceptionFileName. True only when every targeted delete
     * succeeded; an empty list gives true.
     */
    protected static boolean deleteGarbageFiles(Context context, String exceptionFileName){
    	boolean deletedAllFiles = false;
    	ArrayList<String> garbageFiles = listGarbageFiles(context);
    	if(exceptionFileName == null)
    		deletedAllFiles = deleteFiles(garbageFiles);
    	else{
    		deletedAllFiles = deleteFilesExcept(garbageFiles, exceptionFileName);
    	}
    	return deletedAllFiles;
    }
    
    private static ArrayList<String> listGarbageFiles(Context context) {
        ArrayList<String> garbageFiles = new ArrayList<String>();
        File[] fileList = context.getFilesDir().listFiles();
        if (fileList == null)
            return garbageFiles;

        for (File file : fileList) {
        	// contains matches the markers anywhere in the name. Because "TEMPZIP" matches the
        	// rolling archive, callers that want to keep it must pass its path as the exception.
        	if(file.getName().contains("TNData_") || file.getName().contains(".tuttmp") || file.getName().contains("TEMPZIP")){
        		garbageFiles.add(file.getAbsolutePath());	
        	}
        }
        return garbageFiles;
    }
    
    /**
     * A failed delete does not stop the loop; it only clears the flag, so later files are still
     * attempted.
     */
    protected static boolean deleteFiles(ArrayList<String> garbageFiles) {
    	boolean deletedAllFiles = true;
    	try{
	    	for (String fileName : garbageFiles) {
	    		File file = new File(fileName);
	    	    if(!file.delete()){
	    	    	deletedAllFiles = false;
	    	    }
    		}
    	} catch(Exception e){
    		deletedAllFiles = false;
    	}
    			
    	return deletedAllFiles;
    }
    
    protected static boolean deleteFilesExcept(ArrayList<String> garbageFiles, String exceptionFile) {
    	boolean deletedAllFiles = true;
    	try{
	    	for (String fileName : garbageFiles) {
	    		File file = new File(fileName);
	    	    // The exception is matched by exact absolute-path string, so a relative or
	    	    // differently written path does not protect the file.
	    	    if(!file.getAbsolutePath().equals(exceptionFile) && !file.delete()){
	    	    	deletedAllFiles = false;
	    	    }
    		}
    	} catch(Exception e){
    		// Unlike deleteFiles, an exception returns at once and the remaining files are not
    		// attempted.
    		return false;
    	}
    			
    	return deletedAllFiles;
    }

    /**
     * Returns the archive's size in bytes, or 0 when it does not exist, so an empty archive and a
     * missing one look the same.
     */
    static long getArchiveFileSize(Context context) {
        File archiveFile = new File(context.getFilesDir() + "/" + AppInfo2.TEMP_ZIP_NAME);
        if (archiveFile.exists()) {
            return archiveFile.length();
        } else {
            return 0;
        }
    }	
    /**
     * Serializes archiveDatabase only. Direct calls to zipFiles or replaceFileInZip elsewhere are
     * not covered by this lock.
     */
    private static final Object archiveLock = new Object(); // Use this lock to synchronize access to the archive db
    /**
     * Endpoint that checkWalledGarden expects to answer with HTTP 204 and no redirect.
     */
    private static final String CAPTIVE_PORTAL_URL = "http://clients3.google.com/generate_204";
    /**
     * Used for both the connect and the read timeout of the probe, 10 seconds each.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Copies the database to files/<dbName>_<seconds>.sqlite and adds that copy to TEMPZIP.zip,
     * creating the archive or replacing an entry of the same name. It then deletes the copy and
     * cleans leftovers. Example: dbName "events" at 1234567 ms gives seconds 1235 and
     * "events_1235.sqlite". Calls made in different seconds therefore add new entries rather than
     * replace old ones.
     */
    protected static boolean archiveDatabase(Context context, String dbName) {
        synchronized (AppInfo2.archiveLock) {
			File tempFile = new File(context.getFilesDir() + "/" + AppInfo2.TEMP_ZIP_NAME);
			File unzippedDBFile = context.getDatabasePath(dbName);

			String filename = context.getFilesDir() + "/" + dbName + "_" +
					AppInfo2.roundMillisToSeconds(System.currentTimeMillis()) + ".sqlite";

			File newFileName = new File(filename);
			// A failed copy returns false and cleans leftovers, but the existing archive is kept.
			if (!AppInfo2.copyFile(unzippedDBFile, newFileName)) {
				AppInfo2.deleteGarbageFiles(context, tempFile.getAbsolutePath());
				return false;
			}

			if (!newFileName.exists()) {
				Logger.log(LogLevel.WARNING.minCode, logTag,
						"Error while archiving - " + newFileName.getAbsolutePath()
								+ " doesn't exist!", null);

				AppInfo2.deleteGarbageFiles(context, tempFile.getAbsolutePath());
				return false;
			}

			if (!tempFile.exists())//create and add file
			{
				try{
					String[] filepath = new String[1];
					filepath[0] = newFileName.getAbsolutePath();
					// zipFiles returns a bare name or "Failed", and either is joined to the files
					// directory here.
					String zipFileString = context.getFilesDir() + "/" + zipFiles(filepath,
							AppInfo2.TEMP_ZIP_NAME, context);

					File zFile = new File(zipFileString);
					// With "Failed" this path normally does not exist, so the create branch
					// returns false.
					if (!zFile.isFile() || !zFile.exists()) {
						Logger.log(LogLevel.WARNING.minCode, logTag,
								"Zipped File is file: " + zFile.isFile() +
										" Zipped File Exists: " + zFile.exists(), null);
						return false;
					}
				} catch (Exception e) {
					Logger.log(LogLevel.ERROR.minCode, logTag,
							"Error while creating " + AppInfo2.TEMP_ZIP_NAME + " in " +
									newFileName.getAbsolutePath(), e);
					// Passing null also matches the archive through "TEMPZIP", so the whole
					// archive is removed and the next call starts a new one.
					AppInfo2.deleteGarbageFiles(context, null);
					return false;
				}
			} else {
				try {
					AppInfo2.replaceFileInZip(tempFile, newFileName);
				} catch (Exception e) {
					Logger.log(LogLevel.WARNING.minCode, logTag,
							"Error while adding file " + newFileName.getAbsolutePath() + " to "
									+ tempFile.getAbsolutePath() + " m:" + e.getMessage(), e);
					// A failed rewrite likewise clears the archive and its ".tuttmp" temp, and the
					// next call starts over.
					AppInfo2.deleteGarbageFiles(context, null);
					return false;
				}
			}

			// The standalone copy is deleted once its content lives inside the archive.
			if (!newFileName.delete()) {
				Logger.log(LogLevel.WARNING.minCode, logTag,
						"Error trying to delete file: " + newFileName.getAbsolutePath(),
						null);
				AppInfo2.deleteGarbageFiles(context, tempFile.getAbsolutePath());
				return false;
			}

			// Even on success, leftover temp and data files are removed, keeping only the archive.
			AppInfo2.deleteGarbageFiles(context, tempFile.getAbsolutePath());
			Logger.log(LogLevel.INFO.minCode, logTag, "Archiving DB was successful", null);
			return true;
		}
    }
    
    /**
     * Rounds half up to whole seconds for non-negative input. Example: 1499 gives 1, and 1500
     * gives 2.
     */
    protected static long roundMillisToSeconds(long time) {
        long millis = time % 1000;
        if (millis >= 500) {
            return time / 1000 + 1;
        }
        return time / 1000;
    }
    /**
     * Keeps the first ten decimal digits, so millisecond or finer timestamps shrink to seconds by
     * truncation. Example: 1234567890123 becomes 1234567890. Fewer than ten digits, or a result
     * later than the current second, gives TUException's default error code.
     */
    protected static long normalizeTimestamp(long time) {
    	long toReturn = TUException.getDefaultErrorCode();
    	try {
            String timeAsString = String.valueOf(time);
            if (timeAsString.length() < 10) {
                return toReturn;
            }
            
            timeAsString = timeAsString.substring(0, 10);
            
            toReturn = Long.parseLong(timeAsString);
            
            if (toReturn > (System.currentTimeMillis() / 1000)) {
                //not valid
            	return TUException.getDefaultErrorCode();
            } else {
            	return toReturn;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return toReturn;
        }
    }
    
    /**
     * Maps 0, -1, the default error code itself and Integer.MAX_VALUE to the default error code;
     * every other value passes through. Example: 0 gives the error code, and 42 gives 42.
     */
    protected static int filterInvalidValue(int value) {
    	List<Integer> filterList = new ArrayList<Integer>(Arrays.asList(0, -1, TUException.getDefaultErrorCode(), Integer.MAX_VALUE));
    	if (filterList.contains(value)) {
    		return TUException.getDefaultErrorCode();
    	} else {
    		return value;
    	}
    }
    
    /**
     * On API 23+ only the first Wi-Fi network returned by getAllNetworks is considered. With
     * walledGardenCheck it runs an HTTP probe bound to that network; without it, the active
     * network's captive-portal capability decides. On API 21 and 22, the first connected network
     * of any type decides. Anything older, and any exception, gives false.
     */
    @SuppressLint("MissingPermission")
    protected static boolean isOnCaptivePortal(Context context, boolean walledGardenCheck) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return false;
                }

                // The current process binding is saved so it can be put back after the probe. A
                // null value means nothing was bound, and binding null later clears the binding.
                Network defaultNetowrk = connectivityManager.getBoundNetworkForProcess();
                Network[] networkArray = connectivityManager.getAllNetworks();
                if (networkArray == null || networkArray.length == 0) {
                    return false;
                }

                for (Network net : networkArray) {
                    NetworkInfo ni = connectivityManager.getNetworkInfo(net);
                    if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI) {
                        continue;
                    }

                    if (walledGardenCheck) {
                        StrictMode.ThreadPolicy police = AppInfo2.relaxStrictModePolicy();
                        connectivityManager.bindProcessToNetwork(net);
                        // The relaxed thread policy permits network, so the probe does not trip
                        // StrictMode's network check even when this runs on the main thread.
                        boolean captivePortal = AppInfo2.checkWalledGarden();

                        // Bind to default network once we are done
                        connectivityManager.bindProcessToNetwork(defaultNetowrk);
                        AppInfo2.restoreStrictModePolicy(police);
                        return captivePortal;
                    } else {
                        NetworkCapabilities networkCapabilities =
                                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                        return networkCapabilities != null
                                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                    }


                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(
                                Context.CONNECTIVITY_SERVICE);

                Network[] activeNetworks = connectivityManager.getAllNetworks();
                for (Network network : activeNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        continue;
                    }

                    NetworkCapabilities networkCapabilities =
                            connectivityManager.getNetworkCapabilities(network);
                    // The method returns at the first connected network either way, so later
                    // networks are never inspected.
                    if (networkCapabilities != null && networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, AppInfo2.logTag, "Error in checkIfOnCaptivePortal(): ", e);
        }
        return false;
    }
    
    /**
     * Sends one GET with redirects off, no caches and the 10-second timeouts. Any status other
     * than 204 is read as a walled garden. An IOException gives false, so a device with no
     * connectivity is reported as not behind a portal.
     */
    private static boolean checkWalledGarden() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(CAPTIVE_PORTAL_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            // getInputStream sends the request and throws for status codes of 400 and above. Those
            // responses therefore reach the catch and give false, and only other non-204 codes,
            // such as a redirect or a 200 page, give true.
            urlConnection.getInputStream();

            closeQuietly(urlConnection.getInputStream());

            boolean isWalledGarden = urlConnection.getResponseCode() != 204;
            return isWalledGarden;
        } catch (IOException e) {
            Logger.log(LogLevel.WARNING.maxCode, logTag, "Error during isWalledGardenConnection: "
                    + e.getMessage(), e);
            return false;

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    
    /**
     * Writing "0" makes checkRuntimePermission treat the cached target SDK as missing and read it
     * again. The static permission flags are not touched.
     */
    protected static void resetPermissionCache(Context context) {
        SdkSettings.setStringPref(context, "AppSDKTargetVersion", "0");
        SdkSettings.setStringPref(context, "VersionNameAndVersionCode","0" );
        
    }

    /**
     * Rounds the frequency to whole UTC days and compares it with the number of UTC midnights
     * between creation and now. A creation time in the future gives false.
     */
    protected static boolean isRefreshDue(long creationTS, long refreshFreqMinutes) {
        long timeNow = System.currentTimeMillis();
        if (creationTS > timeNow) {
            return false;
        }
        Date currentTime = new Date(timeNow);
        Date creationTime = new Date(creationTS);
        // refresh time is aligned with UTC days
        int refreshTimeMargin = 24 * 60;
        long utcRefreshInterval;
        // A remainder below 720 minutes rounds down, and 720 or more rounds up. Example: 2000
        // minutes leaves 560 and rounds to 1 day (86400000 ms); 2200 leaves 760 and rounds to 2
        // days. Any frequency below 720 rounds to 0, which makes every non-future creation due.
        long temp = refreshFreqMinutes % refreshTimeMargin;

        if (temp != 0) {
            if (temp < refreshTimeMargin / 2) {
                utcRefreshInterval = refreshFreqMinutes / refreshTimeMargin;
                utcRefreshInterval = (utcRefreshInterval * refreshTimeMargin * 60 * 1000);
            } else {
                utcRefreshInterval = refreshFreqMinutes / refreshTimeMargin + 1;
                utcRefreshInterval = (utcRefreshInterval * refreshTimeMargin * 60 * 1000);
            }
        } else {
            utcRefreshInterval = refreshFreqMinutes / refreshTimeMargin;
            utcRefreshInterval = (utcRefreshInterval * refreshTimeMargin * 60 * 1000);
        }

        SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        long creationTimeUTC = creationTime.getTime();
        long currentTimeUTC = currentTime.getTime();
        try {
            // Formatting as yyyyMMdd and parsing back, both in UTC, truncates each instant to its
            // UTC midnight.
            creationTimeUTC = parseFormat.parse(utcDateFormat.format(creationTime)).getTime();
            currentTimeUTC = parseFormat.parse(utcDateFormat.format(currentTime)).getTime();
        } catch (ParseException e) {
            Logger.log(
                    LogLevel.WARNING.maxCode,
                    logTag,
                    "Parsing UTC date string failed. "
                            + e.getMessage(), e);
            return false;
        }
        if (currentTimeUTC < creationTimeUTC) {
            Logger.log(LogLevel.WARNING.maxCode, logTag,
                    "creationTS:" + creationTS + "/" + creationTimeUTC
                            + " currentTS:" + timeNow + "/" + currentTimeUTC
                            + " diff[minutes]: " + (currentTimeUTC - creationTimeUTC)
                            / (60 * 1000), null);
            return false;
        }

        // Example: creation at 23:50 UTC and now at 00:10 UTC the next day are one midnight apart,
        // so a 1-day interval is due after 20 minutes.
        return utcRefreshInterval <= (currentTimeUTC - creationTimeUTC);
    }


    /**
     * Check if current time is within a valid range.
     *
     * @return true if current time is within range, false otherwise.
     */
    protected static boolean isTimeInValidRange() {
    	// False whenever the device clock lies outside the two fixed bounds.
    	return isWithinBounds(System.currentTimeMillis(), VALID_START_MS, VALID_END_MS);
    }

    /**
     * Checks if {@code time} is in a valid range.
     *
     * @param time
     *          time for check.
     * @param lowerTimeBoundary
     *          lower time boundary of valid range.
     * @param upperTimeBoundary
     *          upper time boundary of valid range.
     * @return true if time is in range. False otherwise.
     */
    private static boolean isWithinBounds(long time, long lowerTimeBoundary, long upperTimeBoundary) {
        // Both ends are inclusive.
        return (time >= lowerTimeBoundary && time <= upperTimeBoundary);
    }

	/**
	 * Gets the installer package for the specified package name.
	 *
	 * @param context
	 *          Context to get the package manager.
	 * @param packageName
	 *          package name to get the installer
	 * @return the package name of the installer for the package or "NOT_AVAILABLE" if the installer can't be found.
	 */
	protected static String getInstallerPackage(Context context, String packageName) {
		// This starting value is returned only when the lookup throws, for example for a package
		// that is not installed. NOT_AVAILABLE covers only an installed package with no recorded
		// installer.
		String installer = String.valueOf(TUException.getDefaultErrorCode());
		try {
			PackageManager packageManager = context.getPackageManager();
			installer = packageManager.getInstallerPackageName(packageName);
			if(installer != null)
				return installer;
			else
				return "NOT_AVAILABLE";
		} catch (Exception e) {
			Logger.log(LogLevel.WARNING.maxCode, logTag,
					"Getting installer for app " + packageName + " failed.", e);
		}
		return installer;
	}

    /**
     * Clears three preference files with synchronous commit: the SDK's default file and two
     * fixed-name files. The multi-SDK file read by getSdkVersion is left untouched.
     */
    protected static void clearPreferences(Context thisContext) {
        SharedPreferences settingsPrefs;
        settingsPrefs = thisContext.getSharedPreferences(SdkSettings.getDefaultPrefsName(thisContext), Context.MODE_PRIVATE);
        settingsPrefs.edit().clear().commit();

        settingsPrefs = thisContext.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE);
        settingsPrefs.edit().clear().commit();

	    settingsPrefs = thisContext.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
	    settingsPrefs.edit().clear().commit();
    }

    protected static String getSdkVersion(Context context, String defaultSDKVersion) {
        // The "sdk_vrs" key lives in the multi-SDK preferences file, which setSdkVersion writes
        // and clearPreferences leaves alone.
        String sdkVersion = SdkSettings.getStringPrefFromFile(context, SdkSettings.getMultiSdkPrefsName(context),"sdk_vrs");
        if (sdkVersion == null) {
            sdkVersion = defaultSDKVersion;
        }

        // An empty stored value becomes "0.0.0". An empty string would split into one empty chunk
        // that Integer.valueOf rejects in isVersionNewer and isVersionOlder.
        if (sdkVersion.equals("")) {
            sdkVersion = "0.0.0";
        }
        return sdkVersion;
    }

    protected static void setSdkVersion(Context context, String sdkVersion) {
        SdkSettings.setStringPrefInFile(context, SdkSettings.getMultiSdkPrefsName(context),"sdk_vrs", sdkVersion);
    }

    /**
     * Every type checked before the last is a subclass of SQLiteException, so they must come
     * first. Otherwise every database error would map to DB_SQL_EXCEPTION. Null and non-SQLite
     * throwables give NOT_DB_ERROR.
     */
    protected static DbErrorType getDbErrorType(Throwable t) {
        if (t instanceof SQLiteFullException)
            return DbErrorType.DB_DISK_FULL;
        if (t instanceof SQLiteDiskIOException)
            return DbErrorType.DB_DISK_IO_ERROR;
        if (t instanceof SQLiteDatabaseCorruptException)
            return DbErrorType.DB_DISK_MALFORMED;
        if (t instanceof SQLiteCantOpenDatabaseException)
            return DbErrorType.DB_CANTOPEN;
        if (t instanceof SQLiteReadOnlyDatabaseException)
            return DbErrorType.DB_READ_ONLY;
        if (t instanceof SQLiteDatabaseLockedException)
            return DbErrorType.DB_LOCKED;
        if (t instanceof SQLiteException)
            return DbErrorType.DB_SQL_EXCEPTION;
        return DbErrorType.NOT_DB_ERROR;
    }

	protected static boolean isScreenOn(Context context) {
    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// isInteractive replaces isScreenOn from API 20 onward; both report whether the device is
		// awake for interaction.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
				? powerManager.isScreenOn() : powerManager.isInteractive();
	}

    /**
     * Each element must be a four-number array in the order [swLat, swLon, neLat, neLon] that
     * isCurrentLocationInRange reads. Arrays of any other length are skipped. A JSONException
     * stops parsing and returns the boxes gathered so far; a null array gives an empty list.
     */
    static ArrayList<Double[]> parseLocationFilter(JSONArray array) {
        ArrayList<Double[]> returnArray = new ArrayList<Double[]>();
        try {
            if(array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray locationRange = array.getJSONArray(i);

                    if (locationRange.length() == 4) {
                        Double[] location = new Double[4];
                        location[0] = locationRange.getDouble(0);
                        location[1] = locationRange.getDouble(1);
                        location[2] = locationRange.getDouble(2);
                        location[3] = locationRange.getDouble(3);

                        returnArray.add(location);
                    }
                }
            }
        } catch(JSONException e) {
            ErrorReporter.logThrowableError(logTag, " JSONException getting Location Filter: ",e);
        }

        return returnArray;
    }

    /**
     * Null filter gives false, and an empty filter returns inclusionFilter. Otherwise the last
     * known location must be fresh and valid, and true means it lies inside any box. A box with
     * the wrong length or an invalid corner ends the scan with false, even if a later box would
     * match.
     */
    static boolean isCurrentLocationInRange(ArrayList<Double[]> locationFilter, boolean inclusionFilter) {
        try {

            if (locationFilter == null) {
                return false;
            }
            if(locationFilter.isEmpty()) {
                return inclusionFilter; //if inclusion, then do not upload; if exclusion, then upload
            }

            // A location that is not fresh ends the check with false before any box is tested.
            if(!LocationService.isLocationFresh(0L)){
                return false;
            }

            Location location = LocationService.getLastKnownLocation();

            if(!LocationService.isValidLocation(location)){
                return false;
            }

            for (Double range [] : locationFilter) {
                if (range.length != 4) {
                    return false;
                }

                double swLat = range[0];
                double swLon = range[1];
                double neLat = range[2];
                double neLon = range[3];

                if (!LocationService.isValidCoordinate(swLat, swLon)
                        || !LocationService.isValidCoordinate(neLat, neLon)) {
                    return false;
                }

                if (LocationService.isInBounds(location, swLat, swLon, neLat, neLon)) {
                    return true;
                }
            }
            return false;
        } catch(Exception e) {
            ErrorReporter.logThrowableError(logTag, "isCurrentLocationInRange error", e);
            return false;
        }


    }

    protected static boolean isMainThread() {
        // True only when called on the thread that owns the main Looper.
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    protected static boolean isInLocationFilter(Context context) {
        boolean locationInRange;
        try {
            // Passing false makes an empty filter give false. Any exception, including from
            // reading the config, also gives false.
            locationInRange = isCurrentLocationInRange(ConfigAccessor.getInstance(context).getLocationFilter(), false);
        } catch (Exception e) {
            locationInRange = false;
        }

        return locationInRange;
    }

    protected static boolean isInExclusionFilter(Context context) {
        boolean locationInRange;
        try {
            // Same call with the exclusion filter and the same false for an empty filter, so an
            // empty exclusion list never counts as a match.
            locationInRange = isCurrentLocationInRange(ConfigAccessor.getInstance(context).getExclusionFilter(), false);
        } catch (Exception e) {
            locationInRange = false;
        }

        return locationInRange;
    }

}
