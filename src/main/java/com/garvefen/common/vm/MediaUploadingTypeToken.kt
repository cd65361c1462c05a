/*
 * Keeps the full generic type HttpResult<String> at runtime so Gson can parse into it.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class MediaUploadingTypeToken : TypeToken<HttpResult<String>>()
