/*
 * Shows a vertical list of doctors in rvFtd, taking its rows from one of two sources chosen in
 * initView by the "type" argument. When type is nonzero, DoctorListVM supplies the items,
 * initDoctorList draws the rows, and the view model is bound to the list and its refresh layout.
 * When type is zero, pull-to-refresh is turned off, FdtVM loads the list, and initData's observer
 * passes each successful result to render. Both row binders load avatars through Glide and check
 * the view's tag before drawing, and a tap on any row opens DoctorDetailActivity with that
 * doctor's id.
 */
package com.garvefen.common.im.fragment

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lxj.statelayout.StateLayout
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.act.DoctorDetailActivity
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
import com.garvefen.common.base.PagerLazyFragment
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.network.Status
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.DoctorListVM
import com.garvefen.common.vm.FdtVM
import kotlinx.android.synthetic.main.fragment_fdt.*

class FdtFragment : PagerLazyFragment() {

    var groupId: String? = ""
    lateinit var stateLayout : StateLayout
    lateinit var fdtVm: FdtVM
    lateinit var doctorListVM: DoctorListVM
    // 0 selects the FdtVM path. Any other value is copied into DoctorListVM.type and selects the
    // list path.
    var type = 0
    // When true, the refresh layout becomes transparent and render draws rows in dark colours.
    // initDoctorList never reads this flag.
    var isBlack = false
    var isService = false
    // Falls back to an empty string, not null, when the argument or the bundle is missing.
    var customerId = ""


