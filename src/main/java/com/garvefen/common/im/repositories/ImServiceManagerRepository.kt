/*
 * Wraps each remote instant-messaging query or action in a resource that a caller observes as
 * LiveData. Every public method builds an anonymous NetworkOnlyResource, overrides createCall to
 * return the matching ImService call, and returns the result of asLiveData(), which hands the raw
 * RequestResult over to the base resource so it can be exposed as Resource. The methods share no
 * state except imService and can be called in any order. Each call builds a new resource object,
 * so callers decide how often a request is made.
 */
package com.garvefen.common.im.repositories

import androidx.lifecycle.LiveData
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.ConsultStateBean
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.ImGroupBean
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.im.service.ImService
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.repositories.BaseCxRepository

class ImServiceManagerRepository : BaseCxRepository() {
    /**
     * Built once per repository instance from HttpClientManager's shared instance. All methods
     * read this field when createCall runs, so a replacement service assigned later is used by
     * later calls.
     */
    var imService = HttpClientManager.instance.createService(ImService::class.java)


    /**
     * groupType is written into the URL path as is, so getDoctorGroup(1) targets
     * new/api/customerDoctorGroup/1 and getDoctorGroup(0) targets new/api/customerDoctorGroup/0.
     */
    fun getDoctorGroup(groupType: Int): LiveData<Resource<ImGroupBean>> {
        return object :
            NetworkOnlyResource<ImGroupBean, RequestResult<ImGroupBean>>() {
            override fun createCall(): LiveData<RequestResult<ImGroupBean>> {
                return imService.getDoctorGroup(groupType)
            }
        }.asLiveData()
    }

    //获取在线客服开始服务时间
    fun getCustomerServiceTimes(): LiveData<Resource<ChatTimeBean>> {
        return object :
            NetworkOnlyResource<ChatTimeBean, RequestResult<ChatTimeBean>>() {
            /**
             * Takes no arguments, so every call asks the same endpoint and the returned resource
             * depends only on the server's answer.
             */
            override fun createCall(): LiveData<RequestResult<ChatTimeBean>> {
                return imService.getCustomerServiceTimes()
            }
        }.asLiveData()
    }

    //是否有客服通话的医生
    fun getCustomerServiceChatDoctor(): LiveData<Resource<Boolean>> {
        return object :
            NetworkOnlyResource<Boolean, RequestResult<Boolean>>() {
            override fun createCall(): LiveData<RequestResult<Boolean>> {
                return imService.getCustomerServiceChatDoctor()
            }
        }.asLiveData()
    }

    //项目群是否有开始聊天标识
    fun getProjectChatStart(groupId: String): LiveData<Resource<Boolean>> {
        return object :
            NetworkOnlyResource<Boolean, RequestResult<Boolean>>() {
            override fun createCall(): LiveData<RequestResult<Boolean>> {
                return imService.getProjectChatStart(groupId)
            }
        }.asLiveData()
    }

    /**
     * Returns a doctor list from one of two endpoints, chosen by memberId, but both land in the
     * same Resource<List<Doctor>> type, so callers need not know which one answered.
     */
    fun getFdt(groupType: Int, memberId: String?): LiveData<Resource<List<Doctor>>> {
        return object :
            NetworkOnlyResource<List<Doctor>, RequestResult<List<Doctor>>>() {
            override fun createCall(): LiveData<RequestResult<List<Doctor>>> {
                // A null or empty memberId falls back to the group-type list: getFdt(1, null) or
                // getFdt(1, "") calls new/api/customerDoctorGroup/doctorList/1, while getFdt(1,
                // "m7") calls new/api/doctorGroup/doctorList/m7/1. The else branch can pass
                // memberId as non-null because isNullOrEmpty already ruled out null.
                return if (memberId.isNullOrEmpty()) imService.getFdt(
                    groupType
                ) else imService.getDoctorByMemberId(memberId, groupType)

            }
        }.asLiveData()
    }

    fun getDoctorInfo(doctorId: String): LiveData<Resource<Doctor>> {
        return object :
            NetworkOnlyResource<Doctor, RequestResult<Doctor>>() {
            override fun createCall(): LiveData<RequestResult<Doctor>> {
                return imService.getDoctorInfo(doctorId)
            }
        }.asLiveData()
    }

    /**
     * The service method behind this reads the chatTimes/byGroupId path and parses it as
     * ImProjectInfoBean, not as ChatTimeBean.
     */
    fun getProjectInfo(groupId: String): LiveData<Resource<ImProjectInfoBean>> {
        return object :
            NetworkOnlyResource<ImProjectInfoBean, RequestResult<ImProjectInfoBean>>() {
            override fun createCall(): LiveData<RequestResult<ImProjectInfoBean>> {
                return imService.getProjectInfo(groupId)
            }
        }.asLiveData()
    }

    fun getConsultState(groupId: String): LiveData<Resource<ConsultStateBean>> {
        return object :
            NetworkOnlyResource<ConsultStateBean, RequestResult<ConsultStateBean>>() {
            override fun createCall(): LiveData<RequestResult<ConsultStateBean>> {
                return imService.getConsultState(groupId)
            }
        }.asLiveData()
    }

    /**
     * Ends a group consultation through a POST with only the group id in the path, and the Boolean
     * result comes back through the same Resource wrapper as the queries.
     */
    fun endConsult(groupId: String): LiveData<Resource<Boolean>> {
        return object :
            NetworkOnlyResource<Boolean, RequestResult<Boolean>>() {
            override fun createCall(): LiveData<RequestResult<Boolean>> {
                return imService.endConsult(groupId)
            }
        }.asLiveData()
    }

    /**
     * Project-group counterpart of getConsultState, using the project/chatEndStatus path but the
     * same ConsultStateBean type.
     */
    fun getProjectConsultState(groupId: String): LiveData<Resource<ConsultStateBean>> {
        return object :
            NetworkOnlyResource<ConsultStateBean, RequestResult<ConsultStateBean>>() {
            override fun createCall(): LiveData<RequestResult<ConsultStateBean>> {
                return imService.getProjectConsultState(groupId)
            }
        }.asLiveData()
    }

    /**
     * Project-group counterpart of endConsult, posting to the project/chatEnd path.
     */
    fun endProjectConsult(groupId: String): LiveData<Resource<Boolean>> {
        return object :
            NetworkOnlyResource<Boolean, RequestResult<Boolean>>() {
            override fun createCall(): LiveData<RequestResult<Boolean>> {
                return imService.endProjectConsult(groupId)
            }
        }.asLiveData()
    }

    /**
     * type goes into the path unchanged, so getCustomerList(2) requests
     * new/api/doctorGroup/customerList/2.
     */
    fun getCustomerList(type: Int): LiveData<Resource<List<ImMemberInfo>>> {
        return object :
            NetworkOnlyResource<List<ImMemberInfo>, RequestResult<List<ImMemberInfo>>>() {
            override fun createCall(): LiveData<RequestResult<List<ImMemberInfo>>> {
                return imService.getCustomerList(type)
            }
        }.asLiveData()
    }

}
