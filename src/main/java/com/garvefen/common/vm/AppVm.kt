/*
 * AppVm is a process-wide singleton view model that holds app state as StateLiveData: the
 * logged-in user, config, reminders, customer status, transfer data and the last upload result.
 * init posts the user and config saved in shared preferences, registers an app status listener,
 * then starts a config load. Most loaders launch on viewModelScope with Dispatchers.IO and
 * delegate to same-package functions imported under fetch/post aliases. updateUserNow and
 * uploadHeadImg run their OkHttp call themselves. They store the call in OkWrapper.requestCache
 * under the request tag, execute it synchronously and remove the entry in finally. saveUser and
 * logout write and clear the "user_group" preferences.
 */
package com.garvefen.common.vm

import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.AppUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.App
import com.garvefen.common.androidktx.core.getObject
import com.garvefen.common.androidktx.core.putObject
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.AssociateServiceBean
import com.garvefen.common.bean.AssociateShowBean
import com.garvefen.common.bean.Config
import com.garvefen.common.bean.ConfigCode
import com.garvefen.common.bean.ConfigInfo
import com.garvefen.common.bean.CustomerStatus
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Remind
import com.garvefen.common.bean.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.File
import com.garvefen.common.vm.customerStatusNow as fetchCustomerStatusNow
import com.garvefen.common.vm.getRemindCstData as fetchRemindCstData
import com.garvefen.common.vm.getRemindData as fetchRemindData
import com.garvefen.common.vm.logAdd as postLogAdd
import com.garvefen.common.vm.updateUser as fetchUser

/**
 * 描述　: App全局ViewModel
 */
object AppVm : BaseViewModel() {

    // Set once at start by App.onCreate from the process name; isDoctor() reads the same flag.
    @get:JvmName("isDoctorFlag")
    @set:JvmName("setDoctorFlag")
    var isDoctor = false

    /**
     * The property getter is renamed to isDoctorFlag on the JVM because its default name,
     * isDoctor(), would clash with this function's signature.
     */
    fun isDoctor() = isDoctor

    // the logged-in user, restored from "user_group"/"user" at start and refreshed from doctor/self
    @get:JvmName("userData")
    val user = StateLiveData<User?>()

    /**
     * Returns the same LiveData as the property. The property getter is renamed to userData
     * because getUser() would otherwise clash with this function on the JVM.
     */
    fun getUser() = user

    val config = StateLiveData<Config?>()
    val configInfo = StateLiveData<ConfigInfo?>()
    val configCode = StateLiveData<ConfigCode?>()

    // IM connection status value; 0 is connected
    val connectData = StateLiveData<Int>()

    val remindData = StateLiveData<ArrayList<Remind>>()
    val remindCstData = StateLiveData<ArrayList<Remind>>()
    val remindProjectData = StateLiveData<ArrayList<*>>()
    val saveUserInfo = StateLiveData<HttpResult<Any>>()
    val customerStatus = StateLiveData<CustomerStatus>()
    val uploadFileUrl = StateLiveData<String>()

    // ids of the IM groups of the doctor's project terms
    val projectGroupImIdsList: MutableList<String> = mutableListOf()

    /**
     * Not persisted. setDesktopRed adds it to the counts kept in preferences.
     */
    var doctorUnreadAllNum = 0

    // kept by AppStatusListener
    var foreground = false

    fun isForeground() = foreground

    /**
     * Restores the saved user and config, follows the app going to the background and back and
     * loads the config.
     */
    fun init() {
        // Posts only when a saved user exists, so on a first start the LiveData keeps no value.
        sp("user_group").getObject<User>("user")?.also { user.postValueAndSuccess(it) }
        sp("config_group").getObject<ConfigInfo>("configInfo")?.also {
            configInfo.postValueAndSuccess(it)
            // config is taken from the saved ConfigInfo, so both LiveData start from the same
            // cached object.
            config.postValueAndSuccess(it.config)
        }
        AppUtils.registerAppStatusChangedListener(AppStatusListener())
        // Starts only after the cached values are posted, so observers get the saved config before
        // the network load begins.
        getConfigInfov14()
    }

