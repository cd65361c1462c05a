/*
 * Gson type token for decoding a response into an HttpResult that wraps a String.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ContractRemarkType:TypeToken<HttpResult<String>>()
