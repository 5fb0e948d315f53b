package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads an export zip (database or logs) to the export address from ConfigAccessor.
 */
final class ExportUploader {

    private static final String TAG = "TUExportUploader";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    private ExportUploader() {
    }

    /**
     * POSTs the file's bytes. Returns true only when the server answers 2xx; any other answer or
     * an exception returns false, which the callers treat as a connectivity issue.
     */
    static boolean upload(Context context, String deploymentKey, String name, File file, boolean isLog) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ConfigAccessor.getInstance(context).getExportUrl()).openConnection();
            // Pinning applies only once an upload certificate has been stored.
            if (connection instanceof HttpsURLConnection && CertVerifier.getUploadCertificate(context) != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CertVerifier.createPinnedSocketFactory(context));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            connection.setRequestProperty("x-deployment-key", deploymentKey);
            connection.setRequestProperty("x-export-type", isLog ? "log" : "data");
            connection.setRequestProperty("x-export-name", name);
            connection.setRequestProperty("x-file-name", file.getName());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());

            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                Logger.log(LogLevel.WARNING.maxCode, TAG, "Upload refused, HTTP " + code, null);
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.maxCode, TAG, "Upload failed: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
