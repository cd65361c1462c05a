/*
 * Shows an article detail screen. It reads the article id from the intent, asks the view model for
 * the detail, records a read, and fills the header, doctor card, audio card and an embedded web
 * page when the detail arrives. The detail observer also wires the bookmark toggle and the doctor
 * link, and it adds a related-audio observer that builds the list handed to the floating player.
 * Share clicks go through an inner callback into the share manager, and back navigation first
 * tries the web view's history. initView must run before initData, because initData reads the
 * lateinit view model and the id that initView sets.
 */
package com.garvefen.common.article.act

import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeLinearLayout
import com.garvefen.common.base.BaseWebActivity
import com.garvefen.common.bean.Article
import com.garvefen.common.share.ShareAction
import com.garvefen.common.share.ShareManager
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ArticleVM
import com.garvefen.common.widget.FloatWindow
import com.garvefen.common.widget.SharePop

class ArticleDetailActivity : BaseWebActivity() {
    /**
     * Stays 0 until initView reads the "id" extra, and 0 is also the fallback when that extra is
     * absent.
     */
    var id = 0L
    override fun getBodyLayout(): Int {
        return R.layout.activity_article_detail
    }

    override fun initData() {
        // The second argument is the current user's nowId, or 0 when no user value is present.
        articleVm.getArticleDetailData(id,
            AppVm.user.value?.nowId ?: 0)
        articleVm.addRead(id)
    }

