/*
 * Drives an XPopup loading dialog from a StateLiveData state. Loading shows the dialog, and every
 * other state dismisses it before running the matching callback.
 */
package com.garvefen.common.androidktx.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.lxj.xpopup.impl.LoadingPopupView

/**
 * 按StateLiveData的state显示/关闭加载框：Loading时显示；其它状态关闭后回调
 * onSuccess（或success）、onError（或error、onFailed）、onEmpty（没有时onIdle），Idle回调onIdle
 */
fun LoadingPopupView.observeState(
    owner: LifecycleOwner,
    state: LiveData<StateLiveData.State>,
    onLoading: (() -> Unit)? = null,
    onSuccess: (() -> Unit)? = null,
    onError: (() -> Unit)? = null,
    onIdle: (() -> Unit)? = null,
    success: (() -> Unit)? = null,
    error: (() -> Unit)? = null,
    onFailed: (() -> Unit)? = null,
    onEmpty: (() -> Unit)? = null
) {
    state.observe(owner) {
        when (it) {
            StateLiveData.State.Loading -> {
                show()
                onLoading?.invoke()
            }
            // Fallback chains work as follows. Success uses onSuccess, else success. Error uses
            // onError, then error, then onFailed. Empty uses onEmpty, else onIdle. For example,
            // with only onFailed given, an Error runs onFailed.
            StateLiveData.State.Success -> dismissThen(onSuccess ?: success)
            StateLiveData.State.Error -> dismissThen(onError ?: error ?: onFailed)
            StateLiveData.State.Empty -> dismissThen(onEmpty ?: onIdle)
            else -> dismissThen(onIdle)
        }
    }
}

private fun LoadingPopupView.dismissThen(action: (() -> Unit)?) {
    // When the dialog is showing, the callback waits for dismissWith to finish; when it is not
    // showing, the callback runs at once.
    if (isShow) dismissWith { action?.invoke() } else action?.invoke()
}
