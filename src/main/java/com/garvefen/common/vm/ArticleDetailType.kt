/*
 * Holds HttpResult<Article> as a runtime type for Gson deserialization of one article.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult

class ArticleDetailType:TypeToken<HttpResult<Article>>() {
}
