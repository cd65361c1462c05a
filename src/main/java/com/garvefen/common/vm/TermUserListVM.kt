package com.garvefen.common.vm

import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import com.garvefen.common.global.PinyinUtils

/**
 * The members of a project term. As an object, TermActivity, the roster and the group-send
 * chooser share one list, so a member checked in the chooser is checked in that shared list.
 */
object TermUserListVM : ViewModel() {
    //项目会员列表
    val projectDoctorTermCustomerData = StateLiveData<ArrayList<User>>()

    fun getProjectDoctorTermCustomer(termId: Long) {
        projectDoctorTermCustomerData.launchAndSmartPost {
            val data = "project/doctor/term/customer".http()
                .params("term_id" to termId)
                .post<HttpResult<ArrayList<User>>>().await()?.data
            // the screens' letter index expects each member's initial and members of one letter
            // next to each other
            data?.forEach { user ->
                user.index_letter = PinyinUtils.getPinyinFirstLetter(user.getFriendDisplayName())?.toUpperCase()
            }
            data?.sortWith(compareBy { it.index_letter })
            data
        }
    }
}
