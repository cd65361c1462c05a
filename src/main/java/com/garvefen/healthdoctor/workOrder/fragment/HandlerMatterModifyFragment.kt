/*
 * Shows a proposed change to a matter and lets the other party answer it. initView reads the
 * arguments, parses extend as a list of matters and flags which fields differ between the first
 * and the last entry. It then places the last entry, the flags and the note in flMatter as a
 * MatterModifyResultFragment. Agreeing calls updateMatterTask with note type 110, and refusing
 * opens MatterOperateFragment for type 111. Either path ends with a WorkOrderMatterSchedule event,
 * which the observer added in onCreate answers by going back. A loading popup follows the update's
 * LOADING, SUCCESS and ERROR states.
 */
package com.garvefen.healthdoctor.workOrder.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.bean.MatterDetailBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

/**
 * 事项修改（编辑事项108、修改申请109）：显示修改后的事项，改动项高亮；
 * 待处理的修改申请可同意（110）或驳回（111，填写原因）
 */
class HandlerMatterModifyFragment : BaseTitleBarFragment() {

    var workOrderId = -1
    var matterId = -1
    var noteType = -1
    var noteContent = ""
    var matterTaskNoteId = -1
    var extend = ""
    /**
     * A default of 1 hides the answer buttons, so a matter with no handled value counts as already
     * handled.
     */
    var handled = 1
    var role = -1
    lateinit var mViewModel: TaskBoardViewModel
    lateinit var loadingDialog: LoadingPopupView

    companion object {
        fun newInstance(
            workOrderId: Int,
            matterId: Int,
            noteType: Int,
            noteContent: String,
            taskNoteId: Int,
            extend: String,
            handled: Int,
            role: Int
        ): HandlerMatterModifyFragment =
            HandlerMatterModifyFragment().apply {
                arguments = bundleOf(
                    Pair("workOrderId", workOrderId),
                    Pair("matterId", matterId),
                    Pair("noteType", noteType),
                    Pair("noteContent", noteContent),
                    Pair("extend", extend),
                    Pair("matterTaskNoteId", taskNoteId),
                    Pair("handled", handled),
                    Pair("role", role)
                )
            }
    }

    override fun getBodyView(): Int = R.layout.fragment_handler_matter_modify

    override fun initView(rootView: View) {
        super.initView(rootView)
        workOrderId = arguments?.getInt("workOrderId", -1) ?: -1
        // getInt without a default returns 0 for a missing key; handled and role below pass
        // explicit defaults instead and keep 1 and -1.
        matterId = arguments?.getInt("matterId") ?: -1
        noteType = arguments?.getInt("noteType") ?: -1
        noteContent = arguments?.getString("noteContent") ?: ""
        matterTaskNoteId = arguments?.getInt("matterTaskNoteId") ?: -1
        extend = arguments?.getString("extend") ?: ""
        handled = arguments?.getInt("handled", 1) ?: 1
        role = arguments?.getInt("role", -1) ?: -1
        titleBar()?.setTitle(if (noteType == 109) "事项修改申请" else "编辑事项")

        // extend holds the matter before (0) and after (1) the change
        val matters: List<MatterDetailBean>? = GsonUtils.fromJson(extend,
            object : TypeToken<List<MatterDetailBean>>() {}.type)
        // A null parse result or an empty list leaves flMatter without any content.
        val after = matters?.lastOrNull()
        if (matters != null && after != null) {
            // The flags exist only with two or more entries: with one entry diff is null and an
            // empty string is passed, so nothing is highlighted; with three entries the first and
            // last are compared.
            val diff = matters.firstOrNull()?.takeIf { matters.size > 1 }?.let { diffOf(it, after) }
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.flMatter,
                    MatterModifyResultFragment.newInstance(
                        GsonUtils.toJson(after),
                        if (diff == null) "" else GsonUtils.toJson(diff),
                        noteContent
                    )
                )
                .commit()
        }

        // 待处理的修改申请，且不是申请方（role 0、2）时才能处理
        if (noteType == 109 && handled != 1 && role != 0 && role != 2) {
            // For example, noteType 109, handled 0 and role 1 shows the buttons, while role 0 or
            // handled 1 hides them.
            requireView().findViewById<View>(R.id.llBottom).visible()
        } else {
            requireView().findViewById<View>(R.id.llBottom).gone()
        }
        requireView().findViewById<View>(R.id.btnRefuse).click2 {
            // The refusal reason is entered on MatterOperateFragment, which carries note type 111.
            startFragment(MatterOperateFragment.newInstance(workOrderId, matterId, 111, matterTaskNoteId))
        }
        requireView().findViewById<View>(R.id.btnAgree).click2 {
            // Sends matterId with 0 as the type argument and note type 110; the note content takes
            // its default, and matterTaskNoteId is passed by name.
            mViewModel.updateMatterTask(matterId, 0, 110, matterTaskNoteId = matterTaskNoteId)
        }
        // Built in initView because the observer in initData shows and dismisses it;
        // dismissOnTouchOutside(false) keeps it up until the update ends.
        loadingDialog = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    /**
     * 改动项：事项名、需求方、服务对象、电话、联系人电话、性别、地址、描述
     */
    private fun diffOf(before: MatterDetailBean, after: MatterDetailBean): List<Boolean> = listOf(
        before.matterName != after.matterName,
        before.demandCustomer?.customerName != after.demandCustomer?.customerName,
        before.serviceCustomerInfo?.customerName != after.serviceCustomerInfo?.customerName,
        before.serviceCustomerInfo?.telNumber != after.serviceCustomerInfo?.telNumber,
        before.serviceCustomerInfo?.contactsPhoneNumber != after.serviceCustomerInfo?.contactsPhoneNumber,
        before.serviceCustomerInfo?.gender != after.serviceCustomerInfo?.gender,
        before.serviceCustomerInfo?.locationName != after.serviceCustomerInfo?.locationName,
        before.remark != after.remark
    )

    override fun initData() {
        mViewModel = getVM(TaskBoardViewModel::class.java)
        // Each status drives the popup: LOADING shows it, while ERROR and SUCCESS dismiss it.
        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.ERROR -> {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                    loadingDialog.dismiss()
                }
                Status.LOADING -> {
                    loadingDialog.show()
                }
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    // Success does not go back directly: it posts workOrderId on
                    // WorkOrderMatterSchedule, and the observer from onCreate then pops this
                    // fragment.
                    LiveEventBus.get<Any>("WorkOrderMatterSchedule").post(workOrderId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added once, with this fragment as owner, so the refusal posted by MatterOperateFragment
        // on top of it still pops it.
        LiveEventBus.get<Any>("WorkOrderMatterSchedule").observe(this) {
            onBackPressed()
        }
    }
}
