/*
 * Offers suspend calls that fetch team members, term file lists and a term plan. Each one switches
 * to Dispatchers.IO, posts a JSON body built with toJson from a one-entry map keyed id, and awaits
 * the HttpResult. The list calls never return null, because a missing response or data field
 * becomes an empty mutable list. The plan call returns null instead. Callers must invoke these
 * from a coroutine, and the class keeps no state between calls.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import com.garvefen.common.bean.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectVM {

    /**
     * 获取项目团队列表
     */
    suspend fun getProjectTeamList(
        teamd: Long,
    ): List<User> = withContext(Dispatchers.IO) {
        // Example: teamd 42 is sent as a JSON object whose id is 42; the key here is id, not
        // team_id.
        http("project/team/list")
            .postJson<HttpResult<List<User>>>(
                mapOf(
                    "id" to teamd
                ).toJson()
            )
            .await()?.data ?: mutableListOf()
    }

    /**
     * 获取课程程序详情附件
     */
    suspend fun getProjectTermFileListCustomer(
        term_id: Long,
    ): List<ProjectBean.ProjectTermFileBean> = withContext(Dispatchers.IO) {
        // The endpoint path, not a type parameter, separates customer files from doctor files in
        // this class.
        http("project/term/file/list/customer")
            .postJson<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(
                mapOf(
                    "id" to term_id
                ).toJson()
            )
            .await()?.data ?: mutableListOf()
    }

    /**
     * 获取课程计划附件(医生)
     */
    suspend fun getProjectTermFileListDoctor(
        term_id: Long,
    ): List<ProjectBean.ProjectTermFileBean> = withContext(Dispatchers.IO) {
        // Same body and fallback as getProjectTermFileListCustomer; only the path ending in doctor
        // differs.
        http("project/term/file/list/doctor")
            .postJson<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(
                mapOf(
                    "id" to term_id
                ).toJson()
            )
            .await()?.data ?: mutableListOf()
    }

    /**
     * 获取课程计划
     */
    suspend fun getProjectTermPlan(
        term_id: Long,
    ): ProjectBean.ProjectClassBean? = withContext(Dispatchers.IO) {
        // With no empty fallback for a single object, callers must handle a null plan.
        http("project/term/plan")
            .postJson<HttpResult<ProjectBean.ProjectClassBean>>(
                mapOf(
                    "id" to term_id
                ).toJson()
            )
            .await()?.data
    }
}
