/*
 * Exposes course-list and customer-info results to the UI. Each call builds its request parameters
 * and points a long-lived SingleSourceLiveData field at new repository LiveData.
 */
package com.garvefen.healthdoctor.project.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.project.bean.CustomerInfoBean
import com.garvefen.healthdoctor.project.bean.ProjectNetBean
import com.garvefen.healthdoctor.project.repositories.ProjectRepository

class ProjectViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created on first access, so the repository is only built once a request is made.
     */
    private val mRepository by lazy { ProjectRepository() }

    val projectListLiveData = SingleSourceLiveData<Resource<ProjectNetBean>>()
    val customerInfoLiveData = SingleSourceLiveData<Resource<CustomerInfoBean>>()
    /**
     * 获取疗程列表
     */
    fun getProjectList(page: Int, pageSize: Int) {
        // For page 1 and pageSize 10 the map becomes {page=1, pageSize=10} before it is turned
        // into the request body.
        val paramsMap = hashMapOf<String, Any?>()
        paramsMap["page"] = page
        paramsMap["pageSize"] = pageSize
        projectListLiveData.setSource(
            mRepository.getProjectList(RetrofitUtil.createJsonRequest(paramsMap))
        )
    }

    /**
     * 查询客户信息
     */
    fun getCustomerInfo(imGroupId: String){
        customerInfoLiveData.setSource(mRepository.getCustomerInfo(imGroupId))
    }
}
