/*
 * Describes one file to upload; every field has a default, with type set to image and the rest
 * empty.
 */
package com.garvefen.common.vm

data class UploadingImgBean(var type: String = "image",        //上传类型
                            var path: String = "",          //任意绝对路径
                            var fileName: String = "",      //文件名称
                            var fileSize: String = "",      //文件大小
                            var url: String = "")