    fun saveUser(user: User) {
        sp("user_group").putObject("user", user)
    }

    /**
     * Clears the session: the token the interceptors send, the IM token and the saved user.
     */
    fun logout() {
        // All three keys are removed in one edit. apply writes them asynchronously.
        sp("user_group").edit().remove("token").remove("imtoken").remove("user").apply()
        // Posting null lets observers of user see the logged-out state at once.
        user.postValueAndSuccess(null)
    }

    fun getConfigInfov14() {
        viewModelScope.launch(Dispatchers.IO) { fetchConfigInfo() }
    }

    fun getConfigCode() {
        viewModelScope.launch(Dispatchers.IO) { fetchConfigCode() }
    }

    fun updateUser() {
        viewModelScope.launch(Dispatchers.IO) { fetchUser() }
    }

    fun getRemindData() {
        viewModelScope.launch(Dispatchers.IO) { fetchRemindData() }
    }

    /**
     * Same request as getRemindData.
     */
    fun getRemindData_2() = getRemindData()

    fun getRemindCstData() {
        viewModelScope.launch(Dispatchers.IO) { fetchRemindCstData() }
    }

    /**
     * Same request as getRemindCstData.
     */
    fun getRemindCstData_2() = getRemindCstData()

    fun customerStatusNow(id: Long) {
        viewModelScope.launch(Dispatchers.IO) { fetchCustomerStatusNow(id) }
    }

    /**
     * Usage log: key is the action, type the source, versionNum the app version.
     */
    fun logAdd(type: Int, versionNum: String, key: String) {
        // The arguments are reordered here: postLogAdd takes key first, then type and versionNum.
        viewModelScope.launch(Dispatchers.IO) { postLogAdd(key, type, versionNum) }
    }

    /**
     * Puts the sum of the unread counts the screens keep (orders, meetings, intention and official
     * messages of this user) on the launcher icon.
     */
    fun setDesktopRed() {
        // With no user, nowId is 0, so the chat keys read become e.g. "0_room_video_num".
        val nowId = user.value?.nowId ?: 0L
        val chat = sp("chat_sp_group")
        // The order count comes from the default preferences and the rest from "chat_sp_group".
        // For example, 2 orders, 1 video, 0 intention, 3 official messages and doctorUnreadAllNum
        // 4 give a badge of 10.
        val count = sp().getInt("unread_number_order", 0) +
                chat.getInt("${nowId}_room_video_num", 0) +
                chat.getInt("${nowId}_intention_message_num", 0) +
                chat.getInt("${nowId}_official_message_num", 0) +
                doctorUnreadAllNum
        ShortcutBadger.applyCount(App.context, count)
    }

    // 关联账号转赠（ConnectedAccountGivenActivity）：对方可转的积分、日常咨询次数与特定服务
    private val associateFriendData = StateLiveData<AssociateShowBean>()

    fun getAssociateFriendData() = associateFriendData

    /**
     * Sends friend_id as a form parameter to customer/associate/send-info and yields the result's
     * data, or null when the response or its data is missing.
     */
    fun getAssociateFriend(friendId: String) = associateFriendData.launchAndSmartPost {
        "customer/associate/send-info".http().params("friend_id" to friendId)
            .post<HttpResult<AssociateShowBean>>().await()?.data
    }

    // 转赠提交：积分、日常咨询次数与各服务的次数
    private val associateSendData = StateLiveData<Any>()

    fun getAssociateSendData() = associateSendData

    /**
     * The body is the map serialized as JSON, with services as a list. A missing result or data is
     * replaced by "".
     */
    fun getAssociateSend(friendId: String, score: Long, consultative: Int, services: List<AssociateServiceBean>) =
        associateSendData.launchAndSmartPost {
            "customer/associate/send".http().postJson<HttpResult<Any>>(mapOf("friend_id" to friendId, "score" to score,
                "consultative" to consultative, "services" to services).toJson()).await()?.data ?: ""
        }

