/*
 * LiveData that carries a second LiveData, state, describing the request lifecycle next to the
 * value. Callers mark Loading, then post a value with Success, Empty or Error. smartPost chooses
 * among these from the result, and launchAndSmartPost wraps a whole IO call in that sequence.
 */
package com.garvefen.common.androidktx.livedata

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lxj.statelayout.StateLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 带状态的LiveData：数据之外还有一个state（加载中、成功、失败、空），失败时errMsg是失败原因
 */
class StateLiveData<T> : MutableLiveData<T>() {

    enum class State {
        Idle, Loading, Success, Error, Empty
    }

    val state = MutableLiveData<State>()

    /**
     * Only launchAndSmartPost sets it, from the caught exception. It is never cleared, so it can
     * still hold an earlier failure's message.
     */
    var errMsg = ""

    init {
        // Starts at Idle so observers of state get a defined first value.
        state.value = State.Idle
    }

    fun postLoading() {
        setOrPostState(State.Loading)
    }

    /**
     * 回到Idle，再次请求前调用，使观察者只响应新的结果
     */
    fun clearState() {
        setOrPostState(State.Idle)
    }

    // 主线程上直接设置，避免紧接着post的结果把它覆盖掉
    private fun setOrPostState(value: State) {
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = value
        else state.postValue(value)
    }

    fun postSuccess() {
        state.postValue(State.Success)
    }

    fun postError() {
        state.postValue(State.Error)
    }

    fun postEmpty() {
        state.postValue(State.Empty)
    }

    fun postValueAndSuccess(value: T?) {
        // The value is posted before the state, so both are queued for the main thread in that
        // order.
        postValue(value)
        postSuccess()
    }

    /**
     * 按结果发送：null为失败，空集合为空，其它为成功
     */
    fun smartPost(value: T?) {
        when {
            // Null goes to Error without touching the value. An empty list posts the list then
            // Empty; a non-empty list posts the list then Success.
            value == null -> postError()
            value is Collection<*> && value.isEmpty() -> {
                postValue(value)
                postEmpty()
            }
            else -> postValueAndSuccess(value)
        }
    }

    /**
     * sticky为true时先收到当前值（LiveData的默认行为），为false时只收到之后的新值
     */
    fun observe(owner: LifecycleOwner, observer: Observer<in T>, sticky: Boolean) {
        // A new observer of a LiveData that already holds a value gets that value when it becomes
        // active. The non-sticky wrapper swallows exactly that first dispatch. A null value is
        // taken as nothing to skip.
        if (sticky || value == null) return observe(owner, observer)
        var skip = true
        observe(owner) { if (skip) skip = false else observer.onChanged(it) }
    }

    /**
     * 观察数据，同时按state切换stateLayout：Loading显示加载中，Success显示内容，Error显示错误，Empty显示空
     */
    fun observeWithStateLayout(owner: LifecycleOwner, stateLayout: StateLayout, observer: Observer<T>) {
        observe(owner, observer)
        state.observe(owner) {
            when (it) {
                // Idle leaves the layout as it is.
                State.Loading -> stateLayout.showLoading()
                State.Success -> stateLayout.showContent()
                State.Error -> stateLayout.showError()
                State.Empty -> stateLayout.showEmpty()
                else -> {}
            }
        }
    }

    /**
     * 先发送Loading，在IO线程执行block，再用smartPost发送结果；block抛出异常算失败
     */
    fun launchAndSmartPost(block: suspend CoroutineScope.() -> T?): Job {
        // Loading is set before the coroutine starts, so observers see it before any result.
        postLoading()
        // GlobalScope is not tied to any lifecycle; the returned Job is the only handle for
        // cancelling.
        return GlobalScope.launch(Dispatchers.IO) {
            val result = try {
                block()
            } catch (e: CancellationException) {
                // Rethrowing cancellation keeps a cancelled job from posting Error.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // Any other exception becomes a null result, which smartPost turns into Error.
                errMsg = e.message ?: e.toString()
                null
            }
            smartPost(result)
        }
    }
}
