/*
 * Shows the slots of an upload grid, each an UploadFileBean whose state picks among an add button,
 * a loading spinner, a finished file preview, and a state 3 that only hides the spinner and shows
 * the close button. Every bind makes the image a width-by-width square and the spinner half that,
 * centred, and writes both layout params back at the end. Finished files are drawn by bindView,
 * which picks a thumbnail or a type icon from the lowercased network path.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.RelativeLayout
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUILoadingView
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.util.DensityUtil
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import java.util.Locale

class TaskCreateAdapter(layoutResId: Int = R.layout.upload_file_item, data: MutableList<UploadFileBean>, var width: Int) : BaseQuickAdapter<UploadFileBean, BaseViewHolder>(layoutResId, data) {
    init {
        // Registers btnClose so its clicks reach the adapter's child click listener.
        addChildClickViewIds(R.id.btnClose)
    }

    override fun convert(holder: BaseViewHolder, item: UploadFileBean) {
        val qmuiRadiusImageView2 = holder.getView<QMUIRadiusImageView2>(R.id.imgFile)
        val loadingView = holder.getView<QMUILoadingView>(R.id.loadingView)

        // params is changed in place across the branches and only assigned back to the view at the
        // end of convert.
        val params = qmuiRadiusImageView2.layoutParams as RelativeLayout.LayoutParams
        params.width = width
        params.height = width
        when (item.state) {
            0 -> {
                loadingView.gone()
                //添加按钮
                holder.setVisible(R.id.imgFile, true)
                holder.setGone(R.id.btnClose, true)
                qmuiRadiusImageView2.setImageDrawable(context.resources
                        .getDrawable(R.drawable.icon_upload_add))
                // Only the add slot sets a 16dp left and 4dp right margin. Other states set a 4dp
                // left margin and leave the right margin as the recycled view had it.
                params.leftMargin = SizeUtils.dp2px(16f)
                params.rightMargin = SizeUtils.dp2px(4f)
            }
            1 -> {
                //正在上传
                loadingView.visible()
                holder.setVisible(R.id.imgFile, false)
                loadingView.setColor(context.resources.getColor(R.color.color_1c71ae))
                // The spinner size is half the slot width: a width of 200px gives 100.
                loadingView.setSize(width / 2)
                holder.setGone(R.id.btnClose, true)
                params.leftMargin = SizeUtils.dp2px(4f)
            }

            2 -> {
                //上传完毕
                loadingView.gone()
                holder.setVisible(R.id.imgFile, true)
                //delete 为 1 时显示删除按钮
                holder.setGone(R.id.btnClose, item.delete != 1)

                // A non-empty local path is shown in preference to the network URL, but the file
                // type is always judged from fileNetPath.
                if (TextUtils.isEmpty(item.fileLocalPath)) {
                    bindView(context, qmuiRadiusImageView2, item.fileNetPath,
                            item.fileNetPath.lowercase(Locale.getDefault()))
                } else {

                    bindView(context, qmuiRadiusImageView2, item.fileLocalPath,
                            item.fileNetPath.lowercase(Locale.getDefault()))
                }
                params.leftMargin = SizeUtils.dp2px(4f)
            }

            // This state leaves the image's visibility and drawable as the previous binding set
            // them.
            3 -> {
                loadingView.gone()
                holder.setGone(R.id.btnClose, false)
                params.leftMargin = SizeUtils.dp2px(4f)
            }
        }

        // Set after the switch, so the spinner's half-width size and centring apply in every
        // state.
        val loadingViewParams = loadingView.layoutParams as RelativeLayout.LayoutParams
        loadingViewParams.width = width / 2
        loadingViewParams.height = width / 2
        loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        loadingView.layoutParams = loadingViewParams
        qmuiRadiusImageView2.layoutParams = params
    }

    private fun bindView(
            mContext: Context?,
            imgFile: QMUIRadiusImageView2,
            fileUrl: String,
            fileName: String
    ) {
        // Suffixes are checked without a dot except .bmp. "scan.jpg" loads as an image rounded by
        // 4dp, and an unmatched suffix falls through to the generic icon.
        if (fileName.endsWith("jpeg") || fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith(
                        ".bmp"
                )
        ) {
            imgFile.load(
                    fileUrl,
                    corner = DensityUtil.dip2px(
                        mContext, 4f
                )
            )
        } else if (fileName.endsWith("word") || fileName.endsWith("doc") || fileName.endsWith("docx")) {
            imgFile.load(R.drawable.icon_file_work_new)
        } else if (fileName.endsWith("pdf")) {
            imgFile.load(R.drawable.icon_file_pdf_new)
        } else if (fileName.endsWith("excel") || fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
            imgFile.load(R.drawable.icon_file_excel_new)
        } else if (fileName.endsWith("mp3") || fileName.endsWith("amr") || fileName.endsWith("m4a")) {
            imgFile.load(R.drawable.icon_file_voice)
        } else {
            imgFile.load(R.drawable.icon_file_other)
        }
    }
}
