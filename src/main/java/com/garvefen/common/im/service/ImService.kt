/*
 * Declares the Retrofit endpoints for instant messaging, each returning LiveData of RequestResult
 * rather than a Call, so the Retrofit instance that creates it needs a call adapter that produces
 * LiveData. Paths have no leading slash, so Retrofit resolves them against the base URL. Path
 * values are substituted into the URL and encoded by Retrofit's default rules.
 */
package com.garvefen.common.im.service

import androidx.lifecycle.LiveData
import com.garvefen.common.im.bean.ChatTimeBean
import com.garvefen.common.im.bean.ConsultStateBean
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.ImGroupBean
import com.garvefen.common.im.bean.ImMemberInfo
import com.garvefen.common.im.bean.ImProjectInfoBean
import com.garvefen.common.network.model.RequestResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ImService {
    /**
     * Sends the given RequestBody unchanged as the POST payload, so the caller chooses its content
     * type and encoding.
     */
    @POST("api/sms/imFail/notify")
    fun uploadImError(@Body body: RequestBody): LiveData<RequestResult<Boolean>>

    @GET("new/api/customerDoctorGroup/{groupType}")
    fun getDoctorGroup(@Path("groupType") groupType: Int): LiveData<RequestResult<ImGroupBean>>

    /**
     * Looks up doctors by group id, unlike getFdt, which is keyed by group type.
     */
    @GET("new/api/doctorGroup/groupDoctorList/{groupId}")
    fun getDoctorFdt(@Path("groupId") groupId: String): LiveData<RequestResult<List<Doctor>>>

    //是否有客服通话的医生
    @GET("new/api/customer/im/chatStart")
    fun getCustomerServiceChatDoctor(): LiveData<RequestResult<Boolean>>

    //项目群是否有开始聊天标识
    @GET("new/api/customer/im/chatStart/byGroupId/{groupId}")
    fun getProjectChatStart(@Path("groupId") groupId: String): LiveData<RequestResult<Boolean>>

    @GET("new/api/customerDoctorGroup/doctorList/{groupType}")
    fun getFdt(@Path("groupType") groupType: Int): LiveData<RequestResult<List<Doctor>>>

    //客服是否在服务时间
    @GET("new/api/customer/im/chatTimes")
    fun getCustomerServiceTimes(): LiveData<RequestResult<ChatTimeBean>>

    //项目群信息
    @GET("new/api/customer/im/chatTimes/byGroupId/{groupId}")
    fun getProjectInfo(@Path("groupId") groupId: String): LiveData<RequestResult<ImProjectInfoBean>>

    /**
     * The two path values fill the URL in order, customer id first, then type. For example, ("m7",
     * 1) gives new/api/doctorGroup/doctorList/m7/1.
     */
    @GET("new/api/doctorGroup/doctorList/{customerId}/{type}")
    fun getDoctorByMemberId(
        @Path("customerId") customerId: String,
        @Path("type") type: Int
    ): LiveData<RequestResult<List<Doctor>>>

    @GET("new/api/doctor/{doctorId}")
    fun getDoctorInfo(@Path("doctorId") doctorId: String): LiveData<RequestResult<Doctor>>

    @GET("new/api/doctorGroup/chatEndStatus/{groupId}")
    fun getConsultState(@Path("groupId") groupId: String): LiveData<RequestResult<ConsultStateBean>>

    /**
     * POST with no body: the group id in the path is the only input the server receives.
     */
    @POST("new/api/doctorGroup/chatEnd/{groupId}")
    fun endConsult(@Path("groupId") groupId: String): LiveData<RequestResult<Boolean>>

    @GET("new/api/doctorGroup/project/chatEndStatus/{groupId}")
    fun getProjectConsultState(@Path("groupId") groupId: String): LiveData<RequestResult<ConsultStateBean>>

    @POST("new/api/doctorGroup/project/chatEnd/{groupId}")
    fun endProjectConsult(@Path("groupId") groupId: String): LiveData<RequestResult<Boolean>>

    //获取小家成员
    @GET("new/api/doctorGroup/customerList/{type}")
    fun getCustomerList(@Path("type") type: Int): LiveData<RequestResult<List<ImMemberInfo>>>

}
