package com.garvefen.roommeet.call.dialog

/**
 * Dialog 管理类
 */
class DialogConstant {

    // 名称定义
    companion object{

        // 成员Tab切换位置
        var memberCurrentIndex = 0

        // 点击选择成员静音/开麦操作
        var micTextValue = "全体静音"

        // 点击选择成员视频开关操作
        var videoTextValue = "全体视频关闭"

        // Fragment切换位置标识
        var currentFragmentIndex = 0

        // 管理员接收成员Dialog通知
        const val  HostReceiveDialogShow:String = "host_receive"

        // 管理员接收静音成员通知
        const val MicReceiveDialogShow:String = "mic_receive"

        // 管理员接收视频成员通知
        const val VideoReceiveDialogShow:String = "video_receive"

        // 设备管理处理
        const val DeviceDialogShow:String = "device_dialog_show"

        // 麦克风操作(全体静音，全体开麦等操作，也通过该event处理)
        const val MicDialogShow:String = "mic_dialog_show"

        // 用户角色变更
        const val HostDialogShow:String = "host_dialog_show"

        // 视频状态变更
        const val VideoDialogShow:String = "video_dialog_show"

        // 同步服务端信息
        const val SyncServer:String = "sync_server"

    }
}
