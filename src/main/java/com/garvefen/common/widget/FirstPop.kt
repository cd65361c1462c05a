/*
 * Centered first-run dialog whose text has two tappable spans for the privacy and user agreements,
 * plus cancel and ok buttons. Each span reads its url from AppVm.configInfo. When the url is null
 * or empty, the tap calls AppVm.getConfigInfov14 instead of opening a page, and a loaded url opens
 * in WebActivity. Both buttons dismiss first and then report the choice through FirstCallBack.
 */
package com.garvefen.common.widget

import android.content.Context
import android.content.Intent
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.garvefen.common.R
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.clickSpanV2
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.vm.AppVm
import kotlinx.android.synthetic.main.dialog_first.view.*

class FirstPop(
    context: Context,
    var firstCallBack: FirstCallBack,
) : CenterPopupView(context) {
    interface FirstCallBack {
        fun onOk()
        fun onCancel()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_first
    }

    override fun onCreate() {
        super.onCreate()
        // IntRange(33, 39) is an inclusive range of character offsets in tv_content's text, 7
        // characters long. Rewording that text moves the links, so both ranges must be updated
        // with it.
        tv_content.clickSpanV2(
            range = IntRange(33, 39),
            color = context.color(R.color.member_color_text_select)
        ) {
            val content = if (AppVm.isDoctor)
                AppVm.configInfo.value?.privacyAgreement
            else
                AppVm.configInfo.value?.privacyAgreement
            if (content.isNullOrEmpty())
                AppVm.getConfigInfov14()
            else
                content.startWebActivity("隐私协议")
        }
        tv_content.clickSpanV2(
            range = IntRange(40, 46),
            color = context.color(R.color.member_color_text_select)
        ) {
            val content = AppVm.configInfo.value?.useAgreement
            if (content.isNullOrEmpty())
                AppVm.getConfigInfov14()
            else
                content.startWebActivity("用户协议")
        }
        tv_cancel.click2 {
            // Dismiss comes before the callback, so onCancel runs while the dialog is already
            // closing.
            dismiss()
            if (firstCallBack != null) firstCallBack.onCancel()
        }
        tv_ok.click2 {
            dismiss()
            if (firstCallBack != null) firstCallBack.onOk()
        }
    }

    // Opens this url in WebActivity under the given title
    private fun String.startWebActivity(title: String) {
        val intent = Intent(context, WebActivity::class.java)
        // Lets startActivity work even when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtras(arrayOf<Pair<String, Any?>>("title" to title, "url" to this).toBundle()!!)
        context.startActivity(intent)
    }

    // Width is capped at 90% of the screen, e.g. 1080 px gives 972.
    override fun getMaxWidth() =
        (XPopupUtils.getScreenWidth(context) * 0.9).toInt()
}
