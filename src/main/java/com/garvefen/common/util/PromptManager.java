/*
 * Shows and closes pop-ups for the app, keeping each shown dialog in one of four static slots so a
 * later call can find and close it. The slots are a top slot, a bottom slot shared by the bottom
 * and home dialogs, a centred custom slot shared by most centred variants, and a separate slot for
 * showNewDialog. Show methods first dismiss the dialog already in their slot, or, for the bottom
 * variants, refuse to open while one is showing. They then build a new Dialog sized from the
 * screen width and show it unless the Activity is finishing. The close methods null their slot
 * only after a real dismiss, while clearDialog drops references without dismissing.
 */
package com.garvefen.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.blankj.utilcode.util.ScreenUtils;
import com.necer.utils.CalendarUtil;
import com.garvefen.common.App;
import com.garvefen.common.R;

public class PromptManager {
    /**
     * Only one popup is tracked; showPopView replaces the reference once the previous popup is no
     * longer showing.
     */
    private static PopupWindow popView;
    /**
     * topDialog belongs to showTopDialog. dialog is shared by showBottomDialog,
     * showSmartBottomDialog and showHomeDialog, so closeDialog closes whichever of them opened
     * last.
     */
    private static Dialog topDialog, dialog;
    /**
     * Shared by showCustomDialog, showCustomDialogWithCantCancel, showFullDialog,
     * showCancancelDialog, showStableDialog, showCommonDialog and showContextDialog; opening any
     * of them first dismisses the previous one through dismissDialog.
     */
    private static Dialog customDialog;
    private static Dialog newDialog;

