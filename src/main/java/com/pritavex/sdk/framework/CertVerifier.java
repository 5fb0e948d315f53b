/*
 * Checks RSA signatures on configuration payloads and manages the X.509 certificates behind them.
 * verifyConfig is the entry point. It first verifies a signature over the deployment key, a
 * decoded salt and the whole config, using the key of the embedded primary certificate. It then
 * splits the config at its last closing brace and verifies the trailing cosignature over the JSON
 * part with a cosigning key. That key comes from a certificate stored in the multi-SDK
 * preferences, or from the embedded fallback when none is stored; a separate upload certificate is
 * validated, kept in preferences and later pinned as the trust anchor of a TLS socket factory.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class CertVerifier {
  /**
   * Preference key, in the multi-SDK preferences file, under which storeCertificate saves the
   * cosigning certificate that getCosigningKey reads back.
   */
  private static final String certificateKey = "com.pritavex.GetCertificate";
  /**
   * Base64 DER certificate whose public key verifyDeploymentSignature uses for every deployment
   * signature check.
   */
  private static final String primaryCertificate = "MIIGSzCCBTOgAwIBAgIQJlabZnMWT4LDBViSKelwYzANBgkqhkiG9w0BAQsFADCBlzELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxPTA7BgNVBAMTNENPTU9ETyBSU0EgQ2xpZW50IEF1dGhlbnRpY2F0aW9uIGFuZCBTZWN1cmUgRW1haWwgQ0EwHhcNMTgwNDE3MDAwMDAwWhcNMjEwNDE2MjM1OTU5WjCCAUAxCzAJBgNVBAYTAkNBMRAwDgYDVQQREwdWOFYgM1cyMRkwFwYDVQQIExBCcml0aXNoIENvbHVtYmlhMREwDwYDVQQHEwhWaWN0b3JpYTEeMBwGA1UECRMVMTEyNCBWYW5jb3V2ZXIgU3RyZWV0MSEwHwYDVQQKExhUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZC4xPjA8BgNVBAsTNUlzc3VlZCB0aHJvdWdoIFR1dGVsYSBUZWNobm9sb2dpZXMgTHRkLiBFLVBLSSBNYW5hZ2VyMR8wHQYDVQQLExZDb3Jwb3JhdGUgU2VjdXJlIEVtYWlsMRcwFQYDVQQDEw5UdXRlbGEgU2lnbmluZzE0MDIGCSqGSIb3DQEJARYldHV0ZWxhK3NpZ25pbmdAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKoJKZVDOKxwTm6/6rbohlDcr2t5njWixl6I6TGWYANXZsj5/ymC+13+6lwfWznV8BokRHO4sx7rrfxEGenNJpMkH1J2xbuKqoX3FxSiR4cWHM3/LHTU+JaPxGAE2yeReU6TJZkSkcNDhlzDZWIYYFDou3laIJEvBVJikZop11fCaTeplQ7I1ArYuE97c2iOo14PIkGm22OUO+tHDsz/21Om10xwDf41C/93mWFtkwVI9Dl/AtcRuF76N4zf5t5QTfmkBHB+YFW07LEQqTlRqZPk0MgVRWwNZhesaWuREdvq4ly5O/1bK9cDuaVdgDpMQtESDdEsEYxx7Y4VPj8RrFECAwEAAaOCAeUwggHhMB8GA1UdIwQYMBaAFIKvbIz4xf6WYXzoHz0rcUhexIvAMB0GA1UdDgQWBBT5CDtqhG/3iuHtQm/ZKNBcRaQvxjAOBgNVHQ8BAf8EBAMCBaAwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDBAYIKwYBBQUHAwIwRgYDVR0gBD8wPTA7BgwrBgEEAbIxAQIBAwUwKzApBggrBgEFBQcCARYdaHR0cHM6Ly9zZWN1cmUuY29tb2RvLm5ldC9DUFMwWgYDVR0fBFMwUTBPoE2gS4ZJaHR0cDovL2NybC5jb21vZG9jYS5jb20vQ09NT0RPUlNBQ2xpZW50QXV0aGVudGljYXRpb25hbmRTZWN1cmVFbWFpbENBLmNybDCBiwYIKwYBBQUHAQEEfzB9MFUGCCsGAQUFBzAChklodHRwOi8vY3J0LmNvbW9kb2NhLmNvbS9DT01PRE9SU0FDbGllbnRBdXRoZW50aWNhdGlvbmFuZFNlY3VyZUVtYWlsQ0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wMAYDVR0RBCkwJ4EldHV0ZWxhK3NpZ25pbmdAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTANBgkqhkiG9w0BAQsFAAOCAQEAUh851aD2zhbLCdRpOy8f9xYn8K0fJBOuThjGp5DzucKOnhOxT1Sp05eZiddPRmRfr9jKlkaCWDPUV/bSF47gbwkSzsYzvMuNx6B4L6eWouhEXVW6n/VoeguvnYnc4rJ3UTiGPXiDtFpFKQ5vESFwRpGvOF1tWk/A0sejXx02EZd5EjugTas8hJKVbsFUoeAZgNDG2/GRwAcFYl05uqfrd29KA6+O72ZLWD3cXpcyFdt8f83V2nca8MmCfX3jJHiz5Ip7J0jzmQqx0ZoSriqAGhZbpBUYqCzWKFjvego4ONNwV3LS15zB1R/YoADtSprc1t9Vjjs7VLAs0Hv6TeqQlQ==";
  /**
   * Base64 DER certificate used for cosignature checks whenever no cosigning certificate is stored
   * in preferences.
   */
  private static final String fallbackCertificate = "MIIGVzCCBT+gAwIBAgIRALwxb8E9ar39MR6JCKgML/gwDQYJKoZIhvcNAQELBQAwgZcxCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGjAYBgNVBAoTEUNPTU9ETyBDQSBMaW1pdGVkMT0wOwYDVQQDEzRDT01PRE8gUlNBIENsaWVudCBBdXRoZW50aWNhdGlvbiBhbmQgU2VjdXJlIEVtYWlsIENBMB4XDTE4MDQxNzAwMDAwMFoXDTIxMDQxNjIzNTk1OVowggFIMQswCQYDVQQGEwJDQTEQMA4GA1UEERMHVjhWIDNXMjEZMBcGA1UECBMQQnJpdGlzaCBDb2x1bWJpYTERMA8GA1UEBxMIVmljdG9yaWExHjAcBgNVBAkTFTExMjQgVmFuY291dmVyIFN0cmVldDEhMB8GA1UEChMYVHV0ZWxhIFRlY2hub2xvZ2llcyBMdGQuMT4wPAYDVQQLEzVJc3N1ZWQgdGhyb3VnaCBUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZC4gRS1QS0kgTWFuYWdlcjEfMB0GA1UECxMWQ29ycG9yYXRlIFNlY3VyZSBFbWFpbDEcMBoGA1UEAxMTVHV0ZWxhIFRlY2hub2xvZ2llczE3MDUGCSqGSIb3DQEJARYodHV0ZWxhK2NlcnQyMDE4XzFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANvh2MKGv5RYaU5tdkMwPmj5Of0KDFRW8xYgbNhEBeTJAOmm+jpZvdvoq6iUi+lgJIGTFzfQlf443qsXcStW0Oayrn2F9eYdu/jU+c2zO11Rlg8qDmvHPXieHhcggVlQxSIJEZAAFNAFIvov960ygksRTBL5M9uHHQUpTrcaQlqX0JxnWxiexzt0HHaORu4cl//r6v8MzpLzZWOTfEOEKG1BTXDu70uYAm8byvtzuIFbU35sBX4iQKYXdAl0TsjdBQJPHZMoJBmZiekYv+0AoEsTVyPx4XsWwKWlWeMtquKeG36kOLBCLJ9fpTybIkmrNMYCsfuB6D5IapKXYahmKwcCAwEAAaOCAegwggHkMB8GA1UdIwQYMBaAFIKvbIz4xf6WYXzoHz0rcUhexIvAMB0GA1UdDgQWBBRyEYcAh67cu7cIV/mKDdDsi3+ndTAOBgNVHQ8BAf8EBAMCBaAwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDBAYIKwYBBQUHAwIwRgYDVR0gBD8wPTA7BgwrBgEEAbIxAQIBAwUwKzApBggrBgEFBQcCARYdaHR0cHM6Ly9zZWN1cmUuY29tb2RvLm5ldC9DUFMwWgYDVR0fBFMwUTBPoE2gS4ZJaHR0cDovL2NybC5jb21vZG9jYS5jb20vQ09NT0RPUlNBQ2xpZW50QXV0aGVudGljYXRpb25hbmRTZWN1cmVFbWFpbENBLmNybDCBiwYIKwYBBQUHAQEEfzB9MFUGCCsGAQUFBzAChklodHRwOi8vY3J0LmNvbW9kb2NhLmNvbS9DT01PRE9SU0FDbGllbnRBdXRoZW50aWNhdGlvbmFuZFNlY3VyZUVtYWlsQ0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wMwYDVR0RBCwwKoEodHV0ZWxhK2NlcnQyMDE4XzFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTANBgkqhkiG9w0BAQsFAAOCAQEALrVijCQepUq1vZYjASPJUsmsECq78deA5y16bfTUkipH2ZZ2xaJOV9mRv0J+itGGHf+83/uz/D5Jx61MARz6tT+cc/zzwg2SpnXY5rmNY3x6jdenJEcCES2rM51teq0vUmp7BwuuviMit+9u8C+fZFKJ3dYH65/26mAaYVc0n91f3XCcRGE1faCGMBBcYDgHsJKWkWzSWaPEMtP17TFmDMnyRpAung7uUwshbHMPzo70EB0+luJvb3O+uBzKI5SnMGMvREHfU8759BXzt7nvSQFg5+L8XDrTCUwet5evyjrEprnHHAQceKpGitM1s3pgnTMp8FifBKZgtvPFviup6w==";
  
  /**
   * Preference key for the upload certificate that createPinnedSocketFactory pins.
   */
  private static String uploadCertificateKey = "GetNonTutelaUploadCertificate";
  private static final String logTag = CertVerifier.class.getSimpleName();
  
  /**
   * Appended to the deployment key before verifyConfig checks the deployment signature, so a key
   * "abc" is signed as "abc_5".
   */
  static final String deploymentKeySuffix = "_5";
  
  /**
   * Returns the RSA check of the UTF-8 body against the Base64 cosignature; a null body or
   * cosignature raises TUException instead of returning false.
   */
  private static boolean verifyCosignature(Context context, String body, String cosignature) throws TUException {
    PublicKey cosigningKey = getCosigningKey(context);
    if (body == null || cosignature == null) {
      throw new TUException("Device has failed security check");
    }

    return verifyPayload(body, cosignature, cosigningKey);
  }

  /**
   * Rebuilds the signed bytes as UTF-8(deploymentKey), then the raw decoded salt, then
   * UTF-8(body), and checks the Base64 signature over them with the primary certificate's key.
   */
  static boolean verifyDeploymentSignature(String body, String deploymentKey, String salt, String signature) throws TUException {
    PublicKey key = parsePublicKey(primaryCertificate);
    // The key check matters because parsePublicKey returns null rather than throwing when the
    // certificate cannot be parsed.
    if (deploymentKey == null || body == null || key == null || salt == null
      || signature == null) {
      throw new TUException("Device has failed security check");
    }

    byte[] saltBytes = Base64Util.decode(salt);
    // The size is only an initial capacity; the buffer grows when UTF-8 bytes outnumber
    // characters, so non-ASCII input is still handled.
    ByteArrayOutputStream b = new ByteArrayOutputStream(
        deploymentKey.length() + saltBytes.length + body.length());
    try {
      // The write order must match the order used when signing; swapping any two parts makes every
      // check fail.
      b.write(deploymentKey.getBytes("UTF-8"));
      b.write(saltBytes);
      b.write(body.getBytes("UTF-8"));
      return verifyEncodedSignature(b.toByteArray(), signature, key);
    } catch (IOException e) {
      // Write or encoding failures are logged and reported as an unverified signature rather than
      // thrown.
      Logger.log(LogLevel.WARNING.minCode, logTag, e.getMessage(), e);
    }

    return false;
  }

  /**
   * Encodes the text as UTF-8 before verifying, so the signer must have signed the UTF-8 bytes of
   * the same string.
   */
  private static boolean verifyPayload(String payload, String signature, PublicKey key)
      throws TUException {
    try {
      byte[] bodyBytes = payload.getBytes("UTF-8");
      return verifyEncodedSignature(bodyBytes, signature, key);
    } catch (UnsupportedEncodingException e) {
      Logger.log(LogLevel.WARNING.minCode, logTag, e.getMessage(), e);
    }

    return false;
  }

  private static boolean verifyEncodedSignature(byte[] payload, String signature, PublicKey key)
      throws TUException {
    byte[] sigBytes = Base64Util.decode(signature);
    return verifyRsaSignature(payload, key, sigBytes);
  }

  /**
   * SHA256withRSA verification; algorithm, key and signature-format errors are logged and yield
   * false, so callers see only verified or not.
   */
  private static boolean verifyRsaSignature(byte[] body, PublicKey publicKey, byte[] signature) {
    try {
      Signature s = Signature.getInstance("SHA256withRSA");
      s.initVerify(publicKey);
      s.update(body);
      return s.verify(signature);
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      Logger.log(LogLevel.WARNING.maxCode, logTag, "Error verify signature.", e);
      return false;
    }
  }

  /**
   * Determines whether or not this new config contains signatures that we can verify. If so, returns
   * true (so that we should override our current config). If not, returning false so we should NOT
   * override our config.
   */
  static boolean verifyConfig(Context cont, String deploymentKey, String newConfig, String encodedSanitizedSalt,
                              String signature) throws TUException {

    // The deployment signature covers the full config, including the trailing cosignature, so it
    // is checked before the config is split.
    boolean success = verifyDeploymentSignature(
        newConfig, deploymentKey + deploymentKeySuffix, encodedSanitizedSalt, signature);
    if (!success) {
      return false;
    }

    // Everything up to and including the last "}" is the JSON; for "{"a":1}XYZ" lastIndexOf gives
    // 6, jsonLength 7, json "{"a":1}" and cosignature "XYZ". With no "}" the JSON is empty and the
    // whole string becomes the cosignature.
    int jsonLength = newConfig.lastIndexOf("}") + 1;
    String json = newConfig.substring(0, jsonLength);

    String cosigningSignature =
        newConfig.substring(jsonLength, newConfig.length());

    // Both checks must pass, in this order, for the caller to replace its config.
    success = verifyCosignature(cont, json, cosigningSignature);
    if (!success) {
      return false;
    }

    return true;
  }

  /**
   * Picks the cosigning key from the stored certificate when present; an empty stored string
   * counts as absent and falls back to the embedded certificate.
   */
  private static PublicKey getCosigningKey(Context cont) {
    String certificate =
            SdkSettings.getStringPrefFromFile(cont, SdkSettings.getMultiSdkPrefsName(cont),certificateKey);

    if(certificate != null && !certificate.isEmpty()) {
      return  parsePublicKey(certificate);
    }
    // no stored certificate: use the built-in one
    return parsePublicKey(fallbackCertificate);
  }

  /**
   * Any parse or decode failure, including a TUException from Base64 decoding, is swallowed and
   * returns null.
   */
  private static PublicKey parsePublicKey(String cert) {
    try {
      X509Certificate certificate = parseCertificate(cert);
      PublicKey key = certificate.getPublicKey();
      return key;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A null certificate removes the stored one; otherwise the certificate must parse and be inside
   * its validity window at call time before the original string is saved.
   */
  static void storeCertificate(Context cont, String cert) throws TUException {

    if(cert == null) {
      clearCertificate(cont);
      return;
    }
    try {
      X509Certificate certificate = parseCertificate(cert);
      certificate.checkValidity();

      SdkSettings.setStringPrefInFile(cont,SdkSettings.getMultiSdkPrefsName(cont),certificateKey,cert);
    } catch (CertificateExpiredException e) {
      throw new TUException("The Certificate provided has already expired." +
              " Please check the validity of the provided certificate");
    } catch (CertificateNotYetValidException e) {
      throw new TUException("The Certificate provided is not valid yet.");
    } catch (CertificateException e) {
      throw new TUException("The Certificate provided is not a valid Base64 encoded certificate.");
    }
  }

  /**
   * Removes the stored cosigning certificate.
   */
  private static void clearCertificate(Context cont){
    SdkSettings.removePrefFromFile(cont,SdkSettings.getMultiSdkPrefsName(cont),certificateKey);
  }

  /**
   * Get the upload certificate from preference
   */
  static String getUploadCertificate(Context cont) {
    String certificate = SdkSettings.getStringPref(cont, uploadCertificateKey);
    if (certificate == null || certificate.isEmpty()) {
      return null;
    }
    return certificate;
  }

  private static void clearUploadCertificate(Context context) {
    SdkSettings.removePrefFromFile(context, SdkSettings.getDefaultPrefsName(context), uploadCertificateKey);
  }

  /**
   * Store the certificate in preference for upload
   */
  static void storeUploadCertificate(Context context, String cert) throws TUException {
    if (cert == null) {
      clearUploadCertificate(context);
      return;
    }

    try {

      X509Certificate certificate = parseCertificate(cert);
      certificate.checkValidity();
      SdkSettings.setStringPref(context, uploadCertificateKey, String.valueOf(cert));
    } catch (CertificateExpiredException e) {
      throw new TUException("The Certificate provided has already expired." +
              " Please check the validity of the provided certificate");
    } catch (CertificateNotYetValidException e) {
      throw new TUException("The Certificate provided is not valid yet.");
    } catch (CertificateException e) {
      throw new TUException("The Certificate provided is not a valid Base64 encoded certificate.");
    }
  }

  /**
   * Parse certificate
   */
  private static X509Certificate parseCertificate(String rawCertificate)
      throws CertificateException, TUException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    return (X509Certificate) factory.generateCertificate(toCertificateStream(rawCertificate));
  }

  /**
   * Convert certificate from string to stream
   */
  private static InputStream toCertificateStream(String rawCertificate) throws TUException {
    try {
      // Flag 0 is Base64.DEFAULT; any decoding error, including bad padding or characters, is
      // rethrown as TUException.
      byte[] testByteArray = Base64.decode(rawCertificate, 0);
      return new ByteArrayInputStream(testByteArray);
    } catch (Exception e) {
      throw new TUException("The Certificate provided failed during Base64 decode.");
    }
  }

  /**
   * Create SSLSocketFactory for pinning upload certificate
   */
  static SSLSocketFactory createPinnedSocketFactory(Context context) throws Exception {
    String encodedCert = getUploadCertificate(context);
    X509Certificate certificate = parseCertificate(encodedCert);
    KeyStore ks = KeyStore.getInstance("BKS");
    // Loading with null initialises an empty in-memory keystore; setCertificateEntry would fail on
    // an unloaded one.
    ks.load(null, null);
    ks.setCertificateEntry("nat", certificate);
    TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The trust managers are built only from this keystore, so server chains must lead to the
    // single pinned certificate.
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered, and a null random source lets the
    // platform choose its default.
    ctx.init(null, tmf.getTrustManagers(), null);
    return ctx.getSocketFactory();
  }
}
