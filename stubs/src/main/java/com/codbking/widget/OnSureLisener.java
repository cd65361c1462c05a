// Replacement for the PickTime library's confirm listener (com.codbking.widget, not served).
package com.codbking.widget;

import java.util.Date;

public interface OnSureLisener {

    void onSure(Date date);
}
