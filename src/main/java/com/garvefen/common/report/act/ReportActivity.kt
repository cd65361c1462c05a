/*
 * Shows a customer's health reports as a three-level list: report dates, the report types under
 * each date, and the files and images under each type. The customer id comes from the launching
 * intent, and ReportVM loads the reports for it. The observer in initData rebuilds the server data
 * before display, putting image URLs into a horizontal strip and other files into a list row. When
 * there are no reports, it shows either a server-supplied image or a fallback empty layout. The
 * observer is registered before the first request, so the first result is handled.
 */
package com.garvefen.common.report.act

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.R
import com.garvefen.common.act.SummaryHistoryActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.horizontal
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.report.bean.HealthReport
import com.garvefen.common.report.bean.HealthReportFile
import com.garvefen.common.report.bean.HealthReportType
import com.garvefen.common.report.vm.ReportVM

/**
 * 健康报告列表
 */
class ReportActivity : TitleBarActivity() {

    lateinit var reportVM: ReportVM
    override fun getBodyLayout(): Int = R.layout.activity_report
    lateinit var stateLayout: StateLayout
    /**
     * Stays an empty string when the intent has no "customer_id" extra, and that empty id is still
     * sent to the view model.
     */
    var customerId: String = ""

    override fun initView() {
        super.initView()
        customerId = intent.getStringExtra("customer_id") ?: ""
        reportVM = getVM(ReportVM::class.java)
        // The StateLayout's config block repeats the same request, and the layout wraps the report
        // RecyclerView so it can show loading, error or empty states around it.
        stateLayout = StateLayout(this).config {
            reportVM.getCustomerHealthReportData(customerId)
        }.wrap(findViewById<RecyclerView>(R.id.rvReport))
        // The title text comes from shared preferences, with a fixed default used when the key is
        // absent or holds null.
        val string = sp().getString("records_title", "健康档案")
        titleBar().setup(title = string ?: "健康档案")
    }

