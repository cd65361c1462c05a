package com.garvefen.healthdoctor.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.bean.User
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.common.im.repositories.ImServiceManagerRepository
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.model.Resource

/**
 * Declared as an object, so one instance and its LiveData values are shared process-wide and
 * outlive any single screen.
 */
object DoctorVM : ViewModel() {
    private val mRepository by lazy { ImServiceManagerRepository() }

    val unreadGroupData = StateLiveData<Int>()

    /**
     * 获取的所有会诊列表
     */
    val memberSimpleList = SingleSourceLiveData<Resource<List<ImMemberInfo>>>()

    /**
     * 获取的所有随访列表
     */
    val memberServiceSimpleList = SingleSourceLiveData<Resource<List<ImMemberInfo>>>()

    /**
     * 随访未读总数
     */
    val unreadServiceData = StateLiveData<Int>()

    val filterMembers = StateLiveData<ArrayList<User>>()

    fun init(owner: LifecycleOwner) {
        // Both unread counters start at 0 on each init call.
        unreadGroupData.value = 0
        unreadServiceData.value = 0
    }

    fun getAllMemberSimpleCst() {
        // Type 0 fills the follow-up list; type 1 below fills the consultation list.
        val liveData = mRepository.getCustomerList(0)
        memberServiceSimpleList.setSource(liveData)
    }

    fun getAllMembers() {
        val liveData = mRepository.getCustomerList(1)
        memberSimpleList.setSource(liveData)
    }

}
