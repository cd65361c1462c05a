// Replacement for the NCalendar library's MultipleNumModel (com.necer, not served).
package com.necer.enumeration;

/** What a multiple-selection calendar does when a pick goes past its limit. */
public enum MultipleNumModel {
    /** Clears all checked dates and keeps only the new pick. */
    FULL_CLEAR
}
