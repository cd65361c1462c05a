/*
 * Captures the generic type HttpResult<List<Article>> so Gson can parse it at runtime.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult

class ArticleAudioType:TypeToken<HttpResult<List<Article>>>() {
}
