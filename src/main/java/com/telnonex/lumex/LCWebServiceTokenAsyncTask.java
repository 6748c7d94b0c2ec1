package com.telnonex.lumex;

import android.os.AsyncTask;

/**
 * Uploads the push token with the user's email and name to the web service: execute(token, email,
 * name). The result, true only when the service stored it, reaches the listener on the main
 * thread.
 */
public class LCWebServiceTokenAsyncTask extends AsyncTask<String, Void, Boolean> {

    public interface LCRegistrationListener {
        void registrationCompleted(Boolean isDone);
    }

    private LCRegistrationListener mLcRegistrationListener;

    public void setLcRegistrationListener(LCRegistrationListener lcRegistrationListener) {
        mLcRegistrationListener = lcRegistrationListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return LCWebServiceAsyncTask.post("token", "token", params[0], "email", params[1], "name", params[2]);
    }

    @Override
    protected void onPostExecute(Boolean isDone) {
        if (mLcRegistrationListener != null) {
            mLcRegistrationListener.registrationCompleted(isDone);
        }
    }
}
