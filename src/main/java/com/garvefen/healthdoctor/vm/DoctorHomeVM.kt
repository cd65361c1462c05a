/*
 * Loads the banner and project lists for the doctor home screen into two StateLiveData holders.
 * Each get method passes a block to launchAndSmartPost on its holder. The block posts a request,
 * awaits the HttpResult and returns its data as the value. Only getBanners reads shared state, the
 * current user from AppVm.
 */
package com.garvefen.healthdoctor.vm

import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.vm.AppVm

class DoctorHomeVM : ViewModel() {

    var banners: StateLiveData<ArrayList<Banner>> = StateLiveData()

    var project: StateLiveData<ArrayList<Project>> = StateLiveData()

    fun getBanners() {
        banners.launchAndSmartPost {
            // When no user value or nowId is present, userId is sent as 0.
            val nowUserId = AppVm.user.value?.nowId ?: 0L
            val x = "banner/list_doctor_v1_4".http().params(
                "userId" to nowUserId,
                "appSource" to "2",
            ).post<HttpResult<ArrayList<Banner>>>().await()
            // A null response or null data becomes an empty list, so banner observers never
            // receive null from this block.
            x?.data ?: ArrayList<Banner>()
        }
    }

    fun getProject() {
        project.launchAndSmartPost {
            val x = "static/images/list_project/v1_4".http().post<HttpResult<ArrayList<Project>>>().await()

            // Here there is no fallback, so a null response or null data yields null.
            x?.data
        }
    }

    /**
     * Every field is nullable, but bannerTitle and redirectValue default to empty strings rather
     * than null.
     */
    data class Banner(
        var annexType: Int? = null,
        var annexUrl: String? = null,
        var bannerTitle: String? = "",
        var displayPosition: Int? = null,
        var id: Int? = null,
        var isShow: Int? = null,
        var redirectType: Int? = null,
        var redirectValue: String? = "",
        var sort: Int? = null,
        var thumbUrl: String? = null,
    )

    data class Project(
        var projectId: Long? = null,
        var projectName: String? = null,
    )

}
