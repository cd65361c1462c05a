// Replacement for the ImageSelector library's ISNav (com.yuyh.library.imgsel, not served): opens
// ISListActivity for a result; the picked image paths come back in the Intent extra "result".
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

/**
 * A single shared instance turns an ISListConfig into ISListActivity extras, passing on only
 * multiSelect, maxNum, needCamera and title.
 */
public class ISNav {

    private static final ISNav instance = new ISNav();

    public static ISNav getInstance() {
        return instance;
    }

    public void toListActivity(Activity activity, ISListConfig config, int requestCode) {
        activity.startActivityForResult(intent(activity, config), requestCode);
    }

    public void toListActivity(Fragment fragment, ISListConfig config, int requestCode) {
        fragment.startActivityForResult(intent(fragment.requireContext(), config), requestCode);
    }

    private Intent intent(Context context, ISListConfig config) {
        return new Intent(context, ISListActivity.class)
                .putExtra(ISListActivity.EXTRA_MULTI_SELECT, config.multiSelect)
                .putExtra(ISListActivity.EXTRA_MAX_NUM, config.maxNum)
                .putExtra(ISListActivity.EXTRA_NEED_CAMERA, config.needCamera)
                .putExtra(ISListActivity.EXTRA_TITLE, config.title);
    }
}
