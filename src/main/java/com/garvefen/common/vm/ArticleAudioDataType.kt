/*
 * Captures HttpResult<List<Article>> as a runtime type, which a plain class literal would erase.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult

class ArticleAudioDataType : TypeToken<HttpResult<List<Article>>>()
