/*
 * Exposes the task board's remote operations to the screen. Each public method builds a request
 * from its arguments, calls the matching TaskBoardRepository method, and passes the returned
 * source to its own SingleSourceLiveData through setSource, which observers read as a Resource.
 * Request bodies come either from a HashMap given to RetrofitUtil.createJsonRequest or from a bean
 * that Gson serializes into a UTF-8 JSON RequestBody. Id-only calls pass the id straight through.
 */
package com.garvefen.healthdoctor.taskBoard.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.google.gson.Gson
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.taskBoard.bean.CommonUseListBean
import com.garvefen.healthdoctor.taskBoard.bean.LeaveWordBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterListBean
import com.garvefen.healthdoctor.taskBoard.bean.MatterStatisticsBean
import com.garvefen.healthdoctor.taskBoard.bean.PostEventProBean
import com.garvefen.healthdoctor.taskBoard.bean.PostNoteParamsBean
import com.garvefen.healthdoctor.taskBoard.bean.PostTaskBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.QueryMatterParamsBean
import com.garvefen.healthdoctor.taskBoard.bean.TaskNote
import com.garvefen.healthdoctor.taskBoard.repositories.TaskBoardRepository

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class TaskBoardViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * There is one holder per operation, so an observer sees only the results of the call it
     * watches. The write operations are typed Resource<Any>, which leaves their payload untyped.
     */
    val customerDataLiveData = SingleSourceLiveData<Resource<CommonUseListBean>>()
    val doctorDataLiveData = SingleSourceLiveData<Resource<QueryDoctorListBean>>()
    val postResultLiveData = SingleSourceLiveData<Resource<Any>>()

    val matterStatisticsLiveData = SingleSourceLiveData<Resource<MatterStatisticsBean>>()
    val matterListLiveData = SingleSourceLiveData<Resource<MatterListBean>>()
    val deleteMatterLiveData = SingleSourceLiveData<Resource<Any>>()
    val upDateMatterTaskLiveData = SingleSourceLiveData<Resource<Any>>()
    val matterDetailLiveData = SingleSourceLiveData<Resource<MatterDetailBean>>()
    val leaveWordListLiveData = SingleSourceLiveData<Resource<LeaveWordBean>>()
    val taskNoteListLiveData = SingleSourceLiveData<Resource<List<TaskNote>>>()
    val matterTaskAddLiveData = SingleSourceLiveData<Resource<Any>>()

    /**
     * The repository is created on first use by any request method. That one instance then serves
     * every call for the ViewModel's lifetime.
     */
    private val mRepository by lazy { TaskBoardRepository() }

    /**
     * 获取客户列表
     */
    fun getCustomerList(keyword: String) {
        // Paging is fixed at page 1 with 100 rows, so a keyword matching more than 100 customers
        // returns only the first 100.
        val body = HashMap<String, Any?>().apply {
            put("page", 1)
            put("pageSize", 100)
            put("keyword", keyword)
        }
        customerDataLiveData.setSource(mRepository.getCustomerList(RetrofitUtil.createJsonRequest(body)))
    }

    /**
     * 获取医生列表
     */
    fun getDoctorList(keyword: String) {
        // Uses the same fixed first-page, 100-row query as getCustomerList.
        val body = HashMap<String, Any?>().apply {
            put("page", 1)
            put("pageSize", 100)
            put("keyword", keyword)
        }
        doctorDataLiveData.setSource(mRepository.getDoctorList(RetrofitUtil.createJsonRequest(body)))
    }

    /**
     * 创建事项
     */
    fun postEventPorInfo(postEventProBean: PostEventProBean) {
        // Gson serializes the bean's fields into JSON, and okhttp wraps that as an
        // application/json UTF-8 body. With a default Gson instance, fields holding null are left
        // out.
        postResultLiveData.setSource(mRepository.postEventPorInfo(Gson().toJson(postEventProBean)
            .toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())))
    }

    /**
     * 获取待办事项，各类消息数量
     */
    fun getMatterStatistics(){
        matterStatisticsLiveData.setSource(mRepository.getMatterStatistics())
    }


    /**
     * 获取事项池列表
     */
    fun getMatterListByType(params: QueryMatterParamsBean){
        // Filters and paging come entirely from the params bean, unlike the fixed paging of the
        // customer and doctor queries.
        matterListLiveData.setSource(mRepository.getMatterListByType(Gson().toJson(params)
            .toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())))
    }

    /**
     * 删除事项
     * @param id 事项id
     */
    fun deleteMatterById(id:Int){
        deleteMatterLiveData.setSource(mRepository.deleteMatterById(id))
    }


    /**
     * 修改事项
     * @param matterId 事项id
     */
    fun updateMatterTask(
        matterId: Int,
        type: Int,
        noteType:Int,
        noteContent: String?=null,
        extend: String?=null,
        remark: String?=null,
        matterTaskNoteId: Int?=null,
    ){
        // The optional arguments default to null, and the default Gson instance drops null
        // properties. The JSON therefore carries only matterId, type, noteType and whichever
        // extras were supplied.
        val params = PostNoteParamsBean(matterId, type, noteType, noteContent, extend, remark, matterTaskNoteId)
        upDateMatterTaskLiveData.setSource(mRepository.updateMatterTask(Gson().toJson(params)
            .toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())))
    }

    /**
     * 事项详情
     * @param matterId 事项id
     */
    fun getMatterDetail(matterId: Int){
        matterDetailLiveData.setSource(mRepository.getMatterDetail(matterId))
    }

    /**
     * 事项留言列表
     */
    fun getLeaveWordList(matterId: Int,page:Int,pageSize:Int){
        // The caller controls paging here. For example, page 2 with pageSize 20 asks for the
        // second block of 20 entries for that matter.
        val body = HashMap<String, Any?>().apply {
            put("matterId", matterId)
            put("page", page)
            put("pageSize", pageSize)
        }
        leaveWordListLiveData.setSource(mRepository.getLeaveWordList(RetrofitUtil.createJsonRequest(body)))
    }

    /**
     * 获取任务记录列表
     */
    fun getTaskNoteList(matterTaskId:Int){
        taskNoteListLiveData.setSource(mRepository.getTaskNoteList(matterTaskId))
    }


    /**
     * 更新事项
     */
    fun upDateTaskInfo(params: PostTaskBean) {
        // Results go to matterTaskAddLiveData, not upDateMatterTaskLiveData, which only
        // updateMatterTask feeds.
        matterTaskAddLiveData.setSource(mRepository.upDateTaskInfo(Gson().toJson(params)
            .toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())))
    }

}
