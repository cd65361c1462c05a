package com.garvefen.common.vm

import com.garvefen.common.bean.Material
import com.garvefen.common.upload.UploadCallback

import java.io.File

class ChatVMSendImageMessageUploadCallback(private val vm: ChatVM, private val file: File) :
    UploadCallback {
    override fun uploadProcess(percent: Float) {
    }

    /**
     * Progress is ignored; only a successful upload sends a chat message, and a failed one is
     * handled as ChatVM's other uploads are.
     */
    override fun uploadFinish(isSuccess: Boolean, material: Material?) {
        if (isSuccess) {
            // Throws if a successful upload reports no material or no file_url.
            vm.sendMsg(material!!.file_url!!, "image", file.absolutePath)
        } else {
            vm.uploadFailed()
        }
    }
}
