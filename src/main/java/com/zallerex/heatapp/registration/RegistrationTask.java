/*
 * Registers the user with a web service. It sends a request whose query is built from static
 * SettingsActivity fields, reads one line of JSON in reply, and sets the static registration flags
 * from its code. It then saves them through MainActivity.settings. run() does blocking network
 * I/O, so it must run off the main thread.
 */
package com.zallerex.heatapp.registration;

import android.util.Log;

import com.zallerex.heatapp.MainActivity;
import com.zallerex.heatapp.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationTask implements Runnable {

    private static final String logTag = RegistrationTask.class.getSimpleName();

    @Override
    public void run() {

        // Both start as null so the finally block closes only what was actually opened.
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(buildRegistrationUrl());
            urlConnection = (HttpURLConnection) url.openConnection();

            // A timeout raises an IOException, which is logged below like any other failure.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);

            // read response
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            // read first line
            String response = reader.readLine();

            // handle response string
            handleResponse(response);
        } catch (IOException e) {
            Log.e(logTag, "Could not complete registration.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {}
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

    }

    /**
     * Each value is URL-encoded as UTF-8. UnsupportedEncodingException is an IOException, so run()
     * catches it.
     */
    private String buildRegistrationUrl() throws UnsupportedEncodingException {

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://www.heating-portal.example/api/register");
        urlBuilder.append("?email=").append(URLEncoder.encode(SettingsActivity.personMail, "UTF-8"));
        urlBuilder.append("&name=").append(URLEncoder.encode(SettingsActivity.personName, "UTF-8"));
        urlBuilder.append("&locale=").append(URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8"));

        int gender = SettingsActivity.personGender;
        // Any gender value other than 0 is sent as "f".
        urlBuilder.append("&gender=").append(gender == 0 ? "m" : "f");

        String country = SettingsActivity.personCountry;
        // The country and zip parameters are left out entirely when they are null or empty.
        if (country != null && !country.isEmpty()) {
            urlBuilder.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
        }

        String zip = SettingsActivity.postalCode;
        if (zip != null && !zip.isEmpty()) {
            urlBuilder.append("&zip=").append(URLEncoder.encode(zip, "UTF-8"));
        }

        Log.v(logTag, "Request: " + urlBuilder.toString());

        return urlBuilder.toString();
    }

    private void handleResponse(String response) {

        Log.d(logTag, "Response: " + response);

        // readLine returns null when the body is empty, and then no flag changes.
        if (response != null) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // getString throws JSONException when "code" is absent, and this is caught below.
                String code = responseObject.getString("code");
                if (code == null) {
                    Log.e(logTag, "Did not receive a response code.");
                } else if (code.equals("OK_ALREADY_REGISTERED")) {
                    // For an already registered user, both the registration and email flags are
                    // set and saved.
                    SettingsActivity.registrationOk = SettingsActivity.emailRegistrationOk = true;
                    MainActivity.settings.saveSettings();
                } else if (code.equals("OK_CONFIRMATION_SENT") || code.equals("ERROR_NOT_VALIDATED")) {
                    // A sent confirmation or an unvalidated address counts as registered, but the
                    // email is not yet confirmed.
                    SettingsActivity.registrationOk = true;
                    SettingsActivity.emailRegistrationOk = false;
                    MainActivity.settings.saveSettings();
                } else {
                    // Any other code leaves the flags unchanged; a missing "msg" also ends in the
                    // JSONException handler.
                    String msg = responseObject.getString("msg");
                    Log.e(logTag, "Registration failed. Code: " + code + ", message: " + msg);
                }
            } catch (JSONException e) {
                Log.e(logTag, "Error while handling registration response.", e);
            }
        }

    }
}
