/*
 * Shows the consultation summary for one appointment: it observes the summary list in
 * AppointOrderVM, picks the entry written by the logged-in doctor, and fills the summary text,
 * time label and play button. The load is started only after the observer is attached, so the
 * result is always delivered to it.
 */
package com.garvefen.healthdoctor.act

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.util.MMediaPlayer
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.AppointOrderVM

class ShowSummaryActivity : TitleBarActivity() {


    override fun getBodyLayout(): Int = R.layout.activity_show_summary


    override fun initData() {

    }

    private lateinit var appointOrderVM: AppointOrderVM


    override fun initView() {
        super.initView()
        titleBar().setup(title = "咨询小结")
        appointOrderVM = getVM()
        // The list may hold summaries from several doctors; only the one whose doctor_id equals
        // the current user's doctor_id is shown.
        appointOrderVM.summaryData.observe(this) {

            var data = it.find { it.doctor_id == AppVm.user.value?.doctor_id }
            // This is set before the null check, so when no matching summary exists the text view
            // is cleared to an empty string.
            this@ShowSummaryActivity.findViewById<ShapeTextView>(R.id.tvSummary).text = data?.summary_text ?: ""
            if (data == null) return@observe
            val tvTime = findViewById<TextView>(R.id.tvTime)

            // The label starts at 00:00 over the formatted total length, and a null duration is
            // formatted as 0 seconds.
            tvTime.text = "00:00/${TimeUtil.formatSecond(data.summary_audio_duration ?: 0)}"

            // Tapping play with an empty or null audio path does nothing. Otherwise the seek bar,
            // play icon and time label are handed to the player together with the audio path.
            findViewById<ImageView>(R.id.ivPlay).click {
                if (TextUtils.isEmpty(data.summary_audio)) {
                    return@click
                }

                MMediaPlayer.init(
                    findViewById(R.id.seekBar),
                    findViewById(R.id.ivPlay),
                    findViewById(R.id.tvTime)
                ).btnClick(data.summary_audio ?: "")

            }
        }
        // A missing appoint_id extra is sent as 0.
        appointOrderVM.getSummaryData(intent.getLongExtra("appoint_id", 0))
    }


}
