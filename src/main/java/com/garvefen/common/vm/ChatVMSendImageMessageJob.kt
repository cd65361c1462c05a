/*
 * Sends a batch of local images as chat messages: each path is added to the view model's shared
 * list as a pending row and published, then compressed, and the compressed files are uploaded with
 * a callback that turns each finished upload into a message.
 */
package com.garvefen.common.vm

import com.google.gson.GsonBuilder
import com.garvefen.common.App
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.upload.FileUploadManager

import io.rong.imlib.model.Message

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.sendImageMessageJob(paths: List<String>, vm: ChatVM, tId: String) {
    // Each image is shown as "sending" and compressed before the next one is handled
    paths.map { p ->
        val list = vm.listData.value
        ChatMsg.make(
            local_url = p,
            target_id = tId,
            user_id = vm.user.realId!!,
            content = GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(
                ExtraInfo(
                    from_user = vm.user,
                    content_type = "image"
                )
            )
        ).apply {
            sent_status = Message.SentStatus.SENDING
            list?.add(this)
        }.let {
            vm.listData.postValueAndSuccess(list!!)
        }
        // map is eager, so every image is compressed before the first upload in forEach starts.
        vm.compressImageAsync(p).await()
    }.forEach { file ->
        file.run {
            // Files over 1,048,576 bytes set the uploading flag first.
            if (length() > 1024 * 1024) {
                vm.uploadingData.postValueAndSuccess(true)
            }
            FileUploadManager.getInstance(App.context)
                .putObject("chat", this, ChatVMSendImageMessageUploadCallback(vm, this))
        }
    }
}
