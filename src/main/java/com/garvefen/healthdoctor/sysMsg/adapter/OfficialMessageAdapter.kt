package com.garvefen.healthdoctor.sysMsg.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.text.TextUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.util.GlideRoundTransform
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.sysMsg.bean.InnerMessageListBean

class OfficialMessageAdapter(
    layoutResId: Int = R.layout.adapter_official_message,
    data: MutableList<InnerMessageListBean.Record>
 ) : BaseQuickAdapter<InnerMessageListBean.Record, BaseViewHolder>(layoutResId, data), LoadMoreModule {
    var maxWidth: Int = (ScreenUtils.getScreenWidth() / 5f).toInt() //最大宽度
    var maxWidth2: Int = (ScreenUtils.getScreenWidth() / 2f).toInt() //最大宽度
    var minWidth: Int = (ScreenUtils.getScreenWidth() / 6f).toInt() //最小宽度
    init {
        addChildClickViewIds(R.id.sc_all) //注册子控件点击
    }

    override fun convert(holder: BaseViewHolder, t: InnerMessageListBean.Record) {
        holder.getView<TextView>(R.id.tv_time).text = TimeUtils.millis2String(t.sendTime.toLong(), "yyyy-MM-dd HH:mm")
        if (!TextUtils.isEmpty(t.text)) {
            holder.getView<View>(R.id.tv_text).visible()
            holder.getView<TextView>(R.id.tv_text).text = t.text
        }else{
            holder.getView<View>(R.id.tv_text).gone()
        }
        if (!TextUtils.isEmpty(t.image)) {
            holder.getView<View>(R.id.iv_img).visible()
            if(!TextUtils.isEmpty(t.text)){
                val roundTransform = GlideRoundTransform(holder.itemView.context, 8)
                roundTransform.setExceptCorner(false, false, true, true)

                val options = RequestOptions()
                    .centerCrop()
                    .transform(roundTransform)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

                Glide.with(holder.itemView.context)
                    .load(t.image)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.getView<ImageView>(R.id.iv_img))
            }else{
                holder.getView<ImageView>(R.id.iv_img).load(t.image, radius = SizeUtils.dp2px(8f))
            }
         }else{
            holder.getView<View>(R.id.iv_img).gone()
        }

    }
}