    lateinit var articleVm: ArticleVM
    /**
     * Holds the article itself first, only when it has an audio url, followed by any related
     * audio. It is rebuilt on each delivery and read by the audio card click.
     */
    var audioList = ArrayList<Article>()
    override fun initView() {
        super.initView()
        this.id = intent.getLongExtra("id", 0)
        titleBar().setup(0, null,  "",
            0, null)
        titleBar().setupLeftImage(R.drawable.icon_black_arrow_left)
        titleBar().setupRightImage(R.drawable.icon_share_black)

        titleBar().rightImageView().click {
            XPopup.Builder(this)
                .asCustom(SharePop(this, shareCallBack()))
                .show()
        }

        titleBar().leftImageView().click {
            onBackPressed()
        }
        // This is the only assignment of the lateinit view model, and initData depends on it.
        articleVm = getVM(ArticleVM::class.java)

        articleVm.articleDetailData.observe(this) { it ->
            findViewById<TextView>(R.id.tvTile).text = it.title
            findViewById<ImageView>(R.id.ivHeadImg).load(it.doctor?.head_portrait, isCircle = true)
            findViewById<TextView>(R.id.tvName).text = it.doctor?.doctor_name ?: ""
            // For hospital "A", department "B" and title "C" this gives "A  B  C". Empty parts are
            // skipped, but a trailing two-space gap stays when the title is empty.
            var subStr = ""
            if (!TextUtils.isEmpty(it.doctor?.hospital?.hospital_name)) {
                subStr += "${it.doctor?.hospital?.hospital_name}  "
            }
            if (!TextUtils.isEmpty(it.doctor?.department)) {
                subStr += "${it.doctor?.department}  "
            }
            if (!TextUtils.isEmpty(it.doctor?.title)) {
                subStr += it.doctor?.title
            }
            findViewById<TextView>(R.id.tvDoctorSub).text = subStr
            if (it.doctor == null) {
                findViewById<LinearLayout>(R.id.llContentDoctor).gone()
            } else {
                findViewById<LinearLayout>(R.id.llContentDoctor).visible()
            }

            findViewById<TextView>(R.id.tvTopAudioTitle).text = it.title
            findViewById<TextView>(R.id.tvTopAudioTime).text = TimeUtil.formatSecond(it.audio_time_length ?: 0)
            if (TextUtils.isEmpty(it.audio_url)) {
                findViewById<ShapeLinearLayout>(R.id.llContentAudio).gone()
            } else {
                findViewById<ShapeLinearLayout>(R.id.llContentAudio).visible()
            }
            // The page URL uses the id from the intent, not the id of the loaded article.
            val url = "https://web.healthapp.example/article/?id=" + id
            initWebView(url,
                findViewById<FrameLayout>(R.id.webViewParent))

            if (it.isCollect) {
                titleBar().setupRightImage2(R.drawable.icon_save_ed)
            }else{
                titleBar().setupRightImage2(R.drawable.icon_no_save_black)
            }
            // The handler captures the delivered article and re-checks isCollect on every tap. It
            // writes is_collect on that same object and swaps the icon without waiting for the
            // request. The save calls use customer_id, while the detail was loaded with nowId.
            titleBar().rightImageView2().click { _ ->
                if (it.isCollect) {
                    articleVm.removeSave(AppVm.user.value?.customer_id ?: 0, it.id?:0)
                    it.is_collect = 0
                    titleBar().setupRightImage2(R.drawable.icon_no_save_black)
                }else{
                    articleVm.addSave(AppVm.user.value?.customer_id ?: 0, it.id?:0)
                    it.is_collect = 1
                    titleBar().setupRightImage2(R.drawable.icon_save_ed)
                }
            }

            // The extra is null when the article has no doctor, though the card is hidden in that
            // case.
            findViewById<LinearLayout>(R.id.llContentDoctor).click { _ ->
                startActivity<DoctorDetailActivity>("doctorId" to it.doctor?.doctor_id)
            }

            // The list is reset here so a repeated detail delivery does not leave entries from an
            // earlier one.
            audioList.clear()
            if (!TextUtils.isEmpty(it.audio_url)) {
                audioList.add(it)
            }
            // Related audio is requested again on each detail delivery, for the same intent id.
            articleVm.getArticleAudioData(id)
            // This observer is registered inside the detail observer, so the previous one is removed
            // first and the list is rebuilt on each delivery. Related audio is appended after the
            // article's own audio.
            articleVm.articleAudioData.removeObservers(this)
            articleVm.articleAudioData.observe(this) { audios ->
                audioList.clear()
                if (!TextUtils.isEmpty(it.audio_url)) {
                    audioList.add(it)
                }
                audioList.addAll(audios)
                if (audios.isEmpty()) {
                }
            }
        }

        // This listener is registered once, outside the observer, so it always reads the current
        // contents of audioList.
        findViewById<ShapeLinearLayout>(R.id.llContentAudio).click {
            // An empty list shows a centered toast and returns, so the floating player never
            // receives an empty list from here.
            if (audioList.size == 0) {
                ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("没有音频")
                return@click
            }
            FloatWindow.getInstance(this)
                .init().setData(audioList)
        }
    }

    /**
     * 网页分享
     */
    fun shareWebByWXShareManager(isWX: Boolean) {
            // Nothing is shared until the detail has loaded; a missing title, intro or cover is
            // passed as an empty string.
            val article = articleVm.articleDetailData.value ?: return
            // isWX true selects WX and false selects WXFRIEND. The trailing lambda passed to
            // initShareType is empty.
            ShareManager.getInstance(this).initShareType(
                if (isWX) ShareAction.ShareType.WX else ShareAction.ShareType.WXFRIEND
            ) {}.shareWebPage(
                article.title ?: "",
                article.intro ?: "",
               "https://web.healthapp.example/article/?id=" + id,
                article.cover ?: ""
        )
    }

    /**
     * 分享回调
     */
    inner class shareCallBack : SharePop.ShareCallBack {
        override fun onWX() {
            //分享网页
            shareWebByWXShareManager(true)
        }

        override fun onPYQ() {
            shareWebByWXShareManager(false)
        }
    }

    /**
     * The activity closes only when there is no web agent or when its back() returns false.
     */
    override fun onBackPressed() {
        if (mAgentWeb == null) {
            super.onBackPressed()
        } else if (!mAgentWeb!!.back()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static context is cleared after the base teardown, so the floating window no longer
        // references this activity.
        FloatWindow.curCtx = null
    }
}
