/*
 * Runs a paged search over either advisers (searchType 1, through queryDoctor) or members (any
 * other type, through getVipMemberByMultiQuery). Typing only updates searchParams. The query
 * button, a type switch, or a term passed in the intent calls queryData, which restarts at page 1.
 * Scrolling near the end calls loadMore for the next page. Two LiveData observers write into the
 * shared listData: they clear it on a refresh, and they stop paging once a page brings fewer than
 * 10 records.
 */
package com.garvefen.healthdoctor.intention.act

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.tabsSizeSpan
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.network.Status
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.adapter.SearchUserAdapter
import com.garvefen.healthdoctor.intention.bean.MultiQueryMemberBean
import com.garvefen.healthdoctor.intention.bean.SearchUserItemBean
import com.garvefen.healthdoctor.intention.dailog.SelectUserTypeDialog
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel

class SearchMemberOrDoctorActivity : TitleBarActivity() {
    lateinit var mViewModel: IntentionViewModel
    lateinit var mAdapter: SearchUserAdapter
    /**
     * Set true by queryData so the next successful response replaces listData instead of appending
     * to it. The observer resets it after that first use, and loadMore sets it false.
     */
    var isRefresh = false
    var selectMember: MultiQueryMemberBean.Record? = null
    /**
     * Value 1 selects adviser search and any other value selects member search. It defaults to 1
     * when the intent has no extra.
     */
    var searchType = 1
    /**
     * Holds the raw, untrimmed input text. Queries run only when it is non-empty, so a term of
     * only spaces is still sent.
     */
    var searchParams = ""
    /**
     * The same list is given to the adapter and filled by both observers; setList is then called
     * with this list again.
     */
    val listData: MutableList<SearchUserItemBean> = mutableListOf()
    /**
     * Page numbers start at 1. queryData resets it to 1 and loadMore increments it before each
     * request, so after two load-mores it is 3.
     */
    var page = 1

