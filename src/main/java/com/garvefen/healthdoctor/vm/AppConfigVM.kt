/*
 * Loads app configuration from the config/info_v1_4 endpoint into observable state.
 * getConfigInfo14_2 posts the request and hands the response's data field to configInfo14 through
 * launchAndSmartPost. That data is a ConfigInfo holding reason lists and protocol link strings,
 * and observers of configInfo14 receive it.
 */
package com.garvefen.healthdoctor.vm

import androidx.lifecycle.ViewModel

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult

import java.util.ArrayList

class AppConfigVM : ViewModel() {

    var configInfo14: StateLiveData<ConfigInfo> = StateLiveData()

    fun getConfigInfo14_2() {
        configInfo14.launchAndSmartPost {
            "config/info_v1_4".http().post<HttpResult<ConfigInfo>>().await()?.data
        }
    }


    data class ConfigInfo(
            var refuses_reason: ArrayList<String>? = null,
            var un_finish_reason: ArrayList<String>? = null,//进度异常的原因列表
            var material_upload_protocol: String? = "",//服务资料上传的协议链接
            var material_upload_protocol_customer_my: String? = "",//客户我的-服务资料上传的协议链接
            var material_upload_protocol_customer_order: String? = ""//客户订单预览-服务资料上传的协议链接
    )

}
