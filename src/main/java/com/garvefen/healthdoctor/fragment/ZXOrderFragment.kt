/*
 * Shows one doctor's service orders for a single stage, chosen by `state`. A pull-to-refresh, or
 * an auto-refresh on start or on a "DoctorNewAppoint" event, calls setListData. setListData
 * attaches observers to AppointOrderVM and DoctorVM and then starts the fetches. When order data
 * arrives, the observer picks the confirm, exec or finish list to match `state`, toggles the empty
 * view and rebuilds the adapter. onResume, onHiddenChanged and setUserVisibleHint only request
 * order data again, so the observer that setListData attached renders the result.
 */
package com.garvefen.healthdoctor.fragment

import android.content.Context

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.codbking.widget.DatePickDialog
import com.codbking.widget.OnSureLisener
import com.codbking.widget.bean.DateType
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.postDelay
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.base.PagerLazyFragment
import com.garvefen.common.bean.User
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.adapter.ZxOrderAdapter
import com.garvefen.healthdoctor.vm.AppointOrderVM
import com.garvefen.healthdoctor.vm.DoctorVM
import kotlinx.android.synthetic.main.fragment_zx_order.*

class ZXOrderFragment: PagerLazyFragment() {

    // Matched against `state` in setListData. Any other value adds nothing to the list and leaves
    // the empty text blank.
    companion object{
        //待确认
        const val  STATE_CODE_WAIT_CONFIRM = 1
        //待执行
        var  STATE_CODE_WAIT_EXE = 2
        //执行完毕
        var  STATE_CODE_COMPLETE = 3
    }

    // With the default -1, no branch matches, so the list stays empty unless the host sets one of
    // the codes first.
    var state = -1
    // When this is null, 0 is sent as the doctor id in every fetch.
    var doctorID: Long? = null
    // Created lazily with getVM by whichever of setListData, onResume or onHiddenChanged runs
    // first. setUserVisibleHint does nothing until it exists.
    var appointOrderVM: AppointOrderVM? = null

    interface OrderCallBack{
        fun refresh()
    }
    // Called 1000 ms after an order is confirmed from the list.
    var callBack: OrderCallBack? = null


