// Replacement for com.qmuiteam.qmui.arch.QMUIFragmentActivity (QMUI arch module, not served here).
// An activity started by intentOf(...) shows the named fragment (with the given arguments) in a full
// container; QMUIFragment.startFragment pages within it, and the back key goes to the shown fragment.
// Activities not started by intentOf lay themselves out as usual.
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class QMUIFragmentActivity extends AppCompatActivity {
    private static final String TAG = "QMUIFragmentActivity";
    static final String ARG_FRAGMENT = "qmui_arch_fragment_class";
    static final String ARG_FRAGMENT_ARGS = "qmui_arch_fragment_args";
    /** The id of the fragment container (outside the ranges aapt gives out, so it meets no resource id). */
    private static final int CONTAINER_ID = 0x0f0a0001;

    public static Intent intentOf(Context context, Class<? extends QMUIFragmentActivity> activityClass,
                                  Class<? extends Fragment> firstFragment, @Nullable Bundle fragmentArgs) {
        return intentOf(context, activityClass, firstFragment.getName(), fragmentArgs);
    }

    public static Intent intentOf(Context context, Class<? extends QMUIFragmentActivity> activityClass,
                                  Class<? extends Fragment> firstFragment) {
        return intentOf(context, activityClass, firstFragment, null);
    }

    public static Intent intentOf(Context context, Class<? extends QMUIFragmentActivity> activityClass,
                                  String firstFragmentClassName, @Nullable Bundle fragmentArgs) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(ARG_FRAGMENT, firstFragmentClassName);
        if (fragmentArgs != null) intent.putExtra(ARG_FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    public static Intent intentOf(Context context, Class<? extends QMUIFragmentActivity> activityClass,
                                  String firstFragmentClassName) {
        return intentOf(context, activityClass, firstFragmentClassName, null);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentClass = getIntent().getStringExtra(ARG_FRAGMENT);
        if (fragmentClass == null) return;
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState != null) return;
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(fragmentClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot create fragment " + fragmentClass, e);
            finish();
            return;
        }
        fragment.setArguments(getIntent().getBundleExtra(ARG_FRAGMENT_ARGS));
        getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment, fragmentClass).commit();
    }

    /** Shows the fragment in place of the current one and puts the change on the back stack. */
    public void startFragment(QMUIFragment fragment) {
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Nullable
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(CONTAINER_ID);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof QMUIFragment) {
            ((QMUIFragment) current).dispatchBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
