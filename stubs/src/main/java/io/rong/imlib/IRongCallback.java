// Stand-in for RongCloud's IM client (not served here): the send callback.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {
    interface ISendMessageCallback {
        /** The message is in the local store (SENDING) with its id. */
        void onAttached(Message message);

        /** The relay accepted it: SENT, with the relay's id and time. */
        void onSuccess(Message message);

        /** It could not go (FAILED); the stored message keeps its id. */
        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
