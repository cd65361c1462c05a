/*
 * This Gson TypeToken subclass captures HttpResult<String> for fromJson, so the generic argument
 * is kept at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class UploadFileResultType : TypeToken<HttpResult<String>>()
