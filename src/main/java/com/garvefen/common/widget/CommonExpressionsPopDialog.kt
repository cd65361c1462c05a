package com.garvefen.common.widget

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.im.fragment.CommonWordFragment

/**
 * 常用语弹窗：默认、自定义两页（客服会话用客服的常用语），发送一条常用语后关闭
 */
class CommonExpressionsPopDialog : DialogFragment() {

    companion object {
        fun showDialog(isService: Boolean, manager: FragmentManager) {
            CommonExpressionsPopDialog().also {
                it.arguments = Bundle().apply { putBoolean("is_service", isService) }
            }.show(manager, "CommonExpressionsPopDialog")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_common_expressions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val isService = arguments?.getBoolean("is_service") ?: false
        // 第0页默认，第1页自定义
        val fragments = listOf(false, true).map { isCustom ->
            CommonWordFragment().also {
                it.arguments = Bundle().apply {
                    putBoolean("is_service", isService)
                    putBoolean("is_custom", isCustom)
                }
            }
        }
        val tabDefault = view.findViewById<TextView>(R.id.tabDefault)
        val tabCustom = view.findViewById<TextView>(R.id.tabCustom)
        val vpLanguage = view.findViewById<ViewPager>(R.id.vp_common_language)
        vpLanguage.bindFragment(childFragmentManager, fragments)
            .addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    tabDefault.setTextColor(Color.parseColor(if (position == 0) "#111111" else "#999999"))
                    tabCustom.setTextColor(Color.parseColor(if (position == 0) "#999999" else "#111111"))
                }
            })
        tabDefault.click { vpLanguage.currentItem = 0 }
        tabCustom.click { vpLanguage.currentItem = 1 }
        LiveEventBus.get<Any>(CommonWordFragment.ActionSendCommonWord).observe(viewLifecycleOwner) {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
