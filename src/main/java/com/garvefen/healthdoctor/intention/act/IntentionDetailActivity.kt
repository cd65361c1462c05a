package com.garvefen.healthdoctor.intention.act

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.AdaptActivity
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.bean.IntentionDetailBean
import com.garvefen.healthdoctor.intention.fragment.IntentionConvertWorkOrderFragment
import com.garvefen.healthdoctor.intention.fragment.IntentionOperateFragment
import com.garvefen.healthdoctor.intention.vm.IntentionViewModel
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.QueryDoctorListBean
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.fragment.DoctorListFragment
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel

/**
 * Shows one intention and drives its state actions (pause/start, convert, operate) and its
 * one-time assignee assignment. Changes are reported to other screens through "IntentionSchedule"
 * on back press.
 */
class IntentionDetailActivity: AdaptActivity() {

    lateinit var mContext: Context
    //view
    lateinit var mAdapter: TaskCreateAdapter
    val listData = mutableListOf<UploadFileBean>()
    //vm
    lateinit var mViewModel: IntentionViewModel
    private lateinit var mTaskBoardViewModel: TaskBoardViewModel
    //data

    private var intentionDetail: IntentionDetailBean? = null
    private var intentionId = -1
    var currentDoctorId = -1
    /**
     * Set on any successful change: a task update, an assignee assignment, or a matching
     * "IntentionSchedule" event. It is read only in onBackPressed, to decide whether to notify
     * other screens.
     */
    private var isActionFinish = false
    private var isOnBackPress = false
    lateinit var loadingDialog: LoadingPopupView

    override fun getLayoutId(): Int {
        return R.layout.fragment_intention_detail
    }

