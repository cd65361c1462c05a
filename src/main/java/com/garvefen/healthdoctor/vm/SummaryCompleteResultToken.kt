/*
 * Gson type token for parsing response bodies as HttpResult<Any>.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class SummaryCompleteResultToken : TypeToken<HttpResult<Any>>()
