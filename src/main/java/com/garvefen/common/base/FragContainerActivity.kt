/*
 * Shows one fragment under a title bar, with the fragment chosen by class name in the launching
 * intent. An optional right-hand icon opens another instance of this activity. start packs the
 * title, fragment name, argument bundle, right-button data and service flag into the intent, and
 * initData reads the same keys back. It launches from App.context with FLAG_ACTIVITY_NEW_TASK.
 */
package com.garvefen.common.base

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.SizeUtils
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.replace
import com.garvefen.common.vm.AppVm

class FragContainerActivity : TitleBarActivity() {
    override fun getBodyLayout(): Int {
        return R.layout.activity_frag_container
    }

    override fun initData() {
        intent?.getBundleExtra("fragBundles").let { bundles ->
            titleBar().setup(titleStr = intent.getStringExtra("title") ?: "")
            val rightStr = intent.getStringExtra("rightBtn") ?: ""
            val isService = intent.getBooleanExtra("is_service",false)
            // The rightBtn text is never displayed. It only decides whether the icon appears, and
            // it becomes the title of the screen the icon opens.
            if (!TextUtils.isEmpty(rightStr)) {
                titleBar().setupRightImage(
                    if (AppVm.isDoctor()) {
                        R.drawable.icon_person //设置右面图标
                    } else {
                        R.drawable.icon_person_black
                    },
                    SizeUtils.dp2px(10f)
                )
                titleBar().rightImageView().click {
                    // Opens rightFrag with no argument bundle, and passes the current is_service
                    // flag along.
                    start(rightStr, intent.getStringExtra("rightFrag") ?: "",is_service = isService)
                }
            }
            replace(
                R.id.container,
                Fragment.instantiate(this, intent.getStringExtra("fragment")!!, bundles)
            )
        }
    }

    companion object {
        fun start(
            title: String = "", fName: String? = "", fragBundles: Bundle? = null,
            rightBtn: String? = "", rightFrag: String? = "", is_service: Boolean? = false
        ) {
            Intent(App.context, FragContainerActivity::class.java).let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("title", title)
                it.putExtra("fragment", fName)
                it.putExtra("fragBundles", fragBundles)
                it.putExtra("rightBtn", rightBtn)
                it.putExtra("rightFrag", rightFrag)
                it.putExtra("is_service", is_service)
                App.context.startActivity(it)
            }
        }
    }


}
