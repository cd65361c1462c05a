// Stand-in for RongCloud's IM client (not served here, and its cloud can't be reached). It keeps the
// device's message store in memory and sends and receives through RongRelay, an in-process relay that a
// run or a test uses to play the other side. Callbacks come on the main thread, as the app expects.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.common.ExecutorFactory;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.HistoryMessageOption;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReceivedProfile;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

public class RongIMClient {

    /**
     * Only three codes are declared here, while the RongCloud client's ErrorCode enum declares
     * many more.
     */
    public enum ErrorCode {
        TOKEN_INCORRECT(1, "token incorrect"),
        NOT_CONNECTED(2, "not connected"),
        MESSAGE_NOT_FOUND(3, "message not found");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {
        /**
         * Only five states exist in this stub. The RongCloud client's enum has more, such as
         * NETWORK_UNAVAILABLE, which nothing here can report.
         */
        enum ConnectionStatus {
            CONNECTED(0), CONNECTING(1), UNCONNECTED(2), KICKED_OFFLINE_BY_OTHER_CLIENT(3), TOKEN_INCORRECT(4);

            private final int value;

            ConnectionStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        void onReceived(Message message, ReceivedProfile profile);
    }

    private static final String TAG = "RongIMClient";
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Object LOCK = new Object();

    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    private static final List<OnReceiveMessageListener> receiveListeners = new ArrayList<>();
    private static ConnectionStatusListener statusListener;
    private static String appKey;

    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private String currentUserId;
    private final List<Message> store = new ArrayList<>();
    private final Set<String> conversations = new LinkedHashSet<>();
    private int nextMessageId = 1;

    static {
        registerMessageType(TextMessage.class);
        registerMessageType(RecallNotificationMessage.class);
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the client afresh, as at a process start: listeners, connection and the in-memory store are
     * dropped (registered message types stay).
     */
    public static void init(Context context, String key) {
        synchronized (LOCK) {
            appKey = key;
            receiveListeners.clear();
            statusListener = null;
            INSTANCE.status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
            INSTANCE.currentUserId = null;
            INSTANCE.store.clear();
            INSTANCE.conversations.clear();
        }
    }

    public static String getAppKey() {
        return appKey;
    }

    /** Received contents with this class's @MessageTag object name are rebuilt with its byte[] constructor. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        synchronized (LOCK) {
            types.put(MessageContent.objectNameOf(type), type);
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void addOnReceiveMessageListener(OnReceiveMessageListener listener) {
        synchronized (LOCK) {
            receiveListeners.add(listener);
        }
    }

    /** Connects as the user the relay reads from the token (RongRelay.userIdFor); an empty token is refused. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        String userId = RongRelay.userIdFor(token);
        if (userId == null) {
            INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            post(() -> callback.onError(ErrorCode.TOKEN_INCORRECT));
            return INSTANCE;
        }
        synchronized (LOCK) {
            INSTANCE.currentUserId = userId;
        }
        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        post(() -> callback.onSuccess(userId));
        // Messages the relay kept while this user was away arrive now.
        RongRelay.attach(INSTANCE);
        return INSTANCE;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        Message message = Message.obtain(targetId, type, content);
        boolean connected;
        synchronized (LOCK) {
            message.setMessageId(nextMessageId++);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSenderUserId(currentUserId);
            message.setSentTime(System.currentTimeMillis());
            message.setSentStatus(Message.SentStatus.SENDING);
            keep(message);
            connected = status == ConnectionStatusListener.ConnectionStatus.CONNECTED;
        }
        post(() -> callback.onAttached(message));
        if (!connected) {
            message.setSentStatus(Message.SentStatus.FAILED);
            post(() -> callback.onError(message, ErrorCode.NOT_CONNECTED));
            return;
        }
        RongRelay.Envelope envelope = RongRelay.accept(type, targetId, currentUserId, message.getObjectName(),
                content.encode(), pushContent, pushData);
        message.setUId(envelope.uid);
        message.setSentTime(envelope.sentTime);
        message.setSentStatus(Message.SentStatus.SENT);
        post(() -> callback.onSuccess(message));
    }

    /** Stores a message as sent by this user without sending it. */
    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        synchronized (LOCK) {
            message.setMessageId(nextMessageId++);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSenderUserId(currentUserId);
            message.setSentTime(sentTime);
            message.setSentStatus(sentStatus);
            store.add(message);
            conversations.add(key(type, targetId));
        }
        post(() -> callback.onSuccess(message));
    }

    /** Up to count messages of the conversation older than oldestMessageId (-1: from the newest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   ResultCallback<List<Message>> callback) {
        List<Message> page = new ArrayList<>();
        synchronized (LOCK) {
            for (int i = store.size() - 1; i >= 0 && page.size() < count; i--) {
                Message m = store.get(i);
                if (inConversation(m, type, targetId) && (oldestMessageId == -1 || m.getMessageId() < oldestMessageId)) {
                    page.add(m);
                }
            }
        }
        post(() -> callback.onSuccess(page));
    }

    /** For RongCoreClient.getMessages: a page by sent time, in the option's order. */
    List<Message> messagesByTime(Conversation.ConversationType type, String targetId, HistoryMessageOption option) {
        List<Message> all = new ArrayList<>();
        synchronized (LOCK) {
            for (Message m : store) {
                if (!inConversation(m, type, targetId)) continue;
                boolean descend = option.getOrder() == HistoryMessageOption.PullOrder.DESCEND;
                long t = option.getDataTime();
                if (descend ? (t == 0 || m.getSentTime() < t) : m.getSentTime() > t) all.add(m);
            }
        }
        Comparator<Message> byTime = (a, b) -> a.getSentTime() != b.getSentTime()
                ? Long.compare(a.getSentTime(), b.getSentTime()) : Integer.compare(a.getMessageId(), b.getMessageId());
        Collections.sort(all, option.getOrder() == HistoryMessageOption.PullOrder.DESCEND ? byTime.reversed() : byTime);
        return new ArrayList<>(all.subList(0, Math.min(option.getCount(), all.size())));
    }

    public void getMessage(int messageId, ResultCallback<Message> callback) {
        Message message = find(messageId);
        if (message == null) post(() -> callback.onError(ErrorCode.MESSAGE_NOT_FOUND));
        else post(() -> callback.onSuccess(message));
    }

    /**
     * The stored message becomes a RecallNotificationMessage (keeping its id, and the recalled text), and
     * the notice goes through the relay so the other side drops it too.
     */
    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        Message stored = find(message.getMessageId());
        if (stored == null) {
            post(() -> callback.onError(ErrorCode.MESSAGE_NOT_FOUND));
            return;
        }
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            post(() -> callback.onError(ErrorCode.NOT_CONNECTED));
            return;
        }
        MessageContent original = stored.getContent();
        RecallNotificationMessage notice =
                new RecallNotificationMessage(currentUserId, System.currentTimeMillis(), stored.getObjectName());
        if (original instanceof TextMessage) notice.setRecallContent(((TextMessage) original).getContent());
        notice.setUserInfo(original.getUserInfo());
        synchronized (LOCK) {
            stored.setContent(notice);
        }
        RongRelay.accept(stored.getConversationType(), stored.getTargetId(), currentUserId, stored.getObjectName(),
                notice.encode(), pushContent, null);
        post(() -> callback.onSuccess(notice));
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            for (int id : messageIds) {
                Message m = find(id);
                if (m != null) store.remove(m);
            }
        }
        post(() -> callback.onSuccess(true));
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            Iterator<Message> it = store.iterator();
            while (it.hasNext()) if (inConversation(it.next(), type, targetId)) it.remove();
        }
        post(() -> callback.onSuccess(true));
    }

    /** Marks every received message of the conversation read. */
    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
                                          ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            for (Message m : store) {
                if (inConversation(m, type, targetId) && m.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    m.setReceivedStatus(new Message.ReceivedStatus(1));
                }
            }
        }
        post(() -> callback.onSuccess(true));
    }

    public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus,
                                         ResultCallback<Boolean> callback) {
        Message message = find(messageId);
        if (message == null) {
            post(() -> callback.onError(ErrorCode.MESSAGE_NOT_FOUND));
            return;
        }
        message.setReceivedStatus(receivedStatus);
        post(() -> callback.onSuccess(true));
    }

    /** Takes the conversation off this client's conversation list; its messages stay. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (LOCK) {
            removed = conversations.remove(key(type, targetId));
        }
        post(() -> callback.onSuccess(removed));
    }

    /** The conversations on this client's list (kept or inserted messages put one there), of the given types. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        List<Conversation> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Conversation.ConversationType type : types) {
                for (String key : conversations) {
                    if (key.startsWith(type + "/")) list.add(new Conversation(key.substring(type.name().length() + 1)));
                }
            }
        }
        post(() -> callback.onSuccess(list));
    }

    /** From the relay: messages for this user, in order. */
    void receive(List<RongRelay.Envelope> batch) {
        List<Message> messages = new ArrayList<>();
        synchronized (LOCK) {
            for (RongRelay.Envelope envelope : batch) {
                MessageContent content = decode(envelope.objectName, envelope.data);
                if (content == null) continue;
                Message m = Message.obtain(envelope.targetId, envelope.conversationType, content);
                m.setMessageId(nextMessageId++);
                m.setMessageDirection(Message.MessageDirection.RECEIVE);
                m.setSenderUserId(envelope.senderUserId);
                m.setSentStatus(Message.SentStatus.RECEIVED);
                m.setSentTime(envelope.sentTime);
                m.setReceivedTime(System.currentTimeMillis());
                m.setUId(envelope.uid);
                keep(m);
                messages.add(m);
            }
        }
        post(() -> {
            List<OnReceiveMessageListener> listeners;
            synchronized (LOCK) {
                listeners = new ArrayList<>(receiveListeners);
            }
            for (int i = 0; i < messages.size(); i++) {
                for (OnReceiveMessageListener l : listeners) {
                    l.onReceived(messages.get(i), new ReceivedProfile(messages.size() - 1 - i));
                }
            }
        });
    }

    /** From the relay: the same user connected elsewhere. */
    void kicked() {
        setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
    }

    static MessageContent decode(String objectName, byte[] data) {
        Class<? extends MessageContent> type;
        synchronized (LOCK) {
            type = types.get(objectName);
        }
        if (type == null) {
            Log.w(TAG, "no registered message type for " + objectName);
            return null;
        }
        try {
            return type.getConstructor(byte[].class).newInstance((Object) data);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(type.getName() + " has no usable byte[] constructor", e);
        }
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        ConnectionStatusListener listener = statusListener;
        if (listener != null) post(() -> listener.onChanged(newStatus));
    }

    /** Keeps a message in the store when its type is persisted (@MessageTag flag bit 1). */
    private void keep(Message message) {
        MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
        if (tag != null && (tag.flag() & MessageTag.PERSISTED) != 0) {
            store.add(message);
            conversations.add(key(message.getConversationType(), message.getTargetId()));
        }
    }

    private Message find(int messageId) {
        synchronized (LOCK) {
            for (Message m : store) if (m.getMessageId() == messageId) return m;
        }
        return null;
    }

    private static boolean inConversation(Message m, Conversation.ConversationType type, String targetId) {
        return m.getConversationType() == type && targetId != null && targetId.equals(m.getTargetId());
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    private static void post(Runnable r) {
        Handler handler = ExecutorFactory.getInstance().getMainHandler();
        handler.post(r);
    }
}
