/*
 * Shows a vertical list of doctor cards in rvFtd, taking the data from one of three sources chosen
 * in initView: an Fdt passed in the arguments, a DoctorListVM set up with a non-zero type, or an
 * FdtVM fetch by fdtId wrapped in a StateLayout. render and initDoctorList bind the same card
 * layout and load each avatar through Glide. A view tag stops late image results from landing on a
 * recycled holder. A click opens DoctorDetailActivity. initData refetches when a "MemberFdtChange"
 * event brings a new id, but only after the FdtVM path has set up fdtVm and stateLayout.
 */
package com.garvefen.common.frag

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.easyadapter.ViewHolder
import com.lxj.statelayout.StateLayout
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
import com.garvefen.common.androidktx.base.PagerLazyFragment
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.invisible
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeLinearLayout
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.bean.Fdt
import com.garvefen.common.bean.User
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.DoctorListVM
import com.garvefen.common.vm.FdtVM
import kotlinx.android.synthetic.main.fragment_fdt.*

class FdtFragment : PagerLazyFragment() {
    // The refresh, rvFtd and root views used below come from this layout.
    override fun getLayoutId(): Int {
        return R.layout.fragment_fdt
    }

    // Assigned only when there is no Fdt argument and type is 0, so reading it on the other paths
    // throws; initData checks isInitialized first.
    lateinit var fdtVm: FdtVM

    // Assigned only when there is no Fdt argument and type is non-zero.
    lateinit var doctorListVM: DoctorListVM

    // Built on the same path as fdtVm and wraps root, so loading and error states cover the whole
    // page.
    lateinit var stateLayout: StateLayout

    // Read from the "type" argument and defaults to 0 when missing; any non-zero value selects the
    // DoctorListVM path.
    var type:Int = 0
    var isBlack: Boolean = false
    // Read from the "is_service" argument and passed to every getFdt call.
    var isService: Boolean = false

    // A supplied Fdt always wins; only without one does type choose between the list view model
    // and the single fetch.
    override fun initView() {
        val fdt = (arguments?.getSerializable("fdt") as Fdt?)
        fdtId = arguments?.getString("fdt_id")
        type = arguments?.getInt("type", 0)?:0
        isBlack = arguments?.getBoolean("isBlack",false)?:false
        isService = arguments?.getBoolean("is_service",false)?:false
        if (isBlack){
            // Clears the refresh container's background when isBlack is set; the cards get their
            // own colours later in render.
            refresh.setBackgroundColor(Color.TRANSPARENT)
        }
        if (fdt != null) {
            render(fdt)
        } else {
            if (type!=0){
                // initDoctorList attaches the adapter before bindRecyclerView receives rvFtd and
                // refresh.
                doctorListVM = getVM(DoctorListVM::class.java)
                doctorListVM.setType(type)
                initDoctorList()
                doctorListVM.bindRecyclerView(this, rvFtd, refresh)
            }else{
                // Pull-to-refresh is turned off here; retries go through the StateLayout config
                // lambda instead.
                refresh.setEnableRefresh(false)
                // The config lambda reads fdtVm and fdtId when it runs, not when it is built, so
                // assigning fdtVm on the next lines is fine as long as the lambda runs later.
                stateLayout = StateLayout(requireContext())
                    .wrap(root)
                    .config { fdtVm.getFdt(isService,fdtId?:"") }
                    .showLoading()
                fdtVm = getVM(FdtVM::class.java)
                // Null results are skipped, so render only ever sees a real Fdt.
                fdtVm.fdtData.observeWithStateLayout(this, stateLayout) {
                    it?.let { render(it) }
                }
                // A null fdtId is sent as an empty string.
                fdtVm.getFdt(isService,fdtId?:"")
            }

        }
    }

    // Set in initView from "fdt_id" and overwritten by each MemberFdtChange event.
    var fdtId: String? = ""
    override fun initData() {
        LiveEventBus
            .get<Any>("MemberFdtChange")
            .observe(this,{
                // The event payload is cast to String, so any other payload type throws here.
                fdtId = it as String
                // Events that arrive on the Fdt-argument or type paths are ignored.
                if (!::fdtVm.isInitialized || !::stateLayout.isInitialized) return@observe
                // Each event adds another observeWithStateLayout observer on fdtData before it
                // triggers the fetch.
                refresh.setEnableRefresh(false)
                fdtVm.fdtData.observeWithStateLayout(this, stateLayout) {
                    it?.let { render(it) }
                }
                fdtVm.getFdt(isService,fdtId?:"")
            })
    }

