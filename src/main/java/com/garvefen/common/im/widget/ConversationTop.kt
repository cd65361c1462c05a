/*
 * Header view that inflates its own layout into itself and fills it from view models scoped to a
 * host fragment. bindToConversation attaches an FdtVM, observes it with the fragment's view
 * lifecycle and then requests data, while bindProject attaches a ProjectVM, reveals the top row
 * and labels its three entries with start icons via setDrawable. setTvHintVisiable separately
 * toggles and labels the hint view. The lateinit view models exist only after their matching bind
 * call.
 */
package com.garvefen.common.im.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.FdtVM
import com.garvefen.common.vm.ProjectVM

class ConversationTop @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

    /**
     * Reading this before bindToConversation throws UninitializedPropertyAccessException.
     */
    lateinit var fdtVM: FdtVM
    lateinit var projectVM: ProjectVM
    /**
     * Since inflate attaches to this view, the returned root is this view itself, not the layout's
     * top element.
     */
    val root:View


    init {
        root = LayoutInflater.from(context).inflate(R.layout.converation_top, this, true)
    }

    fun bindToConversation(fragment: Fragment, isService: Boolean, fdt_id: String) {
        // Scoped to the fragment, so the fragment and any other view using the same owner share
        // this instance.
        fdtVM = ViewModelProvider(fragment).get(FdtVM::class.java)
        fdtVM.fdtData.observe(fragment.viewLifecycleOwner) {
            AppVm.isDoctor()
        }
        // Called after observe is registered, so the observer is already attached when the request
        // is made.
        fdtVM.getFdt(isService)
    }

    /**
     * The empty default means hiding without a value also clears the old text; the click listener
     * is attached only when showing.
     */
    fun setTvHintVisiable(visibility: Int, tvValue: String = "") {
        findViewById<ShapeTextView>(R.id.tvHint).visibility = visibility
        findViewById<ShapeTextView>(R.id.tvHint).text = tvValue
        if(visibility == View.VISIBLE){
            findViewById<ShapeTextView>(R.id.tvHint).click {
            }
        }
    }


    fun bindProject(fragment: Fragment) {
        // Reading projectVM before this line runs throws UninitializedPropertyAccessException.
        projectVM = ViewModelProvider(fragment).get(ProjectVM::class.java)
        projectVM.projectDoctorTermChatDetailData.observe(fragment) {
        }
        findViewById<LinearLayout>(R.id.ll_class_top).visible()
        findViewById<TextView>(R.id.tv_class_notice).text = "会员资料"
        setDrawable(findViewById<TextView>(R.id.tv_class_notice),R.mipmap.icon_student_data)
        findViewById<RelativeLayout>(R.id.rl_class_notice).click {
        }

        findViewById<TextView>(R.id.tv_class_data).text = "会员打卡"
        setDrawable(findViewById<TextView>(R.id.tv_class_data),R.mipmap.icon_student_sign_in)
        findViewById<RelativeLayout>(R.id.rl_class_data).click {
        }

        findViewById<TextView>(R.id.tv_class_plan).text = "会员档案"
        setDrawable(findViewById<TextView>(R.id.tv_class_plan),R.mipmap.icon_student_info)
        findViewById<RelativeLayout>(R.id.rl_class_plan).click {
        }
    }



    /**
     * Places the drawable at the start (left) side at its intrinsic size and clears the other
     * three sides.
     */
    fun setDrawable(tv:TextView,imgId:Int){
        tv.setCompoundDrawablesWithIntrinsicBounds( resources.getDrawable(imgId),null,null,null)
    }
}
