/*
 * Holds article-related screen state for several screens. Each public fetch method builds a
 * suspend block, either through a same-named Block helper or inline, and hands it to
 * launchAndSmartPost on its own StateLiveData field, so different requests never share a holder.
 * load starts the paging block from loadBlock inside viewModelScope on the Default dispatcher.
 * Saving, unsaving and read calls run as coroutines in GlobalScope and post nothing back.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.get
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.Channel
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.Subject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

/**
 * Extends PageListVM with Article, so load serves the paged article list while every other field
 * holds a separately requested result.
 */
class ArticleVM : PageListVM<Article>() {

    val channelData = StateLiveData<java.util.ArrayList<Channel>>()

    var channelArticles = StateLiveData<List<Article>>()

    val doctorArticle = StateLiveData<ListWrapper<Article>>()
    val articleBanner = StateLiveData<List<ArticleBanner>>()

    // 获取一级知识库分类
    val subjectData = StateLiveData<List<Subject>>()

    // 获取二级知识库分类
    val subSubjectData = StateLiveData<List<Subject>>()

    // 某个二级知识库分类下的文章列表
    val articleWithSubWord = StateLiveData<List<Article>>()

    val articleSearch = StateLiveData<List<Article>>()
    var articleDetailData = StateLiveData<Article>()
    var articleAudioData = StateLiveData<List<Article>>()
    var mySaveData = StateLiveData<List<Article>>()
    var channel_id: String = ""
    var is_recommend: Boolean = false

    fun getAllChannel() {
        channelData.launchAndSmartPost(allChannelBlock())
    }

    override fun load() {
        // Runs in viewModelScope, so this load is cancelled when the view model is cleared.
        viewModelScope.launch(Dispatchers.Default, block = loadBlock())
    }

    /**
     * All four arguments go straight into articlesByChannelBlock; page and pageSize come from the
     * caller here, not from the inherited page used by getDoctorArticle.
     */
    fun getArticlesByChannel(channel_id: Long, customer_id: Long, page: Int, pageSize: Int) {
        channelArticles.launchAndSmartPost(
            articlesByChannelBlock(
                channel_id,
                customer_id,
                page,
                pageSize
            )
        )
    }

    fun getDoctorArticle(doctor_id: Long?) {
        // Sends the inherited page together with doctor_id; the block's value is the response's
        // data field, or null when await returns null.
        doctorArticle.launchAndSmartPost {
            "article/list_doctor".http()
                .params("page" to page, "doctor_id" to doctor_id.toString())
                .post<HttpResult<ListWrapper<Article>>>()
                .await()?.data
        }
    }

    fun getArticleBanner_2() {
        articleBanner.launchAndSmartPost(articleBannerBlock())
    }

    fun getSubject() {
        subjectData.launchAndSmartPost(subjectBlock())
    }

    fun getSubSubject(id:Long){
        subSubjectData.launchAndSmartPost(subSubjectBlock(id))
    }

    fun getArticleWithSubWord(subject_id:Long,customer_id:Long){
        articleWithSubWord.launchAndSmartPost(articleWithSubWordBlock(subject_id,customer_id))
    }

    fun getArticleSearch(key: String) {
        articleSearch.launchAndSmartPost(articleSearchBlock(key))
    }

    fun getArticleDetailData(id: Long, customer_id: Long) {
        articleDetailData.launchAndSmartPost(articleDetailDataBlock(id, customer_id))
    }

    fun getArticleAudioData(id: Long) {
        articleAudioData.launchAndSmartPost(articleAudioDataBlock(id))
    }

    fun getMySaveData(customer_id: Long) {
        mySaveData.launchAndSmartPost(mySaveDataBlock(customer_id))
    }

    fun addSave(customer_id: Long, article_id: Long) {
        // Launched in GlobalScope, so the request keeps running after the view model is cleared,
        // and no LiveData receives its outcome.
        GlobalScope.launch(block = addSaveBlock(customer_id, article_id))
    }

    fun removeSave(customer_id: Long, article_id: Long) {
        GlobalScope.launch(block = removeSaveBlock(customer_id, article_id))
    }

    /**
     * The awaited response's data is discarded.
     */
    fun addRead(id:Long){
        GlobalScope.launch {
            "article/add-read".http()
                .params("id" to id)
                .get<HttpResult<Any>>()
                .await()?.data
        }
    }

}
