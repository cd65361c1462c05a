package com.garvefen.common.vm

import com.google.gson.reflect.TypeToken
import com.garvefen.common.bean.HttpResult

/**
 * Subclassed so Gson keeps HttpResult<List<ArticleAudio>>, which erasure would otherwise hide.
 */
class ArticleAudioType:TypeToken<HttpResult<List<ArticleVM.ArticleAudio>>>() {
}
