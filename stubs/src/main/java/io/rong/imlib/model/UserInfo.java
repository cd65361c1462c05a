// Stand-in for RongCloud's IM client (not served here): the sender's id, name and portrait carried by a content.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Unlike the SDK's UserInfo, this stub has no setters, so the id, name and portrait are fixed once
 * constructed.
 */
public class UserInfo implements Parcelable, Serializable {
    private String userId;
    private String name;
    // transient: Gson (Message.toJson) and Serializable (ChatMsg) skip the Uri; portrait keeps its text.
    private transient Uri portraitUri;
    private String portrait;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.portrait = portraitUri == null ? null : portraitUri.toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        if (portraitUri == null && portrait != null) portraitUri = Uri.parse(portrait);
        return portraitUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(portrait);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String portrait = in.readString();
            return new UserInfo(id, name, portrait == null ? null : Uri.parse(portrait));
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
