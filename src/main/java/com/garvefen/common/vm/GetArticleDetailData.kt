/*
 * Loads one article's detail by id and customer id through a synchronous OkHttp GET, returning the
 * parsed Article or null. While the call runs it sits in OkWrapper.requestCache under its tag. The
 * result passes through a CompletableDeferred that every branch completes before the final await.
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

suspend fun getArticleDetailData(id: Long, customerId: Long): Article? {
    // Attaches id and customer_id as request parameters.
    val wrapper = http("article/detail")
        .params(
        "id" to id,
        "customer_id" to customerId,
    )
    val call = OkWrapper.okHttpClient.newCall(
        wrapper.buildGetRequest()
            .newBuilder().tag(wrapper.tag()).build()
    )
    OkWrapper.requestCache[wrapper.tag()] = call
    val deffered = CompletableDeferred<HttpResult<Article>?>()
    deffered.invokeOnCompletion(defferedRequest(deffered,wrapper,call))
    try {
        // Blocks the calling thread until the response arrives, and any exception falls to the
        // catch and produces null.
        val response = call.execute()
        if (response.isSuccessful&&response.body!=null){
            if (HttpResult::class.java==String::class.java){
                //接收格式为字符串
                deffered.complete(response.body!!.string() as HttpResult<Article>)
            }else if (HttpResult::class.java==File::class.java){
                //文件存储
                val file = File(wrapper.savePath)
                if (!file.exists()) file.createNewFile()
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                deffered.complete(file as HttpResult<Article>)
            }else{
                deffered.complete(Gson().fromJson(response.body!!.string(),ArticleDetailType().type))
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
    // The await returns at once because the deferred is already complete, and a null result maps
    // to null.
    return deffered.await()?.data
}
