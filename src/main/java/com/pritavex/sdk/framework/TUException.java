package com.pritavex.sdk.framework;

/**
 * To be used when specific exceptions are needed to be thrown. <br>
 */
public class TUException extends Exception {

    /**
     * Error string to show when the SDK has not been initialized before commencing an SDK action.
     */
    protected static final String INITIALIZATION_EXCEPTION = "Initialization Exception. Please initialize the SDK.";
    /**
     * Error string to show when there is no API key passed in the InitializeWithApiKey function.
     */
    protected static final String MISSING_API_KEY = "Missing API key. Please initialize with a valid API key.";
    /**
     * Error string to show when the API key is wrong in InitializeWithApiKey function.
     */
    protected static final String INVALID_API_KEY = "Your Contoso API Key is an invalid API key. Please initialize with a valid API key.";
    /**
     * Error string to show when the application is missing as a parameter in the InitializeWithApiKey function.
     */
    protected static final String MISSING_APPLICATION = "Missing application reference. Please initialize with application reference.";
    /**
     * Error string to show when a service is missing in the manifest.
     */
    protected static final String MISSING_SERVICE_DECLARATION = "Missing TutelaSDKService declaration. Please add the `com.pritavex.sdk.framework.TutelaSDKService` to your app manifest";

    /**
     * Error string to show when the configuration set is null.
     */
    protected static final String NULL_CONFIG = "TutelaSDKConfig is null. Please add valid TutelaSDKConfig";
    /**
     * Error string to show when the SDK has already been initialized and initialization methods are called.
     */
    protected static final String ALREADY_INITIALIZED = "SDK has already been initialized. Please set the configuration before calling initialize methods";
    /**
     * Error string to show when a parameter is out of range. Use Documentation to find appropriate information.
     */
    protected static final String OUT_OF_RANGE = "Specified value is below minimum or above maximum threshold. See the Documentation for help.";
    /**
     * Error string to show when the device is not registered.
     */
    protected static final String NOT_REGISTERED = "This device is currently not registered. Please register the SDK using the API call provided to continue.";
    /**
     * Error string to show when the device is currently not supported.
     */
    protected static final String UNSUPPORTED_DEVICE = "This device is currently not supported.";

    /**
     * Error string to show when the security check has failed.
     */
    protected static final String SECURITY_CHECK_FAILED = "Device has failed security check";

    /**
     * Error string to show when the decoding of certificate has failed.
     */
    protected static final String CERT_DECODE_FAILED = "The Certificate provided failed during Base64 decode.";

    /**
     * Error string to show when the provided certificate has expired.
     */
    protected static final String CERT_EXPIRED = "The Certificate provided has already expired. Please check the" +
            " validity of the provided certificate";

    /**
     * Error string to show when the certificate is valid but not yet in period of validity.
     */
    protected static final String CERT_NOT_YET_VALID = "The Certificate provided is not valid yet.";

    /**
     * Error string to show when the certificate is not base64 encoded.
     */
    protected static final String CERT_NOT_BASE64 = "The Certificate provided is not a valid Base64 encoded certificate.";

    /**
     * -0x8000 is -32768, used as a "no value" marker. Latitudes and longitudes are doubles, so
     * comparisons promote the marker to -32768.0, which lies outside any valid coordinate.
     */
    private static int DEFAULT_ERROR_CODE = -0x8000;

    /**
     * Set by both constructors. The String constructor stores the same text as the message, so
     * getException then returns, for example, the OUT_OF_RANGE text.
     */
    String exceptionName = "Exception";

    /**
     * Default generic Exception.
     */
    public TUException() {
        // The no-argument form leaves getMessage() null. Only exceptionName carries text.
        exceptionName = "Exception";
    }

    /**
     * Specific Exception.
     * 
     * @param error
     *            Error string.
     */
    public TUException(String error) {
        super(error);
        exceptionName = error;
    }

    /**
     * Default error code. Values can be compared to this to determine if the data point is valid.
     * 
     * @return The default error code
     */
    protected static int getDefaultErrorCode() {
        return DEFAULT_ERROR_CODE;
    }

    /** Half of the default error code. */
    protected static int getHalfErrorCode() {
        // -32768 / 2 is exactly -16384, so truncation toward zero does not change the result.
        return (DEFAULT_ERROR_CODE / 2);
    }

    /**
     * Retrieves the string name of the Exception.
     * 
     * @return name of exception as string.
     */
    public String getException() {
        // Returns the error string passed in, not a class name.
        return exceptionName;
    }
}
