/*
 * Shows one customer's health records as nested lists, with an image strip under each record type.
 * initView reads the customer id and gets the ReportVM. It also wraps rvReport in a StateLayout
 * whose retry reloads the same data. It sets both lateinit fields, so it must run before initData.
 * initData observes the report data, regroups each result into records, types, files and image
 * URLs, shows one of the empty views, and binds the nested adapters. It then asks the VM for the
 * data.
 */
package com.garvefen.common.act

import android.graphics.Color
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.easyadapter.ViewHolder
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.GlideImageLoader
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.horizontal
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.HealthReport
import com.garvefen.common.vm.HealthReportFile
import com.garvefen.common.vm.HealthReportType
import com.garvefen.common.vm.ReportVM

import kotlinx.android.synthetic.main.activity_report.*

class ReportActivity : TitleBarActivity() {
    override val bodyLayout: Int
        get() = R.layout.activity_report
    // Stays empty when the intent has no "customer_id" extra; the same value is sent on the first
    // load and on every retry.
    var customerId: String = ""
    lateinit var reportVM: ReportVM
    // Wraps rvReport, so the list's loading and error states show through this layout, and its
    // retry callback repeats the same request.
    lateinit var stateLayout: StateLayout
    override fun initView() {
        super.initView()
        customerId = intent.getStringExtra("customer_id") ?: ""
        reportVM = getVM(ReportVM::class.java)

        stateLayout = StateLayout(this).config(retry = {
            reportVM.getCustomerHealthReportData(customerId)
        }).wrap(rvReport)

        // The title comes from stored preferences under "records_title", with a built-in default
        // if the key is missing or the stored value is null.
        titleBar().setup(title = sp().getString("records_title", "健康档案") ?: "健康档案")
    }

