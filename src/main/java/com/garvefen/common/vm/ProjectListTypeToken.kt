/*
 * Carries the full generic type HttpResult<List<ProjectBean.DataBean>> for Gson to deserialize
 * into.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean

class ProjectListTypeToken : TypeToken<HttpResult<List<ProjectBean.DataBean>>>()
