/*
 * Binds each work-order matter record to a card showing its title and state tag, the creator line,
 * the demand and service customers with avatars, the remark, the first progress note and an
 * attachment button. The record's state, together with the adapter's role and workOrderState,
 * decides whether the action button and the state tag show. Clicks on the attachment, action and
 * more-progress views are left to the child-click listener the caller sets. The bottom divider is
 * settled last, once the visibility of those views is known.
 */
package com.garvefen.healthdoctor.workOrder.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.MatterNoteExtraUtils
import com.garvefen.healthdoctor.workOrder.bean.WorkOrderMatterListBean

/**
 * 事项  (工单详情列表)
 */
class WorkOrderMatterAdapter (layoutResId: Int = R.layout.work_order_matter_item,
                              data:MutableList<WorkOrderMatterListBean.Record>,
                              var fragment: QMUIFragment,
                              var role: Int,
                              var workOrderState: Int
): BaseQuickAdapter<WorkOrderMatterListBean.Record, BaseViewHolder>(layoutResId,data){

    /**
     * Taps on these three views go to the adapter's child-click listener, which receives the view
     * id to tell them apart.
     */
    init {
        addChildClickViewIds(
            R.id.btnTaskAnnex,
            R.id.btnTaskAction,
            R.id.btnTaskScheduleMore,
        )
    }

    override fun convert(holder: BaseViewHolder, item: WorkOrderMatterListBean.Record) {
        LogUtils.e("角色为${role}")
        holder.setText(R.id.tvTaskTitle,item.matterName)
        holder.setText(R.id.tvTaskState,item.stateName)
        // Each branch sets both the action button and the state tag because rows are recycled. A
        // holder last bound with state 100 or an unknown state has its tag gone, so states 0–3,
        // 101 and 102 call visible() again.
        when(item.state){
            0,1,2,3->{
                holder.setGone(R.id.btnTaskAction,true)
                holder.getView<TextView>(R.id.tvTaskState).run {
                    visible()
                    setTextColor(Color.parseColor("#00AF26"))
                    CxydRoundBackground.with(context)
                        .corner(4,0,4,0)
                        .solid(R.color.color_e6ffe8)
                        .into(this)
                }

            }
            100->{
                holder.getView<View>(R.id.tvTaskState).gone()
                // For state 100 no tag is shown. The action button is hidden for role 0 or when
                // workOrderState is 2 or 3, so role 1 with workOrderState 1 keeps it visible.
                holder.setGone(R.id.btnTaskAction,role == 0 || workOrderState == 2 || workOrderState == 3 )
            }
            101->{
                // States 101 and 102 add role 2 to the hiding conditions. Only roles other than 0
                // and 2, in work orders not in state 2 or 3, see the action button.
                holder.setGone(R.id.btnTaskAction,role == 2 || role == 0 || workOrderState == 2 || workOrderState == 3 )
                holder.getView<TextView>(R.id.tvTaskState).run {
                    visible()
                    setTextColor(Color.parseColor("#FFFFFF"))
                    CxydRoundBackground.with(context)
                        .corner(4,0,4,0)
                        .solid(R.color.color_3d4)
                        .into(this)
                }
            }
            102->{
                holder.setGone(R.id.btnTaskAction,role == 2 || role == 0 || workOrderState == 2 || workOrderState == 3)
                holder.getView<TextView>(R.id.tvTaskState).run {
                    visible()
                    setTextColor(Color.parseColor("#9092A5"))
                    CxydRoundBackground.with(context)
                        .corner(4,0,4,0)
                        .solid(R.color.color_f5f6fa)
                        .into(this)
                }
            }
            else ->{

                holder.setGone(R.id.btnTaskAction,true)
                holder.getView<View>(R.id.tvTaskState).gone()
            }
        }

        //责任人信息
        holder.setText(R.id.tvTaskDuty,"${item.createTime} | ${item.createByUserName}创建")
        //里人信息
        if (item.demandCustomer!=null){
            holder.setText(R.id.tvTaskServeName,item.demandCustomer?.customerName)
            holder.getView<QMUIRadiusImageView2>(R.id.ivTaskServe).visible()
            // The avatar source is chosen in order: a non-empty headPortrait URL; otherwise a
            // gender icon, where gender 1 gives icon_man and any other non-null value gives
            // icon_wm; otherwise, with gender null, icon_man. icon_man is also the error image if
            // loading fails.
            holder.getView<QMUIRadiusImageView2>(R.id.ivTaskServe).load(item.demandCustomer?.headPortrait.takeIf {
                !it.isNullOrEmpty()
            }?:item.demandCustomer?.gender.takeIf {
                it != null
            }?.let {
                if (it == 1) R.mipmap.icon_man else R.mipmap.icon_wm
            }.takeIf {
                it != null
            }?:R.mipmap.icon_man, error = R.mipmap.icon_man)
        }else{
            holder.setText(R.id.tvTaskServeName,"-")
            holder.getView<QMUIRadiusImageView2>(R.id.ivTaskServe).gone()
        }
        //服务人信息
        if (item.serviceCustomerInfo == null){
            holder.setText(R.id.tvTaskAmateurName,"-")
            holder.getView<QMUIRadiusImageView2>(R.id.ivTaskAmateur).gone()
        }else{
            // Uses the same avatar fallback as the demand customer above.
            holder.getView<QMUIRadiusImageView2>(R.id.ivTaskAmateur).load(item.serviceCustomerInfo?.headPortrait.takeIf {
                !it.isNullOrEmpty()
            }?:item.serviceCustomerInfo?.gender.takeIf {
                it != null
            }?.let {
                if (it == 1) R.mipmap.icon_man else R.mipmap.icon_wm
            }.takeIf { it!=null }?:R.mipmap.icon_man, error = R.mipmap.icon_man)
            // A service customer without a name is shown as "-", and its avatar, loaded just
            // above, is hidden again.
            if (item.serviceCustomerInfo?.customerName.isNullOrEmpty()){
                holder.setText(R.id.tvTaskAmateurName,"-")
                holder.getView<QMUIRadiusImageView2>(R.id.ivTaskAmateur).gone()
            }else{
                holder.setText(R.id.tvTaskAmateurName,item.serviceCustomerInfo?.customerName)
                holder.getView<QMUIRadiusImageView2>(R.id.ivTaskAmateur).visible()
            }
        }
        //需求
        holder.setText(R.id.tvTaskContent,item.remark)
        //带领人过程
        val listNote = item.matterNoteList
        // Without notes, the progress block is hidden and the bottom divider is shown. With notes,
        // the divider is hidden and only the first note, listNote[0], is displayed.
        if (listNote.isNullOrEmpty()){
            holder.setGone(R.id.bottomDivider,false)
            holder.setGone(R.id.llSchedule,true)
        }else{
            holder.setGone(R.id.bottomDivider,true)
            val matterNote = listNote[0]
            holder.setGone(R.id.llSchedule,false)
            holder.setText(R.id.childTaskTime,matterNote.createTime)
            val view = holder.getView<QMUISpanTouchFixTextView>(R.id.tvTaskScheduleAction)
            view.setMovementMethodDefault()
            val mString = matterNote.createByUserName+matterNote.noteExplain+matterNote.noteLink
            val endIndex = (matterNote.createByUserName+matterNote.noteExplain).length
            // The note text is built as for progress entries: the author plus the explanation,
            // then the link. The link's span runs from endIndex to the end and is resolved by
            // MatterNoteExtraUtils with this adapter's fragment and role.
            val content = if (matterNote.noteLink.toString().isNotEmpty()){
                MatterNoteExtraUtils.dispatchDetail(view.context,mString,endIndex,mString.length,
                    matterNote.noteType,matterNote.extend,matterNote.noteContent ?: "",
                    matterNote.matterId,matterNote.matterTaskNoteId,matterNote.handled,fragment,role )
            }else{
                mString
            }
            view.text = content
        }
        //附件
        val btnTaskAnnex = holder.getView<ShapeTextView>(R.id.btnTaskAnnex)
        // The attachment button appears only when materials is non-null and non-empty.
        if (item.materials.isNullOrEmpty()){
            btnTaskAnnex.gone()
        }else{
            btnTaskAnnex.visible()
        }
        // The 20dp annex icon is set on every bind, whether or not the button is visible.
        btnTaskAnnex.sizeDrawable(SizeUtils.dp2px(20f),R.drawable.icon_annex)
        //分割线
        if (holder.getView<ShapeTextView>(R.id.btnTaskAnnex).isGone && holder.getView<QMUIRelativeLayout>(R.id.llSchedule).isGone && holder.getView<ShapeTextView>(R.id.btnTaskAction).isGone)
            // When the attachment button, the progress block and the action button are all gone,
            // the divider is hidden too. This overrides the earlier step that showed it for an
            // empty note list.
            holder.setGone(R.id.bottomDivider,true)
    }
}
