// Stand-in for RongCloud's IM client (not served here): the page asked of RongCoreClient.getMessages.
package io.rong.imlib.model;

public class HistoryMessageOption {
    public enum PullOrder {
        /** Older than dataTime, newest first. */
        DESCEND,
        /** Newer than dataTime, oldest first. */
        ASCEND
    }

    private int count = 20;
    /** Sent time to page from; 0 means from the newest message. */
    private long dataTime;
    private PullOrder order = PullOrder.DESCEND;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getDataTime() {
        return dataTime;
    }

    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    public PullOrder getOrder() {
        return order;
    }

    public void setOrder(PullOrder order) {
        this.order = order;
    }
}
