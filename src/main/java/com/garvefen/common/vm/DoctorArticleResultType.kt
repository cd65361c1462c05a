/*
 * A Gson TypeToken subclass that keeps the generic type HttpResult<ListWrapper<Article>> for
 * parsing despite erasure.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper

class DoctorArticleResultType : TypeToken<HttpResult<ListWrapper<Article>>>()
