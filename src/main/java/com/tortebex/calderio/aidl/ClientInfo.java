/*
 * Carries a caller's package and app name through an Android Parcel: writeToParcel writes both
 * strings, and CREATOR rebuilds the object with the Parcel constructor, which reads them back in
 * the same order.
 */
package com.tortebex.calderio.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who calls the CaldeRio service: the app's package and name.
 */
public class ClientInfo implements Parcelable {

    private String packageName;
    private String appName;

    public ClientInfo() {
    }

    /**
     * Reads packageName before appName, matching the order writeToParcel writes them; changing one
     * side alone would swap the two fields on the receiving end.
     */
    protected ClientInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public int describeContents() {
        // Zero, because only two strings are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
    }
}
