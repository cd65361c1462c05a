// Stand-in for RongCloud's IM client (not served here): conversation types, and a conversation of the list.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        PRIVATE, GROUP, SYSTEM, PUSH_SERVICE
    }

    private final String targetId;

    public Conversation(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
