package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers app keys and validates deployment keys. The last valid key, the server time and the
 * error code are static, so every caller in the process shares them.
 */
class DeploymentKeyRegistrar {

	private static final String securityKey = "SECURITY_TOKEN_PLACEHOLDER";

	private static final int SECONDS_PER_DAY = 86400; // Seconds in 24 hours

	private static final String LOG_TAG = "TURegistration";
	/**
	 * Holds the key from the last fully successful online check in this process. It starts empty,
	 * so the first check after a restart always goes online, even though the expiry time is
	 * persisted.
	 */
	private static String lastValidDeploymentKey = "";
	private static long serverTimeSeconds = 0;

	/**
	 * Holds the accumulated failure codes. They are sent with the next online check and cleared by
	 * a successful check, a successful fetch or resetErrorCode.
	 */
	private static String errorCode = "";
	/**
	 * recordError only replaces the code while its current length is at most 41. For example, at
	 * length 40 one more 4-digit code still lands (44), after which the code is frozen.
	 */
	private static int maxErrorCodeLength = 41;

	/** **************************************** */
	// Protected Methods
	/** **************************************** */

	/**
	 * Initiates an app key registration with the web service.
	 * 
	 * @param Application
	 *            app - Using the context of the application.
	 * 
	 * @param String
	 *            registrationKey - This is the key to match the app
	 *            registration.
	 */
	protected static void initWithKey(Application app, String registrationKey) {
		startKeyRegistration(app, registrationKey, null);
	}

	protected static void initWithKeyAndReferrer(Application app,
			String apiKey, String referrer) {
		startKeyRegistration(app, apiKey, referrer);
	}

	/**
	 * Returns true if there is a stored deployment key that validates and
	 * false otherwise.
	 * 
	 * @param Context
	 *            cont - Using the context of the application..
	 * 
	 * @return boolean - Returns true if there is a stored deployment key that
	 *         validates and false otherwise.
	 */
	static boolean hasValidStoredKey(Context cont) {
		// This may make a network request when the cached key does not apply, so it belongs off
		// the main thread.
		String deploymentToken = SdkSettings.getStringPref(cont,
				"DeploymentKey");
		if (deploymentToken == null
				|| !validateDeploymentKey(cont, deploymentToken))
			return false;
		else
			return true;
	}

	/**
	 * Stores the given deployment key.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param String
	 *            deploymentKey - The deployment key to be stored.
	 */
	static void storeDeploymentKey(Context cont, String deploymentKey) {
		SdkSettings.setStringPref(cont, "DeploymentKey", deploymentKey);
	}

