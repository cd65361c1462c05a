/*
 * Shows the signed-in user's saved articles in a list. Each row is drawn either as a large cover
 * card or as a compact row, with optional doctor info, up to three topic tags, and audio and live
 * markers. onResume asks ArticleVM for the saved list by the user's customer_id. The state
 * observer switches between the empty placeholder and the list, and the data observer builds a
 * fresh adapter on every emission. Tapping an audio control resets audioList to that article and
 * requests its audio; the observers in initData then append the results and pass audioList to
 * FloatWindow.
 */
package com.garvefen.common.article.act

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.postDelay
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.Subject
import com.garvefen.common.util.TimeUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ArticleVM
import com.garvefen.common.widget.FloatWindow

class ArticleSaveActivity : TitleBarActivity() {


    override fun getBodyLayout(): Int = R.layout.activity_article_save

    /**
     * Assigned in initView and read by initData, onResume and the row handlers; any access before
     * that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var articleVM: ArticleVM

    override fun initView() {
        super.initView()

        titleBar().setup(title = "我的收藏")

        articleVM = getVM(ArticleVM::class.java)

        // Only Success and Empty change visibility; any other state leaves the placeholder and the
        // list as they were.
        articleVM.mySaveData.state.observe(this) {
            when (it) {
                StateLiveData.State.Success -> {
                    findViewById<RelativeLayout>(R.id.rlNoData).gone()
                    findViewById<RecyclerView>(R.id.rvData).visible()
                }
                StateLiveData.State.Empty -> {
                    findViewById<RelativeLayout>(R.id.rlNoData).visible()
                    // Invisible rather than gone, so the list keeps its layout space while the
                    // placeholder shows.
                    findViewById<RecyclerView>(R.id.rvData).invisible()
                }
                else -> {}
            }
        }

        articleVM.mySaveData.observe(this) {

            // A new local copy is made for each emission; the delete handler below captures and
            // clears this copy, not the view model's list.
            val mData = ArrayList<Article>()
            mData.addAll(it)

            // The cover width is the screen width minus 32dp, and its height is half that. For
            // example, on a 1080 px screen at density 3, dp32 is 96, so the cover is 984 by 492.
            val dp32 = SizeUtils.dp2px(22f + 10f)
            val bigWidth = ScreenUtils.getScreenWidth() - dp32

            val view = findViewById<RecyclerView>(R.id.rvData)?.vertical()
                ?.divider(Color.parseColor("#f1f1f1"), AdaptScreenUtils.pt2Px(1f))
                ?.bindData<Article>(data = mData, layoutId = R.layout.adapter_article_list_del) { h, v, _ ->
                    if (v.isBigPic) {
                        h.getView<View>(R.id.llTop).visible()
                        h.getView<View>(R.id.rlItem).gone()
                        h.setText(R.id.tv_top_title, "${v.title ?: ""}")

                        // The description is the name, then hospital and department each followed
                        // by two spaces, then the title; empty parts are skipped. For name "A",
                        // hospital "H", no department and title "T", the result is "AH  T".
                        if (v.doctor != null) {
                            h.getView<View>(R.id.llContentDoctor).visible()
                            h.getView<ImageView>(R.id.ivHeadImg)
                                .load(v.doctor?.head_portrait, centerCrop = true)
                            //设置姓名
                            var doctorDes = v.doctor?.doctor_name ?: ""
                            //医院
                            val hospital = v.doctor?.hospital?.hospital_name
                            if (!TextUtils.isEmpty(hospital)) {
                                doctorDes += "$hospital  "
                            }
                            //科室
                            val department = v.doctor?.department
                            if (!TextUtils.isEmpty(department)) {
                                doctorDes += "${department}  "
                            }
                            //职称
                            val title = v.doctor?.title
                            if (!TextUtils.isEmpty(title)) {
                                doctorDes += title
                            }
                            h.setText(R.id.tvName, doctorDes)

                            h.getView<View>(R.id.llContentDoctor).click {
                                // doctor_id may be null and is passed through as it is.
                                startActivity<DoctorDetailActivity>(Pair("doctorId", v.doctor?.doctor_id))
                            }
                        } else {
                            h.getView<View>(R.id.llContentDoctor).gone()
                        }

                        h.getView<RelativeLayout>(R.id.rlTop).layoutParams.width = bigWidth
                        h.getView<RelativeLayout>(R.id.rlTop).layoutParams.height =
                            bigWidth / 2
                        h.getView<ImageView>(R.id.img_big).load(
                            v.cover,
                            radius = SizeUtils.dp2px(8f),
                        )

                        // audio_time_length is formatted by formatSecond, and null counts as 0.
                        h.setText(R.id.tvTopTime, TimeUtil.formatSecond(v.audio_time_length ?: 0))
                        h.getView<View>(R.id.llTopTime).click {
                            // Clearing first means the floating player's list starts with just
                            // this article; the articleAudioData observer then appends the fetched
                            // audio. A null id is sent as 0.
                            audioList.clear()
                            audioList.add(v)
                            articleVM.getArticleAudioData(id = v.id ?: 0)
                        }


                        //话题或者标签
                        var subjectList = ArrayList<Subject>()
                        v.subjectWordList?.let {
                            // At most three tags are kept: subList(0, 3) takes indices 0 to 2, so
                            // a five-tag article shows its first three.
                            if (it.size > 3) {
                                subjectList.addAll(it.subList(0, 3))
                            } else {
                                subjectList.addAll(it)
                            }
                        }
                        // A new flex layout manager is made on each bind, so the tags run left to
                        // right and wrap onto extra rows.
                        val flexboxLayoutManager = FlexboxLayoutManager(this)
                        flexboxLayoutManager.apply {
                            flexDirection = FlexDirection.ROW //主轴为水平方向，起点在左端
                            flexWrap = FlexWrap.WRAP
                            alignItems = AlignItems.STRETCH

                        }
                        h.getView<RecyclerView>(R.id.rvTopTheme).layoutManager = flexboxLayoutManager
                        h.getView<RecyclerView>(R.id.rvTopTheme).bindData<Subject>(
                            subjectList,
                            R.layout.item_article_theme
                        ) { h1, v1, _ ->

                            h1.setText(R.id.tvTxt, "#${v1.subject_word}")
                        }.itemClick { aBoolean, view, i ->
                            startActivity<SearchArticleActivity>(
                                Pair("themeId", aBoolean[i].id),
                                Pair("isTheme", true),
                                Pair("subjectWord",aBoolean[i].subject_word),
                                Pair("cover_image",aBoolean[i].cover_image)

                            )
                        }

                        h.setText(R.id.tvTopTags, "${v.read_count}阅读")


                    } else {
                        // The compact row shows the title, optional doctor line and optional
                        // thumbnail, instead of the large card.
                        h.getView<View>(R.id.llTop).gone()
                        h.getView<View>(R.id.rlItem).visible()
                        h.getView<TextView>(R.id.tvTitle).setText(v.title)

                        if (v.doctor != null) {
                            h.getView<View>(R.id.ll_bottom_user).visible()
                            h.getView<ImageView>(R.id.iv_bottom_head)
                                .load(v.doctor?.head_portrait, centerCrop = true)
                            //设置姓名
                            var doctorDes = v.doctor?.doctor_name ?: ""
                            //医院
                            val hospital = v.doctor?.hospital?.hospital_name
                            if (!TextUtils.isEmpty(hospital)) {
                                doctorDes += "$hospital  "
                            }
                            //科室
                            val department = v.doctor?.department
                            if (!TextUtils.isEmpty(department)) {
                                doctorDes += "${department}  "
                            }
                            //职称
                            val title = v.doctor?.title
                            if (!TextUtils.isEmpty(title)) {
                                doctorDes += title
                            }
                            h.setText(R.id.tv_bottom_name, doctorDes)
                            h.getView<View>(R.id.ll_bottom_user).click {
                                startActivity<DoctorDetailActivity>(Pair("doctorId", v.doctor?.doctor_id))
                            }
                        } else {
                            h.getView<View>(R.id.ll_bottom_user).gone()
                        }

                        // The thumbnail, duration and play tap handler are only set up when a
                        // cover exists; without a cover the whole right_img block is hidden.
                        if (!v.cover.isNullOrEmpty()) {
                            h.getView<View>(R.id.right_img).visible()
                            h.getView<ImageView>(R.id.image).load(v.cover, radius = AdaptScreenUtils.pt2Px(4f))
                            h.setText(R.id.tvItemTime, TimeUtil.formatSecond(v.audio_time_length ?: 0))

                            h.getView<View>(R.id.ivPlay).click {
                                audioList.clear()
                                audioList.add(v)
                                articleVM.getArticleAudioData(id = v.id ?: 0)
                            }
                        } else {
                            h.getView<View>(R.id.right_img).gone()
                        }

                        //话题或者标签
                        var subjectList = ArrayList<Subject>()
                        v.subjectWordList?.let {
                            if (it.size > 3) {
                                subjectList.addAll(it.subList(0, 3))
                            } else {
                                subjectList.addAll(it)
                            }
                        }
                        val flexboxLayoutManager = FlexboxLayoutManager(this)
                        flexboxLayoutManager.apply {
                            flexDirection = FlexDirection.ROW //主轴为水平方向，起点在左端
                            flexWrap = FlexWrap.WRAP
                            alignItems = AlignItems.STRETCH

                        }
                        h.getView<RecyclerView>(R.id.rvTheme).layoutManager = flexboxLayoutManager
                        h.getView<RecyclerView>(R.id.rvTheme).bindData<Subject>(
                            subjectList,
                            R.layout.item_article_theme
                        ) { h1, v1, _ ->

                            h1.setText(R.id.tvTxt, "#${v1.subject_word}")
                        }.itemClick { aBoolean, view, i ->
                            startActivity<SearchArticleActivity>(Pair("themeId", aBoolean[i].id), Pair("isTheme", true),Pair("subjectWord",aBoolean[i].subject_word),Pair("cover_image",aBoolean[i].cover_image))
                        }


                        h.getView<TextView>(R.id.tvTags).text = "${v.read_count}阅读"
                    }

                    // This runs for both layouts, so it toggles both audio controls together. With
                    // no audio_url they become invisible, keeping their space.
                    if (v.audio_url.isNullOrEmpty()) {
                        h.getView<View>(R.id.ivPlay).invisible()
                        h.getView<View>(R.id.llTopTime).invisible()
                    } else {
                        h.getView<View>(R.id.ivPlay).visible()
                        h.getView<View>(R.id.llTopTime).visible()
                    }

                    //是否live
                    if (v.isLive) {
                        h.getView<View>(R.id.llLive).visible()
                        h.getView<View>(R.id.llTopLive).visible()
                    } else {
                        h.getView<View>(R.id.llLive).gone()
                        h.getView<View>(R.id.llTopLive).gone()
                    }

                    h.getView<View>(R.id.tv_del).click {
                        // A null customer_id or article id is sent as 0.
                        val id = AppVm.user.value?.customer_id ?: 0
                        articleVM.removeSave(id, v.id ?: 0)
                        // The reload is not chained to removeSave's result. It is simply started
                        // 500 ms later, and it rebinds the list through the data observer.
                        postDelay(500) {
                            // When the last row is deleted, the local copy is emptied and the
                            // adapter notified right away, so the row disappears whatever the
                            // reload returns.
                            if (mData.size == 1) {
                                mData.clear()
                                findViewById<RecyclerView>(R.id.rvData).adapter?.notifyDataSetChanged()
                            }
                            articleVM.getMySaveData(AppVm.user.value?.customer_id ?: 0)

                        }
                    }
                    h.getView<View>(R.id.llContent).click {
                        // Opens the article detail with v.id, which may be null.
                        startActivity<ArticleDetailActivity>(Pair("id", v.id))
                    }

                }
            view?.itemClick { _, _, _ ->

            }

        }
    }

    /**
     * Shared by the audio tap handlers, which reset it to one article, and the articleAudioData
     * observer, which appends to it. It is the list handed to FloatWindow.
     */
    var audioList = arrayListOf<Article>()
    override fun initData() {
        // Fetched audio is appended after the tapped article. Then the window instance for this
        // activity is initialised and given the full list.
        articleVM.articleAudioData.observe(this) {
            audioList.addAll(it)
            FloatWindow.getInstance(this).init().setData(audioList)
        }
        articleVM.articleAudioData.state.observe(this) {
            when (it) {
                // With no audio returned, the window still gets audioList, which then holds only
                // the tapped article.
                StateLiveData.State.Empty -> {
                    FloatWindow.getInstance(this).init().setData(audioList)
                }

                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume, so returning from the detail screen shows current
        // saves; a missing user is sent as customer_id 0.
        articleVM.getMySaveData(AppVm.user.value?.customer_id ?: 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the window's context field so it no longer refers to this destroyed activity.
        FloatWindow.curCtx = null
    }
}
