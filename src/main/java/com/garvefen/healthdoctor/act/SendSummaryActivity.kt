/*
 * Collects a consultation summary as typed text, a recorded voice clip, or both, and submits it
 * for an appointment. The send action either submits the text directly or first uploads the
 * recording. The upload's resulting URL, observed in initData, then triggers the submission along
 * with the clip's length in seconds. Recorder callbacks drive the progress bar, the elapsed-time
 * label and the switch between recording and playback controls. recordFile is the shared state
 * that decides which send path runs.
 */
package com.garvefen.healthdoctor.act

import android.text.TextUtils
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.record.AmrAudioRecorder
import com.garvefen.common.util.MDialog
import com.garvefen.common.util.MMediaPlayer
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.UploadMaterialVM
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.vm.AppointOrderVM
import kotlinx.android.synthetic.main.activity_send_summary.*
import java.io.File

class SendSummaryActivity : TitleBarActivity() {
   /**
    * Read from the launching intent's extras and copied into every submission map, together with
    * doctor_id and appoint_id.
    */
   var id:Long=0
   var doctor_id:Long=0//医生id
   private var appoint_id:Long=0
   val amrRecordInstance = AmrAudioRecorder.getInstance()
    /**
     * Set only when the recorder reports completion and cleared by the delete dialog; while
     * non-null, sending uploads the audio first.
     */
    var recordFile: File? = null

    private lateinit var materialVM: UploadMaterialVM
    private lateinit var appointOrderVM: AppointOrderVM

    override fun getBodyLayout(): Int {
        return R.layout.activity_send_summary
    }

