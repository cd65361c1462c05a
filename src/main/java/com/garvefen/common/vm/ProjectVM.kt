/*
 * Holds one StateLiveData per backend endpoint, covering projects, classes, terms, teams, files
 * and doctor actions, and gives each endpoint one method that fills that field. Nearly every
 * method hands launchAndSmartPost a block. The block builds a form request with http() and
 * params(), posts it, awaits it and yields the nullable data field of the HttpResult. UI code
 * observes the matching field instead of reading a return value. The doctor term list is the
 * exception: it runs in scopes tied to termAllJob, which onCleared cancels. uploadFile also
 * differs, returning its Deferred for the caller to await.
 */
package com.garvefen.common.vm

import androidx.lifecycle.ViewModel

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean.DataBean
import com.garvefen.common.bean.ProjectBean.ProjectClassBean
import com.garvefen.common.bean.ProjectBean.ProjectDefaultDataBean
import com.garvefen.common.bean.ProjectBean.ProjectTermBean
import com.garvefen.common.bean.ProjectBean.ProjectTermFileBean
import com.garvefen.common.bean.User

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ProjectVM : ViewModel() {
    //获取问题配置
    var projectDefaultData = StateLiveData<ProjectDefaultDataBean>()

    fun getProjectDefault() {
        // A null from await() and a null data field both end up as the block's null result, so
        // launchAndSmartPost cannot tell a missing response from an empty payload.
        projectDefaultData.launchAndSmartPost {
            "project/default".http()
                .post<HttpResult<ProjectDefaultDataBean>>().await()?.data
        }
    }

    //项目列表
    var projectListData = StateLiveData<List<DataBean>>()

    fun getProjectList() {
        projectListData.launchAndSmartPost {
            "project".http()
                .post<HttpResult<List<DataBean>>>().await()?.data
        }
    }

    //项目详情
    var projectDetailData = StateLiveData<DataBean>()

    /**
     * The id goes in the project_id form field, and the detail arrives only through
     * projectDetailData, since the method returns nothing.
     */
    fun getProjectDetail(project_id: Long) {
        projectDetailData.launchAndSmartPost {
            "project/detail".http()
                .params("project_id" to project_id)
                .post<HttpResult<DataBean>>().await()?.data
        }
    }

    //项目详情
    var projectClassDetailData = StateLiveData<ProjectClassBean>()

    /**
     * The class id is sent as class_id, and the result is typed ProjectClassBean.
     */
    fun getProjectClassDetail(class_id: Long) {
        projectClassDetailData.launchAndSmartPost {
            "project/class/detail".http()
                .params("class_id" to class_id)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //项目预约
    var projectClassOpenData = StateLiveData<ProjectClassBean>()

    /**
     * Same request shape as getProjectClassDetail on a different path, with the result kept in the
     * separate projectClassOpenData so the two calls never overwrite each other's state.
     */
    fun getProjectClassOpen(class_id: Long) {
        projectClassOpenData.launchAndSmartPost {
            "project/class/open".http()
                .params("class_id" to class_id)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //项目团队
    var projectTeamData = StateLiveData<ProjectClassBean>()

    /**
     * The term_id is posted to project/term/team, and the team comes back typed as
     * ProjectClassBean, not as a list.
     */
    fun getProjectTermTeam(term_id: Long) {
        projectTeamData.launchAndSmartPost {
            "project/term/team".http()
                .params("term_id" to term_id)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }


    //项目团队所有成员
    var projectTeamListData = StateLiveData<List<User>>()

    /**
     * The teamd argument is sent under the key team_id.
     */
    fun getProjectTeamList(teamd: Long) {
        projectTeamListData.launchAndSmartPost {
            "project/team/list".http()
                .params("team_id" to teamd)
                .post<HttpResult<List<User>>>().await()?.data
        }
    }

    //获取项目day plan
    var projectTermPlanData = StateLiveData<ProjectClassBean>()

    /**
     * Same term_id request shape as getProjectTermTeam, read from the plan path into its own
     * field.
     */
    fun getProjectTermPlan(term_id: Long) {
        projectTermPlanData.launchAndSmartPost {
            "project/term/plan".http()
                .params("term_id" to term_id)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //获取项目临床记录（医生专属）
    var projectTermFileListDoctorData = StateLiveData<List<ProjectTermFileBean>>()

    /**
     * type 2 selects the doctor-only list, per the field comment; getProjectTermFileListCustomer
     * sends the identical request with type 1 and stores into a different field.
     */
    fun getProjectTermFileListDoctor(term_id: Long) {
        projectTermFileListDoctorData.launchAndSmartPost {
            "project/term/fileList".http()
                .params("term_id" to term_id)
                .params("type" to 2)
                .post<HttpResult<List<ProjectTermFileBean>>>().await()?.data
        }
    }

    //获取项目临床记录（已公开）
    var projectTermFileListCustomerData = StateLiveData<List<ProjectTermFileBean>>()

    /**
     * Only the type value 1 and the target field differ from getProjectTermFileListDoctor.
     */
    fun getProjectTermFileListCustomer(term_id: Long) {
        projectTermFileListCustomerData.launchAndSmartPost {
            "project/term/fileList".http()
                .params("term_id" to term_id)
                .params("type" to 1)
                .post<HttpResult<List<ProjectTermFileBean>>>().await()?.data
        }
    }

    //增加文件 （私密资料）
    var projectTermFileAddData = StateLiveData<Int>()

    /**
     * fileName is sent as file_name and fileUrl as file_path, and the server's Int reply is posted
     * to projectTermFileAddData.
     */
    fun uploadProjectTermFileAdd(orderId: Long, termId: Long, fileName: String, fileUrl: String) {
        projectTermFileAddData.launchAndSmartPost {
            "project/term/fileAdd".http()
                .params("order_id" to orderId)
                .params("term_id" to termId)
                .params("file_name" to fileName)
                .params("file_path" to fileUrl)
                .post<HttpResult<Int>>().await()?.data
        }
    }

    //文件上传
    val uploadingData = StateLiveData<Boolean>()

    /**
     * Starts the upload and returns the Deferred without awaiting it, so the caller must await it
     * and read data from the HttpResult. Example: a 2,000,000-byte file with isShowLoading true
     * passes the 1,048,576-byte test and posts true to uploadingData. A 500,000-byte file, or any
     * file with isShowLoading false, posts nothing.
     */
    fun uploadFile(file: File, isShowLoading: Boolean): Deferred<HttpResult<String>?> {
        if (file.length() > 1024 * 1024 && isShowLoading) {
            uploadingData.postValueAndSuccess(true)
        }
        return "media/upload".http(this)
            .params("file" to file)
            .uploadListener({ })
            .post<HttpResult<String>>()
    }

    //文件上传
    val mediaUploadingData = StateLiveData<String>()

    /**
     * Posts true to uploadingData whatever the file size, before the upload starts; the upload's
     * data string then goes to mediaUploadingData.
     */
    fun mediaUploading(file: File) {
        uploadingData.postValueAndSuccess(true)
        mediaUploadingData.launchAndSmartPost {
            "media/upload".http()
                .params("file" to file)
                .post<HttpResult<String>>().await()?.data
        }
    }

    //发圈子
    var projectTermZoneAddData = StateLiveData<ProjectClassBean>()

    /**
     * imageList is passed whole as the imgs parameter, whereas getProjectDoctorGroupMsg sends its
     * images as one string.
     */
    fun getProjectTermZoneAdd(termId: Long, orderId: Long, content: String, imageList: List<String>) {
        projectTermZoneAddData.launchAndSmartPost {
            "project/term/zoneAdd".http()
                .params("term_id" to termId)
                .params("order_id" to orderId)
                .params("content" to content)
                .params("imgs" to imageList)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //获取医生的所有项目
    var projectDoctorTermAllData = StateLiveData<List<ProjectTermBean>>()

    /**
     * Parent job used only by getProjectDoctorTermAll; as a SupervisorJob, one failing launched
     * request does not cancel the others sharing it.
     */
    private val termAllJob = SupervisorJob()

    /**
     * Cancelling termAllJob stops any pending getProjectDoctorTermAll request, and from then on
     * new launches on this cancelled job do not run.
     */
    override fun onCleared() {
        termAllJob.cancel()
        super.onCleared()
    }

    /**
     * This runs in its own scope rather than through launchAndSmartPost; that scope is cancelled
     * when this ViewModel is cleared.
     */
    fun getProjectDoctorTermAll() {
        // A fresh CoroutineScope is built per call, but all share termAllJob, so one cancel in
        // onCleared reaches every one of them.
        CoroutineScope(termAllJob).launch {
            val data = "project/doctor/term/all".http()
                .post<HttpResult<List<ProjectTermBean>>>().await()
            var result = data?.data
            // A missing response or null data becomes an empty list, so observers of
            // projectDoctorTermAllData get an empty list instead of null.
            if (result == null) {
                result = arrayListOf()
            }
            projectDoctorTermAllData.postValueAndSuccess(result)
        }
    }

    //获得项目会员的信息
    var projectDoctorTermCustomerDetailData = StateLiveData<User>()

    /**
     * Both ids are required: customerId goes as customer_id and termId as term_id.
     */
    fun getProjectDoctorTermCustomerDetail(customerId: Long, termId: Long) {
        projectDoctorTermCustomerDetailData.launchAndSmartPost {
            "project/doctor/term/customerDetail".http()
                .params("customer_id" to customerId)
                .params("term_id" to termId)
                .post<HttpResult<User>>().await()?.data
        }
    }

    //获取医生团队的其他医生
    var projectDoctorTeamDoctorData = StateLiveData<List<User>>()

    /**
     * As in getProjectTeamList, teamd is sent under team_id, but to the doctor path and into a
     * separate field.
     */
    fun getProjectDoctorTeamDoctor(teamd: Long) {
        projectDoctorTeamDoctorData.launchAndSmartPost {
            "project/doctor/team/doctor".http()
                .params("team_id" to teamd)
                .post<HttpResult<List<User>>>().await()?.data
        }
    }

    //医生通知
    var projectDoctorTermNoticePushData = StateLiveData<Int>()

    /**
     * content is sent under the key push_content.
     */
    fun getProjectDoctorTermNoticePush(term_id: Long, content: String) {
        projectDoctorTermNoticePushData.launchAndSmartPost {
            "project/doctor/term/noticePush".http()
                .params("term_id" to term_id)
                .params("push_content" to content)
                .post<HttpResult<Int>>().await()?.data
        }
    }

    //群发
    var projectDoctorGroupMsgData = StateLiveData<Int>()

    /**
     * sender is sent as send_type; imgsString goes as one string, while msgGroupIds is passed as a
     * list under group_ids.
     */
    fun getProjectDoctorGroupMsg(term_id: Long, sender: Long, content: String, imgsString: String, msgGroupIds: List<String>) {
        projectDoctorGroupMsgData.launchAndSmartPost {
            "project/doctor/groupMsg".http()
                .params("term_id" to term_id)
                .params("send_type" to sender)
                .params("content" to content)
                .params("imgs" to imgsString)
                .params("group_ids" to msgGroupIds)
                .post<HttpResult<Int>>().await()?.data
        }
    }

    //医生获取项目day plan
    var projectDoctorTermGetPlanData = StateLiveData<ProjectClassBean>()

    /**
     * The doctor variant of getProjectTermPlan also names the customer, sending customer_id
     * alongside term_id.
     */
    fun getProjectDoctorTermGetPlan(customerId: Long, termId: Long) {
        projectDoctorTermGetPlanData.launchAndSmartPost {
            "project/doctor/term/getPlan".http()
                .params("customer_id" to customerId)
                .params("term_id" to termId)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //医生计划
    var projectDoctorTermPlanData = StateLiveData<Int>()

    /**
     * Sends four fields, with the plan text under content, and posts the server's Int reply to
     * projectDoctorTermPlanData.
     */
    fun getProjectDoctorTermPlan(orderId: Long, customerId: Long, termId: Long, content: String) {
        projectDoctorTermPlanData.launchAndSmartPost {
            "project/doctor/term/plan".http()
                .params("order_id" to orderId)
                .params("customer_id" to customerId)
                .params("term_id" to termId)
                .params("content" to content)
                .post<HttpResult<Int>>().await()?.data
        }
    }

    //获取项目临床记录（医生专属）
    var projectDoctorTermFileListDoctorData = StateLiveData<List<ProjectTermFileBean>>()

    /**
     * Doctor-side twin of getProjectTermFileListDoctor on the project/doctor path; type 2 again
     * marks the doctor-only records.
     */
    fun getProjectDoctorTermFileListDoctor(termId: Long) {
        projectDoctorTermFileListDoctorData.launchAndSmartPost {
            "project/doctor/term/fileList".http()
                .params("term_id" to termId)
                .params("type" to 2)
                .post<HttpResult<List<ProjectTermFileBean>>>().await()?.data
        }
    }

    //获取项目临床记录（已公开）
    var projectDoctorTermFileListCustomerData = StateLiveData<List<ProjectTermFileBean>>()

    /**
     * Unlike the doctor-only variant, this also sends customer_id along with type 1.
     */
    fun getProjectDoctorTermFileListCustomer(termId: Long, customerId: Long) {
        projectDoctorTermFileListCustomerData.launchAndSmartPost {
            "project/doctor/term/fileList".http()
                .params("term_id" to termId)
                .params("customer_id" to customerId)
                .params("type" to 1)
                .post<HttpResult<List<ProjectTermFileBean>>>().await()?.data
        }
    }

    //增加文件 （私密资料）
    var projectDoctorFileAddData = StateLiveData<ProjectClassBean>()

    /**
     * Same fields as uploadProjectTermFileAdd plus customer_id, but the result is typed
     * ProjectClassBean instead of Int.
     */
    fun uploadProjectDoctorFileAdd(orderId: Long, customerId: Long, termId: Long, fileName: String, fileUrl: String) {
        projectDoctorFileAddData.launchAndSmartPost {
            "project/doctor/term/fileAdd".http()
                .params("order_id" to orderId)
                .params("customer_id" to customerId)
                .params("term_id" to termId)
                .params("file_name" to fileName)
                .params("file_path" to fileUrl)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //备注
    var projectDoctorCustomerRemarksData = StateLiveData<ProjectClassBean>()

    /**
     * show_type is sent under the key type.
     */
    fun getProjectDoctorCustomerRemarks(orderId: Long, customerId: Long, remarks: String, show_type: Int) {
        projectDoctorCustomerRemarksData.launchAndSmartPost {
            "project/doctor/term/customerRemarks".http()
                .params("order_id" to orderId)
                .params("customer_id" to customerId)
                .params("remarks" to remarks)
                .params("type" to show_type)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }

    //获取聊天群id
    var projectDoctorTermChatDetailData = StateLiveData<ProjectClassBean>()

    /**
     * The group id is a String, unlike the Long ids elsewhere, and is sent as group_im_id with
     * term_id.
     */
    fun getProjectDoctorTermChatDetail(groupImId: String, termId: Long) {
        projectDoctorTermChatDetailData.launchAndSmartPost {
            "project/doctor/term/chatDetail".http()
                .params("group_im_id" to groupImId)
                .params("term_id" to termId)
                .post<HttpResult<ProjectClassBean>>().await()?.data
        }
    }
}
