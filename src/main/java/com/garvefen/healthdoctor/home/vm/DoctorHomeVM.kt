/*
 * Holds the home screen's banner and greeting state. Each load method gets a fresh LiveData from
 * the lazily built repository and sets it as the source of a fixed SingleSourceLiveData, so
 * observers keep one object across reloads.
 */
package com.garvefen.healthdoctor.home.vm

import androidx.lifecycle.ViewModel
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.home.bean.Banner
import com.garvefen.healthdoctor.home.bean.GreetingsGetData
import com.garvefen.healthdoctor.home.repository.HomeRepository

class DoctorHomeVM : ViewModel() {
    private val mRepository: HomeRepository by lazy { HomeRepository() }


   val greetingsGetData = SingleSourceLiveData<Resource<GreetingsGetData>>()
    /**
     * 首页轮播
     */
    var banners = SingleSourceLiveData<Resource<List<Banner>>>()

    fun loadBanners() {
        // Banners are always requested for position 4, and getBanners_2 reaches this same call.
        banners.setSource(mRepository.getBanners(4))
    }
    fun getBanners_2() = loadBanners()

    //首页问候语
    fun getGreetingsGet() {
        greetingsGetData.setSource(mRepository.getGreetingsGet())
    }
}
