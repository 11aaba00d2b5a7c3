/*
 * Funnels RTCM service commands and native callbacks through one Handler built on the given
 * Looper. Callers post integer codes through recieveMessage, and the callback dispatches them to
 * init, requestUpdates, removeUpdates, close and the other operations. The Ndk callbacks that this
 * class implements repost their results as codes 7, 8, 9 and 15, so listener notices run on the
 * same thread and in the same queue as the commands. mStatus sets the order of calls: init sets 1,
 * requestUpdates sets 2 and starts Ndk, removing the last listener sets 3 and stops it, and close
 * sets 4 and cleans up.
 */
package com.qx.wz.dj.rtcm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcmServiceManager implements QxRtcmListener,
        QxActiveAccountListener, QxRtcmPlanQueryListener {

    private final String TAG = "RtcmServiceManager";
    private final long DEBUGWARNING = 10 * 60 * 1000;
    private Handler mHandler;
    // 1: inited, 2: requesting updates, 3: no listener left, 4: closed
    private int mStatus;
    /**
     * Keyed by the caller's own listener, so registering the same listener again replaces its
     * wrapper instead of adding a second entry.
     */
    private Map<QxRtcmListener, RtcmListenerWrapper> mRtcmListenerMap;
    /**
     * Set by resetDsk. Its RTCM wrapper gets every status and data notice in addition to the
     * wrappers in mRtcmListenerMap.
     */
    private Options mOptions;
    private Map<QxActiveAccountListener, ActiveListenerWrapper> mActiveListenerMap;
    private Map<QxRtcmPlanQueryListener, PlanQueryListenerWrapper> mPlanQueryListenerMap;

    /**
     * Registers this manager as all three Ndk listeners, so native results come back through the
     * on* methods below.
     */
    public RtcmServiceManager(Looper looper) {
        mHandler = new Handler(looper,mCallback);
        mRtcmListenerMap = new HashMap<>();
        mActiveListenerMap = new HashMap<>();
        mPlanQueryListenerMap = new HashMap<>();
        Ndk.getInstance().setActiveListener(this);
        Ndk.getInstance().setRtcmListener(this);
        Ndk.getInstance().setPlanQueryListener(this);
    }

    /**
     * The what codes are the ones dispatched in mCallback, and obj is cast to the type that each
     * code expects.
     */
    public void recieveMessage(int what, Object obj) {
        Message.obtain(mHandler, what, obj).sendToTarget();
    }


    public void init(Options options) {
        // Only a repeat of state 1 is refused, so init runs again after close (4) or from states 2
        // and 3.
        if (mStatus == 1) {
            new RuntimeException("already inited").printStackTrace();
            return;
        }
        mStatus = 1;
        // If Ndk reports load errors, resetDsk is skipped and mOptions stays null, but the status
        // is still 1.
        if (isSoLoadNormal()) {
            resetDsk(options);
            Ndk.getInstance().init(false);
        }
    }

    public void requestUpdates(Object obj) {
        // Accepts states 1 to 3 only, which means before init (0) or after close (4) nothing is
        // registered.
        if (mStatus < 1 || mStatus > 3) {
            new RuntimeException("requestUpdates fail, must call init " +
                    "function first").printStackTrace();
            return;
        }
        if (obj instanceof RtcmListenerWrapper) {
            RtcmListenerWrapper rtcmListener = (RtcmListenerWrapper) obj;
            // The size check runs before put, so with 20 entries one more is still added and the
            // map can reach 21.
            if (rtcmListener != null && mRtcmListenerMap.size() <= 20) {
                mRtcmListenerMap.put(rtcmListener.getListener(), rtcmListener);
            }
        }
        BLog.d(TAG, "mRtcmListenerMap size:" + mRtcmListenerMap.size());
        // Once updates are running, each further request only adds its listener and does not
        // restart Ndk.
        if (mStatus == 2) {
            return;
        }
        mStatus = 2;
        printDebugWarning();
        // Still starts Ndk after posting the -1 status, so listeners learn of the load failure
        // through the normal status path.
        soFail2Notice();
        Ndk.getInstance().start();
    }

    /**
     * Acts only in state 2. In other states the call is ignored and the map is kept.
     */
    public void removeUpdates(Object obj) {
        if (mStatus == 2) {
            if (obj instanceof QxRtcmListener) {
                QxRtcmListener wrapper = (QxRtcmListener) obj;
                RtcmListenerWrapper rtcmListenerWrapper = mRtcmListenerMap.remove(wrapper);
                // A listener that was never registered leaves state and Ndk untouched.
                if (rtcmListenerWrapper == null) {
                    return;
                }
            } else {
                // Any argument that is not a QxRtcmListener, including null from close, drops
                // every listener.
                mRtcmListenerMap.clear();
            }
            // Ndk is stopped only when the map becomes empty, so other registered listeners keep
            // receiving data.
            if (mRtcmListenerMap.size() == 0) {
                mStatus = 3;
                Ndk.getInstance().stop();
            }
        }
    }

    public void close() {
        if (mStatus != 4) {
            // In state 2, removeUpdates(null) clears the map and stops Ndk before cleanup. In
            // other states that call does nothing.
            if (mStatus != 3) {
                removeUpdates(null);
            }
            mStatus = 4;
            mRtcmListenerMap.clear();
            mActiveListenerMap.clear();
            mPlanQueryListenerMap.clear();
            mOptions = null;
            Ndk.getInstance().cleanup();
        }
    }

    public void sendGga(String gga) {
        if (mStatus == 2) {
            Ndk.getInstance().sendGga(gga);
        }
    }

    public void activeAccount(ActiveListenerWrapper wrapper) {
        // Checks the size before put, so up to 6 activation listeners can be held. Later requests
        // are dropped without calling Ndk.
        if (mActiveListenerMap.size() > 5) {
            return;
        }
        mActiveListenerMap.put(wrapper.getListener(), wrapper);
        Ndk.getInstance().activeAccount(wrapper.getDeviceId(), wrapper.getDeviceType());
    }

    private void planQuery(PlanQueryListenerWrapper wrapper) {
        // The same pattern caps plan query listeners at 21. A dropped request never reaches
        // Ndk.planQuery.
        if (mPlanQueryListenerMap.size() > 20) {
            return;
        }
        mPlanQueryListenerMap.put(wrapper.getListener(), wrapper);
        Ndk.getInstance().planQuery();
    }

    public QxAccount getAccount() {
        return Ndk.getInstance().getAccount();
    }

    public QxCoordSysRsp getCoordList() {
        return Ndk.getInstance().getCoordinateSystem();
    }

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any exception from a command, including a failed cast of msg.obj, is logged here, so
            // the looper keeps processing later messages.
            try {
                switch (msg.what) {
                    case 1: // init
                        init((Options) msg.obj);
                        break;
                    case 2: // request updates
                        requestUpdates(msg.obj);
                        break;
                    case 3: // remove updates
                        removeUpdates(msg.obj);
                        break;
                    case 4: // close
                        close();
                        break;
                    case 5: // send GGA
                        sendGga((String) msg.obj);
                        break;
                    case 6: // activate account
                        activeAccount((ActiveListenerWrapper) msg.obj);
                        break;
                    case 7: // notice status
                        String errorMsg = Utils.getString(msg.obj);
                        int errorCode = msg.arg1;
                        noticeStatus(errorCode, errorMsg);
                        break;
                    case 8: // notice rtcm data
                        noticeData((RtcmSnippet) msg.obj);
                        break;
                    case 9: // notice activation status
                        errorMsg = Utils.getString(msg.obj);
                        errorCode = msg.arg1;
                        noticeActiveStatus(errorCode, errorMsg);
                        break;
                    case 10: // set coordinate system
                        // Unboxes an Integer. Passing null or another type throws, and the throw
                        // is caught below.
                        int type = (int) msg.obj;
                        Ndk.getInstance().setCoordinateSystem(type);
                        break;
                    case 11: // debug warning
                        printDebugWarning();
                        break;
                    case 12: // reset dsk
                        Options oldOptions = (Options) msg.obj;
                        resetDsk(oldOptions);
                        break;
                    case 13: // query plan
                       planQuery((PlanQueryListenerWrapper) msg.obj);
                        break;
                    case 14: // resume
                        Ndk.getInstance().resume();
                        break;
                    case 15: // notice plan list
                        List<QxRtcmPlan> list = (List<QxRtcmPlan>) msg.obj;
                        noticeData(list);
                        break;
                }
            } catch (Throwable throwable) {
                BLog.e(throwable, TAG, "crash");
                throwable.printStackTrace();
            }
            // Returning false lets the Handler's own handleMessage run as well. Handler's default
            // handleMessage does nothing.
            return false;
        }
    };

    /**
     * Stores the options so that later notices can reach their RTCM wrapper, then pushes the
     * credentials and device identity to Ndk.
     */
    private void resetDsk(Options options) {
        mOptions = options;
        Ndk.getInstance().settingConifg(options.getDsk(), options.getDss(),
                options.getDeviceId(), options.getDeviceType());
    }

    private void printDebugWarning() {
    }

    private void soFail2Notice() {
        // A non-null error value from Ndk is treated as a failed native load and reported with
        // code -1.
        if (!isSoLoadNormal()) {
            onStatusChanged(-1, Ndk.getInstance().getErrors());
        }
    }

    private boolean isSoLoadNormal() {
        return Ndk.getInstance().getErrors() == null;
    }

    public void noticeStatus(int code, String msg) {
        // The options wrapper is notified first, then each registered listener in HashMap order.
        if (mOptions != null
                && mOptions.getRtcmListenerWrapper() != null) {
            mOptions.getRtcmListenerWrapper().sendCode(code, msg);
        }
        for (Map.Entry<QxRtcmListener, RtcmListenerWrapper> entry :
                mRtcmListenerMap.entrySet()) {
            entry.getValue().sendCode(code, msg);
        }
    }

    public void noticeActiveStatus(int code, String msg) {
        for (Map.Entry<QxActiveAccountListener, ActiveListenerWrapper> entry :
                mActiveListenerMap.entrySet()) {
            entry.getValue().sendCode(code, msg);
        }
    }

    private void noticeData(RtcmSnippet snippet) {
        if (mOptions != null
                && mOptions.getRtcmListenerWrapper() != null) {
            mOptions.getRtcmListenerWrapper().sendData(snippet);
        }
        for (Map.Entry<QxRtcmListener, RtcmListenerWrapper> entry :
                mRtcmListenerMap.entrySet()) {
            entry.getValue().sendData(snippet);
        }
    }

    private void noticeData(List<QxRtcmPlan> list) {
        for (Map.Entry<QxRtcmPlanQueryListener, PlanQueryListenerWrapper> entry :
                mPlanQueryListenerMap.entrySet()) {
            entry.getValue().sendData(list);
        }
    }

    /**
     * Reposted as code 8 so that noticeData runs on the handler's thread.
     */
    @Override
    public void onRtcmChanged(RtcmSnippet snippet) {
        Message.obtain(mHandler, 8, snippet).sendToTarget();
    }

    @Override
    public void onStatusChanged(int code, String msg) {
        Message.obtain(mHandler, 7, code, 0, msg).sendToTarget();
    }

    @Override
    public void onActiveAccountChanged(int code, String msg) {
        Message.obtain(mHandler, 9, code, 0, msg).sendToTarget();
    }

    @Override
    public void onRtcmPlanQueryChanged(List<QxRtcmPlan> list) {
        Message.obtain(mHandler, 15, list).sendToTarget();
    }
}
