package com.garvefen.healthdoctor.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.LoginVO
import com.garvefen.common.data.SpHelper
import com.garvefen.common.vm.AppVm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Phone + SMS code login of LoginActivity. A failure keeps the server's msg in errMsg before the
 * Error state, which LoginActivity shows.
 */
class LoginVM : ViewModel() {
    val sendSmsData = StateLiveData<Any>()

    // a value is posted only for a successful login; LoginActivity then opens MainActivityII
    val loginData = StateLiveData<LoginVO>()

    fun sendSms(phone: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val r = http("doctor/sms/send").params("phone" to phone)
                .post<HttpResult<Any>>().await()
            if (r != null && r.isSuccess()) {
                sendSmsData.postSuccess()
            } else {
                sendSmsData.errMsg = r?.msg ?: "验证码发送失败"
                sendSmsData.postError()
            }
        }
    }

    /**
     * On success the token goes where TokenInterceptor and CommonParamsInterceptor read it and the
     * user is loaded into AppVm.user (doctor/self); MainActivityII then connects the IM.
     */
    fun login(phone: String, code: String) {
        loginData.postLoading()
        viewModelScope.launch(Dispatchers.IO) {
            val r = http("doctor/login").params("phone" to phone, "code" to code)
                .post<HttpResult<LoginVO>>().await()
            val vo = r?.data
            if (r != null && r.isSuccess() && vo != null) {
                SpHelper.saveToken(vo.token)
                AppVm.updateUserNow()
                loginData.postValueAndSuccess(vo)
            } else {
                loginData.errMsg = r?.msg ?: "登录失败"
                loginData.postError()
            }
        }
    }
}
