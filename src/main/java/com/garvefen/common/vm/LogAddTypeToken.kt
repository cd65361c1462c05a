/*
 * Captures HttpResult<String> as a Gson TypeToken, keeping its generic argument.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class LogAddTypeToken:TypeToken<HttpResult<String>>()
