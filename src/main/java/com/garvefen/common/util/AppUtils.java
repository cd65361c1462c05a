/*
 * Reads app and device facts from the platform and routes link taps. getAppVersionCode and
 * getAppVersionName query PackageManager for this app's own package. systemVersion and systemName
 * build sanitized device strings, with deviceName filtering out generic chipset or platform names.
 * goType handles links tapped in MDialog's HTML messages, reading the phone number that
 * GlobalParams.serviceTel holds.
 */
package com.garvefen.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.garvefen.common.Util;

import java.util.Locale;

public class AppUtils {
    /**
     * 获取应用的versionCode
     */
    public static int getAppVersionCode(Context context) {
        // Stays 0 when the package lookup throws NameNotFoundException, so callers cannot tell a
        // failed lookup from a real code of 0.
        int versionCode = 0;
        try {
            String packageName = context.getPackageName();
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The context argument is not read. The height comes from BarUtils, and the code falls back to
     * 30dp converted to pixels when BarUtils throws or reports 0.
     */
    public static int getStatusBarHeight(Context mContext) {
        int result = 0;
        try {
            result = BarUtils.getStatusBarHeight();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(result==0) {
            result= SizeUtils.dp2px(30);
        }
        return result;
    }

    /**
     * Returns a constant false, so any branch guarded by it never runs.
     */
    public static boolean isDebug(){
        return false;
    }

    /**
     * 判断相应的点击事件
     */
    public static void goType(Context mContext, String type){
        // Null context or type returns silently. A type that matches no case also does nothing.
        if (mContext == null) return;
        if (type == null) return;
        switch (type){
            case "http://www.service_tel.com":
                // serviceTel starts as "" in GlobalParams, so until something assigns it this
                // branch shows a centered toast and returns without dialing.
                if (TextUtils.isEmpty(GlobalParams.serviceTel)){
                    ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("电话获取失败");
                    return;
                }
                Util.INSTANCE.callWithPermission(mContext, GlobalParams.serviceTel);
                break;
        }
    }

    /**
     * 获取应用的versionName
     */
    public static String getAppVersionName(Context context) {
        // Falls back to "" when the package lookup fails.
        String versionName = "";
        try {
            String packageName = context.getPackageName();
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    public static String systemVersion() {
        try {
            String version = Build.VERSION.RELEASE;
            if (version == null) {
                return "-";
            } else {
                return strip(version.trim());
            }
        } catch (Throwable e) {
            return "-";
        }
    }
    /**
     * Keeps only printable ASCII, codes 32 through 126. Control characters and all non-ASCII
     * characters are dropped, so "8.1\t" becomes "8.1".
     */
    public static String strip(String s) {
        StringBuilder buffer = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch > 31 && ch < 127) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
    public static String systemName() {
        try {
            // The result has the form device/model/sdk, for example "Samsung/SM-G960F/26". If
            // MANUFACTURER or BRAND is null, trim throws and the method returns "-".
            String model = (Build.MODEL != null ? Build.MODEL.trim() : "");
            String manufacturer = Build.MANUFACTURER.trim();
            String os = "";
            String device;
            // Manufacturer is tried first and BRAND second. If both are rejected, device stays
            // null, and string concatenation writes the word "null" as the first segment.
            if (TextUtils.isEmpty(device = deviceName(manufacturer, model))) {
                device = deviceName(Build.BRAND.trim(), model);
            }
            os += device;
            os += "/" + model;
            os += "/" + (Build.VERSION.SDK != null ? Build.VERSION.SDK : "");
            return os;
        } catch (Throwable e) {
            return "-";
        }
    }
    /**
     * Returns null when the lowercased name starts with one of the listed generic vendor or
     * chipset prefixes. It also returns null when the model already contains the name, so
     * manufacturer "xiaomi" with model "Xiaomi 12" is rejected. Otherwise it returns the name
     * unchanged.
     */
    private static String deviceName(String deviceName, String model) {
        String deviceNameLC = deviceName.toLowerCase(Locale.getDefault());
        if (!deviceNameLC.startsWith("unknown") && !deviceNameLC.startsWith("alps") && !deviceNameLC.startsWith("android") && !deviceNameLC.startsWith("sprd") && !deviceNameLC.startsWith("spreadtrum") && !deviceNameLC.startsWith("rockchip") && !deviceNameLC.startsWith("wondermedia") && !deviceNameLC.startsWith("mtk") && !deviceNameLC.startsWith("mt65") && !deviceNameLC.startsWith("nvidia") && !deviceNameLC.startsWith("brcm") && !deviceNameLC.startsWith("marvell") && !model.toLowerCase(Locale.getDefault()).contains(deviceNameLC)) {
            return deviceName;
        }
        return null;
    }
}
