/*
 * Shows the doctor's health-education articles from DoctorArticleVM in a vertical list with
 * pull-to-refresh. Tapping an article opens it in WebActivity, with a share button that sends the
 * article URL as plain text. The doctor ID is seeded from the current user's doctor_id, then
 * replaced with nowId on every user change. Both the list's contents and its load state toggle the
 * no-data hint.
 */
package com.garvefen.healthdoctor.act

import android.content.Intent
import android.widget.ImageView

import androidx.lifecycle.Observer

import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.DoctorArticleVM
import com.garvefen.healthdoctor.R
import kotlinx.android.synthetic.main.activity_article_doctor.*

class ArticleActivity : TitleBarActivity() {
    private lateinit var  articleVM: DoctorArticleVM
    override fun initView() {
        super.initView()
        titleBar().setup(title = "健教文章")
        // Starts hidden; the observers in initData decide when to show it.
        llNoData.gone()
    }

    override fun initData() {
        articleVM= getVM(DoctorArticleVM::class.java)
        articleVM.doctorID=AppVm.user.value?.doctor_id
        AppVm.user.observe(this, Observer {
            articleVM.doctorID=it?.nowId
        })
        // listData.value must already be non-null here, or the !! throws.
        rvData.vertical().bindData(articleVM.listData.value!!,R.layout.item_doctor_artile){
            item,t,position ->
            item.getView<ImageView>(R.id.iv_img_article).load(t.cover)
            item.setText(R.id.tv_title,t.title)
            // pub_time must be non-null. It is shown as a span relative to now.
            item.setText(R.id.tv_time,TimeUtils.getFriendlyTimeSpanByNow(t.pub_time!!))
        }.itemClick{
            list,viewRoot,pos->
            val url = "https://www.articles.example/article/?id=${list[pos].id}"
            WebActivity.start("文章详情", url,rightText = R.drawable.icon_white_share,
                rightClickHandler = {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                    startActivity(Intent.createChooser(shareIntent, "分享到"))
                },
                context = this@ArticleActivity

            )
        }
        articleVM.bindRecyclerView(this,rvData,refresh)
        //文章有无数据提示
        articleVM.listData.observe(this, Observer {
            // An empty list shows the hint and any other size hides it.
            if(it.size == 0) llNoData.visible() else llNoData.gone()
        })
        // Only Empty and Success change the hint; any other state leaves it as it was. This
        // observer and the size observer both set the hint, so whichever runs last decides.
        articleVM.listData.state.observe(this, Observer {
            //当前livedata状态，数据为空，根据业务修改
            when(it){
                StateLiveData.State.Empty ->{
                    llNoData.visible()//显示无数据提示
                }
                StateLiveData.State.Success ->{
                    llNoData.gone()//隐藏无数据提示
                }
                else -> {}
            }

        })
    }

    override fun getBodyLayout(): Int {
        return R.layout.activity_article_doctor
    }
}
