// Replacement for com.qmuiteam.qmui.arch.QMUIFragment (QMUI arch module, not served here; the rest of
// QMUI is the served com.qmuiteam:qmui). A fragment whose view comes from onCreateView() and that pages
// through the back stack of its host QMUIFragmentActivity: startFragment pushes, popBackStack pops (and
// finishes the activity when nothing is left), onBackPressed pops.
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public abstract class QMUIFragment extends Fragment {

    protected abstract View onCreateView();

    protected void onViewCreated(@NonNull View rootView) {
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return onCreateView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(view);
    }

    /** Shows the fragment in place of this one, on the host activity's back stack. */
    public void startFragment(QMUIFragment fragment) {
        Activity activity = getActivity();
        if (activity instanceof QMUIFragmentActivity) {
            ((QMUIFragmentActivity) activity).startFragment(fragment);
        }
    }

    /** Goes back one page; leaves the activity when this is its first page. */
    public void popBackStack() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }

    /** The back key, or a title bar's back button. */
    protected void onBackPressed() {
        popBackStack();
    }

    void dispatchBackPressed() {
        onBackPressed();
    }
}