    override fun initView() {
        super.initView()
        // A missing extra leaves the value at 0.
        appoint_id=intent.getLongExtra("appoint_id",0)
        doctor_id=intent.getLongExtra("doctor_id",0)
        id=intent.getLongExtra("id",0)
        materialVM = getVM(UploadMaterialVM::class.java)
        appointOrderVM = getVM(AppointOrderVM::class.java)

        titleBar().setup(title = "咨询小结", rightText = "发送")

        titleBar().rightTextView().click {
            // A summary needs either non-empty text or a finished recording; with neither, only a
            // toast is shown and nothing is sent.
            if(TextUtils.isEmpty(etSuggest.text.toString()) && recordFile==null){
                ToastUtils.showShort("请录入小结")
            }else{
                if(recordFile!=null){
                    // The upload's result comes back through uploadFileUrl, whose observer in
                    // initData builds and sends the submission.
                    materialVM.uploadFile(recordFile!!,false)
                }else{
                    val maps by lazy {
                        HashMap<String, Any>()
                    }
                    maps["appoint_id"] =appoint_id
                    maps["doctor_id"] =doctor_id
                    maps["id"] = id
                    maps["summary_text"] = etSuggest.text.toString()
                    // On the text-only path the audio fields go out blank and the duration as 0.
                    maps["summary_audio"] = ""
                    maps["summary_audio_duration"] =0
                    appointOrderVM.sendSummaryComplete(maps)
                }
            }
        }

        ivRecord.click {
            if(amrRecordInstance==null)return@click
            // Microphone and storage permissions are requested on every tap, and the record toggle
            // below runs only once they are granted.
            PermissionUtils.permission("MICROPHONE","STORAGE")
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        //获取了权限
                        if(amrRecordInstance.isRecoding){
                            ivRecord.load(R.mipmap.icon_record)
                            amrRecordInstance.stopRecord()
                            ivDel.visible()
                            ivPlay.visible()
                            seekBar.visible()
                            progressBar.gone()
                        }else{
                            // An existing finished recording is replaced only after the user
                            // confirms in the dialog; cancelling leaves it untouched.
                            if(recordFile!=null){
                                 MDialog.tip(
                                    this@SendSummaryActivity, "重新录制将删除当前已完成的录音，您确定是否重录？", "取消", "确定",
                                     object : MDialog.MDialogCallBack {
                                         override fun onOk() {
                                            amrRecordInstance.startRecord(300)
                                            ivRecord.load(R.mipmap.icon_record_stop)
                                            ivPlay.gone()
                                            seekBar.gone()
                                            progressBar.visible()
                                        }

                                         override fun onCancel() {
                                        }

                                         override fun onLeft() {
                                        }
                                    })
                            }else{
                                amrRecordInstance.startRecord(300)
                                ivRecord.load(R.mipmap.icon_record_stop)
                                ivPlay.gone()
                                seekBar.gone()
                                progressBar.visible()
                            }

                        }
                    }
                    override fun onDenied() {
                        ToastUtils.showShort("录音权限获取失败，无法使用录音功能")
                    }
                })
                .request()
        }

        amrRecordInstance.setRecordListener(object : AmrAudioRecorder.Callback {
            override fun onVoiceDb(db: Double) {
            }

            override fun onSecondChange(duration: Int) {
                // The reported duration is divided by 1000 with integer division, so 65400 becomes
                // 65. The progress bar stores this seconds value, which is later sent as the audio
                // duration.
                var sec= duration/1000
                progressBar.progress=sec
                tvTime.text= TimeUtil.formatSecond(sec) + "/" + "05:00"
            }

            override fun onCompletion(success: Boolean?) {
                // View updates are skipped once the activity is finishing; the recorder's current
                // path becomes the file to upload.
                if (!isFinishing) {
                    recordFile = File(amrRecordInstance.path)
                    ivRecord.load(R.mipmap.icon_record)
                    ivDel.visible()
                    ivPlay.visible()
                    seekBar.visible()
                    progressBar.gone()
                }
            }

        })

        ivDel.click {
            MDialog.tip(
                this@SendSummaryActivity, "重新录制将删除当前已完成的录音，您确定是否重录？", "取消", "确定",
                object : MDialog.MDialogCallBack {
                    override fun onOk() {
                        // The file reference is cleared and the playback controls are hidden, so
                        // the next send goes down the text-only path.
                        recordFile=null
                        ivDel.gone()
                        ivPlay.gone()
                        seekBar.gone()
                    }

                    override fun onCancel() {
                    }
                    override fun onLeft() {
                    }
                })
        }

        ivPlay.click {
            // A new player bound to seekBar, ivPlay and tvTime is built on each tap and plays from
            // the recorder's path.
            val player = MMediaPlayer.init(seekBar, ivPlay,tvTime)
            player.btnClick(amrRecordInstance.path?:"")
        }
    }

    override fun initData() {
        // Each emitted upload URL produces one submission that carries the current text alongside
        // the audio URL.
        materialVM.uploadFileUrl.observe(this, Observer {
            val maps by lazy {
                HashMap<String, Any>()
            }
            maps["appoint_id"] =appoint_id
            maps["doctor_id"] =doctor_id
            maps["id"] = id
            maps["summary_text"] = if(TextUtils.isEmpty(etSuggest.text.toString()))"" else etSuggest.text.toString()
            maps["summary_audio"] = it
            // This is the whole-second count last written by onSecondChange.
            maps["summary_audio_duration"] =progressBar.progress
            // The earlier state of summaryComplete is reset before the new request is sent.
            appointOrderVM.summaryComplete.clearState()
            appointOrderVM.sendSummaryComplete(maps)
        })

        appointOrderVM.summaryComplete.state.observe(this, Observer {
            // Only Success is acted on; any other state leaves the screen open so the user can try
            // again.
            if(it==StateLiveData.State.Success){
                ToastUtils.showShort("提交成功")
                finish()
            }

        })
    }

    override fun onDestroy() {
        // The listener is removed before stopping, so no recorder callback reaches this activity's
        // views after it is destroyed.
        if (amrRecordInstance != null) {
            amrRecordInstance.removeRecordListener()
            amrRecordInstance.stopRecord()
        }
        super.onDestroy()
    }
}
