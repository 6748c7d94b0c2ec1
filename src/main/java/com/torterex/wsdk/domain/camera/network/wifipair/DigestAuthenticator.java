/*
 * Probes an HTTP address and hands back the opened connection only when the server answers 401, so
 * a caller can read its authentication challenge. The probe uses a two-second connect timeout. Any
 * other status, or any exception while connecting or reading, gives null. A helper splits a
 * challenge header into its scheme word.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import java.net.HttpURLConnection;
import java.net.URL;

class DigestAuthenticator
{
    private static final int DIGEST_TIMEOUT = 2000;

    private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * Calling getInputStream sends the request. The connection is returned only if the status is
     * 401; every other path ends in the null at the bottom.
     */
    public HttpURLConnection getHttpURLConnectionWithDigestAuth(String address, String login, String password)
    {
        try
        {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(DIGEST_TIMEOUT);
            conn.getInputStream();
            if(conn.getResponseCode() == 401)
            {
                conn.getHeaderField(HEADER_WWW_AUTHENTICATE);
                return conn;
            }
        } catch(Exception e)
        {

        }
        return null;
    }

    // Returns the authentication scheme (the text before the first space), or null if there is no space.
    private String getChallenge(String fullChallenge)
    {
        int firstSpace = -1;

        // Trimming first keeps leading spaces from counting as the split point: "  Digest realm=x"
        // gives "Digest". A null argument throws NullPointerException here.
        fullChallenge = fullChallenge.trim();
        for(int i=0; i<fullChallenge.length(); i++)
        {
            if (fullChallenge.charAt(i) == ' ')
            {
                firstSpace = i;
                break;
            }
        }

        if (firstSpace >= 0)
        {
            String authType = fullChallenge.substring(0, firstSpace).trim();
            fullChallenge.substring(1+firstSpace);
            return authType;
        }
        return null;
    }
}
