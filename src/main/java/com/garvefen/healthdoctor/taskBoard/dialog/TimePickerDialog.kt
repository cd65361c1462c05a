/*
 * Bottom sheet holding a year-month-day wheel that reports one chosen day to OnTimeSelectListener.
 * onCreate wires the buttons, builds the WheelTime on the timepicker layout, limits it to the span
 * from 1 January 2010 to the current moment, and positions it with setTime. On submit, the wheel's
 * text is parsed back to a Date, cut to midnight, and passed on together with its yyyy-MM-dd form.
 */
package com.garvefen.healthdoctor.taskBoard.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.view.WheelTime
import com.blankj.utilcode.util.TimeUtils
import com.lxj.xpopup.core.BottomPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.healthdoctor.R
import java.util.Calendar

class TimePickerDialog(
    mContext: Context,
    var listener: OnTimeSelectListener
) : BottomPopupView(mContext) {


    /**
     * When this is null, setTime starts the wheels at the current time.
     */
    private var date: Calendar? = null

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_time_picker
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tvTitle).text = "事项创建事件"
        findViewById<Button>(R.id.btnCancel).click2 {
            dismiss()
        }
        findViewById<Button>(R.id.btnSubmit).click2 {

            // getTime returns the wheel's text in WheelTime.dateFormat, so parsing it with the
            // same format turns it back into a Date.
            var date = WheelTime.dateFormat.parse(wheelTime.getTime())
            val calendar = Calendar.getInstance()
            calendar.time = date
            // The hour, minute and second wheels are hidden, so those fields are zeroed to make
            // the result the start of the chosen day.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            val longTime = calendar.timeInMillis
            listener.selectTime(longTime, TimeUtils.date2String(date, "yyyy-MM-dd"))
            dismiss()
        }

        // The six flags show the year, month and day wheels and hide hour, minute and second.
        wheelTime = WheelTime(
            findViewById<View>(R.id.timepicker) as LinearLayout,
            booleanArrayOf(true, true, true, false, false, false),
            Gravity.CENTER, 18
        )
        wheelTime.setLunarCalendar(false) // 默认是阳历
        // 设置起止日
        var startDate = Calendar.getInstance()
        // Sets 2010, month 0 (January), day 1, 00:00:00 as the earliest selectable day, while
        // endDate stays at the current moment.
        startDate[2010 , 0, 1, 0, 0] = 0
        var endDate = Calendar.getInstance()
        wheelTime.setRangDate(startDate, endDate)
        setTime()
        wheelTime.setCyclic(false)
        wheelTime.setLineSpacingMultiplier(1.6f) // 设置间距倍数
        wheelTime.isCenterLabel(true)
    }

    /**
     * Assigned in onCreate before setTime and the submit handler use it.
     */
    lateinit var wheelTime: WheelTime


    private fun setTime() {
        var year: Int
        var month: Int
        var day: Int
        var hours: Int
        var minute: Int
        var seconds: Int
        val calendar: Calendar = Calendar.getInstance()
        if (date == null) {
            calendar.setTimeInMillis(System.currentTimeMillis())
            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH]
            day = calendar[Calendar.DAY_OF_MONTH]
            hours = calendar[Calendar.HOUR_OF_DAY]
            minute = calendar[Calendar.MINUTE]
            seconds = calendar[Calendar.SECOND]
        } else {
            year = date!!.get(Calendar.YEAR)
            month = date!!.get(Calendar.MONTH)
            day = date!!.get(Calendar.DAY_OF_MONTH)
            hours = date!!.get(Calendar.HOUR_OF_DAY)
            minute = date!!.get(Calendar.MINUTE)
            seconds = date!!.get(Calendar.SECOND)
        }
        wheelTime.setPicker(year, month, day, hours, minute, seconds)
    }

    interface OnTimeSelectListener {
        fun selectTime(time: Long, dataString: String)
    }
}