	/**
	 * Stores the given expiration time.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param long
	 *            time - The expiration time.
	 */
	static void storeExpirationTime(Context cont, long time) {
		// The time is seconds since the epoch, because it is compared with
		// System.currentTimeMillis() / 1000.
		try {
			String timeString = String.valueOf(time);
			SdkSettings.setStringPref(cont,
					"GetDKExpirationTime", timeString);
		} catch (Exception e) {
			Logger.log(LogLevel.ERROR.minCode, LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Stores whether or not the token is expired.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param boolean
	 *            tokenExpired - {@code true} if the token is expired.
	 */
	static void storeTokenExpired(Context cont, boolean tokenExpired) {
		try {
			SdkSettings.setStringPref(cont,
					"GetDKExpired", String.valueOf(tokenExpired));
		} catch (Exception e) {
			Logger.log(LogLevel.ERROR.minCode, LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns whether or not the token is stored as expired.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * @return boolean - returns whether or not this token is expired.
	 */
	protected static boolean isTokenExpired(Context cont) {
		String value;
		// A missing value reads as not expired, but a failed read counts as expired.
		boolean isExpired = false;
		try {
			value = SdkSettings.getStringPref(cont,
					"GetDKExpired");
			if (value != null) {
				isExpired = Boolean.valueOf(value);
			}
		} catch (Exception e) {
			isExpired = true;
		}
		return isExpired;
	}

	/**
	 * Returns the expiration time of the stored deployment key.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @return long - The expiration time of the stored deployment key.
	 */
	protected static long getExpirationTime(Context cont) {
		String DKExpiration;
		// A missing or unparseable value gives 0, which is always in the past, so the online cache
		// shortcut never applies.
		long expirationTime = 0;
		try {
			DKExpiration = SdkSettings.getStringPref(cont,
					"GetDKExpirationTime");
			if (DKExpiration != null && !DKExpiration.equals("")) {
				expirationTime = Long.parseLong(DKExpiration);
			}
		} catch (Exception e) {
			Logger.log(LogLevel.ERROR.minCode, LOG_TAG, e.getMessage(), e);
		}
		return expirationTime;
	}

	/**
	 * Sends a broadcast that the validation of the deployment key is complete
	 * with the status of the validation.
	 * 
	 * @param AppSession
	 *            result - The {@code AppSession} object to be broadcast.
	 */
	private static void broadcastResult(AppSession result) {
		Intent initBroadcast = new Intent(
				BroadcastActionNames.getDkValidationComplete());
		initBroadcast
				.putExtra(BroadcastActionNames.getDkValidationSuccessful(),
						result);
		LocalBroadcastManager
				.getInstance(result.getApplication().getApplicationContext())
				.sendBroadcast(initBroadcast);
	}

	/**
	 * Validates the given deployment key offline and online and stores it if
	 * it is valid. A key that fails the offline check is removed from storage.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param String
	 *            deploymentToken - The deployment token to be validated. This
	 *            is the key to match the app registration.
	 * 
	 * @return boolean - True if the deployment key is valid, false otherwise.
	 */

	protected static boolean validateDeploymentKey(Context cont,
			String deploymentToken) {
		// The offline check runs first so a malformed key never reaches the server and is removed
		// from storage. A key that only fails online stays stored.
		boolean passCheck;

		// Check if the deployment key is properly constructed
		passCheck = checkOfflineKey(cont, deploymentToken);
		if (!passCheck) {
			SdkSettings.removePref(cont, "DeploymentKey");
			return false;
		}

		passCheck = checkDeploymentKeyOnline(cont, deploymentToken, null);

		if (!passCheck)
			return false;

		// The key is stored only after both checks pass.
		storeDeploymentKey(cont, deploymentToken);
		return true;
	}

	/**
	 * Used to start the Deployment Key check. Creates an {@code AppSession}
	 * object and executes the {@code DeploymentKeyCheckTask} in the general
	 * executor.
	 * 
	 * @param Application
	 *            app - Using the context of the application.
	 * 
	 * @param String
	 *            deploymentToken - The deployment token to be validated. This
	 *            is the key to match the app registration.
	 * 
	 * @param boolean
	 *            fromCreate - Passed on to the {@code AppSession}.
	 * 
	 * @param boolean
	 *            shouldBroadcast - Indicates whether the result will be broadcast.
	 */
	protected static void startDeploymentKeyCheck(Application app,
			String deploymentToken, boolean fromCreate, boolean shouldBroadcast) {
		// The token goes in as the deployment key, with no registration key or referrer.
		AppSession tok = new AppSession(app, deploymentToken, null, fromCreate,
				shouldBroadcast,
				null);
		try {
			// If the executor throws, nothing runs and no result is broadcast.
			SdkState.getGeneralExecutor().execute(
					new DeploymentKeyCheckTask(tok));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Task in charge of the Deployment Key check with information from the
	 * AppSession. Broadcasts results only if the session asks for it.
	 */
	static class DeploymentKeyCheckTask implements Runnable {
		private AppSession request;

		protected DeploymentKeyCheckTask(AppSession tutObject) {
			request = tutObject;
		}

		@Override
		public void run() {
			boolean success = validateDeploymentKey(request.getApplication()
					.getApplicationContext(), request.getDepKey());
			// The result must be set before broadcasting, because the session object itself is the
			// broadcast extra.
			request.setSuccessful(success);
			try {
				if (request.shouldBroadcast()) {
					broadcastResult(request);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Checks if the given Deployment Token is valid and returns a boolean. Uses
	 * hashing to validate.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param String
	 *            deploymentToken - The deployment token to be validated. This
	 *            is the key to match the app registration.
	 * 
	 * @return boolean - returns true if the given Deployment Key matches the
	 *         hash result otherwise false.
	 */
	private static boolean checkOfflineKey(Context cont, String deploymentToken) {
		try {
			if (deploymentToken == null) {
				recordError(DeploymentKeyRegistrar.getErrorCode()
						+ String.valueOf(6951) + " DK is null");
				return false;
			}
			// The expected form is referrer-hash-salt. The hash must equal the SHA-256 hex of the
			// referrer, salt and package name, so a key only validates in its own app.
			String[] elements = deploymentToken.split("-");
			// A wrong part count records this code and then falls through to the code below, so
			// both are chained. From an empty code this gives "6851" and then "6851 6757".
			if (elements.length != 3) {
				recordError(DeploymentKeyRegistrar.getErrorCode()
						+ String.valueOf(6851));
			} else {
				String referrer = elements[0];
				String hash = elements[1];
				String salt = elements[2];
				String packageName = cont.getPackageName();

				String finalHash = HashUtil.sha256Hex(referrer, salt, packageName);

				// The hash comparison ignores case.
				if (finalHash != null
						&& hash.toLowerCase().equals(finalHash.toLowerCase())) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
					"Offline_DK_Check failed: " + e.getMessage(), e);
		}
		recordError(DeploymentKeyRegistrar.getErrorCode() + " "
				+ String.valueOf(6757));
		return false;
	}

	/**
	 * Returns true at once if the key matches the last successfully checked
	 * key and has not expired. Otherwise checks the key with the web service,
	 * verifies the signed timestamp headers and records errors on failure.
	 * 
	 * @param Context
	 *            thisContext - Using the context of the application.
	 * 
	 * @param String
	 *            deploymentKey - The given deployment Key. This is the key to
	 *            match the app registration.
	 * 
	 * @param URLString
	 *            url - If not null, used instead of the configured check URL.
	 * 
	 * @return boolean - True if the check is valid.
	 */
	static boolean checkDeploymentKeyOnline(Context thisContext,
			String deploymentKey, String URLString) {
		boolean success = false;

		long deltaTimestamp = 0;

		long expiryDate = getExpirationTime(thisContext);
		long currentDate = System.currentTimeMillis() / 1000;

		String param = "";

		// The network is skipped only for the same key as the last success whose stored expiry has
		// not passed.
		if (lastValidDeploymentKey.equals(deploymentKey)
				&& expiryDate >= currentDate) {
			return true;
		}

		BufferedReader br = null;

		try {
			// Create the query String
			param = "deploymentKey=" + deploymentKey
					+ "&credentialVersion=1&algorithmVersion=1&tutDebug=3"
					+ errorCode;

			param += "&appVersion=" + AppInfo.getVersionNameAndCode(thisContext);
			param += "&sdkVersion=" + SystemConfig.getVersion();

			// Create the URL and open it
			URL url;
			// An explicit URL is used as given, without these query parameters.
			if (URLString == null) {

				url = new URL(ConfigAccessor.getInstance(thisContext).getDeploymentKeyCheckUrl()
						+ "?" + param);
			} else {
				// an explicit URL replaces the configured one
				url = new URL(URLString);
			}
			URLConnection conn = url.openConnection();

			// we want to use the caches and don't want any output
			conn.setDoInput(true);
			conn.setUseCaches(true);

			InputStream inputStream;
			int respCode;

			// This part below determines whether the connection is a HTTPS
			// or a HTTP connection
			// and processes the response and error inputstreams
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection con = (HttpsURLConnection) conn;
				con.setRequestMethod("GET");
				respCode = con.getResponseCode();
				// A 4xx body is read from the error stream so it is still parsed below. A 5xx
				// makes getInputStream throw IOException.
				if (respCode >= 400 && respCode <= 499) {
					inputStream = con.getErrorStream();
				} else {
					inputStream = con.getInputStream();
				}
			} else {
				// This cast assumes an HTTP URL. Any other scheme throws ClassCastException, which
				// the generic catch logs without recording an error code.
				HttpURLConnection con = (HttpURLConnection) conn;
				con.setRequestMethod("GET");
				respCode = con.getResponseCode();
				if (respCode >= 400 && respCode <= 499) {
					inputStream = con.getErrorStream();
				} else {
					inputStream = con.getInputStream();
				}
			}

			// After getting the inputStream, gets the reader and reads the JSON
			// response from the back end.
			InputStreamReader inputReader = new InputStreamReader(inputStream,
					"UTF-8");
			br = new BufferedReader(inputReader);

			StringBuilder sb = new StringBuilder();
			String output;

			// readLine drops line breaks, so the body is the lines joined together.
			while ((output = br.readLine()) != null) {
				sb.append(output);
			}
			String body = sb.toString();

			// The JSON response from the DK check has a list of filtered
			// PrioritizedSDKIds. Use this to set the priority list in current
			// application context
			String StrippedList = "";
			// This runs before the pass check, so even a failing response updates the priority
			// list. For example, ["a","b"] is stored as "a","b", keeping the quotes.
			try {
				JSONObject returnedJSON = new JSONObject(body);
				JSONArray priorityListArray = (JSONArray) returnedJSON
						.get("prioritizedSdkIds");
				String permissionList = priorityListArray.toString();

				StrippedList = permissionList.substring(1,
						permissionList.length() - 1);
			} catch (Exception e) {
				// A body that is not JSON, or lacks the array, falls back to the stored
				// initialization list.
				StrippedList = SdkSettings.getStringPrefFromFile(thisContext,
						SdkSettings.getMultiSdkPrefsName(thisContext),
						"InitializationSDKIdList");
			}

			SdkSettings.setStringPrefInFile(thisContext,
					SdkSettings.getMultiSdkPrefsName(thisContext),
					"PrioritySDKIdList", StrippedList);
			SdkSettings.updateSortedPriorityIds(thisContext);

			// Pass and fail are found by a substring search anywhere in the body, not by reading a
			// field.
			if (!body.contains("pass")) {
				// if server responds with fail we should revert to backup
				if (body.contains("fail")
						&& SdkSettings.getInitializationSdkIds(thisContext)
						.size() > 1) {
					storeTokenExpired(thisContext, true);

					// if server responds with fail, we need to keep track of
					// this now. If we fail repeatedly, this will be used later
					// to determine whether it needs to be put on the front of
					// the priority list
					SdkSettings.setLastSdkFailTime(thisContext, String.valueOf(System.currentTimeMillis()));

					// Set this to an empty list here. If the SDK fails
					// repeatedly, it will need to be placed at the front of the
					// init list.
					SdkSettings.setInitializationSdkIds(
							thisContext, new ArrayList<String>());
					SdkSettings.updateSortedPriorityIds(thisContext);
				}
				recordError(DeploymentKeyRegistrar.getErrorCode()
						+ String.valueOf(9508));
				return false;
			}
			// clear any failed DK check timestamps from this SDK ID as it was
			// successful this time 
			SdkSettings.setLastSdkFailTime(thisContext, "");

			storeTokenExpired(thisContext, false);

			// processing the time stamp headers

			String uTime = conn.getHeaderField("uTimeSeconds");
			// A missing header gives 0, which makes the delta far exceed one day, so the check
			// fails.
			if (uTime != null) {
				serverTimeSeconds = Long.parseLong(uTime);
			} else {
				serverTimeSeconds = 0;
			}
			String encodedSanitizedSalt = conn.getHeaderField("uTimeSecondsSalt");

			// check for time stamp validity/expiry and update variable
			// respectively
			boolean timestampExpired = false;
			boolean deltaTimestampOK = false;
			// Without the salt header, timestampExpired stays false and deltaTimestampOK stays
			// false, so a 200 response still fails on the delta branch.
			if (encodedSanitizedSalt != null) {
				// The header holds the Base64 text of a decimal expiry in seconds.
				String decodedSalt = new String(Base64Util.decode(encodedSanitizedSalt), "UTF-8");
				expiryDate = Long.parseLong(decodedSalt);
				currentDate = System.currentTimeMillis() / 1000;
				timestampExpired = expiryDate < currentDate;

				deltaTimestamp = currentDate - serverTimeSeconds;
				// Device and server clocks must differ by less than 86400 s. For example, a device
				// at 1,000,000 and a server at 913,600 give exactly 86400, which fails.
				deltaTimestampOK = Math.abs(deltaTimestamp) < SECONDS_PER_DAY;
			}
			// both the timestamp and deltaTimestamp must pass AND the response code of
			// the request must be 200. Otherwise fail with error message
			if (respCode == 200 && timestampExpired == false && deltaTimestampOK == true) {
				String signature = conn.getHeaderField("Signature");
				// The signature covers the body, the key and the still-encoded salt header.
				if (CertVerifier.verifyDeploymentSignature(body, deploymentKey, encodedSanitizedSalt, signature)) {

					// All is well. We can continue with registration and store
					// the deployment key
					lastValidDeploymentKey = deploymentKey;
					errorCode = "";
					success = true;

					// This expiry from the salt header is what the cache shortcut above compares
					// against.
					storeExpirationTime(thisContext, expiryDate);
				} else {
					success = false;
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(9518));
				}
			} else {
				// When several conditions fail, only the first in this order is recorded: 403,
				// then expiry, then delta, then any other code.
				if (respCode == 403) {
					Logger.log(LogLevel.INFO.maxCode, LOG_TAG,
							"Deployment Key Check Server Error 403", null);
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(5112));
				} else if (timestampExpired) {
					Logger.log(LogLevel.INFO.maxCode, LOG_TAG,
							"Deployment Key Check Timestamp Expired", null);
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(4896));
				} else if (!deltaTimestampOK) {
					Logger.log(LogLevel.INFO.maxCode, LOG_TAG,
							"Deployment Key Check Delta Timestamp Error", null);
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(5197));
				} else {
					Logger.log(LogLevel.INFO.maxCode, LOG_TAG,
							"Deployment Key Check Unknown Server Error with response " + respCode,
							null);
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(4898));
				}
				success = false;
			}
			// This runs only on normal completion. The finally block closes the reader, which
			// wraps the same stream.
			inputStream.close();
		} catch (MalformedURLException ex) {
			Logger.log(
					LogLevel.WARNING.minCode,
					LOG_TAG,
					"Deployment Key Check Error: "
							+ ex.getMessage(), ex);
			recordError(DeploymentKeyRegistrar.getErrorCode()
					+ String.valueOf(5636));
			success = false;
		} catch (UnknownHostException e) {
			Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
					"Deployment Key Check Error: " + e.getMessage(), e);
			recordError(DeploymentKeyRegistrar.getErrorCode() + String.valueOf(5651));
			success = false;
		} catch (IOException e) {
			Logger.log(
					LogLevel.WARNING.minCode,
					LOG_TAG,
					"Deployment Key Check Unknown Server Error: " + e.getMessage(), e);
			recordError(DeploymentKeyRegistrar.getErrorCode()
					+ String.valueOf(5668));
			success = false;
		} catch (TUException e) {
			Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
					"Deployment Key Check Error: "
							+ e.getMessage(), e);
			recordError(DeploymentKeyRegistrar.getErrorCode()
					+ String.valueOf(5686));
			success = false;
		} catch (Exception e) {
			Logger.log(LogLevel.ERROR.minCode, LOG_TAG,
					"Exception in DK Check: " + e.getMessage(), e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
						"DK Check Error while closing BR: " + e.getMessage(), e);
			}
		}
		return success;
	}

	/** **************************************** */
	// Private Methods
	/** **************************************** */

	/**
	 * Used to create the {@code AppSession} object that contains the
	 * information which {@code RegistrationTask} to use in executor.
	 * 
	 * @param Application
	 *            app - Using the context of the application.
	 * 
	 * @param String
	 *            key - This is the key to match the app registration.
	 * 
	 * @param String
	 *            referrer - Can be null.
	 */
	private static void startKeyRegistration(Application app, String key,
			String referrer) {
		// The key goes in as the registration key, and the deployment key starts null.
		AppSession tok = new AppSession(app, null, key, false, false, referrer);
		try {
			SdkState.getGeneralExecutor().execute(new RegistrationTask(tok));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Task that starts the fetching of the Deployment Key. The result is
	 * always broadcast unless an exception occurs.
	 */
	static class RegistrationTask implements Runnable {
		private AppSession request;

		protected RegistrationTask(AppSession tok) {
			request = tok;
		}

		@Override
		public void run() {
			try {
				String depKey = fetchDeploymentKey(request.getApplication()
						.getApplicationContext(), request.getKey(),
						request.getReferrer());
				// The error sentinel is compared as a string. The result is broadcast whether the
				// fetch succeeded or not.
				if (depKey.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
					request.setSuccessful(false);
				} else {
					request.setSuccessful(true);
					request.setDepKey(depKey);
				}
				broadcastRegistrationResult(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches a new deployment key for the application from the back end and
	 * returns it. Otherwise, returns the default error code of
	 * {@code TUException}.
	 * 
	 * @param Context
	 *            cont - Using the context of the application.
	 * 
	 * @param String
	 *            key - This is the registration key to match the app
	 *            registration.
	 * 
	 * @param String
	 *            referrer - This can be null. If null, the key is sent as the
	 *            registration key, otherwise as the API key.
	 * 
	 * @return String - Return the new deployment key or the default error
	 *         code.
	 */
	static String fetchDeploymentKey(Context cont, String key, String referrer) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		BufferedWriter writer = null;
		String deploymentKey = "";
		boolean success;

		try {
			URL url = new URL(ConfigAccessor.getInstance(cont).getRegistrationUrl());
			// Only an https URL is cast to HttpsURLConnection; both types share the same setup
			// below.
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Connecting and reading are each limited to 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");

			String param = "deviceid=" + DeviceInfo.getDeviceId(cont);
			// With a referrer, the key is sent as apiKey along with the package name. Without one,
			// it is sent as registrationKey.
			if (referrer != null) {
				String applicationIdentifier = cont.getPackageName();
				param += "&apiKey=" + key + "&packageName="
						+ applicationIdentifier + "&referrer=" + referrer
						+ "&os=android";
			} else {
				param += "&registrationKey=" + key;
			}
			param += "&security=" + securityKey;
			param += "&appVersion=" + AppInfo.getVersionNameAndCode(cont);
			param += "&sdkVersion=" + SystemConfig.getVersion();

			os = conn.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(param);
			// The whole body is written and flushed before the response code is read.
			writer.close();
			os.close();
			conn.connect();

			int response = conn.getResponseCode();
			if (response == 200) {
				deploymentKey = conn.getHeaderField("TUTELA-DEPLOYMENTKEY");
				// This accepts three alphanumeric groups, the same shape the offline check splits
				// on. Empty groups pass, so "--" matches.
				if (deploymentKey
						.matches("[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*")) {
					errorCode = "";
					success = true;
				} else {
					success = false;
					recordError(DeploymentKeyRegistrar.getErrorCode()
							+ String.valueOf(1808));
				}
				conn.getInputStream().close();
			} else if (response == 403) {
				recordError(DeploymentKeyRegistrar.getErrorCode()
						+ String.valueOf(5103));
				success = false;
				conn.getErrorStream().close();
			} else {
				Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
						"Registration Error Unknown server error:" + response,
						null);
				recordError(DeploymentKeyRegistrar.getErrorCode()
						+ String.valueOf(5177));
				success = false;
				conn.getErrorStream().close();
			}
		} catch (MalformedURLException ex) {
			Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
					"Registration Error: " + ex.getMessage(), ex);
			recordError(DeploymentKeyRegistrar.getErrorCode()
					+ String.valueOf(1836));
			success = false;
		} catch (UnknownHostException e) {
			Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
					"Registration Error: " + e.getMessage(), e);
			recordError(DeploymentKeyRegistrar.getErrorCode() + String.valueOf(1851));
			success = false;
		} catch (IOException e) {
			Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
					"Registration Error: " + e.getMessage(), e);
			recordError(DeploymentKeyRegistrar.getErrorCode()
					+ String.valueOf(1868));
			success = false;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
						"Error while retrieving DK: " + e.getMessage(), e);
			}
		}

		// Every path above assigns success, so only a valid-looking key is ever returned.
		if (success) {
			return deploymentKey;
		} else {
			return String.valueOf(TUException.getDefaultErrorCode());
		}
	}

	/**
	 * Sends a broadcast that a registration has been completed including the
	 * {@code AppSession} that contains the status of the application.
	 * 
	 * @param AppSession
	 *            tutObject - The {@code AppSession} for the application whose
	 *            key was retrieved.
	 */
	private static void broadcastRegistrationResult(AppSession tutObject) {
		Intent initBroadcast = new Intent(
				BroadcastActionNames.getDeploymentKeyCallbackReceived());
		initBroadcast.putExtra(
				BroadcastActionNames.getDeploymentKeySuccess(), tutObject);
		LocalBroadcastManager.getInstance(
				tutObject.getApplication().getApplicationContext())
				.sendBroadcast(initBroadcast);
	}

	/** **************************************** */
	// Error Code Methods
	/** **************************************** */

	/**
	 * Returns a string used as an error code.
	 * 
	 * @return String - The error code.
	 */
	private static String getErrorCode() {
		return errorCode;
	}

	/**
	 * Static void to record the Error of the check using the errorCode provided as an argument
	 * If the errorCode var exceeds it's maximum length, do not set it.
	 * 
	 * @param String
	 *            errorCodeIn - The error Code to be recorded.
	 */
	private static void recordError(String errorCodeIn) {
		Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
				"Token check failed with errorCode " + errorCodeIn, null);
		// The length is checked before replacing, so one more code can push the stored code past
		// the limit.
		if (errorCode.length() <= maxErrorCodeLength) {
			errorCode = errorCodeIn;
		}
	}

	/**
	 * Sets the errorCode variable to the empty string.
	 * 
	 * If this is not called, the errorCode persists across checks until something
	 * has been recorded to place in it's place.
	 */
	protected static void resetErrorCode() {
		errorCode = "";
	}

}
