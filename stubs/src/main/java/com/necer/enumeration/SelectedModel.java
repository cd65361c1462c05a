// Replacement for the NCalendar library's SelectedModel (com.necer, not served).
package com.necer.enumeration;

/** How taps check dates on the calendar. */
public enum SelectedModel {
    /** One checked date at a time (the calendar's default). */
    SINGLE_SELECTED,
    /** Several checked dates, up to the calendar's multiple number. */
    MULTIPLE
}
