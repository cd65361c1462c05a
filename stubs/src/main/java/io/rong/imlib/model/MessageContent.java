// Stand-in for RongCloud's IM client (not served here): base of every message content.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.MessageTag;

/**
 * A content travels as the bytes of encode(); the receiving side rebuilds it with the subclass's byte[]
 * constructor, found through the @MessageTag object name the subclass was registered with.
 */
public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;
    private MentionedInfo mentionedInfo;

    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public MentionedInfo getMentionedInfo() {
        return mentionedInfo;
    }

    public void setMentionedInfo(MentionedInfo mentionedInfo) {
        this.mentionedInfo = mentionedInfo;
    }

    /** The object name of the class's @MessageTag, or null for an unannotated class. */
    public static String objectNameOf(Class<?> cls) {
        MessageTag tag = cls.getAnnotation(MessageTag.class);
        return tag == null ? null : tag.value();
    }

    /** Adds the sender ("user") and mention ("mentionedInfo") to a subclass's JSON. */
    protected void putCommon(JSONObject json) throws JSONException {
        if (userInfo != null) {
            JSONObject user = new JSONObject();
            user.put("id", userInfo.getUserId());
            user.put("name", userInfo.getName());
            Uri portrait = userInfo.getPortraitUri();
            if (portrait != null) user.put("portrait", portrait.toString());
            json.put("user", user);
        }
        if (mentionedInfo != null) {
            JSONObject mention = new JSONObject();
            mention.put("type", mentionedInfo.getType().name());
            mention.put("userIdList", new JSONArray(mentionedInfo.getMentionedUserIdList()));
            mention.put("mentionedContent", mentionedInfo.getMentionedContent());
            json.put("mentionedInfo", mention);
        }
    }

    /** Reads back what putCommon wrote. */
    protected void readCommon(JSONObject json) {
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            String portrait = user.optString("portrait", null);
            userInfo = new UserInfo(user.optString("id", null), user.optString("name", null),
                    portrait == null ? null : Uri.parse(portrait));
        }
        JSONObject mention = json.optJSONObject("mentionedInfo");
        if (mention != null) {
            mentionedInfo = new MentionedInfo();
            mentionedInfo.setType(MentionedInfo.MentionedType.valueOf(mention.optString("type", "PART")));
            List<String> ids = new ArrayList<>();
            JSONArray array = mention.optJSONArray("userIdList");
            for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optString(i));
            mentionedInfo.setMentionedUserIdList(ids);
            mentionedInfo.setMentionedContent(mention.optString("mentionedContent", null));
        }
    }
}
