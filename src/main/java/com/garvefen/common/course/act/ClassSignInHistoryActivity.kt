/*
 * Shows a refreshable list of sign-in history records held by ClassSignInHistoryVM. Each row shows
 * a formatted time, optional text, and optional images that open in a full-screen viewer when
 * tapped. The title and record id come from the launching intent. initData first sets the id on
 * the view model, then binds the row adapter to the view model's list, and then passes the list
 * and refresh views to the view model. The no-data view is toggled by both the list's contents and
 * its state.
 */
package com.garvefen.common.course.act

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.RecordsBean
import com.garvefen.common.vm.ClassSignInHistoryVM

class ClassSignInHistoryActivity : TitleBarActivity() {
    override fun getBodyLayout(): Int {
        return R.layout.layout_common_refresh_list
    }

    override fun initView() {
        super.initView()
        // A missing "title" extra gives an empty title rather than null.
        val title = intent.getStringExtra("title") ?: ""
        titleBar().setup(title = title)
    }
    lateinit var classSignInHistoryVM: ClassSignInHistoryVM
    override fun initData() {
        // A missing "id" extra yields 0, which is still assigned to the view model before
        // bindRecyclerView runs.
        val id = intent.getLongExtra("id",0)
        classSignInHistoryVM = getVM(ClassSignInHistoryVM::class.java)
        classSignInHistoryVM.id = id
        // On screens wider than 332dp, shrink the image grid margins by a quarter of the extra width
        val padding = SizeUtils.dp2px(332F)
        var margin = 0
        if (ScreenUtils.getScreenWidth() - padding > 0) {
            // Worked example: at density 3, padding is 996px and 16dp is 48px, so a 1080px screen
            // gives 48 - 84/4 = 27px. Screens no wider than 332dp keep a margin of 0.
            margin = (SizeUtils.dp2px(16F) - (ScreenUtils.getScreenWidth() - padding).toFloat() / 4).toInt()
        }
        // The adapter receives the list object held by listData at this moment, and the `!!`
        // throws if listData has no value yet.
        findViewById<RecyclerView>(R.id.rv_list).vertical().bindData(
            classSignInHistoryVM.listData.value!!, R.layout.item_class_sign_in_history
        ) { itemHolder: ViewHolder, data: RecordsBean, position: Int ->
            val time = TimeUtils.millis2String(data.pub_time, "yyyy.M.d")
            val tvTime = itemHolder.getView(R.id.tv_time) as TextView
            tvTime.text = time

            val tvContent = itemHolder.getView(R.id.tv_content) as TextView
            if (data.content.isNullOrEmpty()) {
                tvContent.gone()
            } else {
                tvContent.visible()
                tvContent.text = data.content
            }

            val rvImg = itemHolder.getView(R.id.rv_img) as RecyclerView
            if (data.imageList.isNullOrEmpty()) {
                rvImg.gone()
            } else {
                rvImg.visible()
                // The cast requires rv_img's parent in item_class_sign_in_history to be a
                // LinearLayout, otherwise binding throws ClassCastException.
                var layoutParams = rvImg.layoutParams as LinearLayout.LayoutParams
                layoutParams.marginStart = margin
                layoutParams.marginEnd = margin
                rvImg.layoutParams = layoutParams
                // A null imageList is already ruled out by the branch above, so the fallback empty
                // list is never used here.
                rvImg.vertical(3).bindData(data.imageList ?: arrayListOf(),
                    R.layout.adapter_class_sign_in_history_img) { itemHolder: ViewHolder,
                                                                  item: String, position: Int ->
                    val ivImg = itemHolder.getView(R.id.iv_img) as ImageView
                    // Each thumbnail is loaded with 8dp rounded corners. Tapping one opens the
                    // XPopup viewer on images[position] with no source view.
                    ivImg.load(item, radius = SizeUtils.dp2px(8F))
                }.itemClick { images, holder, position ->
                    XPopup.Builder(this)
                        .asImageViewer(null, images[position], false, SmartGlideImageLoader()).show()
                }
            }
        }

        classSignInHistoryVM.bindRecyclerView(
            this,
            findViewById(R.id.rv_list),
            findViewById(R.id.srl_refresh)
        )
        // This observer and the state observer below both toggle rl_no_data, so whichever fires
        // last decides whether it is visible.
        classSignInHistoryVM.listData.observe(this) {
            if (it == null || it.isEmpty()) {
                findViewById<RelativeLayout>(R.id.rl_no_data).visible()
            } else {
                findViewById<RelativeLayout>(R.id.rl_no_data).gone()
            }
        }
        // Only the Empty and Success states change the no-data view; every other state leaves it
        // as it was.
        classSignInHistoryVM.listData.state.observe(this) { state ->
            when (state) {
                StateLiveData.State.Empty -> {
                    findViewById<RelativeLayout>(R.id.rl_no_data).visible()
                }
                StateLiveData.State.Success -> {
                    findViewById<RelativeLayout>(R.id.rl_no_data).gone()
                }
                else -> {

                }
            }
        }
    }
}
