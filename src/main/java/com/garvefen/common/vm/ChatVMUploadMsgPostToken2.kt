/*
 * This `TypeToken` subclass hands Gson the full `HttpResult<Any>` type when parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ChatVMUploadMsgPostToken2 : TypeToken<HttpResult<Any>>()
