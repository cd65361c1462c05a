// Stand-in for RongCloud's IM client (not served here): conversation types.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        PRIVATE, GROUP, SYSTEM, PUSH_SERVICE
    }
}
