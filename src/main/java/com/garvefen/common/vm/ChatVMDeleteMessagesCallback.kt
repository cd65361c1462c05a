/*
 * Reacts to the IM client's delete result for one message id: on success that message's row leaves
 * the view model's list, which is then republished, and errors change nothing.
 */
package com.garvefen.common.vm

import com.blankj.utilcode.util.LogUtils

import io.rong.imlib.RongIMClient

class ChatVMDeleteMessagesCallback(private val messageId: Int, private val vm: ChatVM) :
    RongIMClient.ResultCallback<Boolean>() {
    override fun onSuccess(isSuccess: Boolean?) {
        LogUtils.d("==========消息删除成功 message_id:$messageId")
        val findPositionByMessageId = vm.findPositionByMessageId(messageId)
        // A negative position means no row holds this id.
        if (findPositionByMessageId >= 0) {
            vm.listData.value!!.run {
                removeAt(findPositionByMessageId)
                vm.listData.postValueAndSuccess(this)
            }
        }
    }

    override fun onError(errorCode: RongIMClient.ErrorCode?) {}
}
