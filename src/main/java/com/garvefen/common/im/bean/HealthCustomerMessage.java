/*
 * Carries a custom instant-messaging payload made of a type string, a value string and a nested
 * data bean. Incoming messages arrive as UTF-8 JSON bytes, which the byte-array constructor
 * parses. In-process transfer goes through the Parcel constructor and writeToParcel, and the two
 * must handle the three fields in the same order. Getters and setters expose the fields to the
 * rest of the app.
 */
package com.garvefen.common.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag value is the type name the IM library matches against incoming messages to choose this
 * class for decoding.
 */
@MessageTag(value = "RC:HealthCustomerMsg", flag = 0)
public class HealthCustomerMessage extends MessageContent {

    private String msgType;
    private String value;
    private HealthCustomerMessageDataBean data;

    /**
     * A key missing from the JSON leaves its field null. A JSONException is printed, and any
     * fields not yet assigned when it is thrown also stay null.
     */
    public HealthCustomerMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("msgType")) {
                msgType =jsonObject.optString("msgType");
            }

            if (jsonObject.has("value")) {
                value =jsonObject.optString("value");
            }

            if (jsonObject.has("data")) {
                // optString returns the nested object's JSON text, which Gson then maps onto the
                // bean, so the bean's field names must match the keys inside data.
                this.data =  new Gson().fromJson(jsonObject.optString("data"), HealthCustomerMessageDataBean.class);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads msgType, then value, then data. This order must match writeToParcel exactly, or the
     * values land in the wrong fields.
     */
    public HealthCustomerMessage(Parcel in) {
        msgType = ParcelUtils.readFromParcel(in);
        value = ParcelUtils.readFromParcel(in);
        data = ParcelUtils.readFromParcel(in, HealthCustomerMessageDataBean.class);
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<HealthCustomerMessage> CREATOR = new Creator<HealthCustomerMessage>() {
        @Override
        public HealthCustomerMessage createFromParcel(Parcel source) {
            return new HealthCustomerMessage(source);
        }

        @Override
        public HealthCustomerMessage[] newArray(int size) {
            return new HealthCustomerMessage[size];
        }
    };

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HealthCustomerMessageDataBean getData() {
        return data;
    }

    public void setData(HealthCustomerMessageDataBean data) {
        this.data = data;
    }

    public static Creator<HealthCustomerMessage> getCREATOR() {
        return CREATOR;
    }

    /**
     * Writes in the order the Parcel constructor reads back; adding a field means adding it at the
     * same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, msgType);
        ParcelUtils.writeToParcel(dest, value);
        ParcelUtils.writeToParcel(dest, data);
    }
}
