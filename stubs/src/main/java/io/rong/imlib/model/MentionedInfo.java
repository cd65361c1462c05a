// Stand-in for RongCloud's IM client (not served here): who a text mentions (@).
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MentionedInfo implements Parcelable {
    public enum MentionedType {
        ALL, PART
    }

    private MentionedType type = MentionedType.PART;
    private List<String> mentionedUserIdList = new ArrayList<>();
    private String mentionedContent;

    /**
     * This stub has only a no-argument constructor and setters; the SDK's MentionedInfo also has a
     * constructor that takes the type, the user id list and the mentioned content together.
     */
    public MentionedInfo() {
    }

    public MentionedType getType() {
        return type;
    }

    public void setType(MentionedType type) {
        this.type = type;
    }

    public List<String> getMentionedUserIdList() {
        return mentionedUserIdList;
    }

    public void setMentionedUserIdList(List<String> mentionedUserIdList) {
        this.mentionedUserIdList = mentionedUserIdList;
    }

    public String getMentionedContent() {
        return mentionedContent;
    }

    public void setMentionedContent(String mentionedContent) {
        this.mentionedContent = mentionedContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeStringList(mentionedUserIdList);
        dest.writeString(mentionedContent);
    }

    public static final Creator<MentionedInfo> CREATOR = new Creator<MentionedInfo>() {
        @Override
        public MentionedInfo createFromParcel(Parcel in) {
            MentionedInfo info = new MentionedInfo();
            info.type = MentionedType.valueOf(in.readString());
            in.readStringList(info.mentionedUserIdList);
            info.mentionedContent = in.readString();
            return info;
        }

        @Override
        public MentionedInfo[] newArray(int size) {
            return new MentionedInfo[size];
        }
    };
}
