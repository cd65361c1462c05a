/*
 * Lists, uploads, adds and deletes materials over HTTP, and each operation reports its outcome
 * through its own StateLiveData. load fetches one page, filtered by page, account_id and
 * account_type, and hands it to processData. uploadFile can toggle uploadingData around the
 * request. addMaterial and delMaterial post either success or an error carrying the server
 * message.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.Material
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

class UploadMaterialVM : PageListVM<Material>() {
    /**
     * Both account fields are sent with every list request, so set them before calling load.
     */
    var account_id = 0L
    var account_type = 0
    val uploadingData = StateLiveData<Boolean>()
    var uploadFileUrl = StateLiveData<String>()
    var addMaterial = StateLiveData<Any>()
    var delMaterial = StateLiveData<Any>()
    override fun load() {
        // Runs off the main thread and is cancelled when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            val result = http("material/list")
                .params(
                    "page" to page,
                    "account_id" to account_id,
                    "account_type" to account_type
                )
                .get<HttpResult<ListWrapper<Material>>>()
                .await()
            // A failed request or an empty body passes null data on to processData.
            processData(result?.data)
        }
    }

    fun uploadFile(file: File, isShowLoading: Boolean) {
        if (isShowLoading) {
            uploadingData.postValueAndSuccess(true)
        }
        // The block's final value, the returned data string or null, is what launchAndSmartPost
        // receives.
        uploadFileUrl.launchAndSmartPost {
            val result = http("media/upload")
                .params(
                    "file" to file
                )
                .post<HttpResult<String>>()
                .await()
            // hide the loading state once the upload has finished
            if (isShowLoading) {
                uploadingData.postValueAndSuccess(false)
            }
            result?.data
        }
    }

    fun addMaterial(p: Map<String, Any?>) {
        // GlobalScope is not tied to the ViewModel, so the request still finishes after the
        // ViewModel is cleared.
        GlobalScope.launch {
            val result = http("material/add-or-update")
                .postJson<HttpResult<Any>>(p.toJson())
                .await()
            if (result?.isSuccess() == true) {
                addMaterial.postSuccess()
            } else {
                // errMsg is set before postError so observers can read it; a null result yields an
                // empty message.
                addMaterial.errMsg = result?.msg.orEmpty()
                addMaterial.postError()
            }
        }
    }

    fun delMaterial(id: Long) {
        GlobalScope.launch {
            val result = http("material/delete")
                .params("id" to id)
                .post<HttpResult<Any>>()
                .await()
            // Uses the same success or error reporting as addMaterial, on the delMaterial state.
            if (result?.isSuccess() == true) {
                delMaterial.postSuccess()
            } else {
                delMaterial.errMsg = result?.msg.orEmpty()
                delMaterial.postError()
            }
        }
    }
}
