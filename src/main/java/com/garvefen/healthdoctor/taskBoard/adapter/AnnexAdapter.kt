/*
 * Binds a list of Material attachments into square thumbnails. Each row's image view is resized to
 * viewWidth by viewWidth. bindView then picks what to show from the file name's suffix: image
 * suffixes load the file itself, and any other suffix gets a fixed type icon.
 */
package com.garvefen.healthdoctor.taskBoard.adapter

import android.content.Context
import android.widget.LinearLayout
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.util.DensityUtil
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.bean.Material

class AnnexAdapter(
    layoutResId: Int = R.layout.annex_item,
    data: MutableList<Material>,
    var viewWidth: Int
) : BaseQuickAdapter<Material, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: Material) {

        holder.getView<QMUIRadiusImageView2>(R.id.imgAnnex).apply {
            // The cast assumes imgAnnex sits inside a LinearLayout in the item layout; any other
            // parent type makes this throw ClassCastException.
            val imgAnnex =
                holder.getView<QMUIRadiusImageView2>(R.id.imgAnnex).layoutParams as LinearLayout.LayoutParams
            imgAnnex.width = viewWidth
            imgAnnex.height = viewWidth
            // Assigning the params back is what applies the new size; viewWidth is used as pixels,
            // and changing it only affects rows bound afterwards.
            layoutParams = imgAnnex

            LogUtils.e("文件名称"+item.fileName)

            // A null fileName falls back to fileUrl, so the suffix test then runs on the URL.
            bindView(context,this, item.fileUrl,item.fileName ?: item.fileUrl)

        }
    }

    //判断文件格式，显示前面的小图标
    private  fun bindView(mContext:Context,imgFile:QMUIRadiusImageView2, fileUrl: String,fileName: String) {

        // The suffix tests are case-sensitive and run in order: "photo.png" loads the URL, while
        // "photo.PNG" matches nothing and gets the generic icon.
        if(fileName.endsWith("jpeg") ||fileName.endsWith("jpg")||fileName.endsWith("png")||fileName.endsWith(".bmp")){
            imgFile.load(fileUrl, radius = DensityUtil.dip2px(mContext, 4f))
        }else  if(fileName.endsWith("word") ||fileName.endsWith("doc")||fileName.endsWith("docx")){
            imgFile.load(R.drawable.icon_file_work_new)
        }else  if(fileName.endsWith("pdf")){
            imgFile.load(R.drawable.icon_file_pdf_new)
        }else  if(fileName.endsWith("excel") ||fileName.endsWith("xls")||fileName.endsWith("xlsx")){
            imgFile.load(R.drawable.icon_file_excel_new)
        }else  if(fileName.endsWith("mp3") ||fileName.endsWith("amr")||fileName.endsWith("m4a")){
            imgFile.load(R.drawable.icon_file_voice)
        }else {
            //未知格式
            imgFile.load(R.drawable.icon_file_other)
        }
    }
}
