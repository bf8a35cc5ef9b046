/*
 * Shares one NTRIP connection among many RTCM listeners. The first requestRtcmUpdate fetches an
 * account from the platform service, unless third-party credentials are switched on, and writes it
 * into the shared WzNtripSetting. It then creates and starts an NtripAlgorithm that calls back
 * into this object. Data and status callbacks fan out to every registered listener, and removing
 * the last listener or calling close stops the algorithm. The mutating entry points lock this
 * instance, while sendGGA reads the algorithm field without the lock.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;

import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.exception.WzException;
import com.qx.wz.ntrip.NtripAlgorithm;
import com.qx.wz.ntrip.NtripChangedCallback;
import com.qx.wz.ntrip.NtripSnippet;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.NtripAccount;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.sdk.magicbox.ServerResultChecker;
import com.qx.wz.sdk.magicbox.WzMagicBoxCode;
import com.qx.wz.sdk.magicbox.WzRtcmAccount;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 千寻RTCM接口实现：获取NTRIP账号，启动一个NtripAlgorithm，将RTCM数据和状态分发给所有listener
 */
public class WzRtcmManagerImpl implements WzRtcmManager, NtripChangedCallback {

    private static final String TAG = "WzRtcmManagerImpl";

    private final Context mContext;
    private final String mAppKey;
    private final String mAppSecret;
    private final String mDeviceId;
    private final String mDeviceType;
    /**
     * The caller's object, mutated here: fetched credentials are written into it before start, and
     * getRtcmAccount reads them back.
     */
    private final WzNtripSetting mNtripSetting;

    /**
     * Copy-on-write, so the callback loops can iterate while requestRtcmUpdate or removeUpdate
     * change the list from another thread.
     */
    private final List<WzRtcmChangedCallback> mListeners = new CopyOnWriteArrayList<WzRtcmChangedCallback>();
    /**
     * Non-null means a connection is running. It is the guard that makes the account fetch and the
     * start happen once.
     */
    private NtripAlgorithm mNtripAlgorithm;
    private NtripAccount mNtripAccount;
    /**
     * Stays null on the third-party path and until a fetch succeeds, so log() does nothing until
     * then.
     */
    private CloudLogUploader mCloudLogUploader;

    public WzRtcmManagerImpl(Context context, String appKey, String appSecret, String deviceId, String deviceType,
                             WzNtripSetting ntripSetting) {
        // Only the application context is kept, so an Activity passed in is not held.
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        mAppSecret = appSecret;
        mDeviceId = deviceId;
        mDeviceType = deviceType;
        mNtripSetting = ntripSetting;
    }

    @Override
    public synchronized void requestRtcmUpdate(WzRtcmChangedCallback rtcmListener, double latitude, double longitude,
                                               Map<String, String> config) throws Exception {
        if (rtcmListener == null) {
            log(RtcmCodeEnum.NTRIP_ALGORITHM_RTCMLISTENER_NULL);
            throw new WzException(RtcmCodeEnum.NTRIP_ALGORITHM_RTCMLISTENER_NULL.getCode(),
                    RtcmCodeEnum.NTRIP_ALGORITHM_RTCMLISTENER_NULL.getMeaning());
        }
        // A listener registered twice is stored once, so a single removeUpdate removes it.
        if (!mListeners.contains(rtcmListener)) {
            mListeners.add(rtcmListener);
        }
        // Already running: the new listener simply joins the existing stream, and the latitude and
        // longitude passed now are not used.
        if (mNtripAlgorithm != null) {
            return;
        }
        // 未配置第三方账号时使用千寻账号
        if (!mNtripSetting.isStartThirdSetting()) {
            try {
                // Requests an account for this device id and type over REST, using the app key and
                // secret.
                NtripAccountResult result = PopApiServiceFactory.getInstance(Protocol.REST, mAppKey, mAppSecret,
                        mDeviceId, mContext).getSdkService().acquireAccount(mDeviceId, mDeviceType);
                // A WzException from the request or from this check goes to the catch below. The
                // result's data is read only after this point.
                ServerResultChecker.checkResult(result);
                mNtripAccount = result.getData();
                // The fetched name, password and id overwrite whatever the setting held.
                mNtripSetting.setUser(mNtripAccount.getName());
                mNtripSetting.setPassword(mNtripAccount.getPassword());
                mNtripSetting.setNtripUserId(mNtripAccount.getId());
                // Cloud logging starts here, so the NTRIP_GET_NTRIP_USER entry two lines down is
                // the first one that can be sent.
                mCloudLogUploader = new CloudLogUploader(mNtripAccount.getId(), mAppKey, mAppSecret, mContext);
                // The listener added above already receives this status.
                notifyStatus(WzRtcmCodeMeaning.APPKEYIDENTIFYSUCCESS);
                log(RtcmCodeEnum.NTRIP_GET_NTRIP_USER);
            } catch (WzException e) {
                Ulog.e(TAG, "acquireAccount", e);
                // A user-limit code reports NTRIPMAXUSER; any other code reports
                // APPKEYIDENTIFYFAIL. mNtripAlgorithm stays null, so the next request tries the
                // fetch again, and the listener stays registered.
                notifyStatus(e.getCode() == WzMagicBoxCode.QXWZ_STATUS_NTRIP_USER_MAX
                        ? WzRtcmCodeMeaning.NTRIPMAXUSER : WzRtcmCodeMeaning.APPKEYIDENTIFYFAIL);
                throw e;
            }
        }
        // Both the account path and the third-party path arrive here. The callback is set before
        // start so that events from the running algorithm reach this object.
        mNtripAlgorithm = new NtripAlgorithm(mContext, mNtripSetting, latitude, longitude);
        mNtripAlgorithm.setChangedCallback(this);
        mNtripAlgorithm.start();
        log(RtcmCodeEnum.NTRIP_START);
    }

