/*
 * Captures the full generic type HttpResult<Any> for Gson to read at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

/**
 * Subclassing keeps the type argument that erasure would otherwise drop.
 */
class AddReadResultType :TypeToken<HttpResult<Any>>()
