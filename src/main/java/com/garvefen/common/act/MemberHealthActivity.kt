/*
 * Shows a member's profile screen with a header card filled from MemberVM member data, a grid of
 * service shortcuts built from the customer's item list, and a two-tab pager holding document and
 * adviser fragments. initView reads the intent extras (member id, group id, flags) and sizes the
 * fake title bar. initData creates the view models, registers the observers and starts the loads,
 * all using the ids that initView has read. The send-message button appears only when the intent
 * asks for it, and only while the first tab is selected.
 */
package com.garvefen.common.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.necer.utils.CalendarUtil
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindFragment
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.bean.ServiceItem
import com.garvefen.common.im.fragment.DocmentFragment
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.report.act.ReportActivity
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.FdtVM
import com.garvefen.common.vm.MemberVM
import com.garvefen.common.widget.MemberProfitPop
import kotlinx.android.synthetic.main.activity_member_health.*

class MemberHealthActivity : AdaptActivity() {
    override fun getLayoutId() = R.layout.activity_member_health

    // Wraps the activity content and starts in the loading state; it is handed to the member-data
    // observer.
    lateinit var stateLayout: StateLayout

    // Empty when the intent has no "member_id" extra; it is still passed to every load and to each
    // screen opened from here.
    var customerId: String = ""
    var groupId: String = ""
    var isService = false
    var isShowSendMsgBtn = false
    lateinit var memberVM: MemberVM
    lateinit var fdtVm: FdtVM

    override fun initView() {
        BarUtils.setStatusBarLightMode(this, false)
        stateLayout = StateLayout(this).wrap(this).showLoading()
        customerId = intent.getStringExtra("member_id") ?: ""
        groupId = intent.getStringExtra("group_id") ?: ""
        isShowSendMsgBtn = intent.getBooleanExtra("is_show_send_msg_btn", false)
        isService = intent.getBooleanExtra("is_service", false)
        val layoutParams = fakeTitleBar.layoutParams
        // If the status-bar lookup fails, this falls back to 0, which the height rule below turns
        // into the 30dp default.
        val statusBarHeight = try {
            AppUtils.getStatusBarHeight(this)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        val defaultHeight = CalendarUtil.dp2px(this, 30)
        // The bar is at least 30dp tall: if 30dp is 90px, a 72px status bar gives 90px, while a
        // 100px status bar keeps 100px.
        layoutParams.height = if (statusBarHeight == 0 || statusBarHeight < defaultHeight) {
            defaultHeight.toInt()
        } else {
            statusBarHeight
        }
        fakeTitleBar.layoutParams = layoutParams
        tv_title.text = "会员档案"
        ivClose.click {
            finish()
        }
        if (isShowSendMsgBtn) {
            tvSendMsg.visible()
        }
        tvSendMsg.click {
            val intent = Intent(this, ChatActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Forwards the member, group and service flag this screen received, so the chat opens
            // for the same member.
            intent.putExtras(arrayOf<Pair<String, Any?>>(
                "member_id" to customerId,
                "group_id" to groupId,
                "is_service" to isService
            ).toBundle()!!)
            startActivity(intent)
        }
    }

    override fun initData() {
        memberVM = getVM(MemberVM::class.java)
        fdtVm = getVM(FdtVM::class.java)
        memberVM.memberData.observeWithStateLayout(this, stateLayout) {
            tvName.text = it?.displayName ?: ""
            tvCardName.text = it?.card_name ?: "暂无会员"
            // TextUtils.isEmpty covers both null and "", so a missing code shows the zero
            // placeholder number.
            if (TextUtils.isEmpty(it.customer_code)) {
                tv_card_num.text = "NO.000000000000"
            } else {
                tv_card_num.text = "NO.${it.customer_code}"
            }
            tvDuration.text = it?.cardDuration
            //是否过期
            it?.card_end?.let { _ ->
                if (TimeUtils.getNowDate().time > it.card_end_mills!!) {
                    // Reached only when card_end is non-null and the current time is past
                    // card_end_mills, which must then be non-null for the !! to pass.
                    tvDuration.text = "已过期"
                }
            }
        }
        memberVM.getMemberInfo(customerId)
        memberVM.customerItemData.observe(this) {
            val items = mutableListOf<ServiceItem>()
            items.add(0, ServiceItem(serviceName = "健康档案"))
            // The grid always starts with the health-archive entry. With more than two items it
            // shows the first item and a "more" entry in slot 2, so items A, B, C become [archive,
            // A, more]. With two or fewer items, all of them are shown.
            if (it.size > 2) {
                items.addAll(it.subList(0, 2))
                items[2] = ServiceItem(serviceName = "更多>")
            } else {
                items.addAll(it)
            }
            rvItems.vertical(3).bindData(items, R.layout.adapter_member_item) { holder, t, position ->
                holder.getView<TextView>(R.id.tvItem).text = t.serviceName
                holder.getView<TextView>(R.id.tvItem).setTextColor(Color.WHITE)
                // Position 0 is the fixed archive entry, which uses a bundled icon; the other
                // entries load their doctorIcon.
                if (position == 0) {
                    holder.getView<ImageView>(R.id.ivImg).load(R.mipmap.icon_my_health_doc)
                } else {
                    holder.getView<ImageView>(R.id.ivImg).load(t.doctorIcon)
                }
            }.itemClick { data, holder, position ->
                if (data[position].serviceName == "更多>") {
                    // Clicks are routed by the shown label, and the popup receives the full item
                    // list rather than the trimmed grid.
                    XPopup.Builder(this).asCustom(MemberProfitPop(this, it, customerId, groupId)).show()
                } else if (data[position].serviceName == "健康档案") {
                    val intent = Intent(this, ReportActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtras(arrayOf<Pair<String, Any?>>("customer_id" to customerId, "group_id" to groupId).toBundle()!!)
                    startActivity(intent)
                } else {
                    // Any other item opens a web page keyed by the customer id and the item's
                    // serviceId, titled with its serviceName.
                    WebActivity.start(data[position].serviceName, "https://www.care-service.example/customer-service/?customer_id=${customerId}&service_id=${data[position].serviceId}", context = this)
                }
            }
        }
        // Service-mode doctors get no menu, and the item list is not requested, so the grid
        // observer has nothing to draw.
        if (isService && AppVm.isDoctor()) {
            llMenu.gone()
        } else {
            llMenu.visible()
            memberVM.getCustomerItem(customerId)
        }

        val document = DocmentFragment()
        document.arguments = Bundle().apply {
            putString("customerId", customerId)
            putBoolean("is_service", isService)
        }
        val fdtFragment = FdtFragment()
        fdtFragment.arguments = Bundle().apply {
            putBoolean("isBlack", true)
            putBoolean("is_service", isService)
            putString("customerId", customerId)
            putString("groupId", groupId)
        }
        // Page order matters, because onPageSelected treats position 0 as the document page.
        pager.bindFragment(
            supportFragmentManager, listOf(
                document, fdtFragment
            ),
            listOf("基础档案", "健康顾问")
        ).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Keeps the send button on the first page only, and only when the intent allowed
                // it.
                if (position == 0 && isShowSendMsgBtn) {
                    tvSendMsg.visible()
                } else {
                    tvSendMsg.gone()
                }
            }
        })
        tablayout.setupWithViewPager(pager)
    }
}
