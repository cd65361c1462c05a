// Replacement for the NCalendar library's MonthCalendar (com.necer, not served): a month grid
// drawn on a plain View. A horizontal fling pages between months, a tap checks or unchecks a
// date, and the listeners hear about both.
package com.necer.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.necer.enumeration.MultipleNumModel;
import com.necer.enumeration.SelectedModel;
import com.necer.listener.OnCalendarMultipleChangedListener;
import com.necer.listener.OnClickDisableDateListener;
import com.necer.painter.CalendarPainter;
import com.necer.utils.CalendarUtil;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike NCalendar's MonthCalendar, a ViewPager whose months slide under a swipe, this stub is one
 * plain View that redraws in place. A fling at least as wide as it is tall jumps straight to the
 * next or previous month, and nothing animates.
 */
public class MonthCalendar extends View {

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;
    private static final LocalDate START_DATE = new LocalDate(1901, 1, 1);
    private static final LocalDate END_DATE = new LocalDate(2099, 12, 31);

    private LocalDate pageMonth = new LocalDate().withDayOfMonth(1);
    private final List<LocalDate> checkedDates = new ArrayList<>();
    private SelectedModel selectedModel = SelectedModel.SINGLE_SELECTED;
    private int multipleNum = Integer.MAX_VALUE;
    private MultipleNumModel multipleNumModel = MultipleNumModel.FULL_CLEAR;
    private CalendarPainter calendarPainter;
    private OnCalendarMultipleChangedListener onCalendarMultipleChangedListener;
    private OnClickDisableDateListener onClickDisableDateListener;
    private final GestureDetector gestureDetector;
    private final RectF cell = new RectF();

    public MonthCalendar(Context context) {
        this(context, null);
    }

    public MonthCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendarPainter = new DefaultPainter(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                toMonth(pageMonth.plusMonths(velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setMultipleNum(int multipleNum, MultipleNumModel multipleNumModel) {
        this.multipleNum = multipleNum;
        this.multipleNumModel = multipleNumModel;
    }

    public void setSelectedMode(SelectedModel selectedModel) {
        this.selectedModel = selectedModel;
    }

    public CalendarPainter getCalendarPainter() {
        return calendarPainter;
    }

    public void setCalendarPainter(CalendarPainter calendarPainter) {
        this.calendarPainter = calendarPainter;
        invalidate();
    }

    /** The listener hears the shown month at once, then every change. */
    public void setOnCalendarMultipleChangedListener(OnCalendarMultipleChangedListener listener) {
        this.onCalendarMultipleChangedListener = listener;
        notifyChanged();
    }

    public void setOnClickDisableDateListener(OnClickDisableDateListener listener) {
        this.onClickDisableDateListener = listener;
    }

    private LocalDate firstCellDate() {
        // Weeks start on Sunday: joda numbers Monday 1 to Sunday 7.
        return pageMonth.minusDays(pageMonth.getDayOfWeek() % 7);
    }

    private boolean isEnabled(LocalDate date) {
        return !date.isBefore(START_DATE) && !date.isAfter(END_DATE);
    }

    private void toMonth(LocalDate month) {
        LocalDate first = month.withDayOfMonth(1);
        if (first.isBefore(START_DATE.withDayOfMonth(1)) || first.isAfter(END_DATE.withDayOfMonth(1))) {
            return;
        }
        pageMonth = first;
        invalidate();
        notifyChanged();
    }

    private void onTap(float x, float y) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        int column = Math.min(COLUMNS - 1, (int) (x / cellWidth));
        int row = Math.min(ROWS - 1, (int) (y / cellHeight));
        LocalDate date = firstCellDate().plusDays(row * COLUMNS + column);
        if (!isEnabled(date)) {
            if (onClickDisableDateListener != null) {
                onClickDisableDateListener.onClickDisableDate(date);
            }
            return;
        }
        if (selectedModel == SelectedModel.MULTIPLE) {
            if (checkedDates.contains(date)) {
                checkedDates.remove(date);
            } else {
                if (checkedDates.size() >= multipleNum && multipleNumModel == MultipleNumModel.FULL_CLEAR) {
                    checkedDates.clear();
                }
                checkedDates.add(date);
            }
        } else {
            checkedDates.clear();
            checkedDates.add(date);
        }
        if (date.getMonthOfYear() != pageMonth.getMonthOfYear() || date.getYear() != pageMonth.getYear()) {
            pageMonth = date.withDayOfMonth(1);
        }
        invalidate();
        notifyChanged();
    }

    private void notifyChanged() {
        if (onCalendarMultipleChangedListener == null) {
            return;
        }
        List<LocalDate> currPagerChecked = new ArrayList<>();
        for (LocalDate date : checkedDates) {
            if (date.getYear() == pageMonth.getYear() && date.getMonthOfYear() == pageMonth.getMonthOfYear()) {
                currPagerChecked.add(date);
            }
        }
        onCalendarMultipleChangedListener.onCalendarChange(this, pageMonth.getYear(), pageMonth.getMonthOfYear(),
                currPagerChecked, new ArrayList<>(checkedDates));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : (int) CalendarUtil.dp2px(getContext(), 50) * ROWS;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        LocalDate date = firstCellDate();
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                cell.set(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);
                boolean currentMonth = date.getMonthOfYear() == pageMonth.getMonthOfYear();
                calendarPainter.onDrawDay(canvas, cell, date, currentMonth, isEnabled(date), checkedDates);
                date = date.plusDays(1);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Day number in the cell's centre; checked dates on a filled circle, today in blue. */
    private static class DefaultPainter implements CalendarPainter {
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DefaultPainter(Context context) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(CalendarUtil.dp2px(context, 15));
            circlePaint.setColor(Color.parseColor("#538EFF"));
        }

        @Override
        public void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean currentMonth, boolean enabled,
                              List<LocalDate> checkedDates) {
            boolean checked = checkedDates.contains(date);
            if (checked) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) * 0.4f, circlePaint);
            }
            if (checked) {
                textPaint.setColor(Color.WHITE);
            } else if (!enabled) {
                textPaint.setColor(Color.LTGRAY);
            } else if (date.equals(new LocalDate())) {
                textPaint.setColor(Color.parseColor("#538EFF"));
            } else {
                textPaint.setColor(currentMonth ? Color.BLACK : Color.GRAY);
            }
            float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(date.getDayOfMonth()), rect.centerX(), baseline, textPaint);
        }
    }
}
