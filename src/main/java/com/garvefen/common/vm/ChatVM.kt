/*
 * Keeps the message list of one chat screen, either a private chat addressed by customerId or a
 * group addressed by groupId, with isPrivate choosing between them everywhere. initChatData stores
 * the user, subscribes to event-bus channels for incoming messages and UI actions, and loads the
 * newest page from RongIM's local store; load() then pages older messages in front of it. A media
 * send appends a placeholder row with the local path and SENDING status, uploads the file, and
 * calls sendMsg with the returned URL; sendMsg's success callback completes that placeholder. Each
 * message that is sent or inserted is also reported to a backend endpoint by uploadMsg. isPrivate,
 * the ids and the flags must be set before initChatData, because the first load and every send
 * read them.
 */
package com.garvefen.common.vm

import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.App
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.androidktx.core.loge
import com.garvefen.common.androidktx.core.putLong
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Material
import com.garvefen.common.im.bean.Doctor
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.FileInfo
import com.garvefen.common.im.bean.SendErrorMessageInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.im.error.SendErrorManager
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongCoreClient
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.HistoryMessageOption
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.TextMessage
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import top.zibin.luban.Luban

/**
 * The init block gives listData one ArrayList, and most methods mutate that same instance in place
 * and then post it, so every reader sees one shared list rather than copies.
 */
class ChatVM : ListVM<ChatMsg>() {
    /**
     * True while a file larger than 1 MiB is uploading. It is read through getUploadingData and
     * set back to false by sendMsg, sendTextMsg, sendPersistedMsg, uploadFailed and onCleared.
     */
    private val uploadingData: StateLiveData<Boolean> = StateLiveData()
    /**
     * Set by both history loaders to whether rows were already listed before the merge, so it is
     * true for an older-page load and false for the first page; sendMsg clears it.
     */
    var isLoadHistory: Boolean = false
    var isPrivate: Boolean = false
    /**
     * isProject and isService choose the error type in the send error report and the endpoint and
     * source_type in uploadMsg. In the error type isProject is checked first; in the endpoint
     * choice isService is checked first.
     */
    var isProject: Boolean = false
    var isService: Boolean = false
    /**
     * Written into the extra JSON as term_id, by sendMsg and sendTextMsg only.
     */
    var termId: Long = 0
    /**
     * Assigned only in initChatData. Any send or uploadMsg reads user.realId, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var user: User
    var groupId = ""
    var groupName = ""
    var customerId = ""
    /**
     * In a private chat the values "1", "2" and "3" stop every media send and sendMsg, which post
     * "BlockMsgSend" with customerId instead. Any other value lets the send go ahead, and group
     * chats never check it.
     */
    var blockMsg = ""

    init {
        // This makes listData.value non-null from the start, which the many !! reads and ArrayList
        // casts below depend on.
        listData.value = arrayListOf()
    }

    /**
     * Appends one incoming message unless its id is already listed. This keeps a message that
     * arrives both live and through a history load from showing twice.
     */
    private fun handlerReceiverMessage(message: Message) {
        val data = listData.value
        // The read mark comes before the duplicate check, so a message already on screen is still
        // marked read when it is delivered again.
        trySetRead(message.messageId)
        if (data!!.none { it.message_id == message.messageId }) {
            ChatMsg.fromMessage(message).run {
                // run is inline, so this return leaves handlerReceiverMessage itself. A message
                // with a blank extra that is not a recall is dropped, and nothing is posted.
                if (extra.isNullOrBlank() && !isRecall()) return
                data.add(this)
                listData.postValueAndSuccess(data)
            }
        }
    }

