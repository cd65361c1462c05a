// Stand-in for RongCloud's IM client (not served here): the paged history query, over RongIMClient's store.
package io.rong.imlib;

import java.util.List;

import io.rong.imlib.common.ExecutorFactory;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.HistoryMessageOption;
import io.rong.imlib.model.Message;

public class RongCoreClient {
    public interface GetMessagesCallback {
        void onComplete(List<Message> messages, RongIMClient.ErrorCode errorCode);
    }

    private static final RongCoreClient INSTANCE = new RongCoreClient();

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    /** option.count messages before (DESCEND, newest first) or after (ASCEND) option.dataTime. */
    public void getMessages(Conversation.ConversationType type, String targetId, HistoryMessageOption option,
                            GetMessagesCallback callback) {
        List<Message> page = RongIMClient.getInstance().messagesByTime(type, targetId, option);
        ExecutorFactory.getInstance().getMainHandler().post(() -> callback.onComplete(page, null));
    }
}
