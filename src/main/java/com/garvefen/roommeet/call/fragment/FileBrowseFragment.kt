/*
 * Shows meeting materials that arrive as JSON strings and opens them when tapped. newInstance puts
 * two JSON arrays into the arguments. initView decodes them into dataList, adding the host list
 * only for doctors, and shows or hides the empty view. It then binds a RecyclerView whose cells
 * show a thumbnail or a type icon, chosen from the lowercased file name. Tapping an image opens an
 * image viewer, and tapping a PDF goes through FileOpenUtil and then PdfViewDialog.
 */
package com.garvefen.roommeet.call.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.easyadapter.ViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.NewBaseFragment
import com.garvefen.common.bean.Material
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.dialog.PdfViewDialog
import java.util.Locale

class FileBrowseFragment : NewBaseFragment() {


    /**
     * Filled only in initView, host entries before open entries, and handed to the adapter as the
     * backing list; an entry present in both inputs appears twice.
     */
    val dataList = mutableListOf<Material>()

    companion object {
        // Either argument may be null, and initView then skips that list.
        fun newInstance(hostData: String?, openData: String?) =
            FileBrowseFragment().apply {
                arguments = Bundle().apply {
                    putString("host", hostData)
                    putString("open", openData)
                }
            }
    }

    override fun initData() {
    }

    override fun getLayoutViewId(): Int = R.layout.fragment_browse_file

    override fun initView(rootView: View) {
        // Only doctors also see the host's materials
        if (AppVm.isDoctor()) {
            val host = arguments?.getString("host")
            if (host != null) {
                // The TypeToken keeps the element type as Material, so Gson builds Material
                // objects rather than maps; malformed JSON throws here.
                val list = Gson().fromJson<Collection<Material>>(host,
                    object : TypeToken<Collection<Material>>() {}.type)
                dataList.addAll(list)
            }
        }
        val other = arguments?.getString("open")
        if (other != null) {
            val list = Gson().fromJson<Collection<Material>>(other,
                object : TypeToken<Collection<Material>>() {}.type)
            dataList.addAll(list)
        }

        // Checked after both lists are merged, so one non-empty input is enough to hide the empty
        // view.
        if (dataList.size > 0) {
            requireView().findViewById<View>(R.id.empty_view).gone()
        } else {
            requireView().findViewById<View>(R.id.empty_view).visible()
        }

        requireView().findViewById<RecyclerView>(R.id.rvBrowseFile)
            .vertical(3)
            .bindData(dataList, R.layout.browse_file_item) { h: ViewHolder, it: Material, _: Int ->
                val fileName = it.file_name.lowercase(Locale.getDefault())
                // Shows the lowercased name without folder or extension, e.g. "Docs/Report.PDF"
                // becomes "report".
                h.setText(R.id.tv_file_name,
                    fileName.substringAfterLast("/").substringBeforeLast("."))
                // Images show a thumbnail, other files an icon for their type
                if (fileName.endsWith("jpeg") || fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith(
                        ".bmp")
                ) {
                    h.getView<ImageView>(R.id.img_file).load(it.file_url)
                } else if (fileName.endsWith("word") || fileName.endsWith("doc") || fileName.endsWith("docx")) {
                    h.getView<ImageView>(R.id.img_file).load(R.drawable.ic_file_word_new)
                } else if (fileName.endsWith("pdf")) {
                    h.getView<ImageView>(R.id.img_file).load(R.drawable.ic_file_pdf_new)
                } else if (fileName.endsWith("excel") || fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
                    h.getView<ImageView>(R.id.img_file).load(R.drawable.ic_file_excel_new)
                } else {
                    h.getView<ImageView>(R.id.img_file).load(R.drawable.ic_file_doc_new)
                }
            }
            .itemClick { data, _, position ->
                val fileName = data[position].file_name.lowercase(Locale.getDefault())
                // Uses the same image and PDF tests as the cell binding; Word, Excel and other
                // files get no tap action.
                if (fileName.endsWith("jpeg") || fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith(
                        ".bmp")
                ) {
                    XPopup.Builder(context)
                        .asImageViewer(null, data[position].file_url, false, SmartGlideImageLoader())
                        .show()
                } else if (fileName.endsWith("pdf")) {
                    // A material with a null file_url does nothing on tap.
                    data[position].file_url?.let {
                        // The callback supplies the URL to show and whether it is local, and both
                        // go straight into the dialog; the title is cut from the last "/" to the
                        // last ".", so "a/b.pdf" gives "b".
                        FileOpenUtil.openPdfDialog(requireContext(), it) { url, isLocal ->
                            val pdfViewDialog = PdfViewDialog(
                                requireContext(),
                                fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf(".")),
                                url,
                                isLocal,
                                this@FileBrowseFragment
                            )
                            XPopup.Builder(requireContext()).asCustom(pdfViewDialog).show()
                        }
                    }
                }
            }
    }

}
