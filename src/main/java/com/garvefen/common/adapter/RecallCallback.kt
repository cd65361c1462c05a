/*
 * First step of a recall. When a Message reaches onSuccess, this asks RongIMClient to recall it
 * with the extra string and hands the result to RecallSuccessCallback. An error shows a failure
 * toast.
 */
package com.garvefen.common.adapter

import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

class RecallCallback(private val extraInfo: String, private val adapter: ChatAdapter, private val targetId: String) : RongIMClient.ResultCallback<Message>() {

    override fun onSuccess(p: Message) {
        RongIMClient.getInstance().recallMessage(
            p,
            extraInfo,
            RecallSuccessCallback(p, adapter, targetId)
        )
    }

    override fun onError(p0: RongIMClient.ErrorCode?) {
        ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("撤回失败")
    }
}
