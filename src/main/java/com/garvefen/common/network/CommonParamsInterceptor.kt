/*
 * Adds common headers to every request before passing it down the OkHttp chain: the app version
 * code and name, a user type of "3" when AppVm.isDoctor is true and "1" otherwise, and, only when
 * SpHelper returns a token, that token plus a User-Agent built from it.
 */
package com.garvefen.common.network

import com.garvefen.common.androidktx.base.BaseApplication
import com.garvefen.common.data.SpHelper
import com.garvefen.common.http.UserAgent
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 拦截器
 */
class CommonParamsInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
            .addHeader("app-version", AppUtils.getAppVersionCode(BaseApplication.mContext).toString()) //版本Code
            .addHeader("version-code", AppUtils.getAppVersionName(BaseApplication.mContext).toString()) //版本名字
            .addHeader("userType", if (AppVm.isDoctor) "3" else "1")
        // A null token means neither header is added, so the request goes out without them.
        SpHelper.getToken()?.apply {//登录状态
            builder.addHeader("token", this)
            builder.addHeader("User-Agent", UserAgent.instance().getUa(this))
        }
        return chain.proceed(builder.build())
    }
}
