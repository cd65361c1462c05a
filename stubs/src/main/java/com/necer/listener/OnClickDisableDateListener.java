// Replacement for the NCalendar library's disabled-date listener (com.necer, not served).
package com.necer.listener;

import org.joda.time.LocalDate;

public interface OnClickDisableDateListener {

    /** Called when a date outside the calendar's range is tapped. */
    void onClickDisableDate(LocalDate date);
}
