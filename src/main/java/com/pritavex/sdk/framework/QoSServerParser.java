/*
 * Turns a JSON array of server descriptions into a list of QoSServer value objects. parseServers
 * reads five optional keys from each element. It stores null for a missing string key and
 * TUException.getDefaultErrorCode() for a missing coordinate. The setters are private to the
 * nested class, so only code in this file can set its values, and other code reads them through
 * the getters.
 */
package com.pritavex.sdk.framework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QoSServerParser {
    private static String TAG = "TTQoSQT";

    protected static class QoSServer {
        private String server = null;
        private String downloadThroughput = null;
        private String uploadThroughput = null;
        /**
         * Coordinates start at the error code rather than 0.0, so an object whose JSON lacked them
         * reports that value instead of a valid-looking position.
         */
        private double latitude = TUException.getDefaultErrorCode();
        private double longitude = TUException.getDefaultErrorCode();

        protected String getServer() {
            return server;
        }

        private void setServer(String server) {
            this.server = server;
        }

        protected String getDownloadThroughput() {
            return downloadThroughput;
        }

        private void setDownloadThroughput(String downloadThroughput) {
            this.downloadThroughput = downloadThroughput;
        }

        protected String getUploadThroughput() {
            return uploadThroughput;
        }

        private void setUploadThroughput(String uploadThroughput) {
            this.uploadThroughput = uploadThroughput;
        }

        protected double getLatitude() {
            return latitude;
        }

        private void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        protected double getLongitude() {
            return longitude;
        }

        private void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            // Builds a JSON-shaped string by concatenation, inserting the values as they are. A
            // null string field prints inside its quotes as "server": "null", and the coordinates
            // print unquoted.
            return "{" +
                    "\"server\": \"" + getServer() + "\"," +
                    "\"downloadThroughput\": \"" + getDownloadThroughput() + "\"," +
                    "\"uploadThroughput\": \"" + getUploadThroughput() + "\"," +
                    "\"longitude\": " + getLongitude() + "," +
                    "\"latitude\": " + getLatitude() +
                    '}';
        }
    }

    protected static ArrayList<QoSServer> parseServers(JSONArray array) {
        ArrayList<QoSServer> returnArray = new ArrayList<>();
        try {
            // The try block wraps the whole loop, so a JSONException at element i stops parsing.
            // Servers added before i stay in the returned list and later elements are not read.
            for (int i = 0; i < array.length(); i++) {
                JSONObject serverJson = array.getJSONObject(i);
                if (serverJson != null) {
                    QoSServer server = new QoSServer();
                    if (serverJson.has("server")) {
                        server.setServer(serverJson.getString("server"));
                    } else {
                        // The explicit null and error-code assignments in these else branches only
                        // restate the field initializers, so a fresh QoSServer gets the same
                        // values either way.
                        server.setServer(null);
                    }
                    if (serverJson.has("downloadThroughput")) {
                        server.setDownloadThroughput(serverJson.getString("downloadThroughput"));
                    } else {
                        server.setDownloadThroughput(null);
                    }
                    if (serverJson.has("uploadThroughput")) {
                        server.setUploadThroughput(serverJson.getString("uploadThroughput"));
                    } else {
                        server.setUploadThroughput(null);
                    }
                    if (serverJson.has("latitude")) {
                        server.setLatitude(serverJson.getDouble("latitude"));
                    } else {
                        server.setLatitude(TUException.getDefaultErrorCode());
                    }
                    if (serverJson.has("longitude")) {
                        server.setLongitude(serverJson.getDouble("longitude"));
                    } else {
                        server.setLongitude(TUException.getDefaultErrorCode());
                    }

                    returnArray.add(server);
                }
            }
        } catch (JSONException e) {
            // A JSONException is only logged at warning level. The caller still receives a list,
            // possibly empty, instead of the exception.
            Logger.log(LogLevel.WARNING.minCode, TAG,
                    " JSONException getting QT server array: " + e.getLocalizedMessage(), e);
        }

        return returnArray;
    }
}
