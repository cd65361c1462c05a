/*
 * Fetches the article banner list with a blocking OkHttp GET and returns its data, or null on any
 * failure. The call is tagged and stored in OkWrapper.requestCache while the request runs. The
 * outcome passes through a CompletableDeferred that is completed before it is awaited.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.defferedRequest
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun getArticleBanner(): List<ArticleBanner>? {
    val wrapper = http("article/banner")
    val call = OkWrapper.okHttpClient.newCall(
        wrapper.buildGetRequest()
            .newBuilder().tag(wrapper.tag()).build()
    )
    // Registered under the same tag set on the request, and the finally block removes it on every
    // path.
    OkWrapper.requestCache[wrapper.tag()] = call
    val deffered = CompletableDeferred<HttpResult<List<ArticleBanner>>?>()
    deffered.invokeOnCompletion(defferedRequest(deffered,wrapper,call))
    try {
        val response = call.execute()
        if (response.isSuccessful&&response.body!=null){
            if (HttpResult::class.java==String::class.java){
                //接收格式为字符串
                deffered.complete(response.body!!.string() as HttpResult<List<ArticleBanner>>)
            }else if (HttpResult::class.java==File::class.java){
                //文件存储
                val file = File(wrapper.savePath)
                if (!file.exists()) file.createNewFile()
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                deffered.complete(file as HttpResult<List<ArticleBanner>>)
            }else{
                // ArticleBannerType supplies the generic type that erasure would otherwise lose.
                deffered.complete(Gson().fromJson(response.body!!.string(),ArticleBannerType().type))
            }
        }else{
            //返回失败或者数据为空
            response.body?.close()
            // A non-2xx status or a missing body ends here, so a 404, for example, yields null.
            deffered.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deffered.complete(null)
    }finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    return deffered.await()?.data
}
