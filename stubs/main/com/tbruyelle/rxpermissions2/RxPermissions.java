/*
 * Replacement for RxPermissions 2 (com.tbruyelle.rxpermissions2; no registry serves it): a small
 * working version written from this project's callers, not the library's code. request() asks
 * the activity for the runtime permissions that are not granted yet (through a headless fragment
 * that receives the answer) and emits once whether all of them are granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "com.tbruyelle.rxpermissions2.RxPermissions";

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * On subscription (on the main thread): emits true at once if every permission is granted;
     * otherwise asks for them and emits whether all are granted after the answer. Then completes.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                if (allGranted(mActivity, permissions)) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                FragmentManager manager = mActivity.getSupportFragmentManager();
                RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
                if (fragment == null) {
                    fragment = new RequestFragment();
                    manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
                }
                fragment.ask(permissions, emitter);
            }
        });
    }

    static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Headless fragment that asks for permissions one request at a time (the platform answers a
     * second request made while one is showing with an empty result) and answers the emitters in
     * order. The fragment the system makes again after a configuration change has no pending
     * emitters, so an answer that arrives there is dropped.
     */
    public static class RequestFragment extends Fragment {

        private static class Pending {
            final String[] permissions;
            final ObservableEmitter<Boolean> emitter;

            Pending(String[] permissions, ObservableEmitter<Boolean> emitter) {
                this.permissions = permissions;
                this.emitter = emitter;
            }
        }

        private final ArrayDeque<Pending> mPending = new ArrayDeque<>();

        private final ActivityResultLauncher<String[]> mLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        answered();
                    }
                });

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            mPending.add(new Pending(permissions, emitter));
            if (mPending.size() == 1) {
                mLauncher.launch(permissions);
            }
        }

        private void answered() {
            Pending done = mPending.poll();
            if (done != null) {
                done.emitter.onNext(allGranted(requireContext(), done.permissions));
                done.emitter.onComplete();
            }
            if (!mPending.isEmpty()) {
                mLauncher.launch(mPending.peek().permissions);
            }
        }
    }
}
