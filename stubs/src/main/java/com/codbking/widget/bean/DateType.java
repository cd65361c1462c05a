// Replacement for the PickTime library's DateType (com.codbking.widget, not served).
package com.codbking.widget.bean;

/** Which wheels DatePickDialog shows. */
public enum DateType {
    /** Year, month, day, hour and minute. */
    TYPE_YMDHM
}