    /**
     * Dismisses a showing dialog without clearing any static field that refers to it. A Dialog
     * built with a theme wraps its context, so getBaseContext reaches the Activity. The dismiss is
     * skipped while that Activity is finishing or destroyed, so a window that is going away is not
     * touched. A context that is not a ContextWrapper raises a ClassCastException, which the catch
     * absorbs.
     */
    public static void dismissDialog(Dialog dialog){
        if (dialog == null || !dialog.isShowing() || dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (!(((Activity) baseContext).isFinishing()) && !(((Activity) baseContext).isDestroyed())) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPopView(View parent, View child) {
        if (popView != null && popView.isShowing()) {
            return;
        }
        // Focusable and full size in both directions, so the popup takes input while shown. A
        // background drawable is set because older PopupWindow versions only dismiss on outside
        // touch when one is present.
        popView = new PopupWindow(child, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popView.setBackgroundDrawable(new ColorDrawable(0));
        popView.setOutsideTouchable(true);
        popView.setFocusable(true);
        // Gravity.TOP with zero offsets pins it to the top of the window that holds parent.
        popView.showAtLocation(parent, Gravity.TOP, 0, 0);
    }

    /**
     * 自定义顶部Dialog
     */
    @SuppressWarnings("deprecation")
    public static void showTopDialog(Activity activity, View dlg_view) {
        if (activity.isFinishing()){
            return;
        }
        // An earlier top dialog is dismissed only if its Activity is still alive; the field is
        // overwritten either way.
        closeTopDialog();

        topDialog = new Dialog(activity, R.style.TopDialogStyle);
        Window window = topDialog.getWindow();
        window.setGravity(Gravity.TOP);
        window.setWindowAnimations(R.style.top_dialog_style);

        // Precondition: GlobalParams.SCREEN_WIDTH must already be set, since this method does not
        // call initScreenSize.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                GlobalParams.SCREEN_WIDTH,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        topDialog.setContentView(dlg_view, lp);
        if (!activity.isFinishing()) {
            topDialog.show();
        }
    }


    public static void closeTopDialog() {
        dismissDialog(topDialog);
    }

    /**
     * Clears the bottom slot only when it actually dismissed the dialog. If the owning Activity is
     * finishing, the reference stays in place.
     */
    public static void closeDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (!(((Activity) baseContext).isFinishing()) && !(((Activity) baseContext).isDestroyed())) {
                        dialog.dismiss();
                        dialog = null;
                    }
                } else {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 自定义底部Dialog
     */
    public static void showBottomDialog(Activity activity, View dlg_view) {
        showBottomDialog(activity,dlg_view,true,true);
    }

    /**
     * 自定义底部Dialog
     */
    public static Dialog showBottomDialog(Activity activity, View dlg_view, boolean isCancel,boolean isclose) {

        // Returns null rather than replacing a bottom-slot dialog that is still showing, so
        // callers must handle null. isCancel sets the back-key behaviour and isclose sets outside
        // taps.
        if (dialog != null && dialog.isShowing()) {
            return null;
        }

        // The width is read lazily: if SCREEN_WIDTH is still 0, initScreenSize(activity) is called
        // before it is used.
        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }
        dialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                GlobalParams.SCREEN_WIDTH,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(dlg_view, lp);
        // Android's setCanceledOnTouchOutside(true) also turns cancelable on, so isCancel false
        // with isclose true still lets the back key close the dialog.
        dialog.setCancelable(isCancel);
        dialog.setCanceledOnTouchOutside(isclose);
        // The dialog is stored and returned even when it is not shown because the Activity is
        // finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 自定义弹窗（智能弹框：按照手机屏幕大小完成布局）
     */
    public static Dialog showSmartBottomDialog(Activity activity, View dlg_view) {

        // Behaves like showBottomDialog with both cancel options on, sharing the same slot and the
        // same refusal while a dialog is showing.
        if (dialog != null && dialog.isShowing()) {
            return null;
        }

        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }
        dialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                GlobalParams.SCREEN_WIDTH,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(dlg_view, lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * 自定义Dialog
     */
    public static Dialog showCustomDialog(Activity activity, View dlg_view) {
        // Returns null for a missing or finishing Activity; past this check the dialog is shown
        // without checking again.
        if(activity == null || activity.isFinishing()){
            return null;
        }
        dismissDialog(customDialog);
        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }
        // Example: SCREEN_WIDTH 1080 gives (int)(1080 * 7.0 / 8.0) = 945 pixels. The doubles keep
        // the fraction until the final cast, which truncates.
        int dlg_width = (int) (GlobalParams.SCREEN_WIDTH * 7.0 / 8.0);

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(dlg_view, lp);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
        return customDialog;
    }

    /**
     * 自定义Dialog
     */
    public static void showNewDialog(Activity activity, View dlg_view) {
        // Uses its own slot, so it can sit over a custom or bottom dialog; only the previous new
        // dialog is dismissed first.
        dismissDialog(newDialog);
        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }
        int dlg_width = (int) (GlobalParams.SCREEN_WIDTH * 7.0 / 8.0);

        newDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = newDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        newDialog.setContentView(dlg_view, lp);
        newDialog.setCancelable(true);
        newDialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            newDialog.show();
        }
    }

    /**
     * Nulls newDialog only after a real dismiss, following the same Activity checks as
     * closeDialog.
     */
    public static void closeNewDialog() {
        if (newDialog == null || !newDialog.isShowing()){
            return;
        }
        try {
            if (newDialog != null && newDialog.isShowing()) {
                Context baseContext = ((ContextWrapper) newDialog.getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (!(((Activity) baseContext).isFinishing()) && !(((Activity) baseContext).isDestroyed())) {
                        newDialog.dismiss();
                        newDialog = null;
                    }
                } else {
                    newDialog.dismiss();
                    newDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 自定义Dialog
     */
    public static void showCustomDialogWithCantCancel(Activity activity, View dlg_view) {
        dismissDialog(customDialog);

        // The width comes from ScreenUtils rather than GlobalParams, so it does not depend on
        // initScreenSize having run.
        int dlg_width = (int) (ScreenUtils.getScreenWidth() * 7.0 / 8.0);

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(dlg_view, lp);
        // The back key closes it, but taps outside do not.
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            customDialog.show();
        }
    }

    /**
     * Clears customDialog only after a real dismiss, so a dialog whose Activity is finishing keeps
     * its reference until the next custom-slot show or clearDialog.
     */
    public static void closeCustomDialog() {
        if (customDialog == null || !customDialog.isShowing()){
            return;
        }
        try {
            if (customDialog != null && customDialog.isShowing()) {
                Context baseContext = ((ContextWrapper) customDialog.getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (!(((Activity) baseContext).isFinishing()) && !(((Activity) baseContext).isDestroyed())) {
                        customDialog.dismiss();
                        customDialog = null;
                    }
                } else {
                    customDialog.dismiss();
                    customDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showFullDialog(Activity activity, View dlg_view) {
        // No width is calculated and no cancel options are set, so the content fills the window
        // and the theme and Dialog defaults decide how the back key and outside taps behave.
        dismissDialog(customDialog);

        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customDialog.setContentView(dlg_view, lp);

        if (!activity.isFinishing()) {
            customDialog.show();
        }
    }

    /**
     * Same layout and cancel settings as showCustomDialog, but it returns nothing and does not
     * reject a finishing Activity up front; only the show is skipped.
     */
    public static void showCancancelDialog(Activity activity, View dlg_view) {
        if(activity == null){
            return;
        }
        dismissDialog(customDialog);
        if (GlobalParams.SCREEN_WIDTH == 0) {
            GlobalParams.initScreenSize(activity);
        }
        int dlg_width = (int) (GlobalParams.SCREEN_WIDTH * 7.0 / 8.0);

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(dlg_view, lp);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            customDialog.show();
        }
    }

    public static void showStableDialog(Activity activity, View dlg_view) {
        if(activity == null){
            return;
        }
        dismissDialog(customDialog);
        int dlg_width = (int) (ScreenUtils.getScreenWidth() * 7.0 / 8.0);

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(dlg_view, lp);
        // Neither the back key nor outside taps close it, so it stays until closeCustomDialog,
        // another custom-slot show or the content view's own code removes it.
        customDialog.setCancelable(false);
        customDialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            customDialog.show();
        }
    }

    public static void showCommonDialog(Activity activity, View dlg_view,boolean isClose) {
        if(activity == null){
            return;
        }
        dismissDialog(customDialog);
        int dlg_width = (int) (ScreenUtils.getScreenWidth() * 7.0 / 8.0);

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(dlg_view, lp);
        // The back key is off, but isClose true also turns cancelable on through
        // setCanceledOnTouchOutside, so the back key then closes it as well.
        customDialog.setCancelable(false);
        customDialog.setCanceledOnTouchOutside(isClose);
        if (!activity.isFinishing()) {
            customDialog.show();
        }
    }

    /**
     * clear the top, custom and bottom dialog references
     */
    public static void clearDialog() {
        // Only nulls references; the dialogs themselves are not dismissed, and newDialog and
        // popView are left as they are.
        if (topDialog != null) {
            topDialog = null;
        }
        if (customDialog != null) {
            customDialog = null;
        }
        if (dialog != null) {
            dialog = null;
        }

    }

    /**
     * 在activity之外的就要设置window
     *
     */
    public static void showContextDialog(View view) {
        dismissDialog(customDialog);
        int dlg_width = (int) (ScreenUtils.getScreenWidth() * 7.0 / 8.0);

        // Built on the application context instead of an Activity, so the window needs an overlay
        // type to appear, and those types require the app to hold the overlay permission.
        customDialog = new Dialog(App.context, R.style.MyDialogStyle);
        Window window = customDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // A negative y moves the window up from centre. 20dp is 60 pixels on a density-3 screen,
        // so there the dialog sits 60 pixels above centre.
        int offsetPixel = -(int) CalendarUtil.dp2px(App.context, 20);
        lp.y=offsetPixel;
        window.setAttributes(lp);

        ViewGroup.LayoutParams mlp = new ViewGroup.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(view, mlp);
        customDialog.setCancelable(false);
        customDialog.setCanceledOnTouchOutside(false);
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from Android O onward; earlier
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            customDialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        } else {
            customDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // No finishing check is made here because no Activity is involved.
        customDialog.show();
    }



    public static Dialog showHomeDialog(Activity activity, View dlg_view) {
        // Shares the bottom slot, but unlike showBottomDialog it dismisses whatever bottom or home
        // dialog is showing there instead of refusing. It then centres a wrap-content dialog,
        // which is returned even when not shown.
        dismissDialog(dialog);
        dialog = new Dialog(activity, R.style.MyDialogStyle);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dlg_view, lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

}
