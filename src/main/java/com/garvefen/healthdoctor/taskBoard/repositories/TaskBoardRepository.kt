/*
 * Wraps each TaskBoardService endpoint so callers get LiveData of Resource instead of the raw
 * RequestResult. Every method builds an anonymous NetworkOnlyResource whose createCall passes its
 * argument unchanged to the service method of the same name. The method then returns that object's
 * asLiveData(). The service is created once per repository through HttpClientManager and can be
 * replaced with setTBService. Each createCall reads the field at the moment it runs.
 */
package com.garvefen.healthdoctor.taskBoard.repositories

import androidx.lifecycle.LiveData
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.repositories.BaseCxRepository
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.LeaveWordBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterStatisticsBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.TaskNote
import com.garvefen.healthdoctor.taskBoard.service.TaskBoardService
import okhttp3.RequestBody

class TaskBoardRepository : BaseCxRepository() {
    /**
     * Created eagerly in the repository's constructor, so HttpClientManager.instance must be
     * usable whenever a repository is built.
     */
    private var tBService: TaskBoardService = HttpClientManager.instance
        .createService(TaskBoardService::class.java)

    fun getTBService(): TaskBoardService {
        return tBService
    }

    /**
     * Replaces the service for later requests: createCall reads tBService when it is invoked, so
     * any call created after this swap goes to the new service.
     */
    fun setTBService(tBService: TaskBoardService) {
        this.tBService = tBService
    }

    /**
     * Each method builds a new resource object per call, and the repository caches nothing between
     * calls.
     */
    fun getCustomerList(body: RequestBody): LiveData<Resource<CommonUseListBean>> {
        return object : NetworkOnlyResource<CommonUseListBean, RequestResult<CommonUseListBean>>() {
            override fun createCall(): LiveData<RequestResult<CommonUseListBean>> {
                return tBService.getCustomerList(body)
            }

        }.asLiveData()
    }

    fun getDoctorList(body: RequestBody): LiveData<Resource<QueryDoctorListBean>> {
        return object : NetworkOnlyResource<QueryDoctorListBean, RequestResult<QueryDoctorListBean>>() {
            override fun createCall(): LiveData<RequestResult<QueryDoctorListBean>> {
                return tBService.getDoctorList(body)
            }

        }.asLiveData()
    }

    /**
     * Goes to the matter addOrUpdate endpoint; the response is typed Any, so no specific bean is
     * parsed for the caller.
     */
    fun postEventPorInfo(body: RequestBody): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return tBService.postEventPorInfo(body)
            }

        }.asLiveData()
    }

    /**
     * The only request with no input; it sends neither a body nor a path value.
     */
    fun getMatterStatistics(): LiveData<Resource<MatterStatisticsBean>> {
        return object : NetworkOnlyResource<MatterStatisticsBean, RequestResult<MatterStatisticsBean>>() {
            override fun createCall(): LiveData<RequestResult<MatterStatisticsBean>> {
                return tBService.getMatterStatistics()
            }

        }.asLiveData()
    }

    fun getMatterListByType(body: RequestBody): LiveData<Resource<MatterListBean>> {
        return object : NetworkOnlyResource<MatterListBean, RequestResult<MatterListBean>>() {
            override fun createCall(): LiveData<RequestResult<MatterListBean>> {
                return tBService.getMatterListByType(body)
            }

        }.asLiveData()
    }

    /**
     * id becomes the path segment, so 42 gives DELETE new/api/matter/42.
     */
    fun deleteMatterById(id: Int): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return tBService.deleteMatterById(id)
            }
        }.asLiveData()
    }

    /**
     * Sends body to the matterTaskNote addOrUpdate endpoint, the note counterpart of
     * upDateTaskInfo, which targets matterTask addOrUpdate.
     */
    fun updateMatterTask(body: RequestBody): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return tBService.updateMatterTask(body)
            }
        }.asLiveData()
    }

    /**
     * Shares the new/api/matter/{id} path with deleteMatterById and differs only in using GET
     * instead of DELETE.
     */
    fun getMatterDetail(id: Int): LiveData<Resource<MatterDetailBean>> {
        return object : NetworkOnlyResource<MatterDetailBean, RequestResult<MatterDetailBean>>() {
            override fun createCall(): LiveData<RequestResult<MatterDetailBean>> {
                return tBService.getMatterDetail(id)
            }
        }.asLiveData()
    }

    fun getLeaveWordList(body: RequestBody): LiveData<Resource<LeaveWordBean>> {
        return object : NetworkOnlyResource<LeaveWordBean, RequestResult<LeaveWordBean>>() {
            override fun createCall(): LiveData<RequestResult<LeaveWordBean>> {
                return tBService.getLeaveWordList(body)
            }
        }.asLiveData()
    }

    /**
     * matterTaskId fills the path, so 7 gives GET new/api/matterTaskNote/taskNoteList/7; the
     * payload is a bare list rather than a wrapper bean.
     */
    fun getTaskNoteList(matterTaskId: Int): LiveData<Resource<List<TaskNote>>> {
        return object : NetworkOnlyResource<List<TaskNote>, RequestResult<List<TaskNote>>>() {
            override fun createCall(): LiveData<RequestResult<List<TaskNote>>> {
                return tBService.getTaskNoteList(matterTaskId)
            }
        }.asLiveData()
    }

    /**
     * The service declares this body as nullable, but this method takes a non-null RequestBody, so
     * callers here must always supply one.
     */
    fun upDateTaskInfo(body: RequestBody): LiveData<Resource<Any>> {
        return object : NetworkOnlyResource<Any, RequestResult<Any>>() {
            override fun createCall(): LiveData<RequestResult<Any>> {
                return tBService.upDateTaskInfo(body)
            }

        }.asLiveData()
    }
}
