/*
 * Runs an article search screen in two modes, chosen by the launching intent: plain keyword
 * search, or a theme page with a header, sub-theme chips and recommended articles for one theme
 * id. initView reads the intent extras, sizes the top spacer and registers observers on
 * ArticleVM's live data. initData then, in theme mode only, requests the sub-subjects and the
 * theme's articles, and it subscribes to audio data for the floating player. Keyword results and
 * theme articles are both rendered by showArticle, which binds each Article into either a
 * big-picture layout or a compact row layout. Tapping a play control resets audioList to that
 * article and fetches its audio data, which FloatWindow then receives; tapping a theme chip or tag
 * opens a new instance of this activity in theme mode.
 */
package com.garvefen.common.article.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.lxj.easyadapter.ViewHolder
import com.necer.utils.CalendarUtil
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.Subject
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ArticleVM
import com.garvefen.common.widget.FloatWindow

class SearchArticleActivity : AdaptActivity() {
    /**
     * Assigned only in initView, but initData and the click handlers built in showArticle also use
     * it, so initView must run before either of them or the lateinit access throws.
     */
    lateinit var articleVM: ArticleVM
    /**
     * True when the screen was opened from a theme chip or tag; it decides whether the theme
     * header is shown and whether initData loads theme data.
     */
    var isTheme = false
    /**
     * The list handed to FloatWindow; a play tap resets it to the tapped article, and
     * articleAudioData results are then appended after it.
     */
    var audioList = ArrayList<Article>()
    /**
     * Declared nullable, but getLongExtra with a default of 0 never yields null, and every later
     * use still falls back to 0.
     */
    var themeId: Long? = 0
    override fun getLayoutId() = R.layout.activity_search_article