    override fun initView() {
        mContext = this
        findViewById<TitleBar>(R.id.titleBar).also {
            initBack(it, null)
            findViewById<TitleBar>(R.id.titleBar).setTitle("意向详情")
        }
        // -1 when no user is logged in or nowId is absent.
        currentDoctorId = AppVm.user.value?.nowId?.toInt() ?: -1
        // -1 when the extra is missing. The detail request is still issued with that id.
        intentionId = intent?.getIntExtra("intentionId", -1) ?: -1

        //背景
        val backView = findViewById<View>(R.id.backgroundView)
        CxydRoundBackground.with(mContext)
            .gradient(
                GradientColor.Builder.with(backView.context, -1)
                    .startColor(R.color.color_b4dbff)
                    .endColor(R.color.color_a6ceff)
                    .angle(270)
                    .build()
            ).into(backView)

        findViewById<RecyclerView>(R.id.fileRv).let {
            it.layoutManager =
                LinearLayoutManager(mContext).apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }
            // Four thumbnails fit the screen width minus 32dp. For example, on a 1080px-wide
            // screen at density 3, (1080 - 96) / 4 = 246px each.
            mAdapter = TaskCreateAdapter(
                data = mutableListOf(),
                width = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(mContext, 32)) / 4
            )
            // Only items in state 2 open. Extensions are matched case-sensitively. Images go to
            // the viewer, .mp3/.amr/.m4a go to AudioPlayerDialog, and anything else goes to
            // FileOpenUtil.
            mAdapter.setOnItemClickListener { adapter, view, position ->
                if ((adapter.getItem(position) as UploadFileBean).state == 2) {
                    val url = (adapter.getItem(position) as UploadFileBean).fileNetPath
                    if (url.endsWith(".jpeg")
                        || url.endsWith(".jpg") || url.endsWith(".png")
                        || url.endsWith(".bmp")
                    ) {
                        XPopup.Builder(mContext)
                            .asImageViewer(
                                null,
                                url,
                                false,
                                SmartGlideImageLoader()
                            )
                            .show()
                    } else {
                        if (url.endsWith(".mp3") || url.endsWith(".amr") || url.endsWith(".m4a")) {
                            XPopup.Builder(mContext)
                                .asCustom(AudioPlayerDialog(mContext, url))
                                .show()
                        } else {
                            FileOpenUtil.openFile(
                                mContext,
                                url,
                                (adapter.getItem(position) as UploadFileBean).fileName
                            )
                        }
                    }

                }
            }
            it.adapter = mAdapter
        }

        // The 6dp red point is drawn at the end of each of the four labels below.
        val imgSize = SizeUtils.dp2px(6f)

        findViewById<TextView>(R.id.tvGender).sizeDrawable(
            imgSize, 0, 0,
            R.drawable.icon_red_point, 0
        )
        findViewById<TextView>(R.id.tvNameKey).sizeDrawable(
            imgSize, 0, 0,
            R.drawable.icon_red_point, 0
        )
        findViewById<TextView>(R.id.tvPhone).sizeDrawable(
            imgSize, 0, 0,
            R.drawable.icon_red_point, 0
        )
        findViewById<TextView>(R.id.tvDescKey).sizeDrawable(
            imgSize, 0, 0,
            R.drawable.icon_red_point, 0
        )

        // Lets a long remark scroll inside its own TextView.
        findViewById<TextView>(R.id.tvRemark).movementMethod = ScrollingMovementMethod.getInstance()

        // Built once and reused for every submit. It cannot be dismissed by tapping outside, so it
        // stays up until the update result arrives.
        loadingDialog = XPopup.Builder(mContext)
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    override fun initData() {
        mViewModel = getVM(IntentionViewModel::class.java)
        mTaskBoardViewModel = getVM(TaskBoardViewModel::class.java)
        // LOADING shows the shared popup. SUCCESS reloads the detail so the state tag and buttons
        // reflect the new state. ERROR looks up a message by errorCode in
        // MatterUpdateErrorCode.errorMsg.
        mTaskBoardViewModel.upDateMatterTaskLiveData.observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    loadingDialog.dismiss()
                    isActionFinish = true
                    mViewModel.getIntentionDetail(intentionId)


                }

                Status.ERROR -> {
                    loadingDialog.dismiss()
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                }

                Status.LOADING -> {
                    loadingDialog.show()
                }

                else -> {}
            }

        })
        mViewModel.intentionDetailLiveData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { detail ->
                        bindSuccessView(detail)
                    }
                }
                else -> {}
            }
        }
        // A successful assignee assignment closes the screen through onBackPressed, so the
        // schedule event is still posted.
        mViewModel.intentionHeadLiveData.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    isActionFinish = true
                    onBackPressed()
                }
                else -> {}
            }
        }

        mViewModel.getIntentionDetail(intentionId)

        // Other screens post here after changing an intention. Payloads for other ids are ignored,
        // and a non-Int payload makes the cast throw. Posts that arrive after a back press are
        // skipped because onBackPressed has already set isOnBackPress.
        LiveEventBus.get<Any>("IntentionSchedule").observe(this, Observer {
            if (it as Int == intentionId) {
                if (!isOnBackPress) {
                    isActionFinish = true
                    mViewModel.getIntentionDetail(intentionId)
                }
            }
        })

        // A doctor picked in DoctorListFragment arrives here. The state buttons are swapped for a
        // single confirm button. The click handler is registered again on every event, so it
        // captures the latest picked doctorId.
        LiveEventBus.get<Any>("SyncTaskBindUserInfo").observe(this, Observer {
            val selectedDoctor = it as QueryDoctorListBean.Record
            val id = selectedDoctor.doctorId
            findViewById<TextView>(R.id.tvSelectName).text = selectedDoctor.doctorName
            findViewById<ImageView>(R.id.imRight).load(R.drawable.icon_black_del)
            findViewById<ShapeTextView>(R.id.btnRefuse).gone()
            findViewById<ShapeTextView>(R.id.btnStop).gone()
            findViewById<View>(R.id.divider).gone()
            findViewById<ShapeTextView>(R.id.btnSubmit).visible()
            findViewById<ShapeTextView>(R.id.btnSubmit).text = "确认承办人分配"
            findViewById<ShapeTextView>(R.id.btnSubmit).click2 {
                XPopup.Builder(mContext).asConfirm(
                    "",
                    "承办人分配完后不可修改，\n确定要分配吗？",
                    "取消",
                    "确认",
                    {
                        // The head is set against the intention's workOrderId, not intentionId.
                        mViewModel.setIntentionHead(id, intentionDetail?.workOrderId!!)

                    }, {}, false,
                    R.layout.dialog_confirm_v4
                ).show()
            }
        })

        // Only the local copy is cleared; nothing is sent. Because doctorName is now empty,
        // tvSelectName can open the picker again, and setBottomBtnAction restores the state
        // buttons.
        findViewById<ImageView>(R.id.imRight).click2 {
            intentionDetail?.let {
                intentionDetail?.doctorName = ""
                intentionDetail?.doctorId = null
                findViewById<TextView>(R.id.tvSelectName).text = "请选择承办人"
                setBottomBtnAction(it)

                findViewById<ImageView>(R.id.imRight).load(R.drawable.icon_right_into)
            }
        }

        // The picker opens only while no assignee name is held.
        findViewById<TextView>(R.id.tvSelectName).click2 {
            if (intentionDetail?.doctorName.isNullOrEmpty()) {
                val bundle = Bundle()
                FragContainerActivity.start("请选择承办人", DoctorListFragment::class.java.name, bundle)
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun bindSuccessView(detail: IntentionDetailBean) {
        // createType 0 shows "顾问发起"; any other value shows "用户上传".
        findViewById<TextView>(R.id.tvIntentionFrom).text =
            if (detail.createType == 0) "顾问发起" else "用户上传"
        intentionDetail = detail

        findViewById<TextView>(R.id.tvMatterTit).text = detail.workOrderName

        // The assignee picker is offered only when no one is assigned and the state is neither 2
        // nor 3. Otherwise the line shows the assignee or "未分配".
        if (detail.doctorName.isNullOrBlank() && detail.state != 2 && detail.state != 3) {
            findViewById<TextView>(R.id.tvConsumeTime).text = ""
            findViewById<QMUILinearLayout>(R.id.llFzInfo).visible()
        } else {
            if (detail.doctorName.isNullOrBlank()) {
                findViewById<TextView>(R.id.tvConsumeTime).text = "承办人:未分配"
            } else {
                findViewById<TextView>(R.id.tvConsumeTime).text = "承办人:${detail.doctorName}"
            }
            findViewById<QMUILinearLayout>(R.id.llFzInfo).gone()
        }


        // The creator's name is appended only when it is not blank.
        if (detail.createByUserName.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvMatterTime).text =
                "${
                    TimeUtils.millis2String(
                        detail.createLongTime,
                        "yyyy/MM/dd HH:mm"
                    )
                }创建"
        } else {
            findViewById<TextView>(R.id.tvMatterTime).text =
                "${TimeUtils.millis2String(detail.createLongTime, "yyyy/MM/dd HH:mm")} | ${detail.createByUserName}创建"
        }


        // member == 1 shows the member card with self/relative tags. Any other value shows the
        // non-member block.
        when (detail.member) {
            1 -> {
                findViewById<QMUILinearLayout>(R.id.llXqBody).gone()
                findViewById<QMUIRelativeLayout>(R.id.rlMemberInfo).visible()

                // Plain let, not ?.let, so a null name also reaches the block and hides the card
                // label.
                detail.demandCustomer?.membershipName.let { name ->
                    findViewById<TextView>(R.id.tvCardName).let {
                        if (name != null) {
                            it.visible()
                            it.text = name
                            CxydRoundBackground.with(mContext)
                                .corner(9, 0, 0, 9)
                                .strokeWithPx(SizeUtils.dp2px(0.5f), R.color.color_5c616f)
                                .into(it)
                        } else {
                            it.gone()
                        }
                    }
                }
                findViewById<TextView>(R.id.tvCardNumber).text =
                    "会员ID：${detail.demandCustomer?.customerCode}"
                findViewById<TextView>(R.id.tvVipName).text =
                    detail.demandCustomer?.customerName.toString()

                // self == 1 marks the member themself, and the account tag is then never shown.
                // For relatives, the tag appears only when loveAccount == 1.
                if (detail.self == 1) {
                    findViewById<ShapeTextView>(R.id.tvAccountTag).gone()
                    findViewById<ShapeTextView>(R.id.tvVipTag).text = "会员"
                } else {
                    if (detail.loveAccount == 1) {
                        findViewById<ShapeTextView>(R.id.tvAccountTag).visible()
                    } else {
                        findViewById<ShapeTextView>(R.id.tvAccountTag).gone()
                    }
                    findViewById<ShapeTextView>(R.id.tvVipTag).text = "会员亲友"
                }

            }

            else -> {
                findViewById<QMUILinearLayout>(R.id.llXqBody).visible()
                findViewById<QMUIRelativeLayout>(R.id.rlMemberInfo).gone()
                findViewById<ShapeTextView>(R.id.tvVipTag).text = "非会员"
                findViewById<ShapeTextView>(R.id.tvAccountTag).gone()

                detail.demandCustomer?.let {
                    findViewById<TextView>(R.id.tvXqName).text = it.customerName.toString()
                }
            }
        }

        // Each empty or null field is shown as "-". Gender 1 shows 男; any other value, including
        // null, shows 女.
        detail.serviceCustomerInfo?.let {
            findViewById<TextView>(R.id.tvServiceName).text =
                if (it.customerName.isNullOrEmpty()) "-" else {
                    it.customerName
                }

            findViewById<TextView>(R.id.tvServiceAddress).text =
                if (it.locationName.isNullOrEmpty()) "-" else {
                    it.locationName
                }

            findViewById<TextView>(R.id.tvServicePhone).text =
                if (it.telNumber.isNullOrEmpty()) "-" else {
                    it.telNumber
                }

            findViewById<TextView>(R.id.tvServiceContactPhone).text =
                if (it.contactsPhoneNumber.isNullOrEmpty()) "-" else {
                    it.contactsPhoneNumber
                }

            findViewById<TextView>(R.id.tvServiceGender).text = when (it.gender) {
                1 -> "男"
                else -> "女"
            }

        }

        findViewById<TextView>(R.id.tvRemark).text = detail.remark
        // The list is cleared on every bind so that reloads do not duplicate files. Sounds come
        // first, then materials with a non-blank URL.
        listData.clear()
        detail.sounds?.onEach {
            listData.add(
                UploadFileBean(
                    2,
                    System.currentTimeMillis(),
                    fileName = it.fileName,
                    fileType = it.fileType,
                    fileNetPath = it.fileUrl
                )
            )
        }

        detail.materials?.let { materials ->
            materials.filter { it.fileUrl.isNotBlank() }.onEach {
                listData.add(
                    UploadFileBean(
                        2,
                        System.currentTimeMillis(),
                        fileName = it.fileName,
                        fileType = it.fileType,
                        fileNetPath = it.fileUrl
                    )
                )
            }
        }
        mAdapter.setList(listData)

        // The file section title is shown only when at least one sound or material was added.
        if (listData.size == 0) {
            findViewById<LinearLayout>(R.id.llFileTitle).gone()
        } else {
            findViewById<LinearLayout>(R.id.llFileTitle).visible()
        }

        // A doctorId of null or 0 means no assignee, so the state buttons are shown. When someone
        // else is the assignee, the whole bottom bar is hidden. The current user gets the normal
        // state buttons.
        when (detail.doctorId) {
            null,0->{
                setBottomBtnAction(detail)
            }

            else -> {
                if (currentDoctorId != detail.doctorId) {
                    findViewById<ShapeTextView>(R.id.btnStop).gone()
                    findViewById<View>(R.id.divider).gone()
                    findViewById<ShapeTextView>(R.id.btnRefuse).gone()
                    findViewById<ShapeTextView>(R.id.btnSubmit).gone()
                    findViewById<LinearLayout>(R.id.bottomBody).gone()
                } else {
                    setBottomBtnAction(detail)
                }
            }
        }


    }

    /**
     * This method sets the header tag and the bottom buttons for states 1 to 4. Any other state
     * leaves their visibility and click handlers as they were.
     */
    private fun setBottomBtnAction(detail: IntentionDetailBean) {
        // Kept in sync so that clearing the selection and confirming the assignee both act on the
        // detail currently shown.
        this@IntentionDetailActivity.intentionDetail = detail
        val stateView = findViewById<ShapeTextView>(R.id.tvMatterState)
        stateView.text = detail.stateName

        when (detail.state) {
            1 -> {
                findViewById<LinearLayout>(R.id.bottomBody).visible()
                stateView.setTextColor(Color.parseColor("#BFBFBF"))
                CxydRoundBackground.with(stateView.context).corner(4)
                    .solid(R.color.color_f5f5f5).into(stateView)
                stateView.isClickable = false

                findViewById<View>(R.id.divider).visible()
                findViewById<ShapeTextView>(R.id.btnStop).visible()
                findViewById<ShapeTextView>(R.id.btnRefuse).visible()
                findViewById<ShapeTextView>(R.id.btnSubmit).visible()
                findViewById<ShapeTextView>(R.id.btnStop).text = "暂停"
                findViewById<ShapeTextView>(R.id.btnSubmit).text = "转为需求"
                findViewById<ShapeTextView>(R.id.btnStop).click2 {
                    // State 1 offers pause. State 4 offers start through the same call with a
                    // different last argument. The result arrives through
                    // getUpDateMatterTaskLiveData.
                    mTaskBoardViewModel.updateMatterTask(detail.workOrderId, 3, 4)
                }
                findViewById<ShapeTextView>(R.id.btnSubmit).click2 {
                    val bundle = Bundle().apply {
                        putString(
                            "intentionDetail",
                            GsonUtils.toJson(detail)
                        )
                    }

                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            mContext,
                            FragmentCommonActivity::class.java,
                            IntentionConvertWorkOrderFragment::class.java, bundle
                        )
                    )
                }
                findViewById<ShapeTextView>(R.id.btnRefuse).click2 {
                    val bundle = Bundle().apply {
                        putInt("workOrderId", detail.workOrderId)
                        putInt("noteType", 3)
                    }
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            mContext,
                            FragmentCommonActivity::class.java,
                            IntentionOperateFragment::class.java, bundle
                        )
                    )
                }
            }
            // State 2 keeps only the refuse/operate button.
            2 -> {

                findViewById<LinearLayout>(R.id.bottomBody).visible()
                stateView.setTextColor(Color.parseColor("#00AF26"))
                CxydRoundBackground.with(stateView.context).corner(4)
                    .solid(R.color.color_e6ffe8).into(stateView)
                stateView.isClickable = false
                findViewById<ShapeTextView>(R.id.btnStop).gone()
                findViewById<View>(R.id.divider).gone()
                findViewById<ShapeTextView>(R.id.btnRefuse).visible()
                findViewById<ShapeTextView>(R.id.btnSubmit).gone()
                findViewById<ShapeTextView>(R.id.btnRefuse).click2 {
                    val bundle = Bundle().apply {
                        putInt("workOrderId", detail.workOrderId)
                        putInt("noteType", 3)
                    }
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            mContext,
                            FragmentCommonActivity::class.java,
                            IntentionOperateFragment::class.java, bundle
                        )
                    )
                }
            }
            //此状态下隐藏全部操作按钮
            3 -> {
                stateView.setTextColor(Color.parseColor("#E92000"))
                CxydRoundBackground.with(stateView.context).corner(4)
                    .solid(R.color.color_ffedeb).into(stateView)
                stateView.isClickable = false
                findViewById<View>(R.id.divider).gone()
                findViewById<ShapeTextView>(R.id.btnStop).gone()
                findViewById<ShapeTextView>(R.id.btnSubmit).gone()
                findViewById<ShapeTextView>(R.id.btnRefuse).gone()
                findViewById<LinearLayout>(R.id.bottomBody).gone()
            }

            4 -> {
                findViewById<LinearLayout>(R.id.bottomBody).visible()
                stateView.setTextColor(Color.parseColor("#9092A5"))
                CxydRoundBackground.with(stateView.context).corner(4)
                    .solid(R.color.color_f5f6fa).into(stateView)
                stateView.isClickable = false

                findViewById<View>(R.id.divider).visible()
                findViewById<ShapeTextView>(R.id.btnStop).visible()
                findViewById<ShapeTextView>(R.id.btnSubmit).visible()
                findViewById<ShapeTextView>(R.id.btnRefuse).visible()
                findViewById<ShapeTextView>(R.id.btnSubmit).text = "转为需求"
                findViewById<ShapeTextView>(R.id.btnSubmit).click2 {
                    val bundle = Bundle().apply {
                        putString(
                            "intentionDetail",
                            GsonUtils.toJson(detail)
                        )
                    }

                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            mContext,
                            FragmentCommonActivity::class.java,
                            IntentionConvertWorkOrderFragment::class.java, bundle
                        )
                    )
                }
                findViewById<ShapeTextView>(R.id.btnStop).text = "启动"
                findViewById<ShapeTextView>(R.id.btnStop).click2 {
                    mTaskBoardViewModel.updateMatterTask(detail.workOrderId, 3, 5)
                }
                findViewById<ShapeTextView>(R.id.btnRefuse).click2 {
                    val bundle = Bundle().apply {
                        putInt("workOrderId", detail.workOrderId)
                        putInt("noteType", 3)
                    }
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            mContext,
                            FragmentCommonActivity::class.java,
                            IntentionOperateFragment::class.java, bundle
                        )
                    )
                }
            }

        }
    }

    /**
     * isOnBackPress is set before posting so that this screen's own "IntentionSchedule" observer
     * skips its reload while the screen is closing. The event is posted only after an action has
     * finished here, and it carries workOrderId.
     */
    override fun onBackPressed() {
        isOnBackPress = true
        if (isActionFinish) {
            intentionDetail?.let {
                LiveEventBus.get<Any>("IntentionSchedule").post(it.workOrderId)
            }
        }
        super.onBackPressed()
    }

}