    override fun initView() {
        super.initView()
        searchParams = intent.getStringExtra("searchParams") ?: ""
        searchType = intent.getIntExtra("searchType",1)
        resetInputHint()
        val tvBtnChange = findViewById<TextView>(R.id.btnChange)
        tvBtnChange.sizeDrawable(SizeUtils.dp2px(13f), rightDrawable = R.drawable.icon_black_back_bottom)
        tvBtnChange.text = if (searchType == 1) "顾问" else "用户"
        // The dialog callback switches the type, updates the label and hint, and reruns the search
        // from page 1 if a term is present. This keeps the list from holding results of the old
        // type.
        tvBtnChange.click2 {
            XPopup.Builder(this).atView(it)
                .hasShadowBg(false)
                .asCustom(SelectUserTypeDialog(this,currentType = searchType,block = {type ->
                    searchType = type
                    tvBtnChange.text = if (type == 1) "顾问" else "用户"
                    resetInputHint()
                    if (searchParams.isNotEmpty()){
                        queryData()
                    }
                }))
                .show()
        }
        mAdapter = SearchUserAdapter(data = listData)
        // Loading starts when the list is within 3 items of its end.
        mAdapter.loadMoreModule.preLoadNumber = 3
        mAdapter.loadMoreModule.isEnableLoadMore = true
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // A first page too short to fill the screen does not trigger a load-more on its own.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }

        findViewById<RecyclerView>(R.id.vipMemberRv).vertical().adapter = mAdapter
        findViewById<TextView>(R.id.btnQuery).click2 {
            if (searchParams.isNotEmpty()){
                queryData()
            }
        }
        val etInputQuery = findViewById<TIMMentionEditText>(R.id.etInputQuery)
        etInputQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit updates searchParams without querying; a search runs only from the
                // button or a type change.
                searchParams = s.toString()
                // The clear icon shows only when the text, with characters up to ' ' trimmed, is
                // non-empty.
                if (!TextUtils.isEmpty(s.toString().trim { it <= ' ' })) {
                    findViewById<ImageView>(R.id.imInputClear).visible()
                } else {
                    findViewById<ImageView>(R.id.imInputClear).gone()
                }
            }
        })
        findViewById<ImageView>(R.id.imInputClear).click2 {
            // setText("") also fires afterTextChanged, which sets searchParams to "" again and
            // hides the clear icon.
            searchParams = ""
            findViewById<TIMMentionEditText>(R.id.etInputQuery).setText("")
        }
    }

    private fun loadMore() {
        // Append mode: the page is advanced before the request and is not rolled back if the
        // request fails.
        isRefresh = false
        page++
        if (searchType == 1){
            mViewModel.queryDoctor(searchParams,page)
        }else{
            mViewModel.getVipMemberByMultiQuery(searchParams,page)
        }
    }

    /**
     * The hint and title follow searchType; each hint gets a size span over its own character
     * range.
     */
    private fun resetInputHint() {
        findViewById<TIMMentionEditText>(R.id.etInputQuery).hint = if (searchType == 1) "支持姓名、医院、科室搜索".tabsSizeSpan(0..12) else "支持姓名、ID、手机号搜索".tabsSizeSpan(0..13)
        titleBar().setTitle(if (searchType == 1) "顾问信息查询" else "用户信息查询")
    }

    private fun queryData() {
        isRefresh = true
        page = 1
        if (searchType == 1){
            mViewModel.queryDoctor(searchParams,page)
        }else{
            mViewModel.getVipMemberByMultiQuery(searchParams,page)
        }
    }

    override fun initData() {
        mViewModel = getVM(IntentionViewModel::class.java)
        mViewModel.multiQueryMemberLiveData.observe(this) { memberResource ->
            when (memberResource.status) {
                Status.SUCCESS -> {
                    // A success with null data is ignored, so isRefresh stays true until a
                    // response with data arrives.
                    val data =  memberResource.data ?: return@observe

                    if (isRefresh) {
                        listData.clear()
                        isRefresh = false
                    }
                    if (data.records.isNotEmpty()) {
                        data.records.forEach { record ->
                            listData.add(SearchUserItemBean(record))
                        }
                        mAdapter.setList(listData)
                        // fewer than 10 records means the last page was reached
                        if (data.records!!.size < 10) {
                            // This ends paging and hides the end footer. For example, 7 records
                            // end paging here, while 10 records reach loadMoreComplete and allow
                            // another page.
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        } else {
                            mAdapter!!.loadMoreModule.loadMoreComplete()
                        }
                    } else {
                        // An empty page ends paging if earlier items exist. A refresh with zero
                        // results has already cleared the list, so the empty view shows instead.
                        mAdapter.setList(listData)
                        if (mAdapter.data.isNotEmpty()) {
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        } else {
                            mAdapter.setEmptyView(getEmptyView())
                        }
                    }

                }
                // Failures are only logged, and the load-more state is left as it was.
                Status.ERROR -> {
                    LogUtils.e("获取到的错误信息为" + memberResource.message)

                }
                else -> {}
            }
        }

        // Handled the same way as member results, but items are built from the doctor argument;
        // ERROR falls through to the empty branch.
        mViewModel.doctorLiveData.observe(this){resource ->
            when(resource.status){
                Status.SUCCESS -> {
                    val data = resource.data ?: return@observe
                    if (isRefresh){
                        listData.clear()
                        isRefresh = false
                    }
                    if (data.records.isNotEmpty()){
                        data.records.forEach {
                            listData.add(SearchUserItemBean(doctor = it))
                        }
                        mAdapter.setList(listData)
                        if (data.records.size < 10){
                            mAdapter!!.loadMoreModule.loadMoreEnd(true)
                        }else{
                            mAdapter!!.loadMoreModule.loadMoreComplete()
                        }
                    }else{
                        mAdapter.setList(listData)
                        if (mAdapter.data.isNotEmpty()){
                            mAdapter.loadMoreModule.loadMoreEnd(true)
                        }else{
                            mAdapter.setEmptyView(getEmptyView())
                        }
                    }
                }
                else -> {}
            }
        }
        // Runs the initial search when the intent supplied a term. setText fires the watcher,
        // which writes the same value back to searchParams and shows the clear icon.
        if (searchParams.length > 0) {
            findViewById<TIMMentionEditText>(R.id.etInputQuery).setText(searchParams)
            queryData()
        }
    }

    /**
     * A fresh empty view is inflated on each call.
     */
    private fun getEmptyView(): View {
        val emptyView = LayoutInflater.from(this)
            .inflate(R.layout.matter_empty_view, null, false)
        emptyView.findViewById<TextView>(R.id.tvEmptyTip).text = "抱歉，没有搜索到匹配结果"
        return emptyView
    }

    override fun getBodyLayout()=R.layout.activity_search_member_doctor
}
