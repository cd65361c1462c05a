/*
 * Supplies the pages of a banner carousel. Each Banner becomes a full-size, center-cropped
 * ImageView showing its thumbUrl with rounded corners. The banner library calls onCreateHolder to
 * build each page view and onBindView to fill it, and tapping an image opens WebActivity.
 */
package com.garvefen.healthdoctor.home

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.EncodeUtils
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.home.bean.Banner
import com.youth.banner.adapter.BannerAdapter

class ImageAdapter(var mContext: Context, data: List<Banner>) : BannerAdapter<Banner, ImageAdapter.BannerViewHolder>(data) {
    inner class BannerViewHolder(var imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val imageView = ImageView(parent.context)
        /**
         * Filling the parent in both directions makes each image cover its whole page.
         */
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return BannerViewHolder(imageView)
    }

    override fun onBindView(holder: BannerViewHolder?, data: Banner?, position: Int, size: Int) {
        // The data!! call assumes the library never binds a null Banner. The 12dp corner radius is
        // converted to pixels for the screen density, so a density of 3 gives 36px.
        holder?.imageView?.load(data!!.thumbUrl, radius = DensityUtil.dip2px(mContext, 12f))

        holder?.imageView?.click2() {
            val latitude = AppVm.user.value?.customer_id
            val title = data!!.bannerTitle
            var encode = EncodeUtils.urlEncode(title)
            var url = "https://www.healthapp.example/profit/?id=$latitude&title=$encode&random=${System.currentTimeMillis()}"
            // The banner's title and its redirectValue are passed on unchanged, even when either
            // one is null.
            WebActivity.start(title, data.redirectValue, context = mContext)
        }
    }

}
