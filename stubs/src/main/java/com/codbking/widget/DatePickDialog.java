// Replacement for the PickTime library's DatePickDialog (com.codbking.widget, not served): a
// bottom dialog with year, month, day, hour and minute wheels (plain NumberPickers), a title, a
// line showing the picked time in messageFormat, and cancel/confirm; confirm hands the Date to
// onSureLisener, every wheel change hands it to onChangeLisener.
package com.codbking.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.codbking.widget.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The DateType given to setType is stored but never read, so this stub always shows year, month,
 * day, hour and minute wheels, whereas the library chooses which wheels to show from the DateType.
 */
public class DatePickDialog extends Dialog {

    private int yearLimt = 10;
    private CharSequence title = "";
    private DateType type = DateType.TYPE_YMDHM;
    private String messageFormat = "yyyy-MM-dd HH:mm";
    private OnChangeLisener onChangeLisener;
    private OnSureLisener onSureLisener;
    private final Calendar calendar = Calendar.getInstance();
    private TextView messageView;
    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;
    private NumberPicker hourWheel;
    private NumberPicker minuteWheel;

    public DatePickDialog(Context context) {
        super(context);
    }

    /** The year wheel runs from this many years before the current one to as many after it. */
    public void setYearLimt(int yearLimt) {
        this.yearLimt = yearLimt;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public DateType getType() {
        return type;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public OnChangeLisener getOnChangeLisener() {
        return onChangeLisener;
    }

    public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
        this.onChangeLisener = onChangeLisener;
    }

    public OnSureLisener getOnSureLisener() {
        return onSureLisener;
    }

    public void setOnSureLisener(OnSureLisener onSureLisener) {
        this.onSureLisener = onSureLisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = text("取消", Color.GRAY);
        TextView titleView = text(title, Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        TextView sure = text("确定", Color.parseColor("#538EFF"));
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(sure);
        root.addView(bar);

        messageView = text("", Color.DKGRAY);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        LinearLayout wheels = new LinearLayout(getContext());
        int year = calendar.get(Calendar.YEAR);
        yearWheel = wheel(wheels, year - yearLimt, year + yearLimt, year);
        monthWheel = wheel(wheels, 1, 12, calendar.get(Calendar.MONTH) + 1);
        dayWheel = wheel(wheels, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        hourWheel = wheel(wheels, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        minuteWheel = wheel(wheels, 0, 59, calendar.get(Calendar.MINUTE));
        root.addView(wheels);

        cancel.setOnClickListener(v -> dismiss());
        sure.setOnClickListener(v -> {
            dismiss();
            if (onSureLisener != null) {
                onSureLisener.onSure(calendar.getTime());
            }
        });

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        showMessage();
    }

    private void onWheelChanged() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, yearWheel.getValue());
        calendar.set(Calendar.MONTH, monthWheel.getValue() - 1);
        // The day wheel follows the length of the picked month.
        dayWheel.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getValue());
        calendar.set(Calendar.MINUTE, minuteWheel.getValue());
        showMessage();
        if (onChangeLisener != null) {
            onChangeLisener.onChanged(calendar.getTime());
        }
    }

    private void showMessage() {
        messageView.setText(new SimpleDateFormat(messageFormat, Locale.getDefault()).format(calendar.getTime()));
    }

    private NumberPicker wheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged());
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    private TextView text(CharSequence text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(color);
        int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