    override fun initData() {
        // Each emission rebuilds the whole tree from scratch and rebinds every list, so nothing
        // from an earlier result is kept.
        reportVM.customerHealthReportData.observeWithStateLayout(this, stateLayout, onChange = {

            val allReports = mutableListOf<HealthReport>()
            it.list?.forEach { layer1 ->
                val allTypes = mutableListOf<HealthReportType>()
                // Files and images are gathered per second-level entry, so each HealthReportType
                // holds only the items found under that type.
                layer1.list?.forEach { layer2 ->
                    val allFiles = mutableListOf<HealthReportFile>()
                    val allImgs = mutableListOf<String>()
                    // Only a URL field that contains a comma is split. A single URL, even an
                    // image, is kept as one file entry and never reaches the image strip.
                    layer2.list?.forEach { layer3 ->
                        if (layer3.reportFileNameUrl?.contains(",") == true) {
                            // For example, "a.jpg,b.pdf" puts a.jpg into the images and makes a
                            // file entry for b.pdf. Suffix checks are case-sensitive, so "A.JPG"
                            // would count as a file.
                            layer3.reportFileNameUrl?.split(",")?.forEach { url ->
                                if (url.endsWith(".jpeg") || url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(
                                        ".bmp"
                                    )
                                ) {
                                    allImgs.add(url)
                                } else {
                                    // Every non-image part of a split field reuses the parent
                                    // entry's display name, so several rows can show the same
                                    // name.
                                    allFiles.add(HealthReportFile(layer3.reportFileName, url))
                                }
                            }
                        } else {
                            // The original entry is kept unchanged, with its name and URL as
                            // received.
                            allFiles.add(layer3)
                        }
                    }
                    // A type is added even when it ends up with no files and no images.
                    allTypes.add(HealthReportType(layer2.bizType, allFiles, allImgs))
                }
                // The summary list is passed through unchanged; only the type lists are rebuilt.
                allReports.add(
                    HealthReport(
                        layer1.bizDate,
                        layer1.sammary,
                        allTypes,
                        layer1.summaryList
                    )
                )
            }

            if (allReports.isEmpty()) {
                // TextUtils.isEmpty also treats null as empty. A non-empty serviceDefaultContent
                // is loaded as the empty-state image instead of the plain empty layout.
                if (!TextUtils.isEmpty(it.serviceDefaultContent)) {
                    iv_empty_img.visible()
                    iv_empty_img.load(it.serviceDefaultContent)
                    ll_empty.gone()
                } else {
                    iv_empty_img.gone()
                    ll_empty.visible()
                }
            } else {
                // When there is data, both empty views are hidden, so a view left visible by an
                // earlier empty result does not stay on screen.
                iv_empty_img.gone()
                ll_empty.gone()
            }

            //初始化一级列表
            rvReport.vertical().bindData(allReports, R.layout.adapter_report_ii_layer_i) { holder: ViewHolder,
                                                                                          t: HealthReport,
                                                                                          _ ->

                holder.setText(R.id.tv_time, t.bizDate ?: "")

                val rvType = holder.getView(R.id.rv_type) as RecyclerView
                val tvZx = holder.getView(R.id.tv_zx) as TextView

                // A record with no types shows the tv_zx entry instead. Tapping it opens
                // SummaryHistoryActivity with the current user's group id as a string.
                if (t.list.isNullOrEmpty()) {
                    tvZx.visible()
                    tvZx.click {
                        startActivity<SummaryHistoryActivity>(
                            "group_id" to AppVm.user.value?.im_group_id.toString()
                        )
                    }
                } else {
                    tvZx.gone()
                }

                val tvSammaryList = holder.getView(R.id.tv_sammary_list) as TextView
                if (!t.summaryList.isNullOrEmpty()) {
                    tvSammaryList.visible()
                    // Entries are joined with a blank line between them and nothing after the
                    // last. For example, ["A","B"] becomes "A\n\nB".
                    val sb = StringBuilder()
                    t.summaryList!!.forEachIndexed { index, s ->
                        sb.append(s)
                        if (index < t.summaryList!!.size - 1) {
                            sb.append("\n\n")
                        }
                    }
                    tvSammaryList.text = sb.toString()
                } else {
                    tvSammaryList.gone()
                }

                //初始化二级列表
                rvType.vertical().bindData(
                    t.list ?: mutableListOf(), R.layout.adapter_report_ii_layer_ii
                ) { holderTwo: ViewHolder,
                    type: HealthReportType,
                    _ ->
                    holderTwo.setText(R.id.tv_layer_ii_type, type.bizType ?: "")

                    //初始化三级列表
                    val rvFile = holderTwo.getView(R.id.rv_file) as RecyclerView
                    // File rows get a 1-unit divider in the colour #dfdfdf.
                    rvFile.vertical().divider(Color.parseColor("#dfdfdf"), 1).bindData(
                        type.list ?: mutableListOf(), R.layout.adapter_report_ii_layer_iii
                    ) { holderThree: ViewHolder,
                        file: HealthReportFile,
                        _ ->

                        holderThree.setText(R.id.tv_file_name, file.reportFileName ?: "")
                        // A null URL becomes "", which matches no suffix below and falls through
                        // to the generic icon.
                        val fileName = (file.reportFileNameUrl ?: "")

                        // Image suffixes need the dot, while the other checks match bare endings.
                        // "x.docx" gets the word icon, "x.pdf" the pdf icon, "x.xlsx" the excel
                        // icon, and anything else the generic icon.
                        if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")
                            || fileName.endsWith(".png") || fileName.endsWith(".bmp")
                        ) {
                            (holderThree.getView(R.id.iv_file) as ImageView).load(
                                file.reportFileNameUrl,
                                roundingRadius = DensityUtil.dip2px(this@ReportActivity, 4f)
                            )
                        } else if (fileName.endsWith("word") || fileName.endsWith("doc")
                            || fileName.endsWith("docx")
                        ) {
                            (holderThree.getView(R.id.iv_file) as ImageView).load(R.mipmap.ic_file_word)
                        } else if (fileName.endsWith("pdf")) {
                            (holderThree.getView(R.id.iv_file) as ImageView).load(R.mipmap.ic_file_pdf)
                        } else if (fileName.endsWith("excel") || fileName.endsWith("xls")
                            || fileName.endsWith("xlsx")
                        ) {
                            (holderThree.getView(R.id.iv_file) as ImageView).load(R.mipmap.ic_file_excel)
                        } else {
                            (holderThree.getView(R.id.iv_file) as ImageView).load(R.mipmap.ic_file_doc)
                        }

                        // The tap action follows the same image test as the icon. Images open in a
                        // viewer, and every other file goes to FileOpenUtil.
                        if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")
                            || fileName.endsWith(".png") || fileName.endsWith(".bmp")
                        ) {
                            holderThree.getView(R.id.tv_file_name).click {
                                // Null is passed as the source view because the tap target is the
                                // file name text, not the image.
                                XPopup.Builder(this@ReportActivity)
                                    .asImageViewer(
                                        null,
                                        file.reportFileNameUrl,
                                        GlideImageLoader()
                                    )
                                    .show()
                            }
                        } else {
                            holderThree.getView(R.id.tv_file_name).click {
                                // A missing URL or name is passed as "", so the call never
                                // receives null.
                                FileOpenUtil.openFile(
                                    this@ReportActivity,
                                    file.reportFileNameUrl ?: "",
                                    file.reportFileName ?: ""
                                )
                            }
                        }
                    }

                    //初始化四级列表
                    val rvImg = holderTwo.getView(R.id.rv_img) as RecyclerView
                    // The image strip is hidden when the type has no image URLs. This list is only
                    // filled from comma-split fields.
                    if (type.imgs.isNullOrEmpty()) {
                        rvImg.gone()
                    } else {
                        rvImg.visible()
                        // Images scroll horizontally and use a 5pt corner radius, while file
                        // thumbnails use 4dp.
                        rvImg.horizontal().bindData(
                            type.imgs ?: mutableListOf(), R.layout.adapter_report_ii_layer_iii_imgs
                        ) { holderImg: ViewHolder,
                            t: String,
                            _ ->
                            (holderImg.getView(R.id.iv_img) as ImageView).load(
                                t,
                                roundingRadius = AdaptScreenUtils.pt2Px(5f)
                            )
                            // The tapped thumbnail is passed as the source view, so the viewer
                            // opens from that image.
                            holderImg.getView(R.id.iv_img).click {
                                XPopup.Builder(this@ReportActivity)
                                    .asImageViewer(
                                        holderImg.getView(R.id.iv_img) as ImageView,
                                        t,
                                        GlideImageLoader()
                                    )
                                    .show()
                            }
                        }
                    }
                }
            }
        })
        // The first request is made after the observer is registered in the same method.
        reportVM.getCustomerHealthReportData(customerId)
    }
}
