/*
 * The `TypeToken` subclass keeps `HttpResult<String>` intact, so Gson parses `data` as a `String`.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ChatVMUploadTaskPostToken : TypeToken<HttpResult<String>>()
