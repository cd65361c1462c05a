/*
 * Wraps a single network call as LiveData of Resource. On the main thread, the constructor posts
 * loading, calls the subclass's createCall and watches the returned LiveData once. A RequestResult
 * with the success code becomes success carrying its data. Another code, or a null response,
 * becomes error after the onFetchFailed hook runs. Callers observe the outcome through
 * asLiveData().
 */
package com.garvefen.common.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import com.garvefen.common.network.util.ThreadManager

abstract class NetworkOnlyResource<ResultType, RequestType> {
    protected fun saveCallResult(item: ResultType) {
    }

    protected abstract fun createCall(): LiveData<RequestType>

    protected fun onFetchFailed() {}

    private val mThreadManager = ThreadManager.instance

    private val result = MediatorLiveData<Resource<ResultType>>()

    /**
     * MediatorLiveData values and sources must be set on the main thread, so when constructed on a
     * background thread the work is posted there.
     */
    init {
        if (mThreadManager.isMainThread) {
            init()
        } else {
            mThreadManager.runOnMainThread {
                init()
            }
        }
    }

    private fun init() {
        result.value = Resource.loading(null)
        fetchFromNetwork()
    }

    private fun fetchFromNetwork() {
        val apiResponse = createCall()
        // The source is removed on its first emission, so each instance handles only one response.
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)

            // A non-null response that is not a RequestResult sets no further value, and the state
            // stays at loading.
            if (response != null) {
                // 只处理 RequestResult 类型的响应
                if (response is RequestResult<*>) {
                    val requestResult = response as RequestResult<*>
                    //底层每个请求都有此结果 有data  可以直接设置  后面就不必每次都做判断了
                    val code = requestResult.code
                    if (code != NetConstant.REQUEST_SUCCESS_CODE) {
                        fetchFailed(code, requestResult.msg)
                    } else {
                        result.setValue(Resource.success(transformDefault(response)))
                    }
                }
            } else {
                fetchFailed(-2, "网络异常,请检查网络")
            }
        }
    }

    private fun fetchFailed(code: Int, msg: String) {
        onFetchFailed()
        result.setValue(Resource.error(code, msg, null))
    }

    protected open fun transformRequestType(response: RequestType): ResultType? {
        return null
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun transformDefault(response: RequestType): ResultType? {
        return if (response is RequestResult<*>) {
            response.data as ResultType?
        } else {
            null
        }
    }

    fun asLiveData(): LiveData<Resource<ResultType>> {
        return result
    }

    companion object {
        private const val TAG = "NetworkBoundResource"
    }
}
