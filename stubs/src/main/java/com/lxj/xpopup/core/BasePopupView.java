// Replacement for com.lxj.xpopup.core.BasePopupView (XPopup library, not served here).
// A full-window layer over the activity: shown in a translucent Dialog, or (view mode) added to the
// activity's decor view. The subclass's layout (getImplLayoutId) is inflated once, then onCreate() runs.
// The layer is a LifecycleOwner: resumed while shown, destroyed on dismiss when isDestroyOnDismiss is
// set, or when the activity is destroyed.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lxj.xpopup.util.XPopupUtils;

import kotlinx.android.extensions.LayoutContainer;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePopupView extends FrameLayout implements LifecycleOwner, LayoutContainer {

    /** Lets popups use the layout's synthetic views (kotlinx.android.synthetic.main.*), found under this view. */
    @Override
    public View getContainerView() {
        return this;
    }

    public PopupInfo popupInfo;
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private boolean created = false;
    private boolean showing = false;
    private Dialog dialog;
    private Runnable dismissWithRunnable;
    private LifecycleEventObserver hostObserver;

    public BasePopupView(@NonNull Context context) {
        super(context);
        setClickable(true);
    }

    /** The layout of the popup's content. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** The view the content is put into; subclasses with a container return it. */
    protected ViewGroup getPopupContentParent() {
        return this;
    }

    /** Runs once, after the content is inflated. */
    protected void onCreate() {
    }

    protected void onDestroy() {
    }

    protected void beforeDismiss() {
    }

    protected void onDismiss() {
    }

    protected void doAfterDismiss() {
    }

    /** Fixed width or height of the content in px; 0 keeps the layout's own. */
    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    /** Upper bounds of the content in px; 0 means no bound. */
    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return XPopupUtils.getWindowHeight(getContext());
    }

    /** Simple class names of fragments this popup adds to the activity; they are removed on destroy. */
    protected List<String> getInternalFragmentNames() {
        return new ArrayList<>();
    }

    /** Places the frame (the root's child) once laid out; attached popups move it next to their anchor. */
    protected void onFrameLaidOut(View frame) {
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /** The inflated content. */
    protected View getContentView() {
        ViewGroup parent = getPopupContentParent();
        return parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
    }

    /** The root's child: the container of the content, or the content itself. */
    private View getFrameView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void createOnce() {
        if (created) return;
        created = true;
        if (popupInfo == null) popupInfo = new PopupInfo();
        ViewGroup parent = getPopupContentParent();
        if (getImplLayoutId() != 0) {
            View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), parent, false);
            parent.addView(content);
        }
        View content = getContentView();
        if (content != null) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (getPopupWidth() > 0) lp.width = getPopupWidth();
            if (getPopupHeight() > 0) lp.height = getPopupHeight();
            content.setLayoutParams(lp);
        }
        View frame = getFrameView();
        if (frame != null) frame.setClickable(true);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        onCreate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getFrameView();
        if (content == null) return;
        int maxW = getMaxWidth();
        int maxH = getMaxHeight();
        boolean tooWide = maxW > 0 && content.getMeasuredWidth() > maxW;
        boolean tooHigh = maxH > 0 && content.getMeasuredHeight() > maxH;
        if (tooWide || tooHigh) {
            int w = tooWide ? maxW : content.getMeasuredWidth();
            int h = tooHigh ? maxH : content.getMeasuredHeight();
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View frame = getFrameView();
        if (frame != null) onFrameLaidOut(frame);
    }

    public BasePopupView show() {
        // Shown from a worker thread (e.g. after a download), the popup is attached on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return this;
        }
        if (showing) return this;
        Activity activity = findActivity(getContext());
        if (activity == null || activity.isFinishing()) return this;
        createOnce();
        showing = true;
        setBackgroundColor(popupInfo.hasShadowBg ? Color.parseColor("#7F000000") : Color.TRANSPARENT);
        if (popupInfo.isViewMode) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setFocusableInTouchMode(true);
            requestFocus();
        } else {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setCancelable(false);
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.show();
        }
        if (activity instanceof LifecycleOwner && hostObserver == null) {
            hostObserver = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    if (showing) removeFromWindow();
                    destroy();
                }
            };
            ((LifecycleOwner) activity).getLifecycle().addObserver(hostObserver);
        }
        if (lifecycleRegistry.getCurrentState() != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        return this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (popupInfo != null && popupInfo.isViewMode && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) onBackPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected void onBackPressed() {
        if (popupInfo.dismissOnBackPressed) dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the content are taken by the (clickable) frame, so these are outside it.
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo != null && popupInfo.dismissOnTouchOutside) {
            dismiss();
        }
        return true;
    }

    public boolean isShow() {
        return showing;
    }

    public void dismiss() {
        if (!showing) return;
        beforeDismiss();
        removeFromWindow();
        onDismiss();
        doAfterDismiss();
        Runnable after = dismissWithRunnable;
        dismissWithRunnable = null;
        if (after != null) after.run();
        if (popupInfo.isDestroyOnDismiss) destroy();
    }

    /** Dismisses, then runs the block (at once when the popup is not showing). */
    public void dismissWith(Runnable runnable) {
        if (!showing) {
            if (runnable != null) runnable.run();
            return;
        }
        dismissWithRunnable = runnable;
        dismiss();
    }

    private void removeFromWindow() {
        showing = false;
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        if (dialog != null) {
            dialog.setContentView(new View(getContext()));
            dialog.dismiss();
            dialog = null;
        } else if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void destroy() {
        if (!created || lifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED) return;
        onDestroy();
        Activity activity = findActivity(getContext());
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            List<String> names = getInternalFragmentNames();
            if (names != null && !names.isEmpty() && !fm.isStateSaved()) {
                androidx.fragment.app.FragmentTransaction tx = fm.beginTransaction();
                for (Fragment f : fm.getFragments()) {
                    if (names.contains(f.getClass().getSimpleName())) tx.remove(f);
                }
                tx.commitAllowingStateLoss();
            }
        }
        if (activity instanceof LifecycleOwner && hostObserver != null) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(hostObserver);
            hostObserver = null;
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
