/*
 * Fetches project data over the network and exposes each result as LiveData of Resource. Each
 * method wraps one ProjectService call in an anonymous NetworkOnlyResource whose createCall
 * supplies the request, then returns its asLiveData result for callers to observe.
 */
package com.garvefen.healthdoctor.project.repositories

import androidx.lifecycle.LiveData
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.project.bean.CustomerInfoBean
import com.garvefen.healthdoctor.project.bean.ProjectNetBean
import com.garvefen.healthdoctor.project.service.ProjectService
import okhttp3.RequestBody

class ProjectRepository {
    /**
     * Built from HttpClientManager when the repository is created and shared by both request
     * methods.
     */
    var mService: ProjectService =
        HttpClientManager.instance.createService(ProjectService::class.java)

    fun getProjectList(requestBody: RequestBody): LiveData<Resource<ProjectNetBean>> {
        return object :
            NetworkOnlyResource<ProjectNetBean, RequestResult<ProjectNetBean>>() {
            override fun createCall(): LiveData<RequestResult<ProjectNetBean>> {
                return mService.getProjectList(requestBody)
            }
        }.asLiveData()
    }

    /**
     * Requests customer details for the given IM group identifier, which goes to the service
     * unchanged.
     */
    fun getCustomerInfo(imGroupId: String): LiveData<Resource<CustomerInfoBean>> {
        return object :
            NetworkOnlyResource<CustomerInfoBean, RequestResult<CustomerInfoBean>>() {
            override fun createCall(): LiveData<RequestResult<CustomerInfoBean>> {
                return mService.getCustomerInfo(imGroupId)
            }
        }.asLiveData()
    }

}
