/*
 * Carries a notification's title, body and URL as mutable strings and makes them Parcelable, so an
 * instance can be passed in an Intent or Bundle. writeToParcel writes the three strings in a fixed
 * order (title, body, url). The Parcel constructor, which CREATOR calls, reads them back in that
 * same order. Adding or reordering a field in only one of the two places would shift the values
 * into the wrong fields.
 */
package com.telnonex.lumex;

import android.os.Parcel;
import android.os.Parcelable;

public class LCNotification implements Parcelable {

    private String mMessageTitle;
    private String mMessageBody;
    private String mUrl;

    public String getMessageTitle() {
        return mMessageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        mMessageTitle = messageTitle;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public void setMessageBody(String messageBody) {
        mMessageBody = messageBody;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public LCNotification(String messageTitle, String messageBody, String url)
    {
        mMessageTitle = messageTitle;
        mMessageBody = messageBody;
        mUrl = url;
    }

    /**
     * Reads in the order writeToParcel writes; a null string is written and read back as null, so
     * missing fields survive the round trip.
     */
    public LCNotification(Parcel in) {
        mMessageTitle = in.readString();
        mMessageBody = in.readString();
        mUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMessageTitle);
        dest.writeString(mMessageBody);
        dest.writeString(mUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<LCNotification> CREATOR = new Parcelable.Creator<LCNotification>() {
        public LCNotification createFromParcel(Parcel in) {
            return new LCNotification(in);
        }

        public LCNotification[] newArray(int size) {
            return new LCNotification[size];
        }
    };
}