    override fun initData() {
        // Each result is copied into new HealthReport, HealthReportType and HealthReportFile
        // objects, which the nested adapters below read in place of the raw server objects.
        reportVM.customerHealthReportData.observeWithStateLayout(this, stateLayout) { healthReportList ->
            val list = arrayListOf<HealthReport>()
            healthReportList.list?.forEach { healthReport ->
                val healthReportTypes = arrayListOf<HealthReportType>()
                healthReport.list?.forEach { healthReportType ->
                    val reportFiles = arrayListOf<HealthReportFile>()
                    val imageFiles = arrayListOf<String>()
                    healthReportType.list?.forEach { healthReportFile ->
                        // Comma-separated URLs are split into images and other files
                        if (healthReportFile.reportFileNameUrl?.contains(",") == true) {
                            // For example, a URL of "a.pdf,b.jpg" puts "b.jpg" into imageFiles and
                            // adds a file entry for "a.pdf" that keeps the parent's
                            // reportFileName. The suffix check is case-sensitive, so "B.JPG" is
                            // treated as a file.
                            healthReportFile.reportFileNameUrl?.split(",")?.let {
                                it.forEach { child ->
                                    if (child.endsWith(".jpeg") || child.endsWith(".jpg") || child.endsWith(".png") || child.endsWith(
                                            ".bmp"
                                        )
                                    ) {
                                        imageFiles.add(child)
                                    } else {
                                        reportFiles.add(HealthReportFile(healthReportFile.reportFileName, child))
                                    }
                                }
                            }
                        } else {
                            // A single URL is kept as the original object, even if it is an image,
                            // so it appears in the file list with a thumbnail instead of in the
                            // image strip.
                            reportFiles.add(healthReportFile)
                        }
                    }
                    // The third argument is the list that the adapter below reads back as imgs to
                    // fill the horizontal image strip.
                    healthReportTypes.add(HealthReportType(healthReportType.bizType, reportFiles, imageFiles))
                }
                list.add(HealthReport(healthReport.bizDate, healthReport.sammary, healthReportTypes, healthReport.summaryList))
            }
            // Only the date list is tested here, so a date whose types are all empty still counts
            // as content.
            if (list.isEmpty()) {
                if (!TextUtils.isEmpty(healthReportList.serviceDefaultContent)) {
                    findViewById<ImageView>(R.id.iv_empty_img).visible()
                    // serviceDefaultContent is loaded as an image into the empty-state view, which
                    // replaces the generic empty layout.
                    findViewById<ImageView>(R.id.iv_empty_img).load(healthReportList.serviceDefaultContent)
                    findViewById<LinearLayout>(R.id.ll_empty).gone()
                } else {
                    findViewById<ImageView>(R.id.iv_empty_img).gone()
                    findViewById<LinearLayout>(R.id.ll_empty).visible()
                }
            } else {
                findViewById<ImageView>(R.id.iv_empty_img).gone()
                findViewById<LinearLayout>(R.id.ll_empty).gone()
            }
            // The outer adapter binds one row per date. Each row holds its own vertical list of
            // types, and each type row holds a file list and an image strip.
            findViewById<RecyclerView>(R.id.rvReport).vertical()
                .bindData(list, R.layout.adapter_report_ii_layer_i) { holder, healthReport, _ ->
                    holder.setText(R.id.tv_time, healthReport.bizDate ?: "")
                    val viewRv = holder.getView<RecyclerView>(R.id.rv_type)
                    holder.getView<TextView>(R.id.tv_zx).let {
                        // The summary-history entry appears only for a date with no report types.
                        // It asks for the member's summaries by the chat group its opener passed on.
                        if (healthReport.list.isNullOrEmpty()) {
                            it.visible()
                            it.click {
                                startActivity<SummaryHistoryActivity>(
                                    "group_id" to intent.getStringExtra("group_id")
                                )
                            }
                        } else {
                            it.gone()
                        }
                    }
                    holder.getView<TextView>(R.id.tv_sammary_list).let {
                        if (!healthReport.summaryList.isNullOrEmpty()) {
                            it.visible()
                            // Summaries are joined with a blank line between them and none after
                            // the last, so ["A", "B"] gives "A\n\nB".
                            val stringBuilder = StringBuilder()
                            healthReport.summaryList!!.forEachIndexed { index, s ->
                                stringBuilder.append(s)
                                if (index < healthReport.summaryList!!.size - 1) {
                                    stringBuilder.append("\n\n")
                                }
                            }
                            it.text = stringBuilder.toString()
                        } else {
                            it.gone()
                        }

                    }
                    // A null type list binds an empty list, so the inner RecyclerView shows no
                    // rows.
                    viewRv.vertical()
                        .bindData(healthReport.list ?: arrayListOf(), R.layout.adapter_report_ii_layer_ii) { holderIi, healthReportType, _ ->
                            holderIi.setText(R.id.tv_layer_ii_type, healthReportType.bizType ?: "")
                            val view: RecyclerView = holderIi.getView(R.id.rv_file)
                            // File rows get a one-unit light grey divider between them.
                            view.vertical()
                                .divider(Color.parseColor("#dfdfdf"), 1)
                                .bindData(healthReportType.list ?: arrayListOf(), R.layout.adapter_report_ii_layer_iii) { holderIii, healthReportFile, _ ->
                                    val reportFileNameUrl = healthReportFile.reportFileNameUrl ?: ""
                                    val iv: ImageView = holderIii.getView(R.id.iv_file)
                                    // Image URLs must end with a dotted extension, while the other
                                    // branches match bare suffixes, so "report.doc" and any URL
                                    // ending in "xdoc" both get the Word icon. URLs with no
                                    // matching suffix fall through to the generic document icon.
                                    when {
                                        reportFileNameUrl.endsWith(".jpeg") || reportFileNameUrl.endsWith(".jpg") || reportFileNameUrl.endsWith(".png") || reportFileNameUrl.endsWith(
                                            ".bmp"
                                        ) -> {
                                            // Only image files load the URL itself as a thumbnail,
                                            // with a 4dp corner radius. Other file types load a
                                            // bundled drawable.
                                            iv.load(healthReportFile.reportFileNameUrl, corner = SizeUtils.dp2px(4f))
                                        }
                                        reportFileNameUrl.endsWith("word") || reportFileNameUrl.endsWith("doc") || reportFileNameUrl.endsWith("docx") -> {
                                            iv.load(R.drawable.ic_file_word_new)
                                        }
                                        reportFileNameUrl.endsWith("pdf") -> {
                                            iv.load(R.drawable.ic_file_pdf_new)
                                        }
                                        reportFileNameUrl.endsWith("excel") || reportFileNameUrl.endsWith("xls") || reportFileNameUrl.endsWith("xlsx") -> {
                                            iv.load(R.drawable.ic_file_excel_new)
                                        }
                                        else -> {
                                            iv.load(R.drawable.ic_file_doc_new)
                                        }
                                    }
                                    holderIii.setText(R.id.tv_file_name, healthReportFile.reportFileName ?: "")
                                    // The same image-suffix test as the icon choice decides the
                                    // click action, so a thumbnail row always opens in the image
                                    // viewer.
                                    if (reportFileNameUrl.endsWith(".jpeg") ||
                                        reportFileNameUrl.endsWith(".jpg") ||
                                        reportFileNameUrl.endsWith(".png") ||
                                        reportFileNameUrl.endsWith(".bmp")
                                    ) {
                                        // The viewer opens with a null source view, so it has no
                                        // view to animate from.
                                        holderIii.getView<View>(R.id.tv_file_name).click {
                                            XPopup.Builder(this).asImageViewer(
                                                null, healthReportFile.reportFileNameUrl, false, SmartGlideImageLoader()
                                            ).show()
                                        }
                                    } else {
                                        holderIii.getView<View>(R.id.tv_file_name).click {
                                            // Non-image files go to FileOpenUtil with the URL and
                                            // display name. An empty URL is passed through
                                            // unchanged.
                                            FileOpenUtil.openFile(this, reportFileNameUrl, healthReportFile.reportFileName ?: "")
                                        }
                                    }
                                }
                            val viewImg: RecyclerView = holderIi.getView(R.id.rv_img)
                            // The strip is hidden when imgs is null or empty, so only types that
                            // had comma-split images show it.
                            if (healthReportType.imgs?.size == 0 || healthReportType.imgs == null) {
                                viewImg.gone()
                            } else {
                                viewImg.visible()
                                viewImg.horizontal()
                                    .bindData(healthReportType.imgs ?: arrayListOf(), R.layout.adapter_report_ii_layer_iii_imgs) { holderImgs, s, _ ->
                                        val iv: ImageView = holderImgs.getView(R.id.iv_img)
                                        // The corner radius is given in pt through
                                        // AdaptScreenUtils, unlike the dp-based radius of the file
                                        // thumbnails.
                                        iv.load(s, corner = AdaptScreenUtils.pt2Px(5f))
                                        holderImgs.getView<ImageView>(R.id.iv_img).click {
                                            // Here the tapped ImageView is passed as the source,
                                            // so the viewer can animate from the thumbnail.
                                            XPopup.Builder(this).asImageViewer(
                                                holderImgs.getView(R.id.iv_img), s, false, SmartGlideImageLoader()
                                            ).show()
                                        }
                                    }
                            }
                        }
                }
        }
        // The request is sent only after the observer is attached, so its result reaches the
        // binding code above. The StateLayout retry sends the same request again.
        reportVM.getCustomerHealthReportData(customerId)
    }
}
