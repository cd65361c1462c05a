/*
 * Declares the home module's two Retrofit endpoints. Both return LiveData directly, so the client
 * needs a call adapter that produces LiveData.
 */
package com.garvefen.healthdoctor.home.service

import androidx.lifecycle.LiveData
import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.home.bean.Banner
import com.garvefen.healthdoctor.home.bean.GreetingsGetData
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 首页模块对应的service
 */
interface HomeService {

    /**
     * The displayPosition goes in a form-encoded body, for example displayPosition=4.
     */
    @FormUrlEncoded
    @POST("api/banner/list_v1_4")
    fun getBanners(@Field("displayPosition") displayPosition: Int): LiveData<RequestResult<List<Banner>>>

    @GET("api/greetings/doctor/get")
    fun getGreetingsGet():LiveData<RequestResult<GreetingsGetData>>
}
