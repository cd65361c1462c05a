/*
 * Searches members page by page and lets the user pick one record to invite to upload materials.
 * Typed text is stored in searchParams. The query button restarts at page 1, and load-more asks
 * for the next page through the same view-model call. The LiveData observer set up in initData
 * appends each returned page to listData, which the adapter displays. It clears the list first
 * when isRefresh is set, and ends paging on a short page. mAdapter is created in initView and
 * mViewModel in initData, and the click handlers and the observer use both.
 */
package com.garvefen.healthdoctor.intention.act

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.adapter.VipMemberAdapter
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel

/**
 * 搜索会员，并邀请选中的会员上传资料
 **/
class SearchVipMemberActivity : TitleBarActivity() {

    lateinit var mViewModel: IntentionViewModel

    /**
     * Rebuilt on every invite click from whichever record has selected == 1.
     */
    var selectMember: MultiQueryMemberBean.Record? = null

    /**
     * Holds the raw text, untrimmed; trimming is only used to decide whether the clear icon shows.
     */
    var searchParams = ""

    val listData: MutableList<MultiQueryMemberBean.Record> = arrayListOf()

    /**
     * page is 1-based; isRefresh tells the observer to drop old rows before adding the next
     * response.
     */
    var page = 1
    var isRefresh = false

    lateinit var mAdapter: VipMemberAdapter

    override fun getBodyLayout() = R.layout.activity_search_vip_member

