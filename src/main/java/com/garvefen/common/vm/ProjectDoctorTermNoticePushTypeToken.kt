/*
 * Captures HttpResult<Int> as a full generic type for Gson deserialization.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

class ProjectDoctorTermNoticePushTypeToken : TypeToken<HttpResult<Int>>()
