/*
 * Tracks whether the device has network connectivity and passes each change on to registered
 * callbacks. It is a process-wide singleton: init must be given a Context before getIntance is
 * called, or getIntance throws. Registering the first callback also registers a connectivity
 * broadcast receiver and starts a background handler thread. Each broadcast caches the status and
 * posts it to that thread, which calls the callbacks in list order. isNetworkAvailable returns the
 * cached value once a broadcast has arrived and otherwise asks ConnectivityManager directly;
 * removing the last callback calls close, which tears both down.
 */
package com.qx.wz.util.internal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkManager {
    private  static Context mContext;
    private static volatile NetworkManager sManager;
    public static void init(Context context){
        mContext = context.getApplicationContext();
    }
    /**
     * Double-checked locking on the volatile sManager means concurrent first calls create only one
     * instance.
     */
    public static NetworkManager getIntance(){
        if(mContext == null){
            throw new NullPointerException("please call init function");
        }
        if(sManager == null){
            synchronized (NetworkManager.class){
                if(sManager == null){
                    sManager = new NetworkManager();
                }
            }
        }
        return sManager;
    }
    NetworkManager(){
        mNetworkFlag = INIT;
        // A synchronized list lets callers add and remove callbacks while the handler thread
        // iterates, with each call taking the lock on its own.
        mCallBacks = Collections.synchronizedList(new ArrayList<NetworkChangedCallback>());
    }
    List<NetworkChangedCallback> mCallBacks;
    Handler mHandler;
    public void registerCallback(NetworkChangedCallback callback){
        if(callback == null){
            return;
        }
        // Repeated registrations share one receiver and one handler thread; the list accepts the
        // same callback twice, and such a callback is then notified twice per change.
        if(!mRsnb){
            registerSnb();
        }
        initHandler();
        mCallBacks.add(callback);
    }

    public void unregisterCallback(NetworkChangedCallback callback){
        if(callback == null){
            return;
        }
        mCallBacks.remove(callback);
        // Once the list is empty, close stops the receiver and the thread, and a later
        // registerCallback starts fresh ones.
        if(mCallBacks.size() == 0){
            close();
        }
    }
    private void initHandler(){
        if(mHandler != null){
            return;
        }
        HandlerThread thread = new HandlerThread("networkListener");
        thread.start();
        mHandler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // msg.obj is the Boolean posted by the receiver; an exception thrown by any
                    // callback ends the loop, so later callbacks miss that change.
                    boolean isNetConnect = (boolean) msg.obj;
                    for(int c=0;c<mCallBacks.size();c++){
                        mCallBacks.get(c).onNetworkChanged(isNetConnect);
                    }
                }catch (Exception ex){

                }
            }
        };
    }
    private void closeHandler(){
        if(mHandler != null){
            // quit drops any pending messages, and nulling mHandler lets initHandler build a new
            // thread next time.
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }
    public void close(){
        // Leaving the RECIEVERSYSTEMBC state makes isNetworkAvailable query the system again,
        // because the cached status is no longer updated.
        mNetworkFlag = UNRECIEVERSYSTEMBC;
        unregisterSnb();
        closeHandler();
        mNetworkStatus = false;
    }
    /**
     * mNetworkFlag goes from INIT to RECIEVERSYSTEMBC on the first broadcast and to
     * UNRECIEVERSYSTEMBC on close.
     */
    final int INIT = 0;
    final int RECIEVERSYSTEMBC = 1;
    final int UNRECIEVERSYSTEMBC = 2;
    volatile boolean mRsnb;
    int mNetworkFlag = INIT;
    private void registerSnb(){
        mRsnb = true;
        IntentFilter mFilter=new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(myNetReceiver, mFilter);
    }

    private void unregisterSnb(){
        // The guard avoids unregistering a receiver that is not registered, which Android rejects
        // with IllegalArgumentException.
        if(!mRsnb){
            return;
        }
        mRsnb = false;
        mContext.unregisterReceiver(myNetReceiver);
    }

    boolean mNetworkStatus;
    BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context == null || intent == null){
                return;
            }
            try {
                // The flag is set before the intent is parsed, so a broadcast whose handling
                // throws still switches isNetworkAvailable to the older cached value.
                mNetworkFlag = RECIEVERSYSTEMBC;
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                    // This path checks isAvailable, while isAllNetworkAvailable requires
                    // isConnected and the CONNECTED state, so the two can disagree about the same
                    // network.
                    boolean isNetConnect = netInfo != null && netInfo.isAvailable();
                    mNetworkStatus = isNetConnect;
                    // The status is cached in every case, but a message is posted only when there
                    // is a listener and a live handler.
                    if(mCallBacks.size() > 0 && mHandler != null){
                        Message message = Message.obtain();
                        message.obj = isNetConnect;
                        mHandler.sendMessage(message);
                    }
                }
            }catch (Exception ex){

            }
        }
    };
    public boolean isNetworkAvailable(){
        if(mNetworkFlag != RECIEVERSYSTEMBC){//取网络状态从系统
            return isAllNetworkAvailable();
        }else{//取网络状态从系统广播
            return mNetworkStatus;
        }
    }
    private boolean isAllNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED){
                    return true;
                }
            }
        }
        return false;
    }
}
