// Stand-in for RongCloud's IM cloud: an in-process relay, not part of the real client. It knows the IM tokens
// (issueToken, or the user id itself as token), takes what the app's client sends,
// and delivers to the app's client what a member, a group or the system sends. A test or a run plays the
// other side with deliver(...) and reads the app's messages with sent().
package io.rong.imlib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public final class RongRelay {

    /** One message on the wire: the content as its encoded bytes under its object name. */
    public static final class Envelope {
        public final Conversation.ConversationType conversationType;
        /** The conversation as the receiver sees it: a group id, or the other user's id for PRIVATE. */
        public final String targetId;
        public final String senderUserId;
        public final String objectName;
        public final byte[] data;
        public final String pushContent;
        public final String pushData;
        public final long sentTime;
        public final String uid;

        Envelope(Conversation.ConversationType conversationType, String targetId, String senderUserId,
                 String objectName, byte[] data, String pushContent, String pushData, long sentTime, String uid) {
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.senderUserId = senderUserId;
            this.objectName = objectName;
            this.data = data;
            this.pushContent = pushContent;
            this.pushData = pushData;
            this.sentTime = sentTime;
            this.uid = uid;
        }

        public String json() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** The content rebuilt from the bytes, as a receiver would (its type must be registered). */
        public MessageContent content() {
            return RongIMClient.decode(objectName, data);
        }
    }

    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<Envelope> sent = new ArrayList<>();
    /** For the app's user while it is not connected. */
    private static final List<Envelope> pending = new ArrayList<>();
    private static RongIMClient client;
    private static long uidSeq;

    private RongRelay() {
    }

    /** A token the client can connect with as userId. */
    public static synchronized String issueToken(String userId) {
        String token = "relay-token-" + userId + "-" + (++uidSeq);
        tokens.put(token, userId);
        return token;
    }

    /**
     * The user a token stands for. A token the relay did not issue is read as the user id itself, so a run's
     * backend data can answer doctor/token/get with the doctor's id; an empty token is refused.
     */
    static synchronized String userIdFor(String token) {
        if (token == null || token.isEmpty()) return null;
        String userId = tokens.get(token);
        return userId != null ? userId : token;
    }

    static void attach(RongIMClient c) {
        List<Envelope> waiting;
        synchronized (RongRelay.class) {
            client = c;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        if (!waiting.isEmpty()) c.receive(waiting);
    }

    /** From the app's client: the relay keeps it for sent() and gives it its id and time. */
    static synchronized Envelope accept(Conversation.ConversationType type, String targetId, String senderUserId,
                                        String objectName, byte[] data, String pushContent, String pushData) {
        Envelope envelope = new Envelope(type, targetId, senderUserId, objectName, data, pushContent, pushData,
                System.currentTimeMillis(), "relay-" + (++uidSeq));
        sent.add(envelope);
        return envelope;
    }

    /** Everything the app's client sent (and recalled), oldest first. */
    public static synchronized List<Envelope> sent() {
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }

    /** Sends content to the app's user, from senderUserId, in the conversation targetId (receiver's view). */
    public static void deliver(Conversation.ConversationType type, String targetId, String senderUserId,
                               MessageContent content) {
        deliver(type, targetId, senderUserId, MessageContent.objectNameOf(content.getClass()), content.encode());
    }

    /** The same with the content given as the JSON the server sends under objectName. */
    public static void deliver(Conversation.ConversationType type, String targetId, String senderUserId,
                               String objectName, String json) {
        deliver(type, targetId, senderUserId, objectName, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void deliver(Conversation.ConversationType type, String targetId, String senderUserId,
                                String objectName, byte[] data) {
        RongIMClient target;
        Envelope envelope;
        synchronized (RongRelay.class) {
            envelope = new Envelope(type, targetId, senderUserId, objectName, data, null, null,
                    System.currentTimeMillis(), "relay-" + (++uidSeq));
            target = client;
            if (target == null) pending.add(envelope);
        }
        if (target != null) target.receive(Collections.singletonList(envelope));
    }

    /** The app's user logged in on another device: its client is put offline. */
    public static void kick() {
        RongIMClient target;
        synchronized (RongRelay.class) {
            target = client;
            client = null;
        }
        if (target != null) target.kicked();
    }

    /** Forgets tokens, sent and pending messages (between tests). */
    public static synchronized void reset() {
        tokens.clear();
        sent.clear();
        pending.clear();
        client = null;
    }
}
