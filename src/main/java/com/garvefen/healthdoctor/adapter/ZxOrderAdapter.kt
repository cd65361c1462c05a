/*
 * Binds a list of consultation orders to cards whose controls depend on one shared order stage
 * held in state. onBindViewHolder fills each card from its AppointOrderVM.Info and lists its
 * attached materials in a nested list. It then wires stage-specific clicks. Date picks, the remind
 * toggle and the ask button write straight back into that row's Info, and the confirm click later
 * reads them from there. The host learns of the ask and confirm actions only through the optional
 * MyInterface listener.
 */
package com.garvefen.healthdoctor.adapter

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.Util
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.RefuseReasonActivity
import com.garvefen.healthdoctor.act.SendSummaryActivity
import com.garvefen.healthdoctor.act.ShowSummaryActivity
import com.garvefen.healthdoctor.fragment.ZXOrderFragment
import com.garvefen.healthdoctor.vm.AppointOrderVM
import java.util.HashMap
import java.util.Locale

/**
 * state applies to every row, so changing it alters all cards at their next bind. data is used
 * directly, and bound rows keep writing user edits into its items.
 */
class ZxOrderAdapter(
    val context: Context,
    var state: Int,
    val data: MutableList<AppointOrderVM.Info>
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Callbacks to the host; this adapter only collects values and leaves any request to the
     * listener.
     */
    interface MyInterface {
        fun sendCanAsk(appoint_id: Long, doctor_id: Long, id: Long)
        fun sendConfirmAsk(p: Map<String, Any>, t: AppointOrderVM.Info)
    }

    /**
     * While null, the ask and confirm clicks still run their local checks and colour changes but
     * notify nobody.
     */
    var myInterface: MyInterface? = null

    fun setListener(myInterface: MyInterface?) {
        this.myInterface = myInterface
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.createViewHolder(context, parent, R.layout.item_zx_order)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        val info = data[position]
        // Stops RecyclerView from reusing this holder, so the listeners below, which capture info
        // and h, stay with this row.
        h.setIsRecyclable(false)
        h.setText(com.garvefen.roommeet.R.id.tvName, data[position].title ?: "")
        // A null need falls back to a fixed placeholder text instead of an empty field.
        h.setText(R.id.tvNeed, data[position].customer_need ?: "无")
        // The service number is read when the row is bound; if config has not loaded yet, the link
        // shows no number.
        h.getView<TextView>(R.id.tvTel).text = Html.fromHtml(
            "如果您有任何疑问, 请及时联系我们<br>" +
                    "<u><font color='#0091FF'>电话${
                        AppVm.config.value?.service_tel ?: ""
                    }</font></u>"
        )
        h.getView<View>(R.id.tvTel) click {
            // When config is still null a toast is shown and the click ends, so no call is
            // attempted.
            val config = (AppVm.config.value ?: run {
                ToastUtils.showShort("电话获取失败")
                return@click
            })
            Util.callWithPermission(context, config.service_tel!!)
        }
        h.getView<View>(R.id.llHealthDoc) click {
            context.startActivity<MemberHealthActivity>(
                "member_id" to info.customer_id.toString(),
                "group_id" to info.im_group_id.toString(),
                "is_show_send_msg_btn" to false,
                "is_service" to false
            )
        }

        // Null and empty material lists both show the no-document hint.
        if ((data[position].materials ?: arrayListOf()).size == 0) {
            h.getView<View>(R.id.tvNoDoc)!!.visible()
        } else {
            h.getView<View>(R.id.tvNoDoc)!!.gone()
        }
        h.getView<RecyclerView>(R.id.rvDocData).vertical().bindData(
            data[position].materials ?: arrayListOf(),
            R.layout.item_zx_order_upload_file
        ) { holder, material, _ ->
            val iv = holder.getView<ImageView>(R.id.iv_file)
            // Resets the icon's start margin on every bind; the cast requires the icon's parent to
            // be a LinearLayout.
            val lp = iv.layoutParams as LinearLayout.LayoutParams
            lp.marginStart = 0
            iv.layoutParams = lp
            val lowerCase = material.file_name!!.lowercase(Locale.getDefault())
            // Branches are tried top to bottom. Only the image tests include the dot; the others
            // match any name ending in those letters. For example, "a.xlsx" fails every earlier
            // test and gets the Excel icon, and "a.txt" falls through to the generic icon.
            when {
                lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(
                    ".png"
                ) ||
                        lowerCase.endsWith(".bmp") -> {
                    // Image files load their remote file_url as a preview with a 2dp corner
                    // radius.
                    holder.getView<ImageView>(R.id.iv_file)
                        .load(material.file_url, radius = DensityUtil.dip2px(context, 2F))
                }
                lowerCase.endsWith("word") || lowerCase.endsWith("doc") || lowerCase.endsWith("docx") -> {
                    holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_word_new)
                }
                lowerCase.endsWith("pdf") -> {
                    holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_pdf_new)
                }
                lowerCase.endsWith("excel") || lowerCase.endsWith("xls") || lowerCase.endsWith("xlsx") -> {
                    holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_excel_new)
                }
                else -> {
                    holder.getView<ImageView>(R.id.iv_file).load(R.drawable.ic_file_doc_new)
                }
            }
            holder.setText(R.id.tv_file_name, lowerCase)
            holder.getView<View>(R.id.llContentFile) click {
                val fileUrl = material.file_url ?: ""
                // Unlike the icon choice, this test uses file_url as it is, without lower-casing,
                // so a URL ending in ".JPG" goes to FileOpenUtil instead of the viewer.
                if (fileUrl.endsWith(".jpeg") || fileUrl.endsWith(".jpg") || fileUrl.endsWith(
                        ".png"
                    ) ||
                    fileUrl.endsWith(".bmp")
                ) {
                    XPopup.Builder(context)
                        .asImageViewer(null, fileUrl, false, SmartGlideImageLoader())
                        .show()
                    // Returning here keeps image files out of FileOpenUtil.
                    return@click
                }
                // Every other file is passed on with its URL and name, each empty when null.
                FileOpenUtil.openFile(
                    context,
                    material.file_url ?: "",
                    material.file_name ?: ""
                )
            }
        }

        val tvCanAsk = h.getView<ShapeTextView>(R.id.tvCanAsk)
        val tvSubStartTime = h.getView<ShapeTextView>(R.id.tvSubStartTime)
        val tvSubEndTime = h.getView<ShapeTextView>(R.id.tvSubEndTime)
        val tvShowSummary = h.getView<ShapeTextView>(R.id.tvShowSummary)
        val llRemind = h.getView<View>(R.id.llRemind)
        val llRefuse_Confirm = h.getView<View>(R.id.llRefuse_Confirm)
        val tvRefuse = h.getView<ShapeTextView>(R.id.tvRefuse)
        val tvConfirm = h.getView<ShapeTextView>(R.id.tvConfirm)

        tvSubStartTime.text = info.from_time
        tvSubEndTime.text = info.to_time
        //设置是否提醒

        val tvRemind = h.getView<ImageView>(R.id.tvRemind)
        // Only is_remind == 1 selects the toggle; null or any other value leaves it off.
        tvRemind.isSelected = info.is_remind == 1

        // Re-derived on every bind: status 1 makes the ask button active, and any other status,
        // null included, greys it. This also clears any earlier local click state.
        when (info.service_status) {
            1 -> {
                info.canAskClicked = false
                tvCanAsk.setMSolid(Color.parseColor("#1C71AE"))
            }
            else -> {
                info.canAskClicked = true
                tvCanAsk.setMSolid(Color.parseColor("#D7D7D7"))
            }
        }
        // A state matching none of the three stages sets no visibility or listeners, so the
        // layout's defaults remain.
        when (state) {
            ZXOrderFragment.STATE_CODE_WAIT_CONFIRM -> {
                tvCanAsk.visible()
                tvShowSummary.gone()
                llRemind.visible()
                llRefuse_Confirm.visible()
                tvSubStartTime.setMSolid(Color.parseColor("#FFFFFF"))
                tvSubStartTime.setMStroke(Color.parseColor("#D8D8D8"))
                tvSubEndTime.setMSolid(Color.parseColor("#FFFFFF"))
                tvSubEndTime.setMStroke(Color.parseColor("#D8D8D8"))
                if (info.canAskClicked) {
                    tvCanAsk.setMSolid(Color.parseColor("#D7D7D7"))
                } else {
                    tvCanAsk.setMSolid(Color.parseColor("#1C71AE"))
                }
                // Fires at most once per bind. After one send the flag blocks further clicks until
                // a rebind resets it from service_status.
                tvCanAsk click {
                    if (info.canAskClicked) {
                        return@click
                    }
                    // Null ids are sent as 0.
                    myInterface?.sendCanAsk(
                        info.appoint_id ?: 0L,
                        info.doctor_id ?: 0L,
                        info.id ?: 0L
                    )
                    tvCanAsk.setMSolid(Color.parseColor("#D7D7D7"))
                    info.canAskClicked = true
                }
                tvSubStartTime click {
                    // The picked date is shown as yyyy-MM-dd HH:mm:ss and copied into info, where
                    // the confirm click reads it.
                    ZXOrderFragment.DateDialog.showDate(context) {
                        tvSubStartTime.text = TimeUtils.date2String(it, "yyyy-MM-dd HH:mm:ss")
                        info.from_time = tvSubStartTime.text.toString()
                    }
                }
                tvSubEndTime click {
                    ZXOrderFragment.DateDialog.showDate(context) {
                        tvSubEndTime.text = TimeUtils.date2String(it, "yyyy-MM-dd HH:mm:ss")
                        info.to_time = tvSubEndTime.text.toString()
                    }
                }
                // Keeps info.is_remind at 1 or 0 in step with the icon; confirm sends it as
                // "remind".
                llRemind click {
                    tvRemind.isSelected = tvRemind.isSelected.not()
                    if (h.getView<ImageView>(R.id.tvRemind).isSelected) {
                        info.is_remind = 1
                    } else {
                        info.is_remind = 0
                    }
                }
                tvRefuse click {
                    // reasonType 1 marks a refusal at the waiting-for-confirmation stage; the
                    // waiting-for-execution stage sends 2.
                    context.startActivity<RefuseReasonActivity>(
                        "appoint_id" to info.appoint_id,
                        "doctor_id" to info.doctor_id,
                        "id" to info.id,
                        "reasonType" to 1,
                    )
                }
                tvConfirm click {
                    // Both times must be non-empty, whether they came from the server or from the
                    // pickers.
                    if (TextUtils.isEmpty(info.from_time) || TextUtils.isEmpty(info.to_time)) {
                        ToastUtils.showShort("请选择预约时间")
                        return@click
                    }
                    // For example, appoint_id 5, a null doctor_id and is_remind 1 produce
                    // appoint_id=5, doctor_id=0 and remind=1, along with both times and id.
                    val p = HashMap<String, Any>()
                    p["appoint_id"] = info.appoint_id ?: 0L
                    p["doctor_id"] = info.doctor_id ?: 0L
                    p["from_time"] = info.from_time ?: ""
                    p["to_time"] = info.to_time ?: ""
                    p["id"] = info.id ?: 0L
                    p["remind"] = info.is_remind ?: 0
                    // The row item goes along with the map, so the host can act on this exact
                    // Info.
                    myInterface?.sendConfirmAsk(p, info)
                }
            }
            // Time fields get the same fill and stroke colour and no click listeners here, so they
            // are display-only at this stage.
            ZXOrderFragment.STATE_CODE_WAIT_EXE -> {
                tvCanAsk.gone()
                tvShowSummary.gone()
                llRemind.gone()
                llRefuse_Confirm.visible()

                tvSubStartTime.setMSolid(Color.parseColor("#F7F7F7"))
                tvSubStartTime.setMStroke(Color.parseColor("#F7F7F7"))
                tvSubEndTime.setMSolid(Color.parseColor("#F7F7F7"))
                tvSubEndTime.setMStroke(Color.parseColor("#F7F7F7"))

                tvRefuse click {
                    context.startActivity<RefuseReasonActivity>(
                        "appoint_id" to info.appoint_id,
                        "doctor_id" to info.doctor_id,
                        "id" to info.id,
                        "reasonType" to 2,
                    )
                }

                // Here confirm skips the time check and opens the summary-sending screen with the
                // three ids.
                tvConfirm click {
                    context.startActivity<SendSummaryActivity>(
                        "appoint_id" to info.appoint_id,
                        "doctor_id" to info.doctor_id,
                        "id" to info.id,
                    )
                }
            }
            // Completed orders show only the summary button, which passes just appoint_id.
            ZXOrderFragment.STATE_CODE_COMPLETE -> {
                tvCanAsk.gone()
                tvShowSummary.visible()
                llRemind.gone()
                llRefuse_Confirm.gone()

                tvSubStartTime.setMSolid(Color.parseColor("#F7F7F7"))
                tvSubStartTime.setMStroke(Color.parseColor("#F7F7F7"))
                tvSubEndTime.setMSolid(Color.parseColor("#F7F7F7"))
                tvSubEndTime.setMStroke(Color.parseColor("#F7F7F7"))

                tvShowSummary click {
                    context.startActivity<ShowSummaryActivity>(
                        "appoint_id" to info.appoint_id,
                    )
                }
            }
        }
    }
}