    /**
     * Every observer is bound to lifecycleOwner and is removed when that owner is destroyed. Each
     * call adds another full set of observers and reloads the first page.
     */
    fun initChatData(lifecycleOwner: LifecycleOwner, user: User) {
        this.user = user
        LiveEventBus.get<Any>("EventMsgComing").observe(lifecycleOwner, Observer { msgObj ->
            val message = msgObj as Message
            // Only messages for the open conversation are handled: customerId in a private chat,
            // groupId in a group. Messages for other conversations are ignored here.
            if (isPrivate) {
                if (message.targetId == customerId) {
                    handlerReceiverMessage(message)
                    LiveEventBus.get<Any>("UpdateConversationFriend").post(customerId)
                }
            } else {
                if (message.targetId == groupId) {
                    handlerReceiverMessage(message)
                    LiveEventBus.get<Any>("UpdateConversation").post(groupId)
                    if (AppVm.isDoctor()) {
                        // The whole message is serialized and searched as text. A substring match
                        // anywhere in the JSON, including content typed by a user, triggers
                        // "BeginService".
                        val s = message.toJson()
                        if (s.contains("beginService")) {
                            LiveEventBus.get<Any>("BeginService")?.post(groupId)
                        }
                    }
                }
            }
        })
        // isInit clears the shared list first, so a screen that is set up again starts from the
        // newest page and not from the old rows.
        loadHistoryMessages(true)
        // Unread counts are cleared only while the app is in the foreground. When it is not, they
        // stay until clearUnreadMsg is called again.
        AppVm.isForeground().let { if (it) clearUnreadMsg() }
        // The picker posts a list of paths. A capture posts a single path, which is wrapped in a
        // one-item list so both go through the same compress-and-upload path.
        LiveEventBus.get<Any>("ActionSelectImage").observe(lifecycleOwner) {
            sendImageMessage(it as List<String>)
        }
        LiveEventBus.get<Any>("ActionPickFile").observe(lifecycleOwner) {
            sendFileMessage(it as String)
        }
        LiveEventBus.get<Any>("ActionCaptureImage").observe(lifecycleOwner) {
            sendImageMessage(listOf(it as String))
        }
        LiveEventBus.get<Any>("ActionVideo").observe(lifecycleOwner) {
            it as Map<String, String>
            // A missing "duration" becomes 0 and a non-numeric one throws NumberFormatException. A
            // missing "path" throws on the !!.
            sendVideoMessage(it["duration"]?.toInt() ?: 0, it["path"]!!)
        }
        LiveEventBus.get<Any>("ActionSendAt").observe(lifecycleOwner) {
            // SelectAtDoctorActivity posts the chosen advisors as Doctor rows
            it as List<Doctor>
            // Mentioned names are joined with two spaces to form the text, and the ids come from
            // doctorId.
            sendMsg(content = it.joinToString("  ") { user ->
                user.doctorName ?: ""
            }, mentionedInfo = MentionedInfo().apply {
                // With PART, only the ids in mentionedUserIdList are mentioned. sendMsg checks
                // that list to choose the mention push text for the current user.
                type = MentionedInfo.MentionedType.PART
                mentionedContent = "有人@你了"
                mentionedUserIdList = it.map { user -> "${user.doctorId}" }
            })
        }
        LiveEventBus.get<Any>("ResendMsg").observe(lifecycleOwner) {
            it as ChatMsg
            LogUtils.d("==========消息重发，message_id: ${it.message_id} ")
            // The extra is parsed with the same Gson settings that wrote it, which recovers the
            // message type and duration. A null extra leaves info null, and the message is then
            // resent as plain text.
            val info = it.extra?.let { extra ->
                GsonBuilder()
                    .setLenient()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create().fromJson<ExtraInfo>(extra, object : TypeToken<ExtraInfo>() {}.type)
            }
            val url = when (info?.message_type) {
                "image", "video", "voice" -> it.content
                else -> null
            }
            val second = when (info?.message_type) {
                "voice", "video" -> info?.duration
                else -> null
            }
            // The old copy is deleted from RongIM without waiting for the result. When the delete
            // succeeds, it posts ActionReload, and the observer below removes that row from the
            // list.
            it.message_id?.let { id -> deleteMessages(id) }
            sendMsg(
                it.content ?: "",
                info?.message_type ?: "",
                url,
                second?.toInt() ?: 0,
                true
            )
        }
        LiveEventBus.get<Any>("ActionReload").observe(lifecycleOwner) {
            // A position of -1 means the id is not listed and leaves the list unchanged.
            findPositionByMessageId(it as Int).run {
                if (this < 0) return@run
                (listData.value as ArrayList<ChatMsg>).apply {
                    removeAt(this@run)
                    listData.postValueAndSuccess(this)
                }
            }
        }
    }

    /**
     * ListVM's paging hook. It omits isInit, so older messages are added in front of the rows
     * already listed.
     */
    override fun load() {
        loadHistoryMessages()
    }

