/*
 * Turns a choice in a three-item selection popup into a picking flow for ClassDataActivity: a
 * single-image gallery list, a permission request handled by UploadPermissionCallback, or the
 * system document picker. Picker results come back to the activity under its codePickImage or
 * codePickFile request codes, which it must tell apart. Positions other than 0 to 2 do nothing.
 */
package com.garvefen.common.act

import android.content.Intent
import android.graphics.Color
import com.blankj.utilcode.util.PermissionUtils
import com.lxj.xpopup.interfaces.OnSelectListener
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig

internal class UploadPopSelectListener(
  private val activity: ClassDataActivity
) : OnSelectListener {

  override fun onSelect(
    position: Int, text: String
  ) {
    when (position) {
      0 -> {
        val config = ISListConfig.Builder()
          .multiSelect(false)
          .rememberSelected(false)
          .btnBgColor(Color.GRAY)
          .btnTextColor(Color.BLUE)
          .statusBarColor(Color.parseColor("#538EFF"))
          .title("图片")
          .titleColor(Color.WHITE)
          .titleBgColor(Color.parseColor("#538EFF"))
          .needCrop(false)
          .needCamera(false)
          .maxNum(1)
          .build()
        // The gallery returns at most one image, with no crop or camera, under codePickImage.
        ISNav.getInstance()
          .toListActivity(activity, config, activity.codePickImage)
      }

      1 -> {
        // Whatever follows the permission request is left to UploadPermissionCallback.
        PermissionUtils.permission(
          "CAMERA",
          "MICROPHONE",
          "STORAGE"
        )
          .callback(UploadPermissionCallback(activity))
          .request()
      }

      2 -> {
        val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        val type = StringBuffer()
        // Allowed file types, separated by ";"
        type.append("image/*;")
        type.append("text/plain;")
        type.append("application/pdf;")
        type.append("application/msword;")
        type.append("application/vnd.openxmlformats-officedocument.wordprocessingml.document;")
        type.append("application/vnd.ms-excel;")
        type.append("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;")
        type.append("application/vnd.ms-powerpoint;")
        chooseFile.type = "*/*"
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, type.split(";").filter { it.isNotEmpty() }.toTypedArray())
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(chooseFile, activity.codePickFile)
      }
    }
  }
}
