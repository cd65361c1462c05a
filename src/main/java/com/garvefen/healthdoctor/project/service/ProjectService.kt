/*
 * Declares the Retrofit endpoints for the treatment-course feature: a paged course list posted as
 * a request body, and a customer lookup by IM group id placed in the URL path. Both endpoints
 * return LiveData of RequestResult.
 */
package com.garvefen.healthdoctor.project.service

import androidx.lifecycle.LiveData

import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.project.bean.CustomerInfoBean
import com.garvefen.healthdoctor.project.bean.ProjectNetBean

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ProjectService {

    /**
     * 获取疗程列表
     */
    @POST("new/api/doctorProject/pageList")
    fun getProjectList(@Body requestBody: RequestBody): LiveData<RequestResult<ProjectNetBean>>

    /**
     * 查询客户信息
     */
    @GET("new/api/doctorProject/customer/{imGroupId}")
    fun getCustomerInfo(@Path("imGroupId")imGroupId: String):LiveData<RequestResult<CustomerInfoBean>>


}
