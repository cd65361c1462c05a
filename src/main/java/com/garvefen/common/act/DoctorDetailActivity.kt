/*
 * Shows an adviser's profile and article list for the id passed in the "doctorId" extra. initView
 * reads the id, gets two view models and attaches observers to their live data. Only then does it
 * request the profile and the articles. The profile observer fills the name, subtitle, avatar,
 * skill, intro and up to two tags. The article observer fills a vertical list whose item click
 * opens ArticleDetailActivity with that article's id.
 */
package com.garvefen.common.act

import android.widget.ImageView

import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.*
import com.garvefen.common.article.act.ArticleDetailActivity
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.vm.ArticleVM
import com.garvefen.common.vm.FdtVM

import kotlinx.android.synthetic.main.activity_doctor_detail_2.*

class DoctorDetailActivity : TitleBarActivity() {
    lateinit var articleVM : ArticleVM
    lateinit var doctorVm : FdtVM
    var doctorId : Long = 0L
    override fun getBodyLayout(): Int {
        return R.layout.activity_doctor_detail_2
    }

    override fun initView() {
        super.initView()
        titleBar().setup(title="顾问详情")

         // A missing extra gives 0, and that 0 is still sent to both requests below.
         doctorId = intent.getLongExtra("doctorId",0)
        articleVM = getVM()
        doctorVm = getVM()

        articleVM.doctorArticle.observe(this) {
            // Invisible rather than gone, so the heading keeps its space when there are no
            // articles.
            if (it.records.isNullOrEmpty()){
                tv_bot_title.invisible()
            }else{
                tv_bot_title.visible()
            }
            rv_article.vertical().bindData(it.records, R.layout.item_doctor_artile) { holder, itemData, position ->
                holder.getView<ImageView>(R.id.iv_img_article).load(url = itemData.cover)
                holder.setText(R.id.tv_title, itemData.title)
                // pub_time is forced non-null, so an article without a publish time throws here.
                holder.setText(R.id.tv_time, TimeUtils.getFriendlyTimeSpanByNow(itemData.pub_time!!))
            }.itemClick { data, holder, position ->
                this.toAct<ArticleDetailActivity>("id" to data[position].id)
            }
        }

        doctorVm.doctorLiveData.observe(this){
            when(it.status){
                Status.SUCCESS->{
                    // A success with null data returns from the handler and leaves every view as
                    // it was.
                    var item= it.data?:return@observe
                    // the whole name is enlarged and styled
                    val range = 0..item.doctorName!!.length
                    tvLeft.text ="${item.doctorName}".toSizeSpan(range, 1.2f).toStyleSpan(range = range)
                    tvSub.text = item.title ?: ""
                    ivAvatar.load(item.headPortrait,placeHolder = com.garvefen.common.R.mipmap.ic_default_avatar,isCircle = true)
                    tvSkill.text = item.skill
                    tvIntro.text = item.remarks

                    // Both tags and their row are hidden first so that an earlier result's tags
                    // don't stay shown. A null tag list then returns and leaves them hidden.
                    tv_area_tag_1.invisible()
                    tv_area_tag_2.invisible()
                    llTags.gone()
                    val tags = item.tags?:return@observe
                    // One tag shows only the first label, and two or more show both. Any tags past
                    // the second are not shown.
                    if (tags.size > 0){
                        tv_area_tag_1.text = item.tags!![0]
                        tv_area_tag_1.visible()
                        llTags.visible()
                    }
                    if (tags.size > 1){
                        tv_area_tag_2.text = item.tags!![1]
                        tv_area_tag_2.visible()
                        llTags.visible()
                    }

                }
                else -> {}
            }
        }

        // The profile request takes the id as a string, while the article request takes it as a
        // Long.
        doctorVm.getDoctorInfo(doctorId.toString())
        articleVM.getDoctorArticle(doctorId)
    }

    override fun initData() {
    }
}
