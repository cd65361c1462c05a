/*
 * Shows one consultation summary, read from the "summary" intent extra, in a text view; a missing
 * extra leaves the view empty.
 */
package com.garvefen.common.act

import android.widget.TextView
import com.garvefen.common.R
import com.garvefen.common.base.TitleBarActivity

class SummaryDetailActivity: TitleBarActivity() {
    override fun getBodyLayout(): Int = R.layout.activity_summary_detail

    override fun initView() {
        super.initView()
        titleBar().setup(titleText = "咨询小结")

        val content = intent.getStringExtra("summary")
        findViewById<TextView>(R.id.tvContent).text = content
    }

    override fun initData() {
    }
}
