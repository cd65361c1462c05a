package com.garvefen.common.record

import com.garvefen.common.voice.CustomMediaPlayer

/**
 * 音频语音
 */
data class AudioBean(


        var id: Long = 0, // 包裹信息id
        var mUrl: String = "", //请求路径/仅播放
        var name: String = "", //名字/仅播放

        //设备上传信息
        var totalTime: Long = 0, //录音总时长/s
        var playTime: Long = 0, //已播放时间/s
        var state: Int = 0, // 0/是一个添加数据 /1是中间数据/2是多态
        var uiPos: Int = 0,  //UI位置VH 位置
        var fileName: String = "", // 文件名/设备上传信息函数计算出来/
        var fileType: String? = "",//文件类型 /示例-voice
        var fileNetPath: String= "",// server远程路径
        var fileLocalPath: String = "",//本地文件路径


        var totalTimeString: String = "",//录音总时长-字符串
        var delete: Int = 1,//是否可以被删除
        var playState: CustomMediaPlayer.Status? = null
) {
    companion object {
        /**
         * Position codes; 0 to 2 follow the values listed on the state field.
         */
        const val Start = 0 //顶部数据
        const val Middle = 1 //中间数据
        const val End = 2 //底部数据


        /**
         * Upload status codes 0 to 3 reuse the position numbers, so an Int is only meaningful
         * alongside the set it belongs to.
         */
        const val UploadEmpty = 0 //无数据
        const val UploadIng = 1 //正在上传
        const val UploadSuccess = 2 //上传成功
        const val UploadError = 3 //上传失败
    }
}