    /**
     * 清除所有会话消息
     */
    fun clearAllMessage() {
        // Clears the conversation in RongIM's store. On success the list is reloaded from scratch,
        // which shows it empty; on error nothing happens and the list is unchanged.
        RongIMClient.getInstance().clearMessages(
            if (isPrivate) Conversation.ConversationType.PRIVATE else Conversation.ConversationType.GROUP,
            if (isPrivate) customerId else groupId,
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(t: Boolean?) {
                    loadHistoryMessages(true)
                }

                override fun onError(e: RongIMClient.ErrorCode?) {
                }
            })
        // These run at once and do not wait for the clear callback. They reset the timestamps that
        // insertServiceLocalMsg records when it inserts the service greeting.
        sp("chat_sp_group").putLong("service_off_time", 0)
        sp("chat_sp_group").putLong("service_on_time", 0)
    }

    /**
     * Loads older messages: the id of the first listed row is the anchor, or -1 when the list is
     * empty, which asks RongIM for the newest page. For example, with rows 40 through 54 listed,
     * the request is for up to 15 messages older than 40.
     */
    fun loadHistoryMessages(isInit: Boolean = false) {
        val data = listData.value
        if (isInit) {
            data?.apply {
                clear()
            }
        }
        val type =
            if (isPrivate) Conversation.ConversationType.PRIVATE else Conversation.ConversationType.GROUP
        val id = if (isPrivate) customerId else groupId
        // Pages are always inserted at index 0, so data[0] is the oldest row. Its message_id must
        // be set, or the !! throws.
        val message_id = if (data.isNullOrEmpty()) -1 else data[0].message_id!!
        loadLocalMessage(type, id, message_id, data)
    }

    /**
     * Pages RongIM messages by time rather than by id: up to 20, older than the first listed row's
     * sent_time, newest first. It shares the merge steps of loadLocalMessage.
     */
    private fun loadLocalAndRemoteMessage(
        type: Conversation.ConversationType,
        id: String,
        data: ArrayList<ChatMsg>?
    ) {
        val historyMessageOption = HistoryMessageOption().apply {
            count = 20
            // A time of 0 is passed when the list is empty.
            dataTime = if (data.isNullOrEmpty()) 0L else data[0].sent_time!!
            order = HistoryMessageOption.PullOrder.DESCEND
        }
        RongCoreClient.getInstance()
            .getMessages(
                type,
                id,
                historyMessageOption
            ) { messageList, errorCode ->
                WeakReference(this).get()?.run {
                    isLoadHistory = data!!.isNotEmpty()
                    // RongIM returns DESCEND order. Reversing it gives oldest first, so inserting
                    // the block at index 0 keeps the list in time order: [30, 29, 28] becomes [28,
                    // 29, 30] ahead of the existing rows.
                    messageList.reversed().filter {
                        // Ids that are already listed are dropped. If data is null, the ?: false
                        // drops every message.
                        data?.none { item -> item.message_id == it.messageId } ?: false
                    }!!.map { message ->
                        ChatMsg.fromMessage(message)
                    }.filter { msg ->
                        if (msg.extra.isNullOrBlank() && !msg.isRecall()) return@filter false
                        true
                    }.let {
                        data?.apply {
                            if (isEmpty()) {
                                addAll(it)
                            } else {
                                addAll(0, it)
                            }
                        }
                    }
                    // A full page of 20 means there may be older messages. Fewer than 20 ends
                    // paging.
                    hasMore = messageList.size == 20
                    listData.postValueAndSuccess(data)
                }
            }
    }

    /**
     * Reads RongIM's local history: up to 15 messages older than message_id. The results are
     * merged the same way as in loadLocalAndRemoteMessage, and the list is always posted with
     * success.
     */
    fun loadLocalMessage(
        type: Conversation.ConversationType,
        id: String,
        message_id: Int,
        data: ArrayList<ChatMsg>?
    ) {
        RongIMClient.getInstance().getHistoryMessages(type,
            id,
            message_id,
            15,
            object : RongIMClient.ResultCallback<List<Message>>() {
                override fun onSuccess(t: List<Message>) {
                    isLoadHistory = data!!.isNotEmpty()
                    // Newest-first results are reversed to oldest-first. Already listed ids are
                    // removed, and blank-extra rows that are not recalls are filtered out, as for
                    // incoming messages.
                    t.reversed().filter {
                        data?.none { item -> item.message_id == it.messageId } ?: false
                    }.map { message ->
                        ChatMsg.fromMessage(message)
                    }.filter { msg ->
                        if (msg.extra.isNullOrBlank() && !msg.isRecall()) return@filter false
                        true
                    }.let {
                        data?.apply {
                            if (isEmpty()) {
                                addAll(it)
                            } else {
                                addAll(0, it)
                            }
                        }
                    }
                    // Exactly 15 leaves hasMore true. If the oldest page happens to hold exactly
                    // 15, one more load returns nothing and then ends paging.
                    hasMore = t.size == 15
                    listData.postValueAndSuccess(data)
                }

                // On error, hasMore and the list stay as they were, and no state is posted.
                override fun onError(e: RongIMClient.ErrorCode) {

                }
            })
    }

    /**
     * Shows the video at once as a SENDING placeholder built from the local path and the duration.
     * It uploads the file and sends the returned URL through sendMsg with the same path, so the
     * placeholder can be found again.
     */
    fun sendVideoMessage(second: Int, path: String) {
        if (isPrivate && (TextUtils.equals("1", blockMsg) || TextUtils.equals("2", blockMsg) || TextUtils.equals(
                "3",
                blockMsg
            ))
        ) {
            LiveEventBus.get<Any>("BlockMsgSend")?.post(customerId)
            return
        }
        val targetId = if (isPrivate) customerId else groupId
        val data = listData.value
        data?.add(
            ChatMsg.make(
                path,
                targetId,
                user.realId!!,
                ExtraInfo(user, duration = "$second", message_type = "video").run {
                    GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().toJson(this)
                }
            ).apply {
                sent_status = Message.SentStatus.SENDING
            })
        listData.postValueAndSuccess(data!!)
        val file = File(path)
        // 1048576 bytes is 1 MiB. The flag is cleared by sendMsg after a successful upload, or
        // when the upload fails.
        if (file.length() > 1048576L) uploadingData.postValueAndSuccess(true)
        FileUploadManager.getInstance(App.context).putObject(
            "chat",
            file,
            object : UploadCallback {
                override fun uploadProcess(progress: Float) {
                }

                // A successful upload needs both material and file_url, or the !! throws in the
                // callback. A failed upload clears the flag and reloads history through
                // uploadFailed.
                override fun uploadFinish(isSuccess: Boolean, material: Material?) {
                    if (isSuccess) {
                        material!!.file_url!!.apply {
                            sendMsg(this, "video", file.absolutePath, second)
                        }
                    } else {
                        uploadFailed()
                    }
                }

            })
    }

    /**
     * Same flow as the video send, with a File and the type "voice". Only the success branch of
     * the upload callback is handled here.
     */
    fun sendVoiceMessage(second: Int, file: File) {
        if (isPrivate && (TextUtils.equals("1", blockMsg) || TextUtils.equals("2", blockMsg) || TextUtils.equals(
                "3",
                blockMsg
            ))
        ) {
            LiveEventBus.get<Any>("BlockMsgSend")?.post(customerId)
            return
        }
        val targetId = if (isPrivate) customerId else groupId
        val data = listData.value
        data?.add(
            ChatMsg.make(
                file.absolutePath,
                targetId,
                user.realId!!,
                ExtraInfo(user, duration = "$second", message_type = "voice").run {
                    GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().toJson(this)
                }
            ).apply {
                sent_status = Message.SentStatus.SENDING
            })
        listData.postValueAndSuccess(data!!)
        if (file.length() > 1048576L) uploadingData.postValueAndSuccess(true)
        FileUploadManager.getInstance(App.context).putObject(
            "chat",
            file,
            object : UploadCallback {
                override fun uploadProcess(progress: Float) {
                }

                override fun uploadFinish(isSuccess: Boolean, material: Material?) {
                    if (isSuccess) {
                        material!!.file_url!!.apply {
                            sendMsg(this, "voice", file.absolutePath, second)
                        }
                    }
                }

            })
    }

    /**
     * Adds a "file" placeholder whose extra holds the file name and size from FileUtils.getSize.
     * The same FileInfo is built again for sendMsg, so the sent extra carries the same file
     * details.
     */
    fun sendFileMessage(path: String) {
        if (isPrivate && (TextUtils.equals("1", blockMsg) || TextUtils.equals("2", blockMsg) || TextUtils.equals(
                "3",
                blockMsg
            ))
        ) {
            LiveEventBus.get<Any>("BlockMsgSend")?.post(customerId)
            return
        }
        val targetId = if (isPrivate) customerId else groupId
        val file = File(path)
        val data = listData.value
        data?.add(
            ChatMsg.make(
                path,
                targetId,
                user.realId!!,
                ExtraInfo(
                    user,
                    duration = "0",
                    file_info = FileInfo(
                        file.name,
                        FileUtils.getSize(
                            file
                        )
                    ),
                    message_type = "file"
                ).run {
                    GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().toJson(this)
                }
            ).apply {
                sent_status = Message.SentStatus.SENDING
            })
        listData.postValueAndSuccess(data!!)
        if (file.length() > 1048576L) uploadingData.postValueAndSuccess(true)
        FileUploadManager.getInstance(App.context).putObject(
            "chat",
            file,
            object : UploadCallback {
                override fun uploadFinish(isSuccess: Boolean, material: Material?) {
                    if (isSuccess) {
                        val url = material!!.file_url!!
                        // path here is the same string the placeholder was built from, so sendMsg
                        // matches its local_url exactly.
                        sendMsg(
                            url,
                            "file", path,
                            file_info = FileInfo(file.name, FileUtils.getSize(file))
                        )
                    } else {
                        uploadFailed()
                    }
                }

                override fun uploadProcess(progress: Float) {
                }
            })
    }

    /**
     * Runs in viewModelScope, so leaving the screen cancels any compression still in progress.
     * Each selected path becomes one compressed file, one placeholder row and one separate upload.
     */
    fun sendImageMessage(paths: List<String>) {
        if (isPrivate && (TextUtils.equals("1", blockMsg) || TextUtils.equals("2", blockMsg) || TextUtils.equals(
                "3",
                blockMsg
            ))
        ) {
            LiveEventBus.get<Any>("BlockMsgSend")?.post(customerId)
            return
        }
        val targetId = if (isPrivate) customerId else groupId
        viewModelScope.launch {
            val data = listData.value
            // map awaits each compression before it starts the next one, so images are compressed
            // one after another, in selection order.
            val compressedFiles = paths.map {
                compressImageAsync(it).await()
            }
            compressedFiles.forEach {
                data?.add(
                    ChatMsg.make(
                        it.absolutePath,
                        targetId,
                        user.realId!!,
                        ExtraInfo(user, duration = "0", message_type = "image").run {
                            GsonBuilder()
                                .setLenient()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create().toJson(this)
                        }
                    ).apply {
                        sent_status = Message.SentStatus.SENDING
                    })
            }
            // This is set directly instead of posted, since the coroutine runs on the main
            // dispatcher. All placeholders appear together, after compression finishes.
            listData.value = data!!
            // The flag rises if any compressed file is over 1 MiB. One upload finishing through
            // sendMsg clears it, even while others are still running.
            if (compressedFiles.any { it.length() > 1048576L }) {
                uploadingData.postValueAndSuccess(true)
            }
            // Each photo's callback sends its own message with its own compressed path. Each
            // failure calls uploadFailed, which reloads the whole history.
            compressedFiles.forEach { photo ->
                FileUploadManager.getInstance(App.context).putObject(
                    "chat",
                    photo,
                    object : UploadCallback {
                        override fun uploadProcess(progress: Float) {
                        }

                        override fun uploadFinish(isSuccess: Boolean, material: Material?) {
                            if (isSuccess) {
                                material!!.file_url!!.apply {
                                    sendMsg(this, "image", photo.absolutePath)
                                }
                            } else {
                                uploadFailed()
                            }
                        }

                    })
            }
        }
    }

    /**
     * The compression runs on the IO dispatcher, and await() suspends until it finishes. One input
     * path gives one output file, hence [0].
     */
    private fun compressImageAsync(path: String): Deferred<File> {
        // Luban's ignoreBy(100) leaves files under 100 KB uncompressed. get() works synchronously,
        // which is why it runs on the IO dispatcher.
        return viewModelScope.async(Dispatchers.IO) {
            Luban.with(App.context)
                .load(path)
                .ignoreBy(100)
                .get()[0]
        }
    }

    /**
     * A failed upload clears the uploading flag, says so and reloads the history, which drops the
     * sending row.
     */
    fun uploadFailed() {
        uploadingData.postValueAndSuccess(false)
        ToastUtils.make().setGravity(Gravity.TOP, 0, 100).show("发送失败")
        loadHistoryMessages(true)
    }

    /**
     * Exposes the uploading flag so the screen can show progress for large uploads.
     */
    fun getUploadingData(): StateLiveData<Boolean> {
        return uploadingData
    }

    /**
     * Sends every message type except the local inserts. It checks for empty content and blocking,
     * reports a poor connection, builds a TextMessage with an extra JSON that describes the type,
     * and sends it through RongIM. "summary" is only built locally and reported to the backend.
     */
    fun sendMsg(
        content: String,
        msg_type: String = "text",
        path: String? = null,
        duration: Int = 0,
        resend: Boolean = false,
        file_info: FileInfo? = null,
        mentionedInfo: MentionedInfo? = null,
        sub_type: String? = "",
        sub_title: String? = "",
        sub_desc: String? = ""
    ) {
        // Empty content sends nothing, so a media send whose upload gives an empty URL is dropped
        // here and leaves its placeholder in SENDING.
        if (content.isEmpty()) return
        if (isPrivate && (TextUtils.equals("1", blockMsg) || TextUtils.equals("2", blockMsg) || TextUtils.equals(
                "3",
                blockMsg
            ))
        ) {
            LiveEventBus.get<Any>("BlockMsgSend")?.post(customerId)
            return
        }
        isLoadHistory = false
        val type: Conversation.ConversationType
        val id: String
        if (isPrivate) {
            LogUtils.e("==========消息发送 customerId:$customerId")
            type = Conversation.ConversationType.PRIVATE
            id = customerId
        } else {
            LogUtils.e("==========消息发送 groupId:$groupId")
            type = Conversation.ConversationType.GROUP
            id = groupId
        }
        // Any connection state other than 0 is reported and shown as a toast, but the send still
        // goes ahead. If the value is null, errorType is -1.
        if (AppVm.connectData?.value != 0) {
            SendErrorManager.getInstance(App.context).upLoadErrorMessage(
                SendErrorMessageInfo(
                    type = if (isProject) 3 else if (isService) 1 else 0,
                    errorType = AppVm.connectData.value ?: -1,
                    userId = "${user.realId!!}",
                    targetId = id
                )
            )
            ToastUtils.make().setGravity(Gravity.TOP, 0, 100)
                .show("当前网络不佳,请稍后重试")
        }
        uploadingData.postValueAndSuccess(false)
        // For the plan, notice and sign_in sub types, the message body is sub_desc instead of
        // content. The push text below uses the same choice.
        val messageContent = TextMessage.obtain(
            if (TextUtils.equals("plan", sub_type) ||
                TextUtils.equals("notice", sub_type) ||
                TextUtils.equals("sign_in", sub_type)
            ) sub_desc ?: "" else content
        ).apply {
            // The sender's id, name and avatar travel with the message, so receivers can show them
            // without a lookup.
            userInfo =
                UserInfo("${user.realId}", user.displayName, Uri.parse(user.head_portrait))
        }
        val extraInfo = ExtraInfo(
            user,
            group_name = if (isPrivate) user.customer_name ?: "" else groupName,
            duration = "$duration",
            file_info = file_info,
            message_type = msg_type,
            term_id = termId,
            fdt_id = user.fdtId,
            sub_type = sub_type,
            sub_title = sub_title,
            sub_desc = sub_desc
        )
        // Lenient parsing with this date format is also used to read extras back in the resend
        // handler and uploadMsg, so both sides agree on the format.
        val extra = GsonBuilder()
            .setLenient()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create().toJson(extraInfo)
        messageContent.extra = extra
        if (mentionedInfo != null) messageContent.mentionedInfo = mentionedInfo
        // This local time, taken before the send, becomes the row's sentTime and is what uploadMsg
        // reports, not RongIM's own send time.
        val sendTime = System.currentTimeMillis()
        // A summary never reaches RongIM. It gets message id -1, is marked SENT and is only sent
        // to the backend, and it is not added to the list.
        if (msg_type == "summary") {
            val tempMessage = if (isPrivate) Message.obtain(
                customerId,
                Conversation.ConversationType.PRIVATE,
                messageContent
            ) else Message.obtain(
                groupId, Conversation.ConversationType.GROUP,
                messageContent
            )
            tempMessage.apply {
                messageId = -1
                sentTime = sendTime
                receivedTime = System.currentTimeMillis()
                senderUserId = "${user.realId}"
                ChatMsg.fromMessage(this).run {
                    sent_status = Message.SentStatus.SENT
                    uploadMsg(this)
                }
            }
        } else {
            // The push text passed to RongIM: a bracketed label for each media type. For text, the
            // mention label plus the body if the current user is in the mentioned list, sub_desc
            // for the card sub types, and otherwise the content itself.
            val extraContent = when (msg_type) {
                "image" -> "[图片]"
                "voice" -> "[语音]"
                "video" -> "[视频]"
                "file" -> "[文件]"
                "summary" -> "[小结]"
                else -> if (messageContent.mentionedInfo != null && messageContent.mentionedInfo.mentionedUserIdList.contains(
                        "${user.realId}"
                    )
                ) {
                    "[有人@我]${messageContent.content}"
                } else if (TextUtils.equals("plan", sub_type) ||
                    TextUtils.equals("notice", sub_type) ||
                    TextUtils.equals("sign_in", sub_type)
                ) {
                    sub_desc ?: ""
                } else content
            }
            val appData = "2222222222"
            RongIMClient.getInstance().sendMessage(
                type,
                id,
                messageContent,
                extraContent,
                appData,
                object : IRongCallback.ISendMessageCallback {
                    // Nothing is shown on attach. A text message appears only after onSuccess adds
                    // it, and media rows stay as placeholders until then.
                    override fun onAttached(message: Message?) {
                    }

                    // The stored message is rebuilt from messageContent with RongIM's id and the
                    // local send time, so the ChatMsg has every field uploadMsg reads. A text send
                    // appends one row. A media send instead completes the placeholder row whose
                    // local_url matches path, with no id and SENDING status.
                    override fun onSuccess(message: Message?) {
                        LogUtils.d("==========消息发送成功${GsonUtils.toJson(message)}")
                        val tempMessage = if (isPrivate) Message.obtain(
                            customerId,
                            Conversation.ConversationType.PRIVATE,
                            messageContent
                        ) else Message.obtain(
                            groupId, Conversation.ConversationType.GROUP,
                            messageContent
                        )
                        tempMessage.apply {
                            messageId = message!!.messageId
                            sentTime = sendTime
                            receivedTime = System.currentTimeMillis()
                            senderUserId = "${user.realId}"
                            ChatMsg.fromMessage(this).run {
                                sent_status = Message.SentStatus.SENT
                                // A resend reloads the whole history instead of patching rows.
                                // This also shows the deleted original as gone and the new copy in
                                // its place.
                                if (resend) {
                                    loadHistoryMessages(true)
                                } else {
                                    listData.value!!.let {
                                        if (path == null && !resend) {
                                            it.add(this)
                                        } else {
                                            // Only the placeholder whose local_url equals this
                                            // path is completed. For example, two images uploading
                                            // at once each call sendMsg with their own path, and
                                            // each updates only its own row.
                                            it.filter { msg ->
                                                msg.local_url != null && msg.local_url!!.isNotEmpty()
                                                        && msg.message_id == null
                                                        && msg.sent_status == Message.SentStatus.SENDING
                                                        && msg.local_url == path
                                            }.forEach { msg ->
                                                msg.content = content
                                                msg.message_id = message!!.messageId
                                                msg.sent_status = Message.SentStatus.SENT
                                            }
                                        }
                                        listData.postValueAndSuccess(it)
                                    }
                                }
                                // Both the added text row and the completed media row lead to a
                                // conversation-list refresh for the open chat.
                                if (isPrivate) LiveEventBus.get<Any>("UpdateConversationFriend")
                                    .post(customerId)
                                else LiveEventBus.get<Any>("UpdateConversation").post(groupId)
                                uploadMsg(this)
                            }
                        }
                    }

                    // Any send error reloads history from scratch. Placeholders exist only in the
                    // list, so they disappear, and nothing else reports the failure.
                    override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
                        LogUtils.e("==========消息发送出错 message_id:${message!!.messageId} ,resend:$resend ,value:${errorCode?.value} ,message:${errorCode?.message}")
                        loadHistoryMessages(true)
                    }
                }
            )
        }
    }

    /**
     * A group-only send to the given groupImId, with no block check and no summary branch. It adds
     * card_last_times to the extra and uses sub_desc alone as the push text. On success, media
     * completion updates every row that has a local_url, no id and SENDING status, whatever its
     * path.
     */
    fun sendTextMsg(
        groupImId: String,
        content: String,
        msg_type: String = "text",
        path: String? = null,
        duration: Int = 0,
        resend: Boolean = false,
        file_info: FileInfo? = null,
        mentionedInfo: MentionedInfo? = null,
        card_last_times: String? = "",
        sub_type: String? = "",
        sub_title: String? = "",
        sub_desc: String? = ""
    ) {
        if (content.isEmpty()) return
        // The same connection report as in sendMsg, with groupImId as the target id.
        if (AppVm.connectData?.value != 0) {
            SendErrorManager.getInstance(App.context).upLoadErrorMessage(
                SendErrorMessageInfo(
                    type = if (isProject) 3 else if (isService) 1 else 0,
                    errorType = AppVm.connectData.value ?: -1,
                    userId = "${user.realId!!}",
                    targetId = groupImId
                )
            )
            ToastUtils.make().setGravity(Gravity.TOP, 0, 100)
                .show("当前网络不佳,请稍后重试")
        }
        uploadingData.postValueAndSuccess(false)
        val messageContent = TextMessage.obtain(
            if (TextUtils.equals("plan", sub_type) ||
                TextUtils.equals("notice", sub_type) ||
                TextUtils.equals("sign_in", sub_type)
            ) sub_desc ?: "" else content
        ).apply {
            userInfo =
                UserInfo("${user.realId}", user.displayName, Uri.parse(user.head_portrait))
        }
        val extraInfo = ExtraInfo(
            user,
            group_name = groupName,
            duration = "$duration",
            file_info = file_info,
            message_type = msg_type,
            card_last_times = card_last_times,
            term_id = termId,
            fdt_id = user.fdtId,
            sub_type = sub_type,
            sub_title = sub_title,
            sub_desc = sub_desc
        )
        val extra = GsonBuilder()
            .setLenient()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create().toJson(extraInfo)
        messageContent.extra = extra
        if (mentionedInfo != null) messageContent.mentionedInfo = mentionedInfo
        val sendTime = System.currentTimeMillis()
        val extraContent = sub_desc
        val appData = "2222222222"
        // The type is always GROUP, whatever isPrivate says, since groupImId is treated as a group
        // id.
        val type: Conversation.ConversationType = Conversation.ConversationType.GROUP
        LogUtils.e("==========消息发送 groupImId:$groupImId")
        RongIMClient.getInstance().sendMessage(
            type,
            groupImId,
            messageContent,
            extraContent,
            appData,
            object : IRongCallback.ISendMessageCallback {
                override fun onAttached(message: Message?) {
                }

                override fun onSuccess(message: Message?) {
                    LogUtils.d("==========消息发送成功$message")
                    val tempMessage = Message.obtain(
                        groupImId, Conversation.ConversationType.GROUP,
                        messageContent
                    )
                    tempMessage.apply {
                        messageId = message!!.getMessageId()
                        sentTime = sendTime
                        receivedTime = System.currentTimeMillis()
                        senderUserId = "${user.realId}"
                        ChatMsg.fromMessage(this).run {
                            sent_status = Message.SentStatus.SENT
                            if (resend) {
                                loadHistoryMessages(true)
                            } else {
                                listData.value!!.let {
                                    if (path == null && !resend) {
                                        it.add(this)
                                    } else {
                                        it.filter { msg ->
                                            (msg.local_url != null && msg.local_url!!.isNotEmpty()
                                                    && msg.message_id == null
                                                    && msg.sent_status == Message.SentStatus.SENDING)
                                        }.forEach {
                                            it.content = content
                                            it.message_id = message!!.getMessageId()
                                            it.sent_status = Message.SentStatus.SENT
                                        }
                                    }
                                    listData.postValueAndSuccess(it)
                                }
                            }
                            // The refresh event still follows isPrivate and groupId, not the
                            // groupImId the message went to.
                            if (isPrivate) LiveEventBus.get<Any>("UpdateConversationFriend")
                                .post(customerId)
                            else LiveEventBus.get<Any>("UpdateConversation").post(groupId)
                            uploadMsg(this)
                        }
                    }
                }

                override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
                    LogUtils.e("==========消息发送出错 message_id:${message!!.messageId} ,resend:$resend ,value:${errorCode?.value} ,message:${errorCode?.message}")
                    loadHistoryMessages(true)
                }
            }
        )
    }
    /**
     * Inserts the service greeting card into groupId as a locally stored message, and records when
     * it happened under service_on_time or service_off_time in "chat_sp_group". The time is
     * written right away, whether or not the insert succeeds.
     */
    fun insertServiceLocalMsg(isServiceOn: Boolean) {
            sendPersistedMsg(
                groupId,
                content = if (isServiceOn) {
                    "心有所盼，定有回响，欢迎您，我的好朋友！在这里，您的专属健康顾问会及时回复您的问题，陪伴您使用健康医疗服务权益，给我留言吧！"
                } else {
                    "世界上最温暖的莫过于有人惦记~很抱歉，现在是非工作时间，您的专属健康顾问还未在线，您可以选择留下信息，我们会第一时间与您联系。如果您有任何紧急服务需要帮助，请致电会员专线：4000-000-000。"
                },
                sub_type = if (isServiceOn) "card_content_service_on" else "card_content_service_off"
            )
            sp("chat_sp_group").putLong(
                if (isServiceOn) "service_on_time" else "service_off_time",
                TimeUtils.getNowMills()
            )
    }

    /**
     * Stores a message that is already SENT in RongIM's local store with insertOutgoingMessage,
     * without delivering it, then shows it and reports it like a sent message. It has no
     * empty-content or block check and no connection report.
     */
    fun sendPersistedMsg(
        groupImId: String? = "",
        content: String? = "",
        msg_type: String = "text",
        sub_type: String? = "",
        sub_title: String? = "",
        sub_desc: String? = "",
        isResetMsgNum: Boolean = false
    ) {
        LogUtils.d("groupImId: $groupImId  sendId:${user.realId}")
        uploadingData.postValueAndSuccess(false)
        val messageContent = TextMessage.obtain(
            content
        ).apply {
            userInfo =
                UserInfo("${user.realId}", user.displayName, Uri.parse(user.head_portrait))
        }
        val extraInfo = ExtraInfo(
            user,
            group_name = groupName,
            duration = "0",
            message_type = msg_type,
            sub_type = sub_type,
            sub_title = sub_title,
            sub_desc = sub_desc
        )
        val extra = GsonBuilder()
            .setLenient()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create().toJson(extraInfo)
        messageContent.extra = extra
        val type: Conversation.ConversationType = Conversation.ConversationType.GROUP
        LogUtils.e("==========消息发送 groupImId:$groupImId")
        val sendTime = System.currentTimeMillis()
        // A null groupImId is passed straight on to RongIM. The default is "", not null.
        RongIMClient.getInstance().insertOutgoingMessage(
            type,
            groupImId, Message.SentStatus.SENT,
            messageContent, sendTime,
            object : RongIMClient.ResultCallback<Message>() {
                override fun onSuccess(message: Message?) {
                    // The row is rebuilt from messageContent with the stored id and the local
                    // insert time, so uploadMsg gets every field it reads.
                    Message.obtain(groupImId, Conversation.ConversationType.GROUP, messageContent).apply {
                        messageId = message!!.messageId
                        sentTime = sendTime
                        receivedTime = System.currentTimeMillis()
                        senderUserId = "${user.realId}"
                        ChatMsg.fromMessage(this).run {
                            sent_status = Message.SentStatus.SENT
                            listData.postValueAndSuccess(
                                (listData.value as ArrayList<ChatMsg>).apply {
                                    add(this@run)
                                }
                            )
                            // With isResetMsgNum, "SetConversationUnreadCount" is posted for
                            // groupImId instead of the usual conversation refresh.
                            if (isResetMsgNum) LiveEventBus.get<Any>("SetConversationUnreadCount")
                                .post(
                                    groupImId
                                )
                            else if (isPrivate) LiveEventBus.get<Any>("UpdateConversationFriend")
                                .post(
                                    customerId
                                )
                            else LiveEventBus.get<Any>("UpdateConversation").post(groupImId)
                            uploadMsg(this)
                        }
                    }
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {

                }
            }
        )
    }

    /**
     * Deletes one message from RongIM's store. Success posts ActionReload with the id, and the
     * observer set up in initChatData removes the matching row from the list. Errors are only
     * logged.
     */
    fun deleteMessages(message_id: Int) {
        RongIMClient.getInstance().deleteMessages(
            intArrayOf(message_id),
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(success: Boolean?) {
                    LiveEventBus.get<Any>("ActionReload")
                        .post(message_id)
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    LogUtils.d("deleteMessages -> $errorCode")
                }

            }
        )
    }

    /**
     * Returns the index of the first row with this id, or -1 when no row has it.
     */
    fun findPositionByMessageId(messageId: Int): Int {
        return (listData.value as ArrayList<ChatMsg>).indexOfFirst {
            it.message_id == messageId
        }
    }

    /**
     *清楚未读消息数
     */
    fun clearUnreadMsg(){
        loge("清除已读状态")
        RongIMClient.getInstance().clearMessagesUnreadStatus(
            if (isPrivate) Conversation.ConversationType.PRIVATE else Conversation.ConversationType.GROUP,
            if (isPrivate) customerId else groupId,
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(success: Boolean) {
                    if (isPrivate) LiveEventBus.get<Any>("UpdateConversationFriend").post(customerId)
                    else LiveEventBus.get<Any>("UpdateConversation").post(groupId)
                }

                override fun onError(errorCode: RongIMClient.ErrorCode) {

                }
            })
    }

    /**
     * 聊天页处于前台时设置消息为已读状态
     */
    fun trySetRead(messageId: Int) {
        AppVm.isForeground().let { if (it) ActivityUtils.getTopActivity().componentName.className.apply {
            if (this == ChatActivity::class.java.name) {
                RongIMClient.getInstance().setMessageReceivedStatus(
                    messageId,
                    Message.ReceivedStatus(1),
                    object : RongIMClient.ResultCallback<Boolean>() {
                        override fun onSuccess(success: Boolean?) {
                            if (isPrivate) LiveEventBus.get<Any>("UpdateConversationFriend").post(customerId)
                            else LiveEventBus.get<Any>("UpdateConversation").post(groupId)
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {

                        }
                    })
            }
        } }
    }

    fun uploadMsg(msg: ChatMsg) {
        // A null content skips the report completely. Every other field read with !! below must
        // also be set, or the coroutine throws before the request.
        if (msg.content == null) {
            return
        }
        viewModelScope.launch {
            // source_type is 3 for a private chat, 4 for a project chat, and 0 otherwise,
            // including service chats. For example, isService with isPrivate false gives 0 and the
            // "cst/chat/add" endpoint.
            val sourceType = if (isPrivate) 3 else if (isProject) 4 else 0
            val info =
                msg.extra?.let {
                    GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo>() {}.type)
                }
            val map = mapOf(
                "content" to msg.content!!,
                "extra" to msg.extra!!,
                "conversation_type" to msg.conversation_type!!,
                "message_id" to msg.message_id!!,
                "object_name" to (msg.object_name ?: ""),
                "sent_time" to msg.sent_time!!,
                "received_time" to msg.received_time!!,
                "sender_role" to if (AppVm.isDoctor()) "doctor" else "customer",
                "sender_user_id" to msg.sender_user_id!!,
                "target_id" to msg.target_id!!,
                "message_type" to info?.message_type!!,
                "source_type" to sourceType
            )
            // Branch order matters. isService wins over the other flags. A plain group chat posts
            // form params to "chat/add", and a private or project chat posts the map as a JSON
            // body to "chat/common/add".
            when {
                isService -> {
                    "cst/chat/add".http()
                        .params(map)
                        .post<HttpResult<Any>>()
                        .await()
                }
                !isPrivate && !isProject -> {
                    "chat/add".http()
                        .params(map)
                        .post<HttpResult<Any>>()
                        .await()
                }
                else -> {
                    "chat/common/add".http()
                        .postJson<HttpResult<Any>>(map.toJson())
                        .await()
                }
            }
        }
    }

    /**
     * Cancels the upload tasks that are still pending and posts an empty list and a cleared flag,
     * so observers of these live data drop the old chat.
     */
    override fun onCleared() {
        super.onCleared()
        FileUploadManager.getInstance(App.context).clearTask()
        listData.postValueAndSuccess(arrayListOf())
        uploadingData.postValueAndSuccess(false)
    }

    // 项目群开启咨询后的进度：ChatActivity 先置 3，1100 ms 后置 1
    val processLiveData = MutableLiveData<Int>()

    /**
     * Runs the block in viewModelScope, so it is cancelled when the view model is cleared.
     */
    fun start(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(block = block)

    // 日常咨询标题栏的私聊按钮：是否隐藏（仅自己可见），不传参为隐藏
    var groupHidden = false
    fun getGroupHidden(hidden: Boolean = true) {
        groupHidden = hidden
    }

    companion object{
        /**
         * Matches the literal event key that initChatData observes and deleteMessages posts.
         */
        const val ActionReload="ActionReload"
    }
}
