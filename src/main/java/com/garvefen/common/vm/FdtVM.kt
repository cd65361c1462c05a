/*
 * Each request method passes the repository's LiveData to setSource on one of three fields, which
 * screens observe for the team doctors, a doctor's details or a project group's info. The
 * repository is built lazily on the first request.
 */
package com.garvefen.common.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.im.repositories.ImServiceManagerRepository
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.model.Resource

/**
 * 服务团队（fdt）：团队医生列表、医生详情、项目群信息
 */
class FdtVM(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the team doctors of the latest getFdt call; the cast in getFdt gives it the
     * MutableList type.
     */
    val fdtData = SingleSourceLiveData<Resource<MutableList<Doctor>>>()
    val doctorLiveData = SingleSourceLiveData<Resource<Doctor>>()
    val projectInfoLiveData = SingleSourceLiveData<Resource<ImProjectInfoBean>>()

    /**
     * Created on the first request, not with the view model.
     */
    private val mRepository by lazy { ImServiceManagerRepository() }

    /**
     * 团队医生：客服群(isService)为0，医生群为1；customerId不为空时取该会员的团队
     */
    @Suppress("UNCHECKED_CAST")
    fun getFdt(isService: Boolean, customerId: String? = null) {
        // Gson gives the list as an ArrayList
        fdtData.setSource(
            mRepository.getFdt(if (isService) 0 else 1, customerId) as LiveData<Resource<MutableList<Doctor>>>
        )
    }

    fun getDoctorInfo(doctorId: String) {
        doctorLiveData.setSource(mRepository.getDoctorInfo(doctorId))
    }

    fun getProjectInfo(groupId: String) {
        projectInfoLiveData.setSource(mRepository.getProjectInfo(groupId))
    }
}
