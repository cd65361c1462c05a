/*
 * Receives WeChat SDK callbacks and finishes after handling each one. onCreate and onNewIntent
 * pass the intent to IWXAPI.handleIntent, which calls back onReq or onResp on this activity. A
 * successful SendAuth response broadcasts its auth code on the "WechatRegister" LiveEventBus
 * channel, and other responses may show a toast. A show-message request reads the message's
 * messageExt: empty text opens login or the main screen depending on the stored token, and type-1
 * JSON opens a room introduction.
 */
package com.garvefen.healthdoctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.common.bean.RoomNativeBean;
import com.garvefen.common.bean.WebNativeBean;
import com.garvefen.common.data.SpHelper;
import com.garvefen.healthdoctor.act.LoginActivity;
import com.garvefen.healthdoctor.act.MainActivityII;
import com.garvefen.roommeet.call.activity.RoomIntroduceActivity;
import com.garvefen.roommeet.call.fragment.MeetIntroduceFragment;

import java.util.List;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private final static String TAG = "WXEntryActivity";
    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID"
                , true);
        try {
            Intent intent = getIntent();
            // Any exception while handling the launch intent is only logged, and the activity is
            // not finished here.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newer intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                // The cast relies on the show-message command type matching the
                // ShowMessageFromWX.Req class.
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
        // Each request closes the activity, including unknown types.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ToastUtils.showShort("发送被拒绝");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_OK:
                // Only an auth response carries a code; other successful responses just close the
                // activity.
                if (resp instanceof SendAuth.Resp) {
                    String code = ((SendAuth.Resp) resp).code;
                    LiveEventBus.get("WechatRegister").broadcast(code);
                }
                break;
            default:
                // Any error code not listed above gets a generic toast.
                ToastUtils.showShort("发送返回");
                break;
        }
        finish();
    }

    private void goToGetMsg() {
        finish();
    }

    /**
     * 微信消息跳转
     */
    private void goToShowMsg(ShowMessageFromWX.Req req) {
        Log.e(TAG, "==============goToShowMsg 111: ");
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            if (req instanceof ShowMessageFromWX.Req) {
                // messageExt is the extra text attached to the WeChat message and is read here as
                // WebNativeBean JSON.
                String info = req.message.messageExt;
                Log.e(TAG, "==============goToShowMsg 222: " + info);
                try {
                    if (!TextUtils.isEmpty(info)) {
                        goDiscover(info);
                    } else {
                        // An empty stored token means no login, so the login screen opens instead
                        // of the main activity.
                        if (TextUtils.isEmpty(SpHelper.INSTANCE.getToken())) {
                            startActivity(new Intent(this, LoginActivity.class));
                        } else {
                            Intent intent = new Intent(this, MainActivityII.class);
                            startActivity(intent);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        finish();
    }

    private void goDiscover(String info) {
        //判断首页是否启动
        List<String> list = ActivityUtils.getMainActivities();
        boolean isHome = false;
        // isHome becomes true only when a name returned by ActivityUtils.getMainActivities equals
        // MainActivityII's fully qualified name.
        for (int i = 0; i < list.size(); i++) {
            String activityName = list.get(i);
            Log.e(TAG, "==============goToShowMsg 444: " + activityName);
            if (TextUtils.equals("com.garvefen.healthdoctor.act.MainActivityII", activityName)) {
                isHome = true;
            }
        }
        Log.e(TAG, "==============goToShowMsg 555: " + isHome);
        WebNativeBean bean = GsonUtils.fromJson(info, WebNativeBean.class);
        // Only type 1, a room link, is acted on; other types open nothing.
        switch (bean.getType()) {
            case 1:
                // pageparams is itself a JSON string, parsed again to get the room id.
                RoomNativeBean nativeBean = GsonUtils.fromJson(bean.getPageparams(), RoomNativeBean.class);
                if (isHome) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("roomId", nativeBean.getRoomId());
                    // Opens MeetIntroduceFragment inside RoomIntroduceActivity with the roomId
                    // argument.
                    Intent intent = QMUIFragmentActivity.intentOf(this,
                            RoomIntroduceActivity.class, MeetIntroduceFragment.class, bundle);
                    startActivity(intent);
                } else {
                    if (TextUtils.isEmpty(SpHelper.INSTANCE.getToken())) {
                        startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
                    } else {
                        // The whole info string is appended as the roomInfo query value of a
                        // custom-scheme URI, which MainActivityII receives as intent data.
                        String appPath = "cxhealth://com.healthmgr.app/doctorOpen?roomInfo=" + info;
                        Intent intent = new Intent(WXEntryActivity.this, MainActivityII.class);
                        intent.setData(Uri.parse(appPath));
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }

    }
}
