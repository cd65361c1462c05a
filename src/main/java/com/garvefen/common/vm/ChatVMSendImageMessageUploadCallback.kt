package com.garvefen.common.vm

import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.bean.Material
import com.garvefen.common.upload.UploadCallback

import java.io.File

class ChatVMSendImageMessageUploadCallback(private val vm: ChatVM, private val file: File) :
    UploadCallback {
    override fun uploadProcess(percent: Float) {
    }

    /**
     * Progress is ignored; only a successful upload sends a chat message. A failed one clears the
     * uploading flag, says so and reloads the history, which drops the sending row.
     */
    override fun uploadFinish(isSuccess: Boolean, material: Material?) {
        if (isSuccess) {
            // Throws if a successful upload reports no material or no file_url.
            vm.sendMsg(material!!.file_url!!, "image", file.absolutePath)
        } else {
            vm.getUploadingData().postValueAndSuccess(false)
            ToastUtils.make().setGravity(Gravity.TOP, 0, 100).show("发送失败")
            vm.loadHistoryMessages(true)
        }
    }
}
