/*
 * Gson TypeToken subclass that keeps the nullable HttpResult<ListWrapper<Article>?> type at
 * runtime, so Gson can deserialize that generic type.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper

class DoctorArticleToken : TypeToken<HttpResult<ListWrapper<Article>?>?>()