    override fun addChildeView() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fdt
    }

    override fun initView() {
        // Created on both paths because initData observes fdtData whatever the type. Reading this
        // lateinit before it is set would throw.
        fdtVm = getVM(FdtVM::class.java)
        groupId = arguments?.getString("groupId")
        customerId = arguments?.getString("customerId") ?: ""
        // Bundle.getInt already returns 0 for an absent key, so the elvis only covers a null
        // arguments bundle. The getBoolean calls below behave the same way with false.
        type = arguments?.getInt("type") ?: 0
        isBlack = arguments?.getBoolean("isBlack") ?: false
        isService = arguments?.getBoolean("is_service") ?: false

        if (isBlack) {
            refresh.setBackgroundColor(Color.TRANSPARENT)
        }
        if (type != 0) {
            // doctorListVM is only set here and is read inside initDoctorList, so it must be
            // created and given its type before that call.
            doctorListVM = getVM(DoctorListVM::class.java)
            doctorListVM.type = type
            // Installs the adapter first, seeded with listData's current value or an empty list.
            // bindRecyclerView then receives the fragment, the list and the refresh layout.
            initDoctorList()
            doctorListVM.bindRecyclerView(this, rvFtd, refresh)
        } else {
            // This path makes a single getFdt request and no further one, so pull-to-refresh is
            // disabled.
            refresh.setEnableRefresh(false)
            // A team's "fdt_id" (FdtListActivity) is sent as it is. Otherwise the customer id is
            // sent only when the current user is a doctor, and other users send null.
            fdtVm.getFdt(isService, arguments?.getString("fdt_id") ?: if (AppVm.isDoctor()) customerId else null)
        }
    }

    override fun initData() {
        // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed.
        fdtVm.fdtData.observe(viewLifecycleOwner) {
            when (it.status) {
                // Only SUCCESS with non-null data re-renders. Any other status, or null data,
                // leaves the current list untouched.
                Status.SUCCESS -> it.data?.let { fdt -> render(fdt) }
                else -> {

                }
            }
        }
    }

    // Binds the whole of fdt to rvFtd using the adapter_fdt3 row layout and fills each row in the
    // lambda. A tap starts DoctorDetailActivity with the tapped item's doctorId.
    fun render(fdt: List<Doctor>) {
        rvFtd.vertical().bindData(fdt, R.layout.adapter_fdt3) { vh, t, _ ->
            try {
                // Gender 2 picks icon_new_wm. Any other value, null included, picks icon_new_man.
                // The icon is only shown when the avatar fails to load.
                var iconPlaceholder =
                    if (t.gender == 2) R.mipmap.icon_new_wm
                    else R.mipmap.icon_new_man

                // Tags the ImageView with this exact item, so the Glide callbacks can tell whether
                // the recycled view now belongs to another doctor.
                vh.getView<ImageView>(R.id.ivAvatar).setTag(R.id.ivAvatar, t)
                // The request is tied to App.context, not to the fragment, so the callbacks guard
                // against a missing or finishing activity themselves.
                Glide.with(App.context).load(t.headPortrait)
                    .into(object : SimpleTarget<Drawable?>() {

                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable?>?
                        ) { //执行成功回调
                            if (activity != null) {
                                // The identity check drops the result if the view was rebound to
                                // another item. On a match the downloaded drawable itself is not
                                // set. Instead headPortrait is loaded again through the load
                                // extension with a rounded corner.
                                if (!activity!!.isFinishing && vh.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) === t) {
                                    vh.getView<ImageView>(R.id.ivAvatar).load(
                                        t.headPortrait,
                                        roundRadiusDp = SizeUtils.dp2px(12f),
                                    )
                                }
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            if (activity != null) {
                                // After a failed load the same guards apply, and the gender-based
                                // icon is shown with the same corner radius.
                                if (!activity!!.isFinishing && vh.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) === t) {
                                    vh.getView<ImageView>(R.id.ivAvatar).load(
                                        iconPlaceholder,
                                        roundRadiusDp = SizeUtils.dp2px(12f),
                                    )
                                }
                            }
                        }
                    })

                vh.getView<TextView>(R.id.tvName).text = t.doctorName

                // A null title becomes "" so the template below never prints "null".
                val doctorLevel = if (t.title == null) "" else t.title
                val department = if (TextUtils.isEmpty(t.department)) "" else t.department
                vh.getView<View>(R.id.tvPart).visible()
                // With title "Chief" and department "Surgery" the text is "  Chief  Surgery". With
                // both missing, the text is four spaces.
                vh.getView<TextView>(R.id.tvPart).text = "  $doctorLevel  $department"
                vh.getView<TextView>(R.id.tvHospital).text =
                    if (TextUtils.isEmpty(t.hospitalName)) "" else t.hospitalName + ""
                // Rows are recycled, so each tag is hidden before it may be shown again. Otherwise
                // a tag from an earlier doctor would remain.
                vh.getView<View>(R.id.tv_area_tag_1).invisible()
                // Null tags count as no tags.
                if ((t.tags?.size ?: 0) > 0) {
                    // The !! holds because the size check passed. A single tag fills tv_area_tag_1
                    // and leaves tv_area_tag_2 hidden.
                    vh.setText(R.id.tv_area_tag_1, t.tags!![0])
                    vh.getView<View>(R.id.tv_area_tag_1).visible()
                }
                vh.getView<View>(R.id.tv_area_tag_2).invisible()
                if ((t.tags?.size ?: 0) > 1) {
                    vh.setText(R.id.tv_area_tag_2, t.tags!![1])
                    vh.getView<View>(R.id.tv_area_tag_2).visible()
                }

                // There is no else branch. Without isBlack, the colours come from the row layout
                // as inflated.
                if (isBlack) {
                    vh.getView<ShapeLinearLayout>(R.id.content_1).setSolid(Color.parseColor("#1C2339"))
                    vh.getView<TextView>(R.id.tvName).setTextColor(Color.parseColor("#FFFFFF"))
                    vh.getView<TextView>(R.id.tvPart).setTextColor(Color.parseColor("#FFFFFF"))
                    vh.getView<TextView>(R.id.tvHospital).setTextColor(Color.parseColor("#9092A5"))

                    vh.getView<ShapeTextView>(R.id.tv_area_tag_1)
                        .setTextColor(Color.parseColor("#FFFFFF"))
                    vh.getView<ShapeTextView>(R.id.tv_area_tag_1).setMSolid(Color.parseColor("#9092A5"))
                    vh.getView<ShapeTextView>(R.id.tv_area_tag_2)
                        .setTextColor(Color.parseColor("#FFFFFF"))
                    vh.getView<ShapeTextView>(R.id.tv_area_tag_2).setMSolid(Color.parseColor("#9092A5"))
                }
            } catch (e: Exception) {
                // Any exception while binding is printed, and the row keeps whatever was set
                // before the failure.
                e.printStackTrace()
            }

        }.itemClick { list, _, position ->
            activity?.let { act ->
                act.startActivity<DoctorDetailActivity>("doctorId" to list[position].doctorId)
            }
        }
    }

    // Uses the same row layout as render but reads the DoctorListVM item fields: head_portrait,
    // doctor_name, hospital.hospital_name and doctor_id. It applies no dark styling.
    private fun initDoctorList() {
        rvFtd.vertical()
            .bindData(doctorListVM.listData.value ?: arrayListOf(), R.layout.adapter_fdt3)
            { vh, t, _ ->

                var iconPlaceholder = if (t.gender == 2) R.mipmap.icon_new_wm
                else R.mipmap.icon_new_man

                // Same tag and identity guard as in render, so a late avatar result never lands on
                // a recycled row.
                vh.getView<ImageView>(R.id.ivAvatar).setTag(R.id.ivAvatar, t)
                Glide.with(App.context).load(t.head_portrait)
                    .into(object : SimpleTarget<Drawable?>() {

                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable?>?
                        ) { //执行成功回调
                            if (activity != null) {
                                if (!activity!!.isFinishing && vh.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) === t) {
                                    vh.getView<ImageView>(R.id.ivAvatar)
                                        .load(t.head_portrait, roundRadiusDp = SizeUtils.dp2px(12f))
                                }
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            if (activity != null) {
                                if (!activity!!.isFinishing && vh.getView<ImageView>(R.id.ivAvatar).getTag(R.id.ivAvatar) === t) {
                                    vh.getView<ImageView>(R.id.ivAvatar).load(
                                        iconPlaceholder,
                                        roundRadiusDp = SizeUtils.dp2px(12f),
                                    )
                                }
                            }
                        }
                    })
                vh.getView<TextView>(R.id.tvName).text = t.doctor_name

                // Null title becomes "". The department is handled the same way when it is null or
                // empty.
                val doctorLevel = t.title ?: ""
                val doctorPart = if (TextUtils.isEmpty(t.department)) "" else t.department

                vh.getView<View>(R.id.tvPart).visible()
                vh.getView<TextView>(R.id.tvPart).text = "  $doctorLevel  $doctorPart"
                // A null hospital or an empty hospital name both give an empty hospital line.
                vh.getView<TextView>(R.id.tvHospital).text =
                    if (TextUtils.isEmpty(t.hospital?.hospital_name)) "" else t.hospital?.hospital_name + ""
                // Both tags are hidden before either is shown. Zero tags leaves both hidden, and
                // one tag shows only the first.
                vh.getView<View>(R.id.tv_area_tag_1).invisible()
                vh.getView<View>(R.id.tv_area_tag_2).invisible()
                if ((t.tags?.size ?: 0) > 0) {
                    vh.setText(R.id.tv_area_tag_1, t.tags!![0])
                    vh.getView<View>(R.id.tv_area_tag_1).visible()
                }
                if ((t.tags?.size ?: 0) > 1) {
                    vh.setText(R.id.tv_area_tag_2, t.tags!![1])
                    vh.getView<View>(R.id.tv_area_tag_2).visible()
                }


            }.itemClick { list, view, position ->
                activity?.let { act ->
                    act.startActivity<DoctorDetailActivity>("doctorId" to list[position].doctor_id)
                }
            }
    }
}
