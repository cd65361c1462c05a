/*
 * The subclass preserves the `HttpResult<Any>` type argument so Gson can read it at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ChatVMUploadMsgPostToken1 : TypeToken<HttpResult<Any>>()
