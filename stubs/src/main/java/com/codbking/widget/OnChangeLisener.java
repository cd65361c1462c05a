// Replacement for the PickTime library's change listener (com.codbking.widget, not served).
package com.codbking.widget;

import java.util.Date;

public interface OnChangeLisener {

    void onChanged(Date date);
}
