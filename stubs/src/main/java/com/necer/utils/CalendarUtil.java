// Replacement for the NCalendar library's CalendarUtil (com.necer, not served): only dp2px, which
// the project's screens call.
package com.necer.utils;

import android.content.Context;
import android.util.TypedValue;

public class CalendarUtil {

    /** Converts dp to pixels with the display metrics of the given context. */
    public static float dp2px(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