    // Filled from both DoctorVM.filterMembers and customeInfo. It is cleared only in setListData,
    // so each later emission appends to what is already there.
    private var members = ArrayList<User>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_zx_order
    }
    override fun initView() {

        smartRefresh.setOnRefreshLoadMoreListener(object :OnRefreshLoadMoreListener{
            // Load-more is a no-op because the whole order set arrives in one response.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                setListData()
            }
        })

    }

    override fun initData() {
        // Posted so autoRefresh runs once the layout is attached.
        smartRefresh.post {
            smartRefresh.autoRefresh()
        }

        //医生再有新的预约单，需要重新获取
        LiveEventBus.get<Any>("DoctorNewAppoint").observe(this, Observer {
            smartRefresh.post {
                smartRefresh.autoRefresh()
            }
        })
    }

    /**
     * 显示预约单列表
     */
    fun setListData() {



        if (appointOrderVM == null)  appointOrderVM = getVM(AppointOrderVM::class.java)

        // Removing first keeps repeated refreshes from stacking observers, each of which would
        // rebuild the adapter.
        appointOrderVM?.appointOrderData?.removeObservers(this)
        appointOrderVM?.appointOrderData?.observe(this, Observer { data ->

            smartRefresh.finishRefreshWithNoMoreData()
            val list = arrayListOf<AppointOrderVM.Info>()

            var emptyStr = ""
            // For example, state 2 shows data.exec, and a null list becomes empty and shows the
            // "待执行" message.
            when(state){
                STATE_CODE_WAIT_CONFIRM ->{
                    list.addAll(data.confirm?: arrayListOf())
                    emptyStr = "您还没有待确认服务订单"

                }
                STATE_CODE_WAIT_EXE ->{
                    list.addAll(data.exec?: arrayListOf())
                    emptyStr = "您还没有待执行服务订单"

                }
                STATE_CODE_COMPLETE ->{
                    list.addAll(data.finish?: arrayListOf())
                    emptyStr = "您还没有已完成服务订单"

                }
            }

            if (list.isEmpty()){
                ll_empty.visible()
                tv_empty.text = emptyStr
            }else{
                ll_empty.gone()
            }

            // A new adapter is built for every emission. context!! throws if the fragment is
            // detached when data arrives.
            val adapter = ZxOrderAdapter(context!!,state,list)
            adapter.setListener(object :ZxOrderAdapter.MyInterface{
                override fun sendConfirmAsk(p: Map<String, Any>, t: AppointOrderVM.Info) {
                    appointOrderVM?.sendConfirmAsk(p)
                    // The item is removed locally right after the request is sent, without waiting
                    // for its result.
                    list.remove(t)
                    rvData.adapter?.notifyDataSetChanged()
                    ToastUtils.showShort("提交成功")
                    postDelay(1000){
                        callBack?.refresh()
                    }
                }
                override fun sendCanAsk(appoint_id: Long, doctor_id: Long, mealspacket_id: Long) {
                    appointOrderVM?.sendCanAsk(appoint_id,doctor_id,mealspacket_id)
                }

            })
            rvData.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
            rvData.adapter = adapter
        })


        // Cleared before re-observing so a refresh starts the member list over.
        members.clear()
        DoctorVM.filterMembers.removeObservers(this)
        DoctorVM.filterMembers.observe(this, Observer {
            loge("获取过滤到的会员4444444：${DoctorVM.filterMembers.value}")
            members.addAll(DoctorVM.filterMembers.value?: arrayListOf())
        })

        appointOrderVM?.customeInfo?.removeObservers(this)
        appointOrderVM?.customeInfo?.observe(this, Observer {
            LogUtils.e("获取到的会员：",it)
            members.addAll(it?: arrayListOf())
        })

        // Results come back through the observers registered above. Because of that, these calls
        // must come after the observe calls.
        appointOrderVM?.getAppointOrderData(doctorID?:0)
        appointOrderVM?.getCustomeInfo(emptyMap())
        //获取待确认类型的预约单数据
        appointOrderVM?.getAppointOrderTypeData(doctorID?: 0,"confirm")

    }

    override fun onResume() {
        super.onResume()
        // Only re-requests data. The list is redrawn by the observer that setListData attached.
        if(appointOrderVM==null) appointOrderVM = getVM(AppointOrderVM::class.java)

        appointOrderVM?.getAppointOrderData(doctorID?:0)
        appointOrderVM?.getCustomeInfo(emptyMap())

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if(appointOrderVM==null) appointOrderVM = getVM(AppointOrderVM::class.java)
        appointOrderVM?.getAppointOrderData(doctorID?:0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        //重新获取数据
        if (appointOrderVM == null) {
            // Skips the reload before any view model exists, for example when the hint is set
            // before the view is created.
            return
        } else {
            appointOrderVM?.getAppointOrderData(doctorID?:0)
        }
    }

    object DateDialog{

        /**
         * Shows a picker limited to 5 years that selects year, month, day, hour and minute. The
         * chosen value is delivered to callBack.
         */
        fun showDate(ctx: Context?,callBack: OnSureLisener){
            val dialog = DatePickDialog(ctx).apply {
                setYearLimt(5)
                setTitle("选择时间")
                type = DateType.TYPE_YMDHM
                messageFormat = "yyyy-MM-dd HH:mm"
                onChangeLisener = null
                onSureLisener = callBack
            }
            dialog.show()
        }
    }

    override fun addChildeView() {

    }

    // Same effect as assigning callBack directly.
    fun setOrderCallBack(c: OrderCallBack){
        this.callBack = c
    }
}
