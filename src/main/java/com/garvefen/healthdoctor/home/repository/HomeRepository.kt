/*
 * Exposes home-screen network requests as LiveData of Resource. Each public method wraps one
 * HomeService call in an anonymous NetworkOnlyResource, whose createCall supplies the call, and
 * asLiveData turns it into the observable result. A new resource object is built on every call, so
 * callers never share one result stream.
 */
package com.garvefen.healthdoctor.home.repository

import androidx.lifecycle.LiveData
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.home.bean.Banner
import com.garvefen.healthdoctor.home.bean.GreetingsGetData
import com.garvefen.healthdoctor.home.service.HomeService

class HomeRepository {

    /**
     * Created once per repository by the shared client manager, and both methods send their
     * requests through it.
     */
    var homeService: HomeService = HttpClientManager.instance.createService(HomeService::class.java)

    fun getBanners(displayPosition: Int): LiveData<Resource<List<Banner>>> {
        return object :
            NetworkOnlyResource<List<Banner>, RequestResult<List<Banner>>>() {

            override fun createCall(): LiveData<RequestResult<List<Banner>>> {
                return homeService.getBanners(displayPosition)
            }
        }.asLiveData()
    }

    fun getGreetingsGet(): LiveData<Resource<GreetingsGetData>> {
        return object :
            NetworkOnlyResource<GreetingsGetData, RequestResult<GreetingsGetData>>() {
            override fun createCall(): LiveData<RequestResult<GreetingsGetData>> {
                return homeService.getGreetingsGet()
            }
        }.asLiveData()
    }
}