    override fun initView() {
        super.initView()

        titleBar().setRightText("邀请记录")
        titleBar().setTitle("邀请用户上传资料")
        titleBar().rightTextView().click2 {
            val intent = Intent(this, InviteHistoryActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        // The adapter is backed by listData, and the observer passes the same list back through
        // setList.
        mAdapter = VipMemberAdapter(data = listData)
        mAdapter.loadMoreModule.apply {
            // Load-more is requested automatically near the end of the list, but not while the
            // first page doesn't fill the screen.
            preLoadNumber = 3
            isEnableLoadMore = true
            isAutoLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
            setOnLoadMoreListener { loadMore() }
        }
        findViewById<RecyclerView>(R.id.vipMemberRv).apply {
            vertical()
            adapter = mAdapter
            // Single selection: tapping an unselected row clears any other selected row and marks
            // the tapped one. Tapping the selected row does nothing, so a selection can't be
            // removed by tapping.
            mAdapter.setOnItemClickListener { adapter, _, position ->
                val data = adapter.data[position] as MultiQueryMemberBean.Record
                if (data.selected != 1) {
                    mAdapter.data.forEachIndexed { index, item ->
                        if (item.selected == 1){
                            item.selected = 0
                            mAdapter.notifyItemChanged(index)
                        }
                        data.selected = 1
                        mAdapter.notifyItemChanged(position)
                    }
                }

            }
        }

        // Opens the template screen with an empty currentMember value, without needing a
        // selection.
        findViewById<ShapeTextView>(R.id.btnInvite).click2 {
            val intent = Intent(this, TemplateActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(arrayOf("currentMember" to "").toBundle()!!)
            startActivity(intent)
        }

        //邀请会员
        findViewById<ShapeTextView>(R.id.btnInviteVip).click2 {

            // Reset first so a member chosen on an earlier click isn't reused. If several rows
            // were marked, the last one wins.
            selectMember = null
            mAdapter.data.forEach {
                if (it.selected == 1){
                    selectMember = it
                }
            }

            selectMember?.let {
                val intent = Intent(this, TemplateActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The chosen record goes to the next screen as a JSON string under the key
                // currentMember.
                intent.putExtras(arrayOf("currentMember" to GsonUtils.toJson(it)).toBundle()!!)
                startActivity(intent)
            }?: kotlin.run {
                showTipView()
            }

        }

        findViewById<TextView>(R.id.btnQuery).click2 {
            // A new query restarts paging at page 1 and makes the next response replace the list.
            isRefresh = true
            page = 1
            mViewModel.getVipMemberByMultiQuery(searchParams, page)
        }


        findViewById<TIMMentionEditText>(R.id.etInputQuery).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

            override fun afterTextChanged(editable: Editable?) {
                searchParams = editable.toString()

                // Trimming chars <= ' ' means input that is only spaces still hides the clear
                // icon.
                if (!TextUtils.isEmpty(searchParams.trim { it <= ' ' })) {
                    findViewById<ImageView>(R.id.imInputClear).visible()
                } else {
                    findViewById<ImageView>(R.id.imInputClear).gone()
                }

            }

        })

        findViewById<ImageView>(R.id.imInputClear).click2 {
            // setText("") also fires afterTextChanged, which hides the clear icon again.
            searchParams = ""
            findViewById<TIMMentionEditText>(R.id.etInputQuery).setText("")
        }

    }

    private fun loadMore() {
        // Moves to the next page. If this load fails, the error branch steps page back.
        isRefresh = false
        page++
        mViewModel.getVipMemberByMultiQuery(searchParams, page)
    }

    override fun initData() {
        // 创建 ViewModel
        mViewModel = getVM(IntentionViewModel::class.java)

        mViewModel.multiQueryMemberLiveData.observe(this) { it ->
            when (it.status) {
                com.garvefen.common.network.Status.SUCCESS -> {
                    // A success without data is ignored, leaving the list and paging state as they
                    // were.
                    val data = it.data ?: return@observe
                    if (isRefresh) {
                        listData.clear()
                        isRefresh = false
                    }
                    if (data.records.isNotEmpty()) {
                        listData.addAll(data.records)
                        mAdapter.setList(listData)
                        // Treats 10 as a full page. For example, 7 records end paging with no more
                        // load-more, while 10 records mark the load complete so another page can
                        // be requested.
                        if (data.records.size < 10) {
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        } else {
                            mAdapter.loadMoreModule.loadMoreComplete()
                        }
                    } else {
                        // An empty page after earlier results just ends paging. With no rows at
                        // all, the empty-result view is shown instead.
                        mAdapter.setList(listData)
                        if (mAdapter.data.size > 0) { //如果列表里有数据
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        } else {
                            mAdapter.setEmptyView(getEmptyView())
                        }
                    }

                }
                // Errors are logged; a failed load-more steps the page back and marks the footer
                // as failed so it can be retried.
                com.garvefen.common.network.Status.ERROR -> {
                    LogUtils.e("获取到的错误信息为" + it.message)
                    // A failed refresh keeps page at 1 and leaves the list unchanged. isRefresh
                    // stays set until a later success or load-more clears it.
                    if (!isRefresh) {
                        page--
                        mAdapter.loadMoreModule.loadMoreFail()
                    }
                }
                else -> {

                }
            }
        }

    }


    /**
     * 显示提示的自定义View
     */
    private fun showTipView(){
        // Builds a rounded, semi-transparent label and shows it as a centered toast, since no
        // member is selected.
        val view2=ShapeTextView(this)
        view2.layoutParams=ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        view2.setText("您需要选中一个会员才能邀请会员")
        view2.setTextColor(view2.resources.getColor(R.color.white))
        view2.setTextSize(15f)
        view2.alpha = 0.6f
        view2.mCorner = SizeUtils.dp2px(8f).toFloat()
        view2.mSolid = Color.parseColor("#242323")
        view2.setPadding(SizeUtils.dp2px(35f), SizeUtils.dp2px(20f), SizeUtils.dp2px(35f), SizeUtils.dp2px(20f))
        ToastUtils.make().setGravity(Gravity.CENTER,0,0).show(view2)
    }

    //空数据布局
    private fun getEmptyView(): View {
        // Inflated fresh each time the search comes back empty, with its tip text replaced by the
        // no-match message.
        val emptyView =
            View.inflate(this, R.layout.matter_empty_view, null)
        val tvEmptyTip = emptyView.findViewById<TextView>(R.id.tvEmptyTip)
        tvEmptyTip.text = "抱歉，没有搜索到匹配结果"
        return emptyView
    }


}
