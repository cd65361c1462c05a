/*
 * Builds the community screen in three steps: initView binds the article list and the tab listener
 * and starts observing ArticleVM, initData asks for the channels, and each channel list rebuilds
 * the tabs and selects the first, whose selection loads that channel's articles. The state they
 * share is channels, articles, selectChannel and user, and loadArticles reads all of them, so a
 * user given by resetDoctorInfo takes part in every later load. Each article result replaces the
 * whole list.
 */
package com.garvefen.healthdoctor.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.updateData
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.Channel
import com.garvefen.common.bean.User
import com.garvefen.common.vm.ArticleVM
import com.garvefen.healthdoctor.R

//顾问社区: the article channels (channel/all) as tabs, the articles of the chosen channel
// (article/pageList/channel) below, both fetched off the main thread by ArticleVM; an article opens as a web page
class DoctorCommunityFragment : NewBaseFragment() {

    /**
     * Assigned in initView; initData and loadArticles use it, so neither may run before initView.
     */
    private lateinit var articleVM: ArticleVM

    private val channels = arrayListOf<Channel>()
    private val articles = arrayListOf<Article>()
    private var user: User? = null
    /**
     * Index into channels of the selected tab, written by onTabSelected just before each load.
     */
    private var selectChannel = 0

    override fun getLayoutViewId(): Int = R.layout.fragment_doctor_community

    override fun initView(rootView: View) {
        val rv = rootView.findViewById<RecyclerView>(R.id.rvCommunity)
        rv.vertical().bindData(articles, R.layout.item_doctor_community_article) { holder, t, _ ->
            holder.getView<ImageView>(R.id.iv_img_article).load(t.cover)
            holder.setText(R.id.tv_title, t.title)
            // pub_time is shown as a friendly span relative to now; a null time shows an empty
            // string.
            holder.setText(R.id.tv_time, t.pub_time?.let { TimeUtils.getFriendlyTimeSpanByNow(it) } ?: "")
        }.itemClick<Article> { list, _, pos ->
            WebActivity.start("文章详情", "https://www.articles.example/article/?id=${list[pos].id}", context = requireContext())
        }
        rootView.findViewById<QMUITabSegment>(R.id.mChannelTab)
            .addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
                override fun onTabSelected(index: Int) {
                    // Stored before loading because loadArticles finds the channel through
                    // selectChannel.
                    selectChannel = index
                    loadArticles()
                }

                override fun onTabUnselected(index: Int) {}
                override fun onTabReselected(index: Int) {}
                override fun onDoubleTap(index: Int) {}
            })
        articleVM = getVM(ArticleVM::class.java)
        articleVM.channelData.observe(viewLifecycleOwner) { list ->
            channels.clear()
            channels.addAll(list)
            val tabSegment = requireView().findViewById<QMUITabSegment>(R.id.mChannelTab)
            val builder = tabSegment.tabBuilder()
            // Clears the old tabs so that a second channel list does not append to the first; the
            // one builder is reused, and each build takes its current settings.
            tabSegment.reset()
            for (channel in channels) {
                tabSegment.addTab(
                    builder.setText(channel.name ?: "")
                        .setTextSize(
                            QMUIDisplayHelper.sp2px(requireContext(), 14),
                            QMUIDisplayHelper.sp2px(requireContext(), 16)
                        )
                        .setColor(Color.parseColor("#9092A5"), Color.parseColor("#1C71AE"))
                        .build(requireContext())
                )
            }
            tabSegment.notifyDataChanged()
            // Selecting tab 0 goes through onTabSelected, which starts the first channel's article
            // load; with no channels, no tab is selected and no articles are requested.
            if (channels.isNotEmpty()) tabSegment.selectTab(0)
        }
        articleVM.channelArticles.observe(viewLifecycleOwner) { list ->
            articles.clear()
            articles.addAll(list)
            // The list is cleared and refilled, so each result replaces the page instead of
            // appending to it.
            rv.updateData(articles)
        }
    }

    override fun initData() {
        articleVM.getAllChannel()
    }

    // MainActivityII hands over the user once it is loaded; the articles are read as this user
    fun resetDoctorInfo(user: User) {
        this.user = user
        // Before the view exists there is nothing to reload; the stored user is then used by the
        // next tab selection.
        if (isAdded && view != null) loadArticles()
    }

    private fun loadArticles() {
        // Returns without a request when there are no channels or the index is out of range, e.g.
        // selectChannel 3 with two channels.
        val channelId = channels.getOrNull(selectChannel)?.id ?: return
        // Always requests page 1 with 20 items; without a user the id sent is 0L.
        articleVM.getArticlesByChannel(channelId, user?.nowId ?: 0L, 1, 20)
    }

    companion object {
        fun newInstance(): DoctorCommunityFragment {
            val args = Bundle()
            val fragment = DoctorCommunityFragment()
            // The bundle is empty; the fragment takes no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}