    @Override
    public void sendGGA(String gga) throws Exception {
        // Copied to a local because this method takes no lock: stopNtrip may null the field at the
        // same time, and the local keeps the check and the call on the same object. A GGA sent
        // before start or after stop is dropped.
        NtripAlgorithm algorithm = mNtripAlgorithm;
        if (algorithm != null) {
            algorithm.sendGGA(gga);
        }
    }

    @Override
    public synchronized void removeUpdate(WzRtcmChangedCallback rtcmListener) throws Exception {
        // The stop happens whenever the list ends up empty, even when the removed listener had
        // never been registered.
        mListeners.remove(rtcmListener);
        if (mListeners.isEmpty()) {
            stopNtrip();
        }
    }

    @Override
    public WzRtcmAccount getRtcmAccount() {
        // Built fresh on each call from the current setting, so the user name and password are
        // either the fetched ones or the third-party ones. The expire time is set only when an
        // account was fetched.
        WzRtcmAccount account = new WzRtcmAccount();
        account.setAppKey(mAppKey);
        account.setDeviceId(mDeviceId);
        account.setDeviceType(mDeviceType);
        account.setNtripUserName(mNtripSetting.getUser());
        account.setNtripPassword(mNtripSetting.getPassword());
        if (mNtripAccount != null) {
            account.setExpireTime(mNtripAccount.getExpireTime());
        }
        return account;
    }

    @Override
    public synchronized void close() {
        // Listeners are cleared first, so none of them hears anything while the connection stops.
        mListeners.clear();
        try {
            // A failing stop is only logged, so close itself never throws.
            stopNtrip();
        } catch (WzException e) {
            Ulog.e(TAG, "close", e);
        }
        // The uploader is still present, so the close is logged whenever an account had been
        // fetched.
        log(RtcmCodeEnum.NTRIP_CLOSE);
    }

    private void stopNtrip() throws WzException {
        if (mNtripAlgorithm != null) {
            NtripAlgorithm algorithm = mNtripAlgorithm;
            // The field is cleared before stop(), so if stop throws the manager still counts as
            // stopped and the next request builds a new algorithm.
            mNtripAlgorithm = null;
            algorithm.stop();
        }
    }

    private void notifyStatus(int code) {
        for (WzRtcmChangedCallback listener : mListeners) {
            // Each listener gets the numeric code together with its text from WzRtcmCodeMeaning.
            listener.onStatusChanged(code, WzRtcmCodeMeaning.getCodeMeaning(code));
        }
    }

    private void log(RtcmCodeEnum code) {
        if (mCloudLogUploader != null) {
            // The numeric code is sent as a string, and the last field is always empty.
            mCloudLogUploader.addLog(mDeviceId, code.getLogLevel().name(), code.getMeaning(), code.getCode() + "", "");
        }
    }

    @Override
    public void onRtcmDatachanged(NtripSnippet rtcmSnippet) {
        for (WzRtcmChangedCallback listener : mListeners) {
            // Every listener receives the same snippet object.
            listener.onRtcmDatachanged(rtcmSnippet);
        }
    }

    @Override
    public void onErrorChanged(String sourcename, WzException exception) {
        // Errors are only logged; listeners hear nothing of them.
        Ulog.e(TAG, sourcename, exception);
    }

    @Override
    public void onStatusChanged(int status, String sourcetable) {
        // Only three algorithm statuses are passed on: ICY 200 OK becomes CONNECTEDNTRIP, the
        // final close becomes DISCONNECTEDNTRIP and unauthorized becomes NTRIPUSERNOEXIST. Every
        // other status is dropped.
        if (status == CloudLogCode.NTRIP_ICY_200_OK.getCode()) {
            notifyStatus(WzRtcmCodeMeaning.CONNECTEDNTRIP);
        } else if (status == CloudLogCode.NTRIP_FINILLY_CLOSE.getCode()) {
            notifyStatus(WzRtcmCodeMeaning.DISCONNECTEDNTRIP);
        } else if (status == CloudLogCode.NTRIP_UNAUTHORIZED.getCode()) {
            notifyStatus(WzRtcmCodeMeaning.NTRIPUSERNOEXIST);
        }
    }

    @Override
    public void getGGA(String gga) {
    }
}
