/*
 * Each function captures its arguments and returns a suspend lambda with a CoroutineScope
 * receiver; nothing runs until a coroutine invokes the block, and every invocation calls the
 * request function again.
 */
package com.garvefen.common.vm

import com.garvefen.common.bean.Article
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.Channel
import com.garvefen.common.bean.Subject
import kotlinx.coroutines.CoroutineScope

/**
 * The request blocks ArticleVM hands to launchAndSmartPost / GlobalScope.launch; each runs the
 * matching top-level request function of this package.
 */
internal fun allChannelBlock(): suspend CoroutineScope.() -> ArrayList<Channel>? = { getAllChannel() }

/**
 * A Unit block: the caller only learns that it finished or threw.
 */
internal fun loadBlock(): suspend CoroutineScope.() -> Unit = { load() }

/**
 * page and pageSize are fixed when the block is made, so the next page needs a new block.
 */
internal fun articlesByChannelBlock(channel_id: Long, customer_id: Long, page: Int, pageSize: Int): suspend CoroutineScope.() -> List<Article>? =
    { getArticlesByChannel(channel_id, customer_id, page, pageSize) }

internal fun articleBannerBlock(): suspend CoroutineScope.() -> List<ArticleBanner>? = { getArticleBanner() }

internal fun subjectBlock(): suspend CoroutineScope.() -> List<Subject>? = { getSubject() }

internal fun subSubjectBlock(id: Long): suspend CoroutineScope.() -> List<Subject>? = { getSubSubject(id) }

internal fun articleWithSubWordBlock(subject_id: Long, customer_id: Long): suspend CoroutineScope.() -> List<Article>? =
    { getArticleWithSubWord(subject_id, customer_id) }

internal fun articleSearchBlock(key: String): suspend CoroutineScope.() -> List<Article>? = { getArticleSearch(key) }

/**
 * Yields one Article or null, unlike the list blocks around it.
 */
internal fun articleDetailDataBlock(id: Long, customer_id: Long): suspend CoroutineScope.() -> Article? =
    { getArticleDetailData(id, customer_id) }

internal fun articleAudioDataBlock(article_id: Long): suspend CoroutineScope.() -> List<Article>? = { getArticleAudioData(article_id) }

internal fun mySaveDataBlock(customer_id: Long): suspend CoroutineScope.() -> List<Article>? = { getMySaveData(customer_id) }

/**
 * Like removeSaveBlock, returns Unit, so only completion or a thrown exception reaches the caller.
 */
internal fun addSaveBlock(customer_id: Long, article_id: Long): suspend CoroutineScope.() -> Unit = { addSave(customer_id, article_id) }

internal fun removeSaveBlock(customer_id: Long, article_id: Long): suspend CoroutineScope.() -> Unit = { removeSave(customer_id, article_id) }
