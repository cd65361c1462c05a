// Replacement for the NCalendar library's CalendarPainter (com.necer, not served).
package com.necer.painter;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.joda.time.LocalDate;

import java.util.List;

/** Draws the day cells of a MonthCalendar. */
public interface CalendarPainter {

    /**
     * Draws one day cell.
     *
     * @param rect         the cell's bounds
     * @param currentMonth false for the leading and trailing days of the neighbouring months
     * @param enabled      false for dates outside the calendar's range (taps on them go to the
     *                     disabled-date listener)
     * @param checkedDates all checked dates, in the order they were picked
     */
    void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean currentMonth, boolean enabled,
                   List<LocalDate> checkedDates);
}
