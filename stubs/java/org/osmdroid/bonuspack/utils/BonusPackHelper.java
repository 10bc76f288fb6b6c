// Stands in for osmbonuspack's org.osmdroid.bonuspack.utils.BonusPackHelper (osmbonuspack is not served here).
package org.osmdroid.bonuspack.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BonusPackHelper {

    public static final String LOG_TAG = "BONUSPACK";

    public static String requestStringFromUrl(String url) {
        return requestStringFromUrl(url, null);
    }

    public static String requestStringFromUrl(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Invalid response from server: " + connection.getResponseCode() + " " + url);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
            return result.toString();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Request failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
