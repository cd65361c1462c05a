// Stand-in for RongCloud's IM client (not served here): what the client tells a receiver beside the message.
package io.rong.imlib.model;

public class ReceivedProfile {
    /** Messages of the same delivery still to come after this one (offline messages arrive in one batch). */
    private final int left;

    public ReceivedProfile(int left) {
        this.left = left;
    }

    public int getLeft() {
        return left;
    }
}
