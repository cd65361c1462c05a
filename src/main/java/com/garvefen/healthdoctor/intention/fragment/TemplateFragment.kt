/*
 * Reads a member record from a JSON string in the arguments and marks the required-field labels
 * with a small red dot. It then switches the layout between two modes. Type 1 is chosen when a
 * record was parsed: it fills in the member header and hides the info body. Type 3 is chosen when
 * there is no record: it shows a generic greeting and hides the member card and the other-check
 * section. The public fields self, demandCustomerId and type are all set during initView.
 */
package com.garvefen.healthdoctor.intention.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean

class TemplateFragment : NewBaseFragment() {
    var memberInfo: MultiQueryMemberBean.Record? = null
    override fun getLayoutViewId(): Int {
        return R.layout.fragment_template
    }

    override fun initView(rootView: View) {

        // When parsing yields null, memberInfo stays null and the type 3 mode is selected below.
        memberInfo = GsonUtils.fromJson(arguments?.getString("currentMember"), MultiQueryMemberBean.Record::class.java)
        // 6dp is converted to pixels once and reused as the size for all four red-dot drawables.
        val ssDp6 = SizeUtils.dp2px(6f)
        requireView().findViewById<TextView>(R.id.tvGender).sizeDrawable(ssDp6,0,0,R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvNameKey).sizeDrawable(ssDp6,0,0,R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvPhone).sizeDrawable(ssDp6,0,0,R.drawable.icon_red_point)
        requireView().findViewById<TextView>(R.id.tvDescKey).sizeDrawable(ssDp6,0,0,R.drawable.icon_red_point)
        // The mic icon on the audio button is sized to 18dp, which is larger than the dots.
        requireView().findViewById<TextView>(R.id.btnAudio).sizeDrawable(SizeUtils.dp2px(18f),R.drawable.icon_audio_mic)
        type = if (memberInfo == null) {
            3
        } else {
            // The non-null assertion runs only in the branch where memberInfo was checked as
            // non-null. demandCustomerId is set only in member mode and otherwise stays null.
            demandCustomerId = memberInfo!!.customerId
            1
        }
        if (type == 1) {
            // self becomes 1 only in member mode and otherwise keeps its default of 0.
            self = 1
            requireView().findViewById<TextView>(R.id.tvTitle).text = "您好，尊敬的会员${memberInfo?.customerRealName}，欢迎使用星禾医疗！"
            requireView().findViewById<TextView>(R.id.tvMemberName).text = memberInfo?.customerRealName.toString()
            requireView().findViewById<TextView>(R.id.tvMemberCardId).text = "会员ID：" + memberInfo?.customerCode
            requireView().findViewById<TextView>(R.id.tvCardName).apply {
                // The membership label and its rounded, stroked background are applied only when
                // the member has a membership. Otherwise the view is hidden.
                if (memberInfo?.membership != null) {
                    visible()
                    text = memberInfo?.membership?.membershipName
                    CxydRoundBackground.with(requireContext())
                        .corner(9,0,0,9)
                        .strokeWithPx(SizeUtils.dp2px(0.5f),R.color.color_5c616f)
                        .into(this)
                }
                else
                    gone()
            }
            // In member mode the info body section is hidden.
            requireView().findViewById<View>(R.id.llInfobody).gone()
        } else if (type == 3) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = "您好，欢迎使用星禾医疗！"
            // Without a member, both the member card and the other-check section are hidden.
            requireView().findViewById<View>(R.id.rlMemberInfo).gone()
            requireView().findViewById<View>(R.id.llOtherCheck).gone()
        }
    }

    override fun initData() {
    }

    /**
     * These initializers run at construction, before initView, so the values assigned in initView
     * replace these defaults.
     */
    var self = 0
    var demandCustomerId: Int? = null
    var type = 0

    companion object {
        fun newInstance(currentMember: String): TemplateFragment {
            val bundle = Bundle()
            bundle.putString("currentMember", currentMember)
            return TemplateFragment().apply {
                arguments = bundle
            }
        }
    }
}
