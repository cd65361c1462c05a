/*
 * Gson type token for decoding JSON into HttpResult<ConfigCode>.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ConfigCode
import com.garvefen.common.bean.HttpResult

private class ConfigCodeTypeToken : TypeToken<HttpResult<ConfigCode>>()
