package com.garvefen.common.im

import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient

/**
 * Result of connecting with the token fetchToken got. A connection posts EventConnectIM with the IM
 * user id; a refused token is only logged, and the next fetchToken tries again.
 */
class ImConnectListener : RongIMClient.ConnectCallback() {

    override fun onSuccess(userId: String) {
        LogUtils.d("==============IM 连接成功 $userId")
        LiveEventBus.get<String>("EventConnectIM").post(userId)
    }

    override fun onError(errorCode: RongIMClient.ErrorCode) {
        LogUtils.e("==============IM 连接失败 ${errorCode.value} ${errorCode.message}")
    }
}
