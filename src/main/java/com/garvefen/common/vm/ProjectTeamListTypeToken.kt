/*
 * Gives Gson the full generic type HttpResult<List<User>> for parsing replies.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User

class ProjectTeamListTypeToken : TypeToken<HttpResult<List<User>>>()
