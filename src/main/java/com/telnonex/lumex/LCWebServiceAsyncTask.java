package com.telnonex.lumex;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers a light with the web service: execute(serial number, email, name, consent "1"|"0").
 * The result, true only when the service accepted the registration, reaches the listener on the
 * main thread.
 */
public class LCWebServiceAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = LCWebServiceAsyncTask.class.getSimpleName();
    /**
     * System property holding the web service's base address. Unset, the service's own host is
     * used.
     */
    public static final String SERVICE_URL_PROPERTY = "lumex.webservice.url";
    private static final String SERVICE_URL = "https://acme-lights.example";
    private static final int TIMEOUT_MS = 15000;

    public interface LCRegistrationListener {
        void registrationCompleted(Boolean registrationSuccessful);
    }

    private LCRegistrationListener mLcRegistrationListener;

    public void setLcRegistrationListener(LCRegistrationListener lcRegistrationListener) {
        mLcRegistrationListener = lcRegistrationListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return post("register", "serial", params[0], "email", params[1], "name", params[2], "consent", params[3]);
    }

    @Override
    protected void onPostExecute(Boolean registrationSuccessful) {
        if (mLcRegistrationListener != null) {
            mLcRegistrationListener.registrationCompleted(registrationSuccessful);
        }
    }

    /**
     * The host a network check looks up: the one given, or the host of the service address while
     * the property is set, so that no host the code names is contacted then.
     */
    static String getCheckedHost(String host) {
        String url = System.getProperty(SERVICE_URL_PROPERTY);
        return url == null ? host : Uri.parse(url).getHost();
    }

    /**
     * Posts the form fields (name, value, name, value, ...) to a path of the service. True only
     * for an HTTP 200 answer; an error or any other answer gives false.
     */
    static boolean post(String path, String... fields) {
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.appendQueryParameter(fields[i], fields[i + 1]);
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty(SERVICE_URL_PROPERTY, SERVICE_URL) + "/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            Log.i(TAG, "/" + path + " answered " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "/" + path + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
