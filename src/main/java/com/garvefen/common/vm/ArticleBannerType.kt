/*
 * Keeps the full generic type HttpResult<List<ArticleBanner>> for Gson to deserialize banner
 * responses.
 */
package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.HttpResult

class ArticleBannerType:TypeToken<HttpResult<List<ArticleBanner>>>() {
}
