/*
 * A Gson type token that keeps the generic HttpResult<List<Article>> type at runtime for parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult

internal class ArticleWithSubWordTypeToken : TypeToken<HttpResult<List<Article>>>() {

}
