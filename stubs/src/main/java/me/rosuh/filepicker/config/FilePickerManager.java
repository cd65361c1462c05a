// Replacement for the AndroidFilePicker library's FilePickerManager (me.rosuh.filepicker, not
// served): picks files through the system document picker via FilePickerActivity, which keeps
// the picked paths here for obtainData().
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import me.rosuh.filepicker.FilePickerActivity;

public class FilePickerManager {

    private static final List<String> dataList = new ArrayList<>();

    private final Activity activity;
    private final Fragment fragment;
    private boolean singleChoice = false;

    private FilePickerManager(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static FilePickerManager from(Activity activity) {
        return new FilePickerManager(activity, null);
    }

    public static FilePickerManager from(Fragment fragment) {
        return new FilePickerManager(null, fragment);
    }

    public FilePickerManager enableSingleChoice() {
        singleChoice = true;
        return this;
    }

    /** Starts the picker; the caller's onActivityResult gets requestCode, then obtainData() has the paths. */
    public void forResult(int requestCode) {
        if (fragment != null) {
            Intent intent = new Intent(fragment.requireContext(), FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_SINGLE_CHOICE, singleChoice);
            fragment.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(activity, FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_SINGLE_CHOICE, singleChoice);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** The paths of the last pick, local copies of what the picker returned. */
    public static List<String> obtainData() {
        return new ArrayList<>(dataList);
    }

    /** Called by FilePickerActivity with the paths it picked. */
    public static void saveData(List<String> paths) {
        dataList.clear();
        dataList.addAll(paths);
    }
}
