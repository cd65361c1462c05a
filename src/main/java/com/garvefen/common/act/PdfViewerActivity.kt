/*
 * Shows the PDF named by the intent's "path" extra in pdfView, titled with the "title" extra.
 */
package com.garvefen.common.act

import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.R
import com.garvefen.common.base.TitleBarActivity
import kotlinx.android.synthetic.main.activity_pdf_viewer.*
import java.io.File

class PdfViewerActivity : TitleBarActivity() {
    override fun getBodyLayout(): Int = R.layout.activity_pdf_viewer

    override fun initData() {
        val title = intent.getStringExtra("title") ?: ""
        // A missing path shows a centered toast and closes the screen; the return stops initData
        // so nothing loads.
        val path = intent.getStringExtra("path") ?: run {
            ToastUtils.make().setGravity(Gravity.CENTER, 0,0).show("文件路径为空")
            finish()
            return
        }
        // Only the path's ending is checked, and the check is case-sensitive.
        if (!path.endsWith(".pdf")) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0,0).show("不是pdf文件")
            finish()
            return
        }
        val file = File(path)
        titleBar().setup(title = title)
        pdfView.fromFile(file).load()
    }
}
