/*
 * Base fragment for conversation screens: it inflates the shared conversation layout and, in
 * initView, makes the title bar's left image pop the back stack. It then copies the chat
 * parameters from the arguments bundle into public fields and styles the title bar before handing
 * the title to abstract hooks that subclasses implement. getIntentValue must run before setTitle,
 * because setTitle picks the hooks from the isProject, isService and isPrivate flags that
 * getIntentValue fills.
 */
package com.garvefen.common.im.fragment

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.NewBaseFragment

abstract class BaseConversationFragment : NewBaseFragment() {

    override fun getLayoutViewId(): Int {
        return R.layout.conversation_fragment
    }

    override fun initData() {
    }

    override fun initView(rootView: View) {
        requireView().findViewById<TitleBar>(R.id.titleBar).leftImageView().click {
            popBackStack()
        }
        getIntentValue()
        setTitle()
    }

    /**
     * requireArguments throws if the fragment has no arguments. Missing strings become "", missing
     * booleans false, and a missing term_id 0.
     */
    fun getIntentValue() {
        groupId = requireArguments().getString("group_id") ?: ""
        memberId = requireArguments().getString("member_id") ?: ""
        fdt_id = requireArguments().getString("fdt_id") ?: ""
        isService = requireArguments().getBoolean("is_service", false)
        isPrivate = requireArguments().getBoolean("is_private", false)
        customer_name = requireArguments().getString("customer_name") ?: ""
        termId = requireArguments().getLong("term_id", 0)
        // For example, term_id 5 makes this a project chat, while an absent or zero term_id leaves
        // isProject false.
        isProject = termId > 0
    }

    /**
     * getIntentValue does not fill these three, so they start at 0.
     */
    var orderId:Long = 0
    var teamId:Long = 0
    var customerId:Long = 0

    var termId:Long = 0
    var isProject:Boolean = false
    var isService: Boolean = false
    var isPrivate: Boolean = false
    var groupId: String = ""
    var memberId: String = ""
    var fdt_id: String = ""
    var customer_name: String = ""
    var groupName: String = ""

    /**
     * Puts the drawable at the start (left) edge and clears the other three, sized to its
     * intrinsic bounds.
     */
    fun setDrawable(tv: TextView, imgId:Int){
        tv.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(imgId), null, null,null)
    }

    private fun setTitle() {
        // The title starts empty so that the hooks below supply the text.
        requireView().findViewById<TitleBar>(R.id.titleBar).setup(title = "")
        requireView().findViewById<TitleBar>(R.id.titleBar).setTitleColor(color(R.color.app_black))
        requireView().findViewById<TitleBar>(R.id.titleBar).setBottomLine(0)
        requireView().findViewById<View>(R.id.titleDivider).gone()
        requireView().findViewById<TitleBar>(R.id.titleBar).setupLeftImage(R.drawable.icon_black_arrow_left, SizeUtils.dp2px(10f))
        requireView().findViewById<TitleBar>(R.id.titleBar).setupRightImage(R.drawable.icon_more, SizeUtils.dp2px(10f))

        // The hooks can stack in this order. For example, isProject and isPrivate set without
        // isService calls setProjetctTitle, then setDayChatTitle, then setSingleChatTitle. Exactly
        // one of setServiceTitle or setDayChatTitle always runs.
        if(isProject) setProjetctTitle()
        if(isService) setServiceTitle() else setDayChatTitle()
        if(isPrivate) setSingleChatTitle()
    }

    fun showClearMsgDialog() {
        XPopup.Builder(requireContext()).asConfirm(
            "提示",
            "您确定要清空聊天记录吗？"
        ) {

        }.show()
    }

    abstract fun setSingleChatTitle()

    abstract fun setProjetctTitle()

    abstract fun setDayChatTitle()

    abstract fun setServiceTitle()

}
