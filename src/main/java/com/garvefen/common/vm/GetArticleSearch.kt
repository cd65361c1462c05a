/*
 * Searches articles for a keyword with a blocking OkHttp GET and returns the matching list, or
 * null when the request fails. The pending call is cached under its tag in OkWrapper.requestCache
 * until the finally block drops it. The result is carried by a CompletableDeferred that is
 * completed on every path.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.defferedRequest
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun getArticleSearch(key: String): List<Article>? {
    // The keyword is sent as the word parameter.
    val wrapper = http("article/search")
        .params(
        "word" to key
    )
    val call = OkWrapper.okHttpClient.newCall(
        wrapper.buildGetRequest()
            .newBuilder().tag(wrapper.tag()).build()
    )
    OkWrapper.requestCache[wrapper.tag()] = call
    val deffered = CompletableDeferred<HttpResult<List<Article>>?>()
    // The handler from defferedRequest is registered before completion, so it runs once one of the
    // branches completes the deferred.
    deffered.invokeOnCompletion(defferedRequest(deffered,wrapper,call))
    try {
        val response = call.execute()
        if (response.isSuccessful&&response.body!=null){
            if (HttpResult::class.java==String::class.java){
                //接收格式为字符串
                deffered.complete(response.body!!.string() as HttpResult<List<Article>>)
            }else if (HttpResult::class.java==File::class.java){
                //文件存储
                val file = File(wrapper.savePath)
                if (!file.exists()) file.createNewFile()
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                deffered.complete(file as HttpResult<List<Article>>)
            }else{
                // Parses the body as JSON into HttpResult<List<Article>> using the search type
                // token.
                deffered.complete(Gson().fromJson(response.body!!.string(),ArticleSearchType().type))
            }
        }else{
            //返回失败或者数据为空
            response.close()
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
