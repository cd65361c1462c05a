/*
 * Gson type token that keeps the HttpResult<List<ProjectTermBean>> generic type at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken

class ProjectDoctorTermAllPostDefault2 : TypeToken<com.garvefen.common.bean.HttpResult<List<com.garvefen.common.bean.ProjectBean.ProjectTermBean>>>()
