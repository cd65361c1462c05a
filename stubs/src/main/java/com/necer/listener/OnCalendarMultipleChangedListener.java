// Replacement for the NCalendar library's multiple-selection listener (com.necer, not served).
package com.necer.listener;

import com.necer.calendar.MonthCalendar;

import org.joda.time.LocalDate;

import java.util.List;

public interface OnCalendarMultipleChangedListener {

    /**
     * Called when the shown month or the checked dates change.
     *
     * @param month            1 to 12
     * @param currPagerChecked the checked dates that lie in the shown month
     * @param totalChecked     all checked dates
     */
    void onCalendarChange(MonthCalendar calendar, int year, int month, List<LocalDate> currPagerChecked,
                          List<LocalDate> totalChecked);
}
