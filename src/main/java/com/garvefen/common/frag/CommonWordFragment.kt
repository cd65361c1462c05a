/*
 * Shows a list of common sentences in a lazily loaded pager page, either the custom set or the
 * default set, chosen by the is_custom argument. initView reads the arguments and wraps the list
 * in a state layout. initData then subscribes to both data streams, listens for an update event
 * and requests the chosen set. Tapping a row posts its sentence on an event bus.
 */
package com.garvefen.common.frag

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.garvefen.common.R
import com.garvefen.common.act.CommonWordActivity
import com.garvefen.common.androidktx.base.PagerLazyFragment
import com.garvefen.common.androidktx.core.*
import com.garvefen.common.vm.CommonWord
import com.garvefen.common.vm.DoctorVM
import kotlinx.android.synthetic.main.fragment_common_word.*

class CommonWordFragment : PagerLazyFragment() {

    lateinit var stateLayout: StateLayout
    lateinit var doctorVM: DoctorVM

    // Set from the arguments in initView. It chooses which set is requested on first load, on
    // retry and on update, and whether the edit entry is shown.
    var isCustom = false
    var isService = false

    override fun getLayoutId(): Int = R.layout.fragment_common_word

    override fun initView() {
        isCustom = arguments?.getBoolean("is_custom", false) ?: false
        isService = arguments?.getBoolean("is_service", false) ?: false

        if (isCustom) {
            tvEdit.visible()

            tvEdit.click {
                // The edit screen receives this page's is_service flag unchanged.
                startActivity<CommonWordActivity>(
                    "is_service" to isService
                )
            }
        } else {
            tvEdit.gone()
        }

        // The retry action and initData both call doctorVM, so it must be assigned before either
        // runs.
        doctorVM = getVM(DoctorVM::class.java)
        stateLayout = StateLayout(context!!).config(
            emptyLayoutId = R.layout.layout_no_commonword,
            retryAction = {
                if (isCustom) {
                    doctorVM.getCustomCommonWordData(isService)
                } else {
                    doctorVM.getDefaultCommonWordData(isService)
                }
            }
        ).wrap(rvCommonWord)
    }

    override fun initData() {
        // Both streams feed setup, so the last one to emit decides which rows are shown.
        doctorVM.getCustomCommonWordData().observeWithStateLayout(this, stateLayout, Observer { t ->
            setup(t)
        })

        doctorVM.getDefaultCommonWordData().observeWithStateLayout(this, stateLayout, Observer { t ->
            setup(t)
        })

        // Reloads the same set whenever ActionUpdateCommonWord is posted anywhere in the app.
        LiveEventBus.get(ActionUpdateCommonWord).observe(this, Observer {
            if (isCustom) {
                doctorVM.getCustomCommonWordData(isService)
            } else {
                doctorVM.getDefaultCommonWordData(isService)
            }
        })

        if (isCustom) {
            doctorVM.getCustomCommonWordData(isService)
        } else {
            doctorVM.getDefaultCommonWordData(isService)
        }
    }

    // A null list leaves the current rows in place. A non-null list rebinds the whole list with a
    // light one-point divider.
    fun setup(data: ArrayList<CommonWord>?) {
        if (data != null) {
            rvCommonWord.vertical().divider(Color.parseColor("#f1f1f1"), AdaptScreenUtils.pt2Px(1f)).bindData(data, R.layout.adapter_common_word) { holder, t, position ->
                holder.getView<View>(R.id.ivEdit).gone()
                holder.getView<View>(R.id.ivDel).gone()
                holder.getView<TextView>(R.id.tvContent).apply {
                    text = t.sentence.toString()
                    click {
                        // Listeners receive the raw sentence value, not the toString text shown in
                        // the row.
                        LiveEventBus.get(ActionSendCommonWord).post(t.sentence)
                    }
                }
            }
        }
    }

    companion object {
        const val ActionUpdateCommonWord = "ActionUpdateCommonWord"
        const val ActionSendCommonWord = "ActionSendCommonWord"
    }
}
