/*
 * Application base class that runs one-time setup only in the two recognised app processes. It
 * stores the context, picks doctor or member mode from the process name, then configures toasts,
 * swipe-back, popups, the HTTP client, IM, pull-to-refresh defaults and activity callbacks, in
 * that order. AppVm.isDoctor must be set before the HTTP headers are built, because the userType
 * header reads it. Subclasses supply beforeInitIM, which runs just before the IM manager starts.
 * The companion holds the shared state: the application context and an optional AppProxy.
 */
package com.garvefen.common

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Process
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.garvefen.common.androidktx.AndroidKtxConfig
import com.garvefen.common.androidktx.base.BaseApplication
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.http.TokenInterceptor
import com.garvefen.common.im.IMManager
import com.garvefen.common.network.CxHealthkUrl
import com.garvefen.common.record.TUIConfig
import com.garvefen.common.util.AppUtils
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.floatwindow.CxydActivityLifecycleCallbacks
import java.lang.reflect.Field
import java.lang.reflect.Method

abstract class App : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first because App.context is lateinit, and reading it before this point throws.
        context = this
        initApplication(context)
        val processName = getProcessName(context)
        // The process name must be a suffix of one package name, so a name like
        // "com.garvefen.healthmgr:push" returns early. isDoctor is true only when the name does not
        // match the healthmgr package.
        if ("com.garvefen.healthmgr".endsWith(processName) || "com.garvefen.healthdoctor".endsWith(processName)) {
            AppVm.isDoctor = !"com.garvefen.healthmgr".endsWith(processName)
        } else {
            return
        }
        // This call sits outside the try below, so an exception here ends onCreate instead of
        // being printed and skipped.
        TUIConfig.init(context)
        // Any exception in this block is only printed, and every step after the failing one is
        // skipped; for example, a failure in OkWrapper setup means IM, refresh defaults and
        // lifecycle callbacks are never registered.
        try {
            Utils.init(this)
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 20)
                .setBgColor(Color.parseColor("#232323")).setTextColor(Color.WHITE)
            QMUISwipeBackActivityManager.init(this)
            AndroidKtxConfig.init(this, false)
            XPopup.setPrimaryColor(color(R.color.colorPrimary))
            // The headers are fixed once here. userType is "3" when AppVm.isDoctor is true and "1"
            // otherwise, so the process check above must already have run. The timeout passed is
            // 150 * 1000 = 150000.
            OkWrapper.baseUrl(url = CxHealthkUrl.server("https://www.healthapp.example/api/"))
                .headers(
                    Pair("app-version", AppUtils.getAppVersionCode(this).toString()),
                    Pair("version-code", AppUtils.getAppVersionName(this).toString()),
                    Pair("userType", if (AppVm.isDoctor) "3" else "1")
                )
                .interceptors(TokenInterceptor())
                .timeout(150 * 1000.toLong())
            initIM()
            initRefresh()
            initCrashHandler()
            AppVm.init()
            closeAndroidPDialog()
            registerActivityLifecycleCallbacks(CxydActivityLifecycleCallbacks())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds this process's name by matching Process.myPid() against the running process list.
     * Returns an empty string when the list is null or when no entry matches.
     */
    fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses: List<ActivityManager.RunningAppProcessInfo> = am.runningAppProcesses ?: return ""
        for (appProcess in appProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName
            }
        }
        return ""
    }

    /**
     * On API 28 and above, uses reflection to set ActivityThread's mHiddenApiWarningShown flag to
     * true on the current ActivityThread, marking the hidden-API warning as already shown. Any
     * reflection failure is printed and ignored.
     */
    private fun closeAndroidPDialog() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                Class.forName("android.content.pm.PackageParser\$Package")
                    .getDeclaredConstructor(String::class.java).isAccessible = true
                val cls = Class.forName("android.app.ActivityThread")
                val declaredMethod: Method = cls.getDeclaredMethod("currentActivityThread")
                declaredMethod.isAccessible = true
                // currentActivityThread is static, so invoke is given null as its target.
                val activityThread = declaredMethod.invoke(null)
                val mHiddenApiWarningShown: Field = cls.getDeclaredField("mHiddenApiWarningShown")
                mHiddenApiWarningShown.isAccessible = true
                mHiddenApiWarningShown.setBoolean(activityThread, true)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers process-wide defaults that apply to every SmartRefreshLayout created afterwards.
     * The header is a classic header tinted with bg_color and colorPrimary, and the footer is a
     * classic footer with a 20f drawable size.
     */
    private fun initRefresh() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            layout.setPrimaryColorsId(
                R.color.bg_color,
                R.color.colorPrimary
            )
            ClassicsHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            ClassicsFooter(context).setDrawableSize(20f)
        }
    }

    private fun initCrashHandler() {
    }

    /**
     * Runs the subclass hook beforeInitIM, then initialises the IMManager singleton with this
     * application, keeping that order.
     */
    fun initIM() {
        beforeInitIM()
        IMManager.getInstance().init(this)
    }

    abstract fun beforeInitIM()

    companion object {
        // Set at the start of onCreate. Because it is lateinit, any access before then throws
        // UninitializedPropertyAccessException.
        lateinit var context: Context

        // Nullable, and nothing in this class assigns it, so callers must handle null.
        var appProxy: AppProxy? = null

        // Each key below is a string constant whose value is the same text as its name, so code
        // that compares against the literal text depends on these values staying unchanged.
        const val WechatRegister = "WechatRegister"
        const val HealthBasicAssessment_CheckPlan = "HealthBasicAssessment_CheckPlan"
        const val cstChangeImRemind = "cstChangeImRemind"
        const val fdtChangeImRemind = "fdtChangeImRemind"
        const val EventConnectIM = "EventConnectIM"

        const val EventMsgComing = "EventMsgComing"

        //资料保存
        const val SaveUserInfo = "SaveUserInfo"

        //自定义消息
        const val BeginService = "BeginService"

        //自定义消息
        const val ClearMsg = "ClearMsg"

        //自定义消息
        const val EndService = "EndService"

        //自定义消息
        const val BlockMsg = "BlockMsg"

        //自定义消息
        const val BlockMsgSend = "BlockMsgSend"

        const val DoctorNewAppoint = "DoctorNewAppoint"

        const val MemberEndService = "MemberEndService"

        const val MemberFdtChange = "MemberFdtChange"

        //聊天页面，修改备注信息
        const val SetRemarksInfo = "SetRemarksInfo"

        //Im可能被挤下线  进行登出   进行下次登录
        const val GoBackLogin = "GoBackLogin"

        const val SystemMessage = "SystemMessage"

        //上传文件  发送消息
        const val UploadFile = "UploadFile"

        const val serviceIcon = "serviceIcon"

        //联系人信息
        const val BlockMsgChatUserInfo = "BlockMsgChatUserInfo"

        //视频消息
        const val RoomVideoMsg = "RoomVideoMsg"

        //公告消息
        const val PublishNotice = "PublishNotice"

        //意向单
        const val IntentionSystemMessage = "IntentionSystemMessage"

        //购买服务成功
        const val BuyServiceSucceed = "BuyServiceSucceed"

        //班级消息
        const val ClassSendGroupMsg = "ClassSendGroupMsg"

        const val WxPay = "WxPay"

        //新增服务消息
        const val NewServiceMsg = "NewServiceMsg"

        //绑定了帐号
        const val ConnectedAccountAdd = "ConnectedAccountAdd"

        //咨询列表变化
        const val DoctorCustomerListChange = "DoctorCustomerListChange"
    }

}
