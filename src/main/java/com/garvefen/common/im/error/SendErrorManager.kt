/*
 * Uploads records of failed IM messages to the server one at a time, and keeps the ones that fail
 * in the local database for a later attempt. Records go into an in-memory queue, and upload sends
 * the head through one LiveData source. The observer set up in init handles the reply: success
 * deletes the stored row, failure stores the row, and both paths then start the next head. The
 * queue, the current record and isLoading are shared by all these steps, and one instance is
 * reached through getInstance.
 */
package com.garvefen.common.im.error

import android.content.Context
import androidx.lifecycle.LiveData
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.bean.User
import com.garvefen.common.data.AppDatabase
import com.garvefen.common.im.bean.SendErrorMessageInfo
import com.garvefen.common.im.service.ImService
import com.garvefen.common.livedata.SingleSourceLiveData
import com.garvefen.common.network.HttpClientManager
import com.garvefen.common.network.NetworkOnlyResource
import com.garvefen.common.network.RetrofitUtil
import com.garvefen.common.network.Status
import com.garvefen.common.network.model.RequestResult
import com.garvefen.common.network.model.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendErrorManager(var context: Context) {

    var imService: ImService = HttpClientManager.instance.createService(ImService::class.java)
    /**
     * upload sets a new source on this for each request, and the single observer added in init
     * handles the statuses it emits.
     */
    private val upLoadImLiveData = SingleSourceLiveData<Resource<Boolean>>()
    /**
     * The head is the record being sent. It leaves the queue only after its reply has been
     * handled.
     */
    private val errorMessageQueue = ArrayDeque<SendErrorMessageInfo>()
    var isDeleteDatabase = false
    /**
     * Set by upload and read by the observer to know which record a result belongs to, so it must
     * not change before that result arrives.
     */
    var sendErrorMessageInfo: SendErrorMessageInfo? = null
    /**
     * Becomes true only on LOADING, and false again after a row is stored or deleted. While it is
     * true, new records are only queued.
     */
    var isLoading = false

    /**
     * Its nowId selects which stored rows the null-argument path reloads.
     */
    var user: User? = null


    init {
        // The user is stored as JSON under "user". An absent or empty value leaves user null, and
        // upLoadErrorMessage(null) reads it again.
        val preferences = sp("user_group")
        val userString = preferences.getString("user", null)
        user = if (userString.isNullOrEmpty()) {
            null
        } else {
            Gson().fromJson(
                preferences.getString("user", null),
                object : TypeToken<User>() {}.type
            )
        }
        // observeForever has no lifecycle owner, so results are handled for the whole life of the
        // instance.
        upLoadImLiveData.observeForever {
            when (it.status) {
                Status.SUCCESS -> {
                    LogUtils.d("上传日志成功----")
                    // Example: with queue [A, B], A succeeds, so A is removed leaving [B], A's row
                    // is deleted, and delete then sends B.
                    errorMessageQueue.remove(sendErrorMessageInfo)
                    delete(sendErrorMessageInfo)
                }
                Status.ERROR -> {
                    LogUtils.d("上传日志失败----")
                    // Storing the failure also moves on to the next record, so one failed upload
                    // does not stall the rest of the queue.
                    insertErrorMessage(sendErrorMessageInfo)
                }
                Status.LOADING -> {
                    LogUtils.d("上传日志过程中----")
                    isLoading = true
                }
                else -> {
                }
            }
        }
    }

    fun insertErrorMessage(sendErrorMessageInfo: SendErrorMessageInfo?) {
        if (sendErrorMessageInfo == null) return
        CoroutineScope(Dispatchers.Main).launch {
            //查询该条数据是否存在于数据库 不存在就插入
            val errorMessageList = AppDatabase.getInstance(context).sendErrorMessageInfoDao()
                .getErrorMessageByKeyId(sendErrorMessageInfo.id)
            // Rows reloaded from the database already exist, so this check by id keeps a repeated
            // failure from storing a second copy.
            if (errorMessageList.isEmpty()) {
                LogUtils.d("插入数据")
                AppDatabase.getInstance(context).sendErrorMessageInfoDao()
                    .insertSingleData(sendErrorMessageInfo)
            }
            // A failed item leaves the queue after it is stored. It is retried when the IM connection
            // comes up: IMManager calls upLoadErrorMessage(null), which reloads the stored rows.
            errorMessageQueue.remove(sendErrorMessageInfo)
            // 上传日志结束
            isLoading = false
            // 上传下一条数据
            if (!isLoading) {
                if (errorMessageQueue.size > 0) {
                    upload(errorMessageQueue[0])
                }
            }
        }

    }

    //上传成功就从数据库中删除这条数据
    fun delete(sendErrorMessageInfo: SendErrorMessageInfo?) {
        if (sendErrorMessageInfo == null) return
        CoroutineScope(Dispatchers.Main).launch {
            LogUtils.d("从数据库中删除数据----")
            // A row is removed only after the server has accepted it.
            AppDatabase.getInstance(context).sendErrorMessageInfoDao()
                .delete(sendErrorMessageInfo)
            // 上传日志结束
            isLoading = false
            // 上传下一条数据
            if (!isLoading) {
                if (errorMessageQueue.size > 0) {
                    upload(errorMessageQueue[0])
                }
            }
        }
    }

    /**
     * With a record, it is appended and sent if idle. With null, anything still queued is resumed;
     * otherwise the known user's stored rows are loaded and sent.
     */
    fun upLoadErrorMessage(sendErrorMessageInfo: SendErrorMessageInfo?) {
            if (sendErrorMessageInfo == null) {
                //无参数表示上传数据库中的数据
                if (user == null) {
                    val preferences = sp("user_group")
                    val userString = preferences.getString("user", null)
                    user = if (userString.isNullOrEmpty()) {
                        null
                    } else {
                        Gson().fromJson(
                            preferences.getString("user", null),
                            object : TypeToken<User>() {}.type
                        )
                    }
                }
                // 如果数据库中有数据正在上传，则不需要再查询数据库
                if (errorMessageQueue.size > 0) {
                    // A non-empty queue already holds the stored rows, so the database is not read
                    // again and the rows are not queued twice.
                    if (!isLoading) {
                        upload(errorMessageQueue[0])
                    }
                    return
                }
                user?.let {
                    CoroutineScope(Dispatchers.Main).launch {
                        //获取所有的错误消息
                        val errorMessageList = AppDatabase.getInstance(context)
                            .sendErrorMessageInfoDao()
                            .getErrorMessageByUserId(it.nowId.toString())
                        //如果errorMessageList中的数据不为空，则逐条上传，否则不用上传
                        LogUtils.d("查询到的数据长度为" + errorMessageList.size)
                        if (!errorMessageList.isEmpty()) {
                            // Rows go behind any records that were added while the query ran.
                            errorMessageQueue.addAll(errorMessageList)
                            // 上传下一条数据
                            if (!isLoading) {
                                if (errorMessageQueue.size > 0) {
                                    upload(errorMessageQueue[0])
                                }
                            }
                        }
                    }
                }
            } else {
                errorMessageQueue.addLast(sendErrorMessageInfo)
                if (!isLoading) {
                    if (errorMessageQueue.size > 0) {
                        upload(errorMessageQueue[0])
                    }
                }
            }
        }

        fun upload(sendErrorMessageInfo: SendErrorMessageInfo) {
            // This must be set before the request starts, because the observer uses it to remove,
            // delete or store the record.
            this.sendErrorMessageInfo = sendErrorMessageInfo
            // Only these four fields are sent. id stays local and is used to match the stored row.
            val bodyMap = HashMap<String, Any>()
            bodyMap["targetId"] = sendErrorMessageInfo.targetId
            bodyMap["userId"] = sendErrorMessageInfo.userId
            bodyMap["type"] = sendErrorMessageInfo.type
            bodyMap["errorType"] = sendErrorMessageInfo.errorType
            upLoadImLiveData.setSource(object : NetworkOnlyResource<Boolean, RequestResult<Boolean>>() {
                override fun createCall(): LiveData<RequestResult<Boolean>> {
                    return imService.uploadImError(RetrofitUtil.createJsonRequest(bodyMap))
                }
            }.asLiveData())
        }


        companion object {
            @Volatile
            private var instance: SendErrorManager? = null
            /**
             * The volatile read returns an existing instance without locking. The second read
             * inside synchronized stops two threads from each building one.
             */
            fun getInstance(context: Context): SendErrorManager {
                //先从缓存中取值
                var target = instance
                if (target != null) {
                    return target
                }
                synchronized(this) {
                    target = instance
                    if (target == null) {
                        // The application context is kept, not the caller's.
                        target = SendErrorManager(context.applicationContext)
                        instance = target
                        return instance!!
                    }
                }
                return target!!
            }
        }
    }
