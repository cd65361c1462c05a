/*
 * A progress callback object that receives ProgressInfo and does nothing with it.
 */
package com.garvefen.common.vm

import me.jessyan.progressmanager.body.ProgressInfo

internal object UploadFileProgressListener : (ProgressInfo)->Unit {
    override fun invoke(info: ProgressInfo) {
    }
}
