/*
 * Process-wide mutable static state that any class can read or write without synchronization.
 * initScreenSize fills the screen size fields, serviceTel supplies the number AppUtils.goType
 * dials, and the other lists, positions and ids hold request bookkeeping for other code.
 */
package com.garvefen.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.garvefen.common.bean.ProjectBean;

import java.util.ArrayList;
import java.util.List;

/**
 * GlobalParams：全局参数
 */
public class GlobalParams {
    /**
     * 屏幕宽度
     */
    public static int SCREEN_WIDTH;
    /**
     * 屏幕高度
     */
    public static int SCREEN_HEIGHT;
    /**
     * 要上传相机图片的请求id
     */
    public static List<String> gmIdList=new ArrayList<>();
    public static List<ProjectBean.UploadingImgBean> gmImgList=new ArrayList<>();
    public static int gmPos;
    public static long gmTermId;

    /**
     * 客户联系电话
     */
    public static String serviceTel="";

    /**
     * 需要更改状态的请求id
     */
    public static List<String> pnIdList=new ArrayList<>();
    public static long pnTermId=0;
    public static int pnPos=0;
    /**
     * 微信支付类型
     */
    public static int wxPayType=0;

    /**
     * 获取窗口尺寸
     * @param mActivity 上下文
     */
    public static void initScreenSize(Activity mActivity) {
        // Both size fields stay 0 until this method runs with a live Activity. Callers must invoke
        // it before reading them.
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
    }

}
