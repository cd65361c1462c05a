/*
 * Gson type token for parsing JSON into HttpResult<Any>, keeping its generic argument.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ChatVMUploadMsgPostDefaultToken4 : TypeToken<HttpResult<Any>>()
