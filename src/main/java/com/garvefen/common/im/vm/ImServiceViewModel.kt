/*
 * Holds one SingleSourceLiveData per IM query or action so a screen can observe the results across
 * configuration changes. Each trigger method asks the repository for a new resource and passes it
 * to setSource on the matching field. Nothing else links the methods, so they can be called in any
 * order and any number of times. Each call hands over a new source.
 */
package com.garvefen.common.im.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.ConsultStateBean
import com.garvefen.common.im.bean.ImGroupBean
import com.garvefen.common.im.repositories.ImServiceManagerRepository
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.model.Resource

class ImServiceViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Filled by getDoctorGroup, with group type 1.
     */
    val groupDoctorLiveData =
        SingleSourceLiveData<Resource<ImGroupBean>>()
    /**
     * Filled by getServiceGroup from the same endpoint as groupDoctorLiveData but with group type
     * 0, so the two groups are observed separately.
     */
    val serviceGroupLiveData =
        SingleSourceLiveData<Resource<ImGroupBean>>()
    val customerServiceTimesData = SingleSourceLiveData<Resource<ChatTimeBean>>()
    val customerServiceChatStartData = SingleSourceLiveData<Resource<Boolean>>()
    val projectChatStartLiveData = SingleSourceLiveData<Resource<Boolean>>()
    val consultStateLiveData =
        SingleSourceLiveData<Resource<ConsultStateBean>>()
    val projectConsultStateLiveData =
        SingleSourceLiveData<Resource<ConsultStateBean>>()
    val endConsultLiveData =
        SingleSourceLiveData<Resource<Boolean>>()
    val endProjectConsultLiveData =
        SingleSourceLiveData<Resource<Boolean>>()
    /**
     * Created on the first trigger call, not when the ViewModel is constructed, and then shared by
     * every later call.
     */
    private val mRepository by lazy { ImServiceManagerRepository() }
    /**
     * Passes the fixed group type 1 to the repository, so the request URL ends in
     * customerDoctorGroup/1.
     */
    fun getDoctorGroup() {
        groupDoctorLiveData.setSource(mRepository.getDoctorGroup(1))
    }

    /**
     * Passes the fixed group type 0, so the request URL ends in customerDoctorGroup/0.
     */
    fun getServiceGroup() {
        serviceGroupLiveData.setSource(mRepository.getDoctorGroup(0))
    }

    fun getCustomerServiceTimes() {
        customerServiceTimesData.setSource(mRepository.getCustomerServiceTimes())
    }

    fun getCustomerServiceChatStart() {
        customerServiceChatStartData.setSource(mRepository.getCustomerServiceChatDoctor())
    }

    fun getProjectChatStart(groupId: String) {
        projectChatStartLiveData.setSource(mRepository.getProjectChatStart(groupId))
    }

    /**
     * The Boolean result of ending the consultation lands in endConsultLiveData. Nothing here
     * refreshes consultStateLiveData, so the caller must call getConsultState again to see the new
     * state.
     */
    fun endConsult(groupId: String) {
        endConsultLiveData.setSource(mRepository.endConsult(groupId))
    }

    fun getConsultState(groupId: String) {
        consultStateLiveData.setSource(mRepository.getConsultState(groupId))
    }

    fun endProjectConsult(groupId: String) {
        endProjectConsultLiveData.setSource(mRepository.endProjectConsult(groupId))
    }

    fun getProjectConsultState(groupId: String) {
        projectConsultStateLiveData.setSource(mRepository.getProjectConsultState(groupId))
    }
}
