/*
 * Titles the screen 邀请会员 and fills flTemplate with a TemplateFragment built from the currentMember
 * extra.
 */
package com.garvefen.healthdoctor.intention.act

import com.garvefen.common.base.TitleBarActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.fragment.TemplateFragment

/**
 * 邀请会员：标题栏下放TemplateFragment。currentMember是选中会员记录的json，空串表示未选会员
 */
class TemplateActivity : TitleBarActivity() {

    override fun getBodyLayout(): Int = R.layout.activity_template

    override fun initView() {
        super.initView()
        titleBar().setTitle("邀请会员")
    }

    override fun initData() {
        // A missing currentMember extra becomes the empty string, meaning no member is selected.
        supportFragmentManager.beginTransaction()
            .replace(R.id.flTemplate, TemplateFragment.newInstance(intent.getStringExtra("currentMember") ?: ""))
            .commit()
    }
}
