/*
 * Checks off the main thread whether Wi-Fi or mobile data is connected and, if so, whether a host
 * name resolves. The result is then handed to a listener on the UI thread. The caller sets the
 * listener before execute and passes the host as the first parameter. doInBackground normalizes
 * the host through LCWebServiceAsyncTask.getCheckedHost, and onPostExecute forwards the Boolean.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.InetAddress;

public class NetworkCheckAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = NetworkCheckAsyncTask.class.getSimpleName();

    public interface NetworkListener {
        void connectionStatus(Boolean connected);
    }

    private NetworkListener networkListener;

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] must be supplied; executing with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String hostAddress = LCWebServiceAsyncTask.getCheckedHost(params[0]);
        boolean isConnectedToNetwork = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) TelnoNexApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is checked first, and mobile is queried only when Wi-Fi is absent or not
            // CONNECTED.
            if( netWIFI != null && netWIFI.getState() == NetworkInfo.State.CONNECTED ) {
                isConnectedToNetwork = true;
            } else {
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if( mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ) {
                    isConnectedToNetwork = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The DNS lookup runs only when a network is up, and a lookup failure turns the result
        // false. A true result therefore means both a connected link and a resolved name.
        if (isConnectedToNetwork) {
            try {
                InetAddress.getByName(hostAddress);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return isConnectedToNetwork;
    }

    @Override
    protected void onPostExecute(Boolean isConnectedToNetwork) {
        // Runs on the main thread, and the listener must already be set, since a null listener
        // throws here.
        networkListener.connectionStatus(isConnectedToNetwork);
    }

}
