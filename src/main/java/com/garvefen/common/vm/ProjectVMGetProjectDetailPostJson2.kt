package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean

/**
 * 项目详情的返回类型
 */
class ProjectDetailResultType : TypeToken<HttpResult<ProjectBean.DataBean>>()
