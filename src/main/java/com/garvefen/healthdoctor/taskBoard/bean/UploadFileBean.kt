/*
 * Describes one file in an upload: its state, id, position, name, type and local and network
 * paths. Every field has a default, so an empty instance can be built and filled in later.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class UploadFileBean(var state: Int = 0,
                          var id: Long = 0,
                          var uiPos: Int = 0,
                          var fileName: String = "",
                          var fileType: String? = "",
                          var fileNetPath: String = "",
                          var fileLocalPath: String = "",
                          var delete: Int = 1){
    companion object{
        /**
         * Start, Middle and End reuse the values 0 to 2 of the upload states.
         */
        const val Start = 0
        const val Middle = 1
        const val End = 2
        /**
         * The default state of 0 matches UploadEmpty.
         */
        const val UploadEmpty = 0 //初始化
        const val UploadIng = 1 //正在上传
        const val UploadSuccess = 2//上传成功
        const val UploadError = 3//上传失败
    }

}
