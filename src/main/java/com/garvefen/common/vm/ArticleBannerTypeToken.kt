/*
 * A named Gson TypeToken that keeps the full HttpResult<List<ArticleBanner>> generic type for
 * parsing.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.HttpResult

class ArticleBannerTypeToken : TypeToken<HttpResult<List<ArticleBanner>>>()
