/*
 * Bottom sheet for picking two dates on a month calendar drawn by LigaturePainter, with the
 * current picks kept in selectList. Each calendar change replaces selectList with every checked
 * date and updates the month header. Confirm closes the sheet only when exactly two dates are
 * held.
 */
package com.garvefen.common.widget

import android.content.Context
import android.view.Gravity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.core.BottomPopupView
import com.necer.enumeration.MultipleNumModel
import com.necer.enumeration.SelectedModel
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import kotlinx.android.synthetic.main.popup_calendar.view.*
import org.joda.time.LocalDate

class CalendarPop(context: Context) : BottomPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_calendar
    }

    /**
     * Cleared and refilled on every change, so it holds the checked dates from all months, not
     * only from the visible one (currList).
     */
    var selectList = arrayListOf<LocalDate>()
    override fun onCreate() {
        super.onCreate()
        tvClose.click {
            dismiss()
        }
        // At most two dates can be checked.
        monthCalendar.setMultipleNum(2, MultipleNumModel.FULL_CLEAR)
        monthCalendar.calendarPainter = LigaturePainter(context)
        monthCalendar.setSelectedMode(SelectedModel.MULTIPLE)
        monthCalendar.setOnCalendarMultipleChangedListener { _, year, month, currList, totalCheckedDateList ->
            selectList.clear()
            selectList.addAll(totalCheckedDateList)
            LogUtils.json(currList)
            tvCurrMonth.text = "${year}年${month}月"
        }
        monthCalendar.setOnClickDisableDateListener { }
        tvConfirm.click {
            // Both the check-in and the check-out date must be chosen
            if (selectList.size != 2) {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("请选择入住日期和离店日期")
                return@click
            }
            dismiss()
        }
    }
}
