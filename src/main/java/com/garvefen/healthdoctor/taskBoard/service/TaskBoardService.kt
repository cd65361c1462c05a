/*
 * Declares the task-board HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation, which TaskBoardRepository obtains through HttpClientManager.createService. Each
 * method returns LiveData of RequestResult directly instead of a Call, so the Retrofit instance
 * must have a call adapter that can produce LiveData. The paths have no leading slash, so they
 * resolve relative to the base URL's path.
 */
package com.garvefen.healthdoctor.taskBoard.service

import androidx.lifecycle.LiveData
import com.garvefen.common.network.model.RequestResult
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.LeaveWordBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterStatisticsBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.TaskNote
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TaskBoardService {

    @POST("new/api/customer/fuzzyQuery")
    fun getCustomerList(@Body body: RequestBody?):LiveData<RequestResult<CommonUseListBean>>

    /**
     * Follows the same fuzzyQuery pattern as getCustomerList under the doctor path; all search
     * criteria come from the body the caller builds.
     */
    @POST("new/api/doctor/fuzzyQuery")
    fun getDoctorList(@Body body: RequestBody?):LiveData<RequestResult<QueryDoctorListBean>>

    /**
     * Create and update share this single POST; the two differ only in the body the caller builds.
     */
    @POST("new/api/matter/addOrUpdate")
    fun postEventPorInfo(@Body body: RequestBody?):LiveData<RequestResult<Any>>

    /**
     * 获取任务统计信息
     */
    @GET("new/api/matter/statistics")
    fun getMatterStatistics():LiveData<RequestResult<MatterStatisticsBean>>

    /**
     * 获取任务列表
     */
    @POST("new/api/matter/pageList")
    fun getMatterListByType(@Body body: RequestBody):LiveData<RequestResult<MatterListBean>>

    /**
     * 删除任务
     */
    @DELETE("new/api/matter/{id}")
    fun deleteMatterById(@Path("id") id:Int):LiveData<RequestResult<Any>>

    /**
     * 新增或更新任务记录
     */
    @POST("new/api/matterTaskNote/addOrUpdate")
    fun updateMatterTask(@Body body: RequestBody):LiveData<RequestResult<Any>>

    /**
     * 获取任务详情
     */
    @GET("new/api/matter/{id}")
    fun getMatterDetail(@Path("id") id:Int):LiveData<RequestResult<MatterDetailBean>>

    /**
     * 获取留言版列表
     */
    @POST("new/api/matterTaskNote/commentList")
    fun getLeaveWordList(@Body body: RequestBody):LiveData<RequestResult<LeaveWordBean>>

    /**
     * 获取任务进展列表
     */
    @GET("new/api/matterTaskNote/taskNoteList/{matterTaskId}")
    fun getTaskNoteList(@Path("matterTaskId") matterTaskId:Int):LiveData<RequestResult<List<TaskNote>>>

    /**
     * 新增或更新任务
     */
    @POST("new/api/matterTask/addOrUpdate")
    fun upDateTaskInfo(@Body body: RequestBody?):LiveData<RequestResult<Any>>
}