    // A null doctors list becomes empty and null entries are dropped. The rest is sorted by
    // doctor_order ascending, so orders 3, 1, 2 are bound as 1, 2, 3.
    fun render(fdt: Fdt) {
        val doctors =
            (fdt.doctors?: arrayListOf()).filterNotNull().sortedBy { it.doctor_order }
        rvFtd
            .vertical()
            .bindData(
                doctors, R.layout.adapter_fdt3,
                { holder: ViewHolder, t: User, i: Int ->
                    try {
                        // Gender 2 picks icon_new_wm and any other value, null included, picks
                        // icon_new_man; it is shown only when the avatar fails to load.
                        val placeHolderId =
                            when (t.gender) {
                                2 -> {
                                    //女
                                    R.mipmap.icon_new_wm
                                }
                                else -> {
                                    //默认头像
                                    R.mipmap.icon_new_man
                                }
                            }
                        // Tagging the view with the bound User lets the Glide callbacks tell
                        // whether this holder still shows the same doctor.
                        holder.getView<ImageView>(R.id.ivAvatar).setTag(R.id.ivAvatar, t)
                        // The SimpleTarget only reports success or failure. The picture itself is
                        // drawn by the load extension, which receives a 12dp value converted to
                        // pixels.
                        Glide
                            .with(App.context)
                            .load(t.head_portrait)
                            .into(object : SimpleTarget<Drawable?>() {
                                override fun onResourceReady(
                                    resource: Drawable,
                                    transition: Transition<in Drawable?>?
                                ) {
                                    // The reference check drops the result when the holder has
                                    // been rebound to another User while Glide was loading.
                                    if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== t) return
                                    holder.getView<ImageView>(R.id.ivAvatar).load(
                                        t.head_portrait,
                                        0,
                                        0,
                                        false,
                                        false,
                                        DensityUtil.dip2px(App.context, 12f),
                                        false,
                                        false
                                    )
                                }

                                //加载失败的时候会执行
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    // After the base call, the guard stops the gender placeholder
                                    // from overwriting a recycled row.
                                    super.onLoadFailed(errorDrawable)
                                    if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== t) return
                                    holder.getView<ImageView>(R.id.ivAvatar).load(
                                        placeHolderId,
                                        0,
                                        0,
                                        false,
                                        false,
                                        DensityUtil.dip2px(App.context, 12f),
                                        false,
                                        false
                                    )
                                }
                            })
                        holder.getView<TextView>(R.id.tvName).text = t.doctor_name
                        val title = t.title ?: ""
                        // A null or empty department becomes "".
                        val department = t.department.let { if (it.isNullOrEmpty()) "" else t.department.toString() }
                        holder.getView<View>(R.id.tvPart).visible()
                        // Two spaces go before each part, so title "A" with an empty department
                        // shows as "  A  ".
                        holder.getView<TextView>(R.id.tvPart).text = "  $title  $department"
                        // A null or empty hospital_name leaves the field blank rather than showing
                        // "null".
                        holder.getView<TextView>(R.id.tvHospital).text =
                            if (!TextUtils.isEmpty(t.hospital?.hospital_name))
                                (t.hospital?.hospital_name + "") else ""
                        // Each tag view is hidden before it is filled, so a reused holder never
                        // keeps a tag from its previous doctor; invisible keeps the space in the
                        // layout.
                        holder.getView<View>(R.id.tv_area_tag_1).invisible()
                        if ((t.tags?.size ?: 0) > 0) {
                            holder.setText(R.id.tv_area_tag_1, t.tags!![0])
                            holder.getView<View>(R.id.tv_area_tag_1).visible()
                        }
                        holder.getView<View>(R.id.tv_area_tag_2).invisible()
                        // The second tag needs at least two entries; with one tag only
                        // tv_area_tag_1 shows.
                        if ((t.tags?.size ?: 0) > 1) {
                            holder.setText(R.id.tv_area_tag_2, t.tags!![1])
                            holder.getView<View>(R.id.tv_area_tag_2).visible()
                        }

                        // There is no else branch that restores the default colours; isBlack is
                        // fixed for the fragment's lifetime.
                        if (isBlack) {
                            holder.getView<ShapeLinearLayout>(R.id.content_1).setSolid(Color.parseColor("#1C2339"))
                            holder.getView<TextView>(R.id.tvName).setTextColor(Color.parseColor("#FFFFFF"))
                            holder.getView<TextView>(R.id.tvPart).setTextColor(Color.parseColor("#FFFFFF"))
                            holder.getView<TextView>(R.id.tvHospital).setTextColor(Color.parseColor("#9092A5"))
                            holder.getView<ShapeTextView>(R.id.tv_area_tag_1).setTextColor(Color.parseColor("#FFFFFF"))
                            holder.getView<ShapeTextView>(R.id.tv_area_tag_1).setMSolid(Color.parseColor("#9092A5"))
                            holder.getView<ShapeTextView>(R.id.tv_area_tag_2).setTextColor(Color.parseColor("#FFFFFF"))
                            holder.getView<ShapeTextView>(R.id.tv_area_tag_2).setMSolid(Color.parseColor("#9092A5"))
                        }
                    } catch (e: Exception) {
                        // Any exception while binding is printed, and that row keeps whatever was
                        // set before the failure.
                        e.printStackTrace()
                    }
                }
            ).itemClick { data, holder, i ->
                startActivity<DoctorDetailActivity>("doctor" to data[i])

            }

    }

    // Binds whatever listData holds at this moment, cast to ArrayList<User>, or an empty list when
    // it is null; the card binding matches render but has no try/catch and no isBlack colours.
    private fun initDoctorList() {
        rvFtd
            .vertical()
            .bindData(
                doctorListVM.listData.value as ArrayList<User>? ?: arrayListOf(),
                R.layout.adapter_fdt3,
                { holder: ViewHolder, t: User, i: Int ->
                    val placeHolderId =
                        when (t.gender) {
                            // Same gender choice as in render: 2 picks icon_new_wm, anything else
                            // icon_new_man.
                            2 -> {
                                //女
                                R.mipmap.icon_new_wm
                            }
                            else -> {
                                //默认头像
                                R.mipmap.icon_new_man
                            }
                        }
                    // The tag and the reference checks below keep late image results off recycled
                    // holders, as in render.
                    holder.getView<ImageView>(R.id.ivAvatar).setTag(R.id.ivAvatar, t)
                    Glide
                        .with(App.context)
                        .load(t.head_portrait)
                        .into(object : SimpleTarget<Drawable?>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable?>?
                            ) {
                                if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== t) return
                                holder.getView<ImageView>(R.id.ivAvatar).load(
                                    t.head_portrait,
                                    0,
                                    0,
                                    false,
                                    false,
                                    DensityUtil.dip2px(App.context, 12f),
                                    false,
                                    false
                                )
                            }

                            //加载失败的时候会执行
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                // On failure the placeholder is drawn only if the holder still
                                // carries this User.
                                super.onLoadFailed(errorDrawable)
                                if (holder.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) !== t) return
                                holder.getView<ImageView>(R.id.ivAvatar).load(
                                    placeHolderId,
                                    0,
                                    0,
                                    false,
                                    false,
                                    DensityUtil.dip2px(App.context, 12f),
                                    false,
                                    false
                                )
                            }
                        })
                    holder.getView<TextView>(R.id.tvName).text = t.doctor_name
                    val title = t.title ?: ""
                    // A null or empty department becomes "", as in render.
                    val department = t.department.let { if (it.isNullOrEmpty()) "" else t.department.toString() }
                    holder.getView<View>(R.id.tvPart).visible()
                    holder.getView<TextView>(R.id.tvPart).text = "  $title  $department"
                    holder.getView<TextView>(R.id.tvHospital).text =
                        if (!TextUtils.isEmpty(t.hospital?.hospital_name))
                            (t.hospital?.hospital_name + "") else ""
                    // The hide-then-show reset clears tags left from a previous binding of this
                    // holder.
                    holder.getView<View>(R.id.tv_area_tag_1).invisible()
                    if ((t.tags?.size ?: 0) > 0) {
                        holder.setText(R.id.tv_area_tag_1, t.tags!![0])
                        holder.getView<View>(R.id.tv_area_tag_1).visible()
                    }
                    holder.getView<View>(R.id.tv_area_tag_2).invisible()
                    if ((t.tags?.size ?: 0) > 1) {
                        holder.setText(R.id.tv_area_tag_2, t.tags!![1])
                        holder.getView<View>(R.id.tv_area_tag_2).visible()
                    }
                }
            ).itemClick { data, holder, i ->
                startActivity<DoctorDetailActivity>("doctor" to data[i])
            }
    }
}
