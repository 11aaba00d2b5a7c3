/*
 * Runs every RTCM command on one background looper thread. Public methods pack their arguments
 * into a Message tagged with a Constant code, and the handler callback forwards it to a
 * RtcmServiceManager. That manager is created when an INITED message is handled and cleared after
 * CLOSE, so init must come first; any other message handled while no manager exists is dropped
 * with a printed stack trace. The two getters read the current manager on the caller's thread and
 * share it with the looper thread through mLock. Bad arguments are reported by printing an
 * exception's stack trace and returning rather than throwing.
 */
package com.qx.wz.dj.rtcm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public final class QxRtcmManger {

    private static volatile QxRtcmManger sManager;
    private final String TAG = "QxRtcmManger";
    RtcmServiceManager mServiceManager;
    private Looper mLooper;
    private Handler mHandler;
    /**
     * Guards mServiceManager, which the looper thread writes and caller threads read through
     * getServiceManager.
     */
    private Object mLock = new Object();
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Only INITED creates the manager, and an existing one is kept, so a second init
            // reuses it and only forwards the new options.
            if (msg.what == Constant.INITED) {
                synchronized (mLock) {
                    if (mServiceManager == null) {
                        mServiceManager = new RtcmServiceManager(mLooper);
                    }
                }
            }
            // Every message is forwarded, INITED included, so a newly created manager receives the
            // options right after it is built.
            sendMessageToService(msg.what, msg.obj);
            // CLOSE is forwarded before the manager is cleared. close() discards every still-queued
            // message before posting CLOSE, so commands issued just before close are lost and init
            // is needed again. The thread keeps running.
            if (msg.what == Constant.CLOSE) {
                synchronized (mLock) {
                    mServiceManager = null;
                }
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing for this plain Handler.
            return false;
        }
    };

    private QxRtcmManger() {
        // The thread must be started before getLooper, which waits until the looper exists.
        HandlerThread thread = new HandlerThread("qx-rtcm");
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper, mCallback);
        BLog.d(TAG, "structure");
    }

    public static QxRtcmManger getIntance() {

        if (sManager == null) {
            synchronized (QxRtcmManger.class) {
                if (sManager == null) {
                    sManager = new QxRtcmManger();
                }
            }
        }

        return sManager;
    }

    public void init(Options option) {

        // A null option is reported and ignored, so no INITED message is posted and later commands
        // find no manager.
        if (option == null) {
            new NullPointerException("option is null").printStackTrace();
            return;
        }
        BLog.d(TAG, "init option:" + option.toString());
        sendMessage(Constant.INITED, option);
    }

    public void requestUpdates(QxRtcmListener listener) {
        requestUpdates(listener, null);
    }

    public void requestUpdates(QxRtcmListener listener, Looper looper) {

        BLog.d(TAG, "requestUpdates");
        // A null listener is still posted, as a null payload; a real one is wrapped together with
        // the looper its callbacks should use.
        sendMessage(Constant.REQUESTUPDATESED, listener != null ? new
                RtcmListenerWrapper(listener, Utils.getCurLooperOrMain(looper)) : null);
    }

    public void removeUpdates(QxRtcmListener listener) {

        BLog.d(TAG, "removeUpdates");
        // Unlike requestUpdates, the bare listener is posted here, not a wrapper.
        sendMessage(Constant.REMOVEUPDATESED, listener);
    }

    public void close() {
        BLog.d(TAG, "close");
        mHandler.removeCallbacksAndMessages(null);
        sendMessage(Constant.CLOSE, null);
    }

    public void sendGga(String gga) {
        if (gga == null) {
            new NullPointerException("gga is null").printStackTrace();
            return;
        }
        sendMessage(Constant.SENDGGA, gga);
    }

    public void activeAccount(QxActiveAccountListener listener, String userkey, String config) {
        activeAccount(listener, userkey, config, null);
    }

    public void activeAccount(QxActiveAccountListener listener, String userkey, String config, Looper looper) {

        if (listener == null) {
            new NullPointerException("listener is null").printStackTrace();
            return;
        }
        if (userkey == null) {
            new NullPointerException("deviceId is null").printStackTrace();
            return;
        }
        if (config == null) {
            new NullPointerException("deviceType is null").printStackTrace();
            return;
        }
        ActiveListenerWrapper activeListenerWrapper = new ActiveListenerWrapper(listener, userkey, config, Utils.getCurLooperOrMain(looper));
        BLog.d(TAG, "activeAccount:" + activeListenerWrapper.toString());
        sendMessage(Constant.ACTIVEACCOUNT, activeListenerWrapper);
    }

    /**
     * Runs on the caller's thread. Because init only posts a message, calling this right after
     * init can return null until the looper thread has handled INITED. It also returns null after
     * CLOSE.
     */
    public QxCoordSysRsp getCoordinateSystem() {
        QxCoordSysRsp coordList = null;
        RtcmServiceManager serviceManager = getServiceManager();
        if (serviceManager != null) {
            coordList = serviceManager.getCoordList();
        }
        BLog.d(TAG, "getCoordinateSystem");
        return coordList;
    }

    public void setCoordinateSystem(int index) {

        BLog.d(TAG, "setCoordinateSystem:" + index);
        // The int is boxed into an Integer so it can travel as the message object.
        sendMessage(Constant.SETCOORD, index);
    }

    public QxAccount getQxAccount() {
        QxAccount account = null;
        RtcmServiceManager serviceManager = getServiceManager();
        if (serviceManager != null) {
            account = serviceManager.getAccount();
        }
        BLog.d(TAG, "getQxAccount:" + (account == null ? "" : account.toString()));
        return account;
    }

    public void resetDsk(Options options) {
        if (options == null) {
            new NullPointerException("option is null").printStackTrace();
            return;
        }
        BLog.d(TAG, "resetDsk option:" + options.toString());
        sendMessage(Constant.RESETDSK, options);
    }

    public void queryPlan(QxRtcmPlanQueryListener planQueryListener) {
        queryPlan(planQueryListener, null);
    }

    public void queryPlan(QxRtcmPlanQueryListener planQueryListener, Looper looper) {
        if (planQueryListener == null) {
            new NullPointerException("listener is null").printStackTrace();
            return;
        }

        PlanQueryListenerWrapper planListenerWrapper = new PlanQueryListenerWrapper(planQueryListener, Utils.getCurLooperOrMain(looper));
        BLog.d(TAG, "queryPlan:" + planListenerWrapper.toString());
        sendMessage(Constant.QUERYPLAN, planListenerWrapper);
    }

    public void rtcmResume() {
        BLog.d(TAG, "rtcmResume");
        sendMessage(Constant.RTCMRESUME, null);
    }

    /**
     * Pending messages with the same code are removed first, so only the newest of each kind
     * survives. For example, two sendGga calls made before the looper runs deliver just the second
     * string.
     */
    private void sendMessage(int msgCode, Object obj) {
        mHandler.removeMessages(msgCode);
        Message.obtain(mHandler, msgCode, obj).sendToTarget();
    }

    private void sendMessageToService(int msgCode, Object obj) {
        RtcmServiceManager serviceManager = getServiceManager();
        if (serviceManager != null) {
            serviceManager.recieveMessage(msgCode, obj);
        } else {
            new RuntimeException("must call init function first").printStackTrace();
        }
    }

    /**
     * Copies the field under the lock so the caller keeps one reference to work with even if CLOSE
     * clears the field meanwhile.
     */
    private RtcmServiceManager getServiceManager() {
        RtcmServiceManager serviceManager;
        synchronized (mLock) {
            serviceManager = mServiceManager;
        }
        return serviceManager;
    }


}
