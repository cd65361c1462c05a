// Replacement for the Android-PickerView library's WheelTime (com.bigkoo.pickerview, not served):
// puts a plain NumberPicker into the given LinearLayout for each of year, month, day, hour,
// minute and second that `type` switches on, keeps each wheel inside the range given by
// setRangDate, and reads the picked time back as text in dateFormat. Only the solar calendar is
// drawn.
package com.bigkoo.pickerview.view;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WheelTime {

    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};

    private final NumberPicker[] wheels = new NumberPicker[6];
    private final TextView[] labels = new TextView[6];
    /** Year, month (1 to 12), day, hour, minute, second. */
    private final int[] values = new int[6];
    private int[] start = {1900, 1, 1, 0, 0, 0};
    private int[] end = {2100, 12, 31, 23, 59, 59};
    private boolean lunarCalendar;
    private float lineSpacingMultiplier = 1f;

    public WheelTime(LinearLayout view, boolean[] type, int gravity, int textSize) {
        view.setGravity(gravity);
        Calendar now = Calendar.getInstance();
        setValues(now);
        for (int i = 0; i < 6; i++) {
            if (!type[i]) {
                continue;
            }
            final int field = i;
            NumberPicker wheel = new NumberPicker(view.getContext());
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (Build.VERSION.SDK_INT >= 29) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                        view.getResources().getDisplayMetrics()));
            }
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> {
                values[field] = newVal;
                updateWheels();
            });
            view.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView label = new TextView(view.getContext());
            label.setText(LABELS[i]);
            label.setTextSize(textSize);
            label.setVisibility(View.GONE);
            view.addView(label);
            wheels[i] = wheel;
            labels[i] = label;
        }
        updateWheels();
    }

    /** month is zero-based, as Calendar keeps it. */
    public void setPicker(int year, int month, int day, int h, int m, int s) {
        values[0] = year;
        values[1] = month + 1;
        values[2] = day;
        values[3] = h;
        values[4] = m;
        values[5] = s;
        clampToRange();
        updateWheels();
    }

    public void setRangDate(Calendar startDate, Calendar endDate) {
        start = fields(startDate);
        end = fields(endDate);
        clampToRange();
        updateWheels();
    }

    /** Kept for the caller; only the solar calendar is drawn. */
    public void setLunarCalendar(boolean lunarCalendar) {
        this.lunarCalendar = lunarCalendar;
    }

    public void setCyclic(boolean cyclic) {
        for (NumberPicker wheel : wheels) {
            if (wheel != null) {
                wheel.setWrapSelectorWheel(cyclic);
            }
        }
    }

    /** Kept for the caller; NumberPicker spaces its rows itself. */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }

    /** true shows each wheel's unit once beside it; false writes it after every value. */
    public void isCenterLabel(boolean isCenterLabel) {
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) {
                continue;
            }
            final String unit = LABELS[i];
            labels[i].setVisibility(isCenterLabel ? View.VISIBLE : View.GONE);
            wheels[i].setFormatter(isCenterLabel ? null : value -> value + unit);
        }
    }

    /** The picked time as text in dateFormat. */
    public String getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(values[0], values[1] - 1, values[2], values[3], values[4], values[5]);
        return dateFormat.format(calendar.getTime());
    }

    private void setValues(Calendar calendar) {
        System.arraycopy(fields(calendar), 0, values, 0, 6);
    }

    private static int[] fields(Calendar calendar) {
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
    }

    /** A time before the range's start becomes the start, one after its end becomes the end. */
    private void clampToRange() {
        if (compare(values, start) < 0) {
            System.arraycopy(start, 0, values, 0, 6);
        } else if (compare(values, end) > 0) {
            System.arraycopy(end, 0, values, 0, 6);
        }
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 6; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    /**
     * Narrows each field to the range: a field is bounded by the range's start (end) only while
     * every larger field sits on the start (end).
     */
    private void updateWheels() {
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int min = i == 0 ? start[0] : (i == 1 || i == 2 ? 1 : 0);
            int max;
            switch (i) {
                case 0:
                    max = end[0];
                    break;
                case 1:
                    max = 12;
                    break;
                case 2:
                    Calendar month = Calendar.getInstance();
                    month.clear();
                    month.set(values[0], values[1] - 1, 1);
                    max = month.getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case 3:
                    max = 23;
                    break;
                default:
                    max = 59;
            }
            if (atStart) {
                min = Math.max(min, start[i]);
            }
            if (atEnd) {
                max = Math.min(max, end[i]);
            }
            values[i] = Math.max(min, Math.min(max, values[i]));
            if (wheels[i] != null) {
                wheels[i].setMinValue(min);
                wheels[i].setMaxValue(max);
                wheels[i].setValue(values[i]);
            }
            atStart = atStart && values[i] == start[i];
            atEnd = atEnd && values[i] == end[i];
        }
    }
}
