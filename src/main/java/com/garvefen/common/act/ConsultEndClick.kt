/*
 * Click handler for ending a project consultation. It opens a warning dialog whose callback asks
 * imServiceModel to end the consult for the chat's groupId.
 */
package com.garvefen.common.act

import android.view.View

/**
 * 项目群医生端“完结服务”按钮：确认后结束本次项目咨询，结果由 endProjectConsultLiveData 处理。
 */
internal class ConsultEndClick(
    private val act: ChatActivity
) : (View) -> Unit {
    override fun invoke(it: View) {
        act.showWarningDialog("完结咨询", "确定完结本次服务") {
            act.imServiceModel.endProjectConsult(act.chatVM.groupId)
        }
    }
}
