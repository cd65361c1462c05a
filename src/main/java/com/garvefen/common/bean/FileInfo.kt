package com.garvefen.common.bean

// 声明一个数据类 FileInfo，用于存储文件相关信息
data class FileInfo(
    // 声明一个不可空类型的 String 对象，用于存储文件名称，默认值为空字符串
    var name: String = "",
    // 声明一个不可空类型的 String 对象，用于存储文件大小，默认值为空字符串
    var size: String = ""
) : java.io.Serializable
