/*
 * Pairs the app with a camera over Wi-Fi in three network steps and reports the outcome in a
 * parcelable result. The first step is an HTTPS "start" call carrying the PIN, which returns a
 * JSON password. The second is a plain HTTP status request on port 8080 that sends that password
 * in an Authorization header; on 2xx the password is stored against the SSID. The third is an
 * HTTPS "finish" call. The TLS socket factory is built from a bundled BKS keystore on first use
 * and cached in the instance for later calls.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WifiPairingHelper implements IWifiPairingHelper
{
    public static final  String TAG = "WifiPairingHelper";
    /**
     * Failure codes go in WifiPairingResult.failureCode, separate from httpStatus, for failures
     * that produce no HTTP response.
     */
    public static final int COULD_NOT_ESTABLISH_SECURE_CONNECTION = 101;
    public static final int SOCKET_TIMEOUT = 102;
    private static final String GP_PAIR_URL = "https://%1$s/gpPair";
    private static final String CAMERA_STATUS_URL = "http://%1$s:8080/gp/gpCamera?cmd=cv";
    private static final String MODE_WIFI_PAIR = "0";
    private static final String COMMAND_START = "start";
    private static final String COMMAND_FINISH = "finish";
    private static final String QUERY_PIN = "pin=";
    private static final String QUERY_MODE = "mode=";
    private static final String QUERY_C = "c=";
    private static final int RETRY_DELAY = 100;
    /**
     * Default failureCode. It stays set on HTTP error statuses, JSON errors and most IOExceptions.
     */
    public static final int NOT_SET = -1;
    /**
     * Cached once built. If building fails the field stays null, so the next pair call tries
     * again.
     */
    private SSLSocketFactory mSslSocketFactory = null;
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private final Context mContext;

    /**
     * The context supplies the error and success strings, the raw keystore resources and the
     * password provider.
     */
    public WifiPairingHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Each step's connection is only configured when created; getResponseCode sends the request.
     * Every early return leaves success false. Only the path that passes all three steps sets
     * success true.
     */
    public WifiPairingResult pair(String ssid, String pin, String ipAddress)
    {
        String gpPairUrl;

        HttpsURLConnection conn;
        HttpURLConnection httpLoginConn = null;
        InputStream inputStream;
        WifiPairingResult result = new WifiPairingResult();

        if(mSslSocketFactory == null)
        {
            mSslSocketFactory = getSSLSocketFactory();
            if (mSslSocketFactory == null)
            {
                Log.d(TAG, "Could not create the SSL socket factory, fail gracefully.");
                result.success = false;
                result.message = "Could not initialize SSL Socket Factory.";
                result.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;

                return result;
            }
        }

        gpPairUrl = buildUrl(COMMAND_START, pin, ipAddress);
        conn = getHttpsURLConnection(gpPairUrl, mSslSocketFactory, ipAddress);

        if (conn == null)
        {
            Log.d(TAG, "Connection was null.");
            result.success = false;
            result.message = "Could not establish connection to the camera.";
            result.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;

            return result;
        }

        try
        {
            Log.d(TAG, "Getting Response Code.");
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Checking Response Code.");
            // Integer division keeps only the hundreds digit, so 200–299 pass. 302 gives 3 and
            // fails, and a -1 status gives 0 and fails.
            if (responseCode / 100 != 2)
            {
                // Callers read httpStatus through isPinInvalid and isInPairingMode, which test for
                // 401.
                result.httpStatus = responseCode;

                Log.d(TAG, "Getting ErrorStream.");
                // getErrorStream can return null when there is no body, which is why the 500
                // branch checks it before parsing.
                inputStream = conn.getErrorStream();

                switch (responseCode)
                {
                    case 401:
                        result.message = mContext.getString(R.string.pairing_message_error_invalid_pin);
                        break;

                    case 403:
                        result.message = mContext.getString(R.string.pairing_message_error_camera_not_in_pairing_mode);
                        break;

                    // A 500 body is parsed as {"message": ...}. If parsing yields no object, the
                    // generic pairing-failed string is used.
                    case 500:
                        GpPairError error = null;
                        if (inputStream != null)
                        {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            Gson gson = new Gson();
                            error = gson.fromJson(reader, GpPairError.class);
                            reader.close();
                        }
                        result.message = error != null ? error.message : mContext.getString(R.string.pairing_message_error_pairing_failed);
                        break;

                    default:
                        result.message = mContext.getString(R.string.pairing_message_error_pairing_failed) + "\nURL: " + gpPairUrl;
                        break;
                }

                return result;
            }

            Log.d(TAG, "Getting InputStream.");
            inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            Gson gson = new Gson();

            // Of the three fields in the reply, only password is used below.
            GpPairSslResponse response = gson.fromJson(reader, GpPairSslResponse.class);
            reader.close();

            Log.d(TAG, "Call to " + gpPairUrl + " succeeded.\n\n");

            String password = response.password;
            gpPairUrl = buildCameraStatusUrl(ipAddress);
            // The password from the first step is the only credential for this request; it is sent
            // directly, with no challenge round trip.
            httpLoginConn = getHttpURLConnectionWithDigest(gpPairUrl, password);
            if (httpLoginConn == null)
            {
                result.message = "Could not establish connection to the camera.";
                return result;
            }
            responseCode = httpLoginConn.getResponseCode();

            if (responseCode / 100 != 2)
            {
                result.httpStatus = responseCode;
                result.message = mContext.getString(R.string.pairing_message_error_pairing_failed) + "\nURL: " + gpPairUrl;
                return result;
            }

            inputStream = httpLoginConn.getInputStream();
            Log.d(TAG, "Password verified. (" + gpPairUrl + ").\n\n");

            // The password is saved as soon as the status request succeeds, before the finish
            // call. A later finish failure does not remove it.
            Hero4PasswordProvider passwordProvider = new Hero4PasswordProvider(mContext);
            passwordProvider.putPassword(ssid, password);

            gpPairUrl = buildUrl(COMMAND_FINISH, pin, ipAddress);
            // The start connection is released before conn is reassigned. From here on, the
            // finally block disconnects the finish connection instead.
            conn.disconnect();
            conn = getHttpsURLConnection(gpPairUrl, mSslSocketFactory, ipAddress);
            if (conn == null)
            {
                result.message = "Could not establish connection to the camera.";
                result.failureCode = COULD_NOT_ESTABLISH_SECURE_CONNECTION;
                return result;
            }
            responseCode = conn.getResponseCode();

            if (responseCode / 100 != 2)
            {
                result.httpStatus = responseCode;

                Log.d(TAG, "Getting ErrorStream.");
                inputStream = conn.getErrorStream();

                switch (responseCode)
                {
                    case 401:
                        result.message = mContext.getString(R.string.pairing_message_error_invalid_pin);
                        break;

                    case 403:
                        result.message = mContext.getString(R.string.pairing_message_error_camera_not_in_pairing_mode);
                        break;

                    case 500:
                        GpPairError error = null;
                        if (inputStream != null)
                        {
                            reader = new BufferedReader(new InputStreamReader(inputStream));
                            gson = new Gson();
                            error = gson.fromJson(reader, GpPairError.class);
                            reader.close();
                        }
                        result.message = error != null ? error.message : mContext.getString(R.string.pairing_message_error_pairing_failed);
                        break;

                    default:
                        // Unlike the start step, this default message is a literal rather than a
                        // localized string.
                        result.message = "Pairing failed. " +
                                "\nURL: " + gpPairUrl;
                }

                return result;
            }

            inputStream = conn.getInputStream();
            result.success = true;
            result.httpStatus = responseCode;
            result.message = mContext.getString(R.string.pairing_message_success);
        }
        catch (SocketTimeoutException e)
        {
            result.failureCode = SOCKET_TIMEOUT;
            e.printStackTrace();
        }
        catch (IOException e)
        {
            // An IOException with this text is treated as a 401, so isPinInvalid reports true. No
            // message is set in that case.
            if (e.getMessage() != null && e.getMessage().contains("No authentication challenges found"))
            {
                result.httpStatus = 401;
            }
            else
            {
                result.message = "IOException thrown.";
                e.printStackTrace();
            }
        }
        catch (JsonSyntaxException e)
        {
            result.message = "JsonSyntaxException thrown.";
            e.printStackTrace();
        }
        finally
        {
            // Disconnects whichever connections were created, on every exit path including the
            // early returns inside the try.
            if (conn != null)
            {
                conn.disconnect();
            }
            if (httpLoginConn != null)
            {
                httpLoginConn.disconnect();
            }
        }

        return result;
    }

    /**
     * Configures the connection without opening it: 5-second connect and read timeouts, no
     * caching, and the keystore-based socket factory. Any exception, such as a malformed URL or a
     * non-HTTPS URL failing the cast, gives null.
     */
    private HttpsURLConnection getHttpsURLConnection(String urlString, SSLSocketFactory sslSocketFactory, final String myHostName)
    {
        try
        {
            URL url = new URL(urlString);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            final int timeout = 5000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.addRequestProperty("Cache-Control", "no-cache");

            conn.setSSLSocketFactory(sslSocketFactory);

            // Accept the camera's own address; any other host goes through the default verifier.
            HostnameVerifier hv = new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostname, SSLSession session)
                {
                    if (hostname.equals(myHostName))
                    {
                        return true;
                    }
                    else
                    {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }
            };

            conn.setHostnameVerifier(hv);

            return conn;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Builds an unopened connection whose Authorization header is "Digest " followed by the raw
     * password. Any exception gives null.
     */
    private HttpURLConnection getHttpURLConnectionWithDigest(String address, String password)
    {
        try
        {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            final int timeout = 5000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Authorization", "Digest " + password);

            return conn;
        } catch(Exception e)
        {

        }

        return null;
     }

    /**
     * Builds a TLS factory that trusts only the certificates in the bundled keystore. It passes no
     * key managers, so the client presents no certificate of its own. On any failure, including
     * the rethrow after the last retry, the outer catch leaves sslSF null.
     */
    private SSLSocketFactory getSSLSocketFactory()
    {
        SSLSocketFactory sslSF = null;
        try
        {
            // Load the keystore
            KeyStore ks = KeyStore.getInstance("BKS");
            boolean keystoreLoaded = false;
            int retries = 0;

            while (!keystoreLoaded)
            {
                InputStream s = null;
                // Devices below API 17 get one keystore resource and newer ones get the other.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Log.d("KeystoreVersion", "Using version 146");
                    s = mContext.getResources().openRawResource(R.raw.hero4keystore_146);
                }
                else
                {
                    Log.d("KeystoreVersion", "Using version 150");
                    s = mContext.getResources().openRawResource(R.raw.hero4keystore_150);
                }

                // The stream is closed in finally and reopened at the top of each pass, so every
                // attempt reads from the start.
                try
                {
                    ks.load(s, KEYSTORE_PASSWORD.toCharArray());
                    keystoreLoaded = true;
                }
                catch (Exception e)
                {
                    // Up to five retries, sleeping 100, 200, 300, 400 and 500 ms, about 1.5 s in
                    // total. The sixth failure is rethrown.
                    if (retries < 5)
                    {
                        retries++;
                        Thread.sleep(RETRY_DELAY * retries);
                        keystoreLoaded = false;
                    }
                    else
                    {
                        throw e;
                    }
                }
                finally
                {
                    if (s != null)
                    {
                        s.close();
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(ks);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,  tmf.getTrustManagers(), null);

            sslSF = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {

        }

        return sslSF;
    }

    private String buildUrl(String command, String pin, String ipAddress)
    {
        return String.format(
                Locale.ENGLISH,
                GP_PAIR_URL,
                ipAddress) +
                "?" +
                QUERY_C +
                command +
                "&" +
                QUERY_PIN +
                pin +
                "&" +
                QUERY_MODE +
                MODE_WIFI_PAIR;
    }

    private String buildCameraStatusUrl(String ipAddress)
    {
        return String.format(
                Locale.ENGLISH,
                CAMERA_STATUS_URL,
                ipAddress);
    }

    /**
     * Outcome of pair, passable between Android components. The read order in the Parcel
     * constructor must match the write order in writeToParcel: byte, int, int, string.
     */
    public static class WifiPairingResult implements Parcelable
    {
        public boolean success;
        public int httpStatus;
        public int failureCode  = NOT_SET;
        public String message;

        private WifiPairingResult(Parcel source)
        {
            // The boolean travels as a byte: 1 for true, 0 for false.
            success = source.readByte() != 0;
            httpStatus = source.readInt();
            failureCode = source.readInt();
            message = source.readString();
        }

        public WifiPairingResult()
        {

        }

        /**
         * True only when httpStatus is 401, which pair sets from a 401 response or from the "No
         * authentication challenges found" IOException.
         */
        public boolean isInPairingMode()
        {
            return httpStatus == 401;
        }

        public boolean isPinInvalid()
        {
            return httpStatus == 401;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeByte((byte)(success ? 1 : 0));
            dest.writeInt(httpStatus);
            dest.writeInt(failureCode);
            dest.writeString(message);
        }

        public int describeContents()
        {
            // 0 means the parcel carries no file descriptors.
            return 0;
        }

        /**
         * Android's Parcelable machinery looks up this static CREATOR field to rebuild results
         * from a Parcel.
         */
        public static final Creator<WifiPairingResult> CREATOR = new Creator<WifiPairingResult>()
        {
            public WifiPairingResult createFromParcel(Parcel source)
            {
                return new WifiPairingResult(source);
            }

            public WifiPairingResult[] newArray(int size)
            {
                return new WifiPairingResult[size];
            }
        };
    }

    /**
     * Gson target for the JSON reply to the start call. The serialized names match the JSON keys.
     */
    private static class GpPairSslResponse
    {
        @SerializedName("username")
        public String username;
        @SerializedName("password")
        public String password;
        @SerializedName("realm")
        public String realm;
    }

    /**
     * Gson target for the JSON body of a 500 response. Its message is shown to the user directly.
     */
    private static class GpPairError
    {
        @SerializedName("message")
        public String message;
    }
}