    override fun initView() {
        //顶部留白：状态栏高度加 8dp，最少 38dp
        val topParams = findViewById<View>(R.id.view_top).layoutParams
        // On any exception the height falls back to 0, which the check below replaces with the
        // minimum.
        val topHeight = try {
            AppUtils.getStatusBarHeight(this@SearchArticleActivity) + SizeUtils.dp2px(8f)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        val minHeight = CalendarUtil.dp2px(this@SearchArticleActivity, 38)
        // Worked example at a density of 2: a 48px status bar plus 16px gives 64, which is below
        // 76px (38dp), so the spacer becomes 76px tall.
        topParams.height = if (topHeight == 0 || topHeight < minHeight) minHeight.toInt() else topHeight
        findViewById<View>(R.id.view_top).layoutParams = topParams
        themeId = intent.getLongExtra("themeId", 0)
        isTheme = intent.getBooleanExtra("isTheme", false)
        // Theme mode needs the extras subjectWord and cover_image; when an extra is missing, the
        // word falls back to an empty string and the image URL is passed on as null.
        if (isTheme) {
            findViewById<LinearLayout>(R.id.llContentTopTheme).visible()
            val subjectWord = intent.getStringExtra("subjectWord") ?: ""
            // The search box is prefilled with the theme word, so a keyword search from a theme
            // page starts from that word; the title reads 为您推荐<word>文章.
            findViewById<EditText>(R.id.etKeyWord).setText(subjectWord)
            val titleStr = "为您推荐" + subjectWord + "文章"
            findViewById<TextView>(R.id.tvThemeTitle).text = titleStr
            // The same cover URL is loaded twice: here as a rounded 4dp thumbnail, and below as
            // the unrounded header background.
            findViewById<ImageView>(R.id.ivThemeImg).apply {
                load(
                    url = intent.getStringExtra("cover_image"),
                    cornerDpRadius = SizeUtils.dp2px(4f)
                )
            }
            findViewById<ImageView>(R.id.ivThemeBgImg).apply {
                load(
                    url = intent.getStringExtra("cover_image")
                )
            }
        } else {
            findViewById<LinearLayout>(R.id.llContentTopTheme).gone()
        }
        articleVM = getVM(ArticleVM::class.java)
        // Every emission builds a fresh wrapping flex layout manager and a fresh adapter for the
        // chips, replacing the previous ones.
        articleVM.subSubjectData.observe(this) {
            FlexboxLayoutManager(this).apply {
                flexDirection = FlexDirection.ROW
                //主轴为水平方向，起点在左端。
                flexWrap = FlexWrap.WRAP
                //按正常方向换行
                alignItems = AlignItems.STRETCH
                //子条目在交叉轴方向拉伸
            }.let {
                findViewById<RecyclerView>(R.id.rvThemeList).layoutManager = it
            }
            findViewById<RecyclerView>(R.id.rvThemeList).bindData(
                it,
                R.layout.item_flex_theme
            ) { h: ViewHolder, t: Subject, _: Int ->
                h.setText(R.id.tvName, t.subject_word ?: "空")
            }.itemClick { data, _, position ->
                startActivity(Intent(this@SearchArticleActivity, SearchArticleActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(
                        arrayOf(
                            "themeId" to data[position].id,
                            "isTheme" to true,
                            "subjectWord" to (data[position].subject_word),
                            "cover_image" to (data[position].cover_image)
                        ).toBundle()!!
                    )
                })
            }
        }
        // Only Success and Empty change the chip list's visibility; any other state leaves it as
        // it was.
        articleVM.subSubjectData.state.observe(this) {
            if (it == StateLiveData.State.Success) {
                findViewById<RecyclerView>(R.id.rvThemeList).visible()
            } else if (it == StateLiveData.State.Empty) {
                findViewById<RecyclerView>(R.id.rvThemeList).gone()
            }
        }
        // Theme articles and keyword results both draw into the same list, so whichever source
        // emits last is the one on screen.
        articleVM.articleWithSubWord.observe(this) {
            showArticle(it)
        }
        articleVM.articleSearch.observe(this) {
            showArticle(it)
        }
        findViewById<EditText>(R.id.etKeyWord).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        // Only the IME search action is handled: it hides the keyboard, searches with the box's
        // current text and returns true to consume the event; other actions return false.
        findViewById<EditText>(R.id.etKeyWord).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                /*用户点击键盘上的搜索按钮时的实现代码*/
                articleVM.getArticleSearch(findViewById<EditText>(R.id.etKeyWord).text.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<ImageView>(R.id.ivBack).click {
            finish()
        }
    }

    override fun initData() {
        // Theme data is fetched only in theme mode; the customer id falls back to 0 when no user
        // is loaded.
        if (isTheme) {
            articleVM.getSubSubject(themeId ?: 0)
            articleVM.getArticleWithSubWord(
                themeId ?: 0,
                AppVm.user.value?.customer_id ?: 0
            )
        }
        // Appends the fetched audio articles after the article placed by the play tap, then
        // re-initialises the floating window with the whole list.
        articleVM.articleAudioData.observe(this) {
            audioList.addAll(it)
            FloatWindow.getInstance(this).init().setData(audioList)
        }
        // On an Empty state the window still receives audioList, which then holds only the tapped
        // article.
        articleVM.articleAudioData.state.observe(this) {
            if (it == StateLiveData.State.Empty) {
                FloatWindow.getInstance(this).init().setData(audioList)
            }
        }
    }

    /**
     * Hides the soft keyboard using the search box's window token.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etKeyWord).windowToken, 0)
    }

    /**
     * Rebinds the whole article list with a new adapter on every call; it is used for both keyword
     * results and theme articles.
     */
    private fun showArticle(it: List<Article>) {
        val screenW = SizeUtils.dp2px(32f)
        // Big-picture cover width is the screen width minus 32dp. For example, a 1080px screen at
        // density 3 gives 1080 - 96 = 984px, and the cover box becomes 984 by 492.
        val realW = ScreenUtils.getScreenWidth() - screenW
        findViewById<RecyclerView>(R.id.rvArticleList)
            ?.vertical()
            ?.divider(
                Color.parseColor("#f1f1f1"),
                AdaptScreenUtils.pt2Px(1f)
            )?.bindData(
                it,
                R.layout.adapter_article_list
            ) { holder, t, _ ->
                if (t.isBigPic) {
                    holder.getView<View>(R.id.llTop).visible()
                    holder.getView<View>(R.id.rlItem).gone()
                    holder.setText(R.id.tv_top_title, t.title)

                    if (t.doctor != null) {
                        holder.getView<View>(R.id.llContentDoctor).visible()
                        holder.getView<ImageView>(R.id.ivHeadImg).apply {
                            load(url = t.doctor?.head_portrait, isCircleCrop = true)
                        }
                        // Builds the doctor line from the name, then the hospital and the
                        // department each followed by two spaces, then the title. Empty parts are
                        // skipped, and the name is joined to the hospital with no separator.
                        var doctorInfo = t.doctor?.doctor_name ?: ""
                        if (!TextUtils.isEmpty(t.doctor?.hospital?.hospital_name)) doctorInfo += t.doctor?.hospital?.hospital_name + "  "
                        if (!TextUtils.isEmpty(t.doctor?.department)) doctorInfo += t.doctor?.department + "  "
                        if (!TextUtils.isEmpty(t.doctor?.title)) doctorInfo += t.doctor?.title
                        holder.setText(
                            R.id.tvName,
                            doctorInfo
                        )
                        // Opens the doctor's detail screen and passes doctor_id as doctorId.
                        holder.getView<View>(R.id.llContentDoctor).click {
                            startActivity(Intent(this@SearchArticleActivity, DoctorDetailActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtras(
                                    arrayOf(
                                        "doctorId" to t.doctor?.doctor_id
                                    ).toBundle()!!
                                )
                            })
                        }
                    } else {
                        holder.getView<View>(R.id.llContentDoctor).gone()
                    }
                    // Forces the cover box to a 2:1 width-to-height ratio, based on realW.
                    holder.getView<RelativeLayout>(R.id.rlTop).layoutParams.width = realW
                    holder.getView<RelativeLayout>(R.id.rlTop).layoutParams.height =
                        (realW / 2f).toInt()
                    holder.getView<ImageView>(R.id.img_big).apply {
                        load(
                            url = t.cover,
                            cornerDpRadius = SizeUtils.dp2px(8f)
                        )
                    }
                    // Shows audio_time_length formatted by TimeUtil.formatSecond; a null length is
                    // shown as 0.
                    holder.setText(
                        R.id.tvTopTime,
                        com.garvefen.common.util.TimeUtil.formatSecond(t.audio_time_length ?: 0)
                    )
                    // Play tap: audioList is reset to this article alone before its audio data is
                    // requested, and the articleAudioData observer in initData then appends the
                    // results.
                    holder.getView<View>(R.id.llTopTime).click {
                        audioList.clear()
                        audioList.add(t)
                        articleVM.getArticleAudioData(t.id ?: 0)
                    }

                    //主题标签
                    val tempTheme = ArrayList<Subject>()
                    // Shows at most the first three subject tags: five tags give tags 0 to 2, two
                    // tags give both, and a null list gives none.
                    if (t.subjectWordList != null) {
                        t.subjectWordList?.let {
                            if (it.size > 3) {
                                tempTheme.addAll(it.subList(0, 3))
                            } else {
                                tempTheme.addAll(it)
                            }
                        }
                    }
                    FlexboxLayoutManager(this@SearchArticleActivity).apply {
                        flexDirection = FlexDirection.ROW
                        //主轴为水平方向，起点在左端。
                        flexWrap = FlexWrap.WRAP
                        //按正常方向换行
                        alignItems = AlignItems.STRETCH
                        //子条目在交叉轴方向拉伸
                    }.let {
                        holder.getView<RecyclerView>(R.id.rvTopTheme).layoutManager = it
                    }
                    // Tag taps open a theme-mode SearchArticleActivity, the same way the header
                    // chips do.
                    holder.getView<RecyclerView>(R.id.rvTopTheme).bindData(
                        tempTheme,
                        R.layout.item_article_theme
                    ) { h: ViewHolder, t: Subject, _: Int ->
                        h.setText(R.id.tvTxt, "${t.subject_word}")
                    }.itemClick { data, _, position ->
                        startActivity(Intent(this@SearchArticleActivity, SearchArticleActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtras(
                                arrayOf(
                                    "themeId" to data[position].id,
                                    "isTheme" to true,
                                    "subjectWord" to (data[position].subject_word),
                                    "cover_image" to (data[position].cover_image)
                                ).toBundle()!!
                            )
                        })
                    }
                    // Read count is shown as the number followed by 阅读.
                    holder.setText(
                        R.id.tvTopTags,
                        "" + t.read_count + "阅读"
                    )
                } else {
                    // Compact row: a title, an optional doctor line, an optional right-hand
                    // thumbnail, tags and a read count.
                    holder.getView<View>(R.id.llTop).gone()
                    holder.getView<View>(R.id.rlItem).visible()
                    holder.getView<TextView>(R.id.tvTitle).text = t.title
                    if (t.doctor != null) {
                        holder.getView<View>(R.id.ll_bottom_user).visible()

                        holder.getView<ImageView>(R.id.iv_bottom_head).apply {
                            load(url = t.doctor?.head_portrait, isCircleCrop = true)
                        }
                        // Same composition rule as the big-picture doctor line: skipped empty
                        // parts, and no separator after the name.
                        var doctorName = t.doctor?.doctor_name ?: ""
                        if (!TextUtils.isEmpty(t.doctor?.hospital?.hospital_name))
                            doctorName += t.doctor?.hospital?.hospital_name + "  "
                        if (!TextUtils.isEmpty(t.doctor?.department))
                            doctorName += t.doctor?.department + "  "
                        if (!TextUtils.isEmpty(t.doctor?.title)) doctorName += t.doctor?.title
                        holder.setText(
                            R.id.tv_bottom_name,
                            doctorName
                        )
                        holder.getView<View>(R.id.ll_bottom_user).click {
                            startActivity(Intent(this@SearchArticleActivity, DoctorDetailActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtras(
                                    arrayOf(
                                        "doctorId" to t.doctor?.doctor_id
                                    ).toBundle()!!
                                )
                            })
                        }
                    } else {
                        holder.getView<View>(R.id.ll_bottom_user).gone()
                    }

                    // An empty cover hides the whole right-hand block, which holds the thumbnail,
                    // the duration and the play button; otherwise that block is filled in and the
                    // play button is wired.
                    if (t.cover.isNotEmpty()) {
                        holder.getView<View>(R.id.right_img).visible()
                        holder.getView<ImageView>(R.id.image).apply {
                            load(
                                url = t.cover,
                                cornerDpRadius = AdaptScreenUtils.pt2Px(4f)
                            )
                        }
                        holder.setText(
                            R.id.tvItemTime,
                            com.garvefen.common.util.TimeUtil.formatSecond(t.audio_time_length ?: 0)
                        )
                        // Same play handling as the big-picture llTopTime tap.
                        holder.getView<View>(R.id.ivPlay).click {
                            audioList.clear()
                            audioList.add(t)
                            articleVM.getArticleAudioData(t.id ?: 0)
                        }
                    } else {
                        holder.getView<View>(R.id.right_img).gone()
                    }
                    //主题标签
                    val temp = ArrayList<Subject>()
                    // Same three-tag cap as in the big-picture branch.
                    if (t.subjectWordList != null) {
                        t.subjectWordList?.let {
                            if (it.size > 3) {
                                temp.addAll(it.subList(0, 3))
                            } else {
                                temp.addAll(it)
                            }
                        }
                    }
                    FlexboxLayoutManager(this@SearchArticleActivity).apply {
                        flexDirection = FlexDirection.ROW
                        //主轴为水平方向，起点在左端。
                        flexWrap = FlexWrap.WRAP
                        //按正常方向换行
                        alignItems = AlignItems.STRETCH
                        //子条目在交叉轴方向拉伸
                    }.let {
                        holder.getView<RecyclerView>(R.id.rvTheme).layoutManager = it
                    }
                    // Tag taps here also open a theme-mode SearchArticleActivity for the tapped
                    // Subject.
                    holder.getView<RecyclerView>(R.id.rvTheme).bindData(
                        temp,
                        R.layout.item_article_theme
                    ) { h: ViewHolder, t: Subject, _: Int ->
                        h.setText(R.id.tvTxt, "${t.subject_word}")
                    }.itemClick { data, _, position ->
                        startActivity(Intent(this@SearchArticleActivity, SearchArticleActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtras(
                                arrayOf(
                                    "themeId" to data[position].id,
                                    "isTheme" to true,
                                    "subjectWord" to (data[position].subject_word),
                                    "cover_image" to (data[position].cover_image)
                                ).toBundle()!!
                            )
                        })
                    }
                    holder.getView<TextView>(R.id.tvTags).text = "" + t.read_count + "阅读"
                }
                // Runs for both layouts after either branch: with an empty audio_url, the play
                // button and the duration badge become invisible, keeping their layout space
                // instead of collapsing it.
                if (t.audio_url.isEmpty()) {
                    holder.getView<View>(R.id.ivPlay).invisible()
                    holder.getView<View>(R.id.llTopTime).invisible()
                } else {
                    holder.getView<View>(R.id.ivPlay).visible()
                    holder.getView<View>(R.id.llTopTime).visible()
                }
                // The live badges of both layouts follow isLive, so the one in the hidden layout
                // is also kept consistent.
                if (t.isLive) {
                    holder.getView<View>(R.id.llLive).visible()
                    holder.getView<View>(R.id.llTopLive).visible()
                } else {
                    holder.getView<View>(R.id.llLive).gone()
                    holder.getView<View>(R.id.llTopLive).gone()
                }
            }
            ?.itemClick { it, _, position ->
                this.startActivity(Intent(this, ArticleDetailActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(
                        arrayOf(
                            "id" to it[position].id
                        ).toBundle()!!
                    )
                })
            }
    }

    /**
     * Clears the FloatWindow's static context reference when this screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        FloatWindow.curCtx = null
    }
}