    suspend fun updateUserNow() = withContext(Dispatchers.IO) {
        // The endpoint follows the doctor flag set at start, so the same method refreshes either
        // kind of account.
        val requestWrapper = if (isDoctor()) http("doctor/self") else http("customer/self")
        val request = requestWrapper.buildPostRequest()
            .newBuilder()
            .tag(requestWrapper.tag())
            .build()
        // The request is rebuilt with the wrapper's tag, so the call stored in requestCache is
        // found by that same tag.
        val call = OkWrapper.okHttpClient.newCall(request)
        OkWrapper.requestCache[requestWrapper.tag()] = call

        val deferred = CompletableDeferred<String?>()
        // deferred.complete(result) 以后，如果job也取消了则取消请求
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                OkWrapper.requestCache.remove(requestWrapper.tag())
                call.cancel()
            }

        }
        try {
            // execute blocks, which is why the whole method runs inside
            // withContext(Dispatchers.IO).
            val response = call.execute()
            if (response.isSuccessful && response.body != null) {
                // string() reads the body fully and closes it.
                deferred.complete(response.body!!.string())
            } else {
                // An unsuccessful response is closed here because its body is never read.
                response.close()
                deferred.complete(null)
            }
        } catch (e: Exception) {
            // Any exception thrown by the call completes with null instead of propagating.
            e.printStackTrace()
            deferred.complete(null)
        } finally {
            // Runs on every path, so no finished call stays in requestCache.
            OkWrapper.requestCache.remove(requestWrapper.tag())
        }
        val jsonString = deferred.await()


        val user = jsonString?.run {
            // A lenient Gson with the "yyyy-MM-dd HH:mm:ss" date format parses date fields sent in
            // that form.
            val httpResult: HttpResult<User>? =
                GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create().fromJson(
                        jsonString, object : TypeToken<HttpResult<User>>() {}.type
                    )
            httpResult?.data
        }
        // Posted even when null, so after a failed request observers see a null user while the
        // copy saved in preferences remains.
        AppVm.user.postValueAndSuccess(user)

        user?.also {

            // Only a non-null user is saved, so the stored user is replaced only by a parsed one.
            saveUser(user)

            // fdtId is sent as a string through LiveEventBus broadcast on "MemberFdtChange".
            LiveEventBus.get<Any>("MemberFdtChange").broadcast("${it.fdtId}")

        }

        // The parsed user, or null on any failure, is the result of the withContext block.
        user
    }


    /*---------------------------------uploadHeadImg--------------------------------*/
    suspend fun uploadHeadImg(file: File) = withContext(Dispatchers.IO) {
        // The file is passed as the "file" parameter of the POST to media/upload.
        val requestWrapper = http("media/upload").params("file" to file)
        val request = requestWrapper.buildPostRequest()
            .newBuilder()
            .tag(requestWrapper.tag())
            .build()
        val call = OkWrapper.okHttpClient.newCall(request)
        OkWrapper.requestCache[requestWrapper.tag()] = call
        val deferred = CompletableDeferred<HttpResult<String>?>()
        // deferred.complete(result) 以后，如果job也取消了则取消请求
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                OkWrapper.requestCache.remove(requestWrapper.tag())
                call.cancel()
            }

        }
        try {
            val response = call.execute()
            if (response.isSuccessful && response.body != null) {
                // The body is parsed with a default Gson into HttpResult<String>.
                deferred.complete(
                    Gson().fromJson(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<String>>() {}.type
                    )
                )
            } else {
                response.close()
                deferred.complete(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deferred.complete(null)
        } finally {
            OkWrapper.requestCache.remove(requestWrapper.tag())
        }
        val result = deferred.await()
        // Posts the result's data string, or "" when the request failed or data was null.
        uploadFileUrl.postValueAndSuccess(result?.data ?: "")
    }

}
