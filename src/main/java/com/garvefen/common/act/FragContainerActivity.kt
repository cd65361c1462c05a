/*
 * Hosts any fragment named by class in the intent extras, under a configurable title bar. start
 * packs the title, the fragment class name, the fragment arguments, an optional right-button title
 * and fragment, and a service-style flag into the intent. initData reads them back, themes the bar
 * and places the fragment in R.id.container. The service flag switches the bar to color_538eff
 * with a white title and white icons; otherwise the default icons are used.
 */
package com.garvefen.common.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.replace
import com.garvefen.common.util.DensityUtil

class FragContainerActivity : TitleBarActivity() {

    override fun getBodyLayout() = R.layout.activity_frag_container

    override fun initData() {
        val fragBundles = intent?.getBundleExtra("fragBundles")
        titleBar().setup(title = intent.getStringExtra("title") ?: "")
        var rightBtn = intent.getStringExtra("rightBtn") ?: ""
        var is_service=intent.getBooleanExtra("is_service",false)
        var leftResId=0
        if(is_service){
            setStatusBarColor(color(R.color.color_538eff))
            setTitleBarColor(color(R.color.color_538eff))
            titleBar().setTitleColor(Color.WHITE)
            leftResId=R.mipmap.icon_back_white_2
        }else{
            leftResId=R.mipmap.ic_back
        }

        titleBar().setupLeftImage(leftResId, DensityUtil.dip2px(this,8f))
        // The right image appears only when rightBtn is non-empty. Its click opens another
        // FragContainerActivity titled with rightBtn, hosting rightFrag and keeping the service
        // flag. No rightBtn or fragBundles are passed on, so that screen has no right button and
        // no fragment arguments.
        if (rightBtn.isNotEmpty()) {
            if(is_service){
                titleBar().setupRightImage(R.mipmap.icon_person_white, DensityUtil.dip2px(this,10f))
            }else{
                titleBar().setupRightImage(R.mipmap.icon_person, DensityUtil.dip2px(this,10f))
            }
            titleBar().rightImageView().click {
                val rightFrag = intent.getStringExtra("rightFrag")
                start(rightBtn, rightFrag ?: "", is_service = is_service)
            }
        }
        // fragBundles becomes the new fragment's arguments through Fragment.instantiate.
        replace(R.id.container, Fragment.instantiate(this,intent.getStringExtra("fragment") ?: "", fragBundles ))
    }

    companion object {
        fun start(
            title: String = "",
            fName: String? = null,
            fragBundles: Bundle? = null,
            rightBtn: String? = null,
            rightFrag: String? = null,
            is_service:Boolean?=null
        ) = App.context.startActivity(Intent(App.context, FragContainerActivity::class.java).apply {
            // start launches from the application context rather than an Activity, which Android
            // allows only with FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("title", title)
            putExtra("fragment", fName)
            putExtra("fragBundles", fragBundles)
            putExtra("rightBtn", rightBtn)
            putExtra("rightFrag", rightFrag)
            // A null is_service is stored as a null extra, which getBooleanExtra reads back as
            // false.
            putExtra("is_service", is_service)
        })
    }
}
