/*
 * Base for timeline actions that drive aircraft commands: it tracks whether the action is running,
 * gates commands so one is outstanding at a time, and retries failed ones. startRun resets state,
 * marks the action running, notifies MissionControl and starts subclass listeners on a new thread;
 * finishRun removes them and reports the result once. Subclasses supply startListen and stopListen
 * and can override getCacheKeyValue, which retryCommand calls to re-drive the subclass after a
 * failure.
 */
package dji.sdk.mission.timeline.actions;

import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.timeline.TimelineElement;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.Subscriber;
import dji.thirdparty.rx.functions.Action1;
import dji.thirdparty.rx.functions.Func1;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MissionAction extends TimelineElement {

    /**
     * retryTime is tested before it is incremented, so values 0 through 10 retry and the 12th
     * failure finishes the run.
     */
    private static final int RETRY_TIMES = 10 ;
    /**
     * Subclasses clear this with compareAndSet before sending a command and set it again when the
     * result arrives.
     */
    protected AtomicBoolean canSendCommand = new AtomicBoolean(true) ;
    private AtomicBoolean isRunning = new AtomicBoolean(false) ;
    private int retryTime = 0 ;

    public void destroy(){
        stopListen();
    }

    protected void finishRun(@Nullable DJIError error){
        // compareAndSet makes listener removal and the finish report happen once, however many
        // callbacks try to end the run.
        if (isRunning.compareAndSet(true, false)) {
            stopListen();
            MissionControl.getInstance().onFinishWithError(this, error);
        }
    }

    protected void getCacheKeyValue(){
    }

    public boolean isRunning(){
        return isRunning.get();
    }

    protected void resetStateBeforeStartRun(){
        // Clearing isRunning lets startRun's compareAndSet succeed even if an earlier run was
        // never finished.
        retryTime = 0 ;
        canSendCommand.set(true);
        isRunning.set(false);
    }

    protected void retryCommand(DJIError djiError) {
        if(retryTime++<= RETRY_TIMES){
            canSendCommand.set(true);
            // Re-reading the cached state gives the subclass a chance to resend the failed
            // command.
            getCacheKeyValue();
        } else {
            finishRun(djiError);
        }
    }
    public void retryCommandWhenError(final BaseRetryCommand command, final CommonCallbacks.CompletionCallback callback){

        // The callback gets each attempt's result through onNext, then the last result once the
        // chain completes, or COMMON_UNDEFINED if onExecute throws.
        final Subscriber resultSubscriber = new Subscriber<DJIError>() {
            private DJIError lastError;

            @Override
            public void onCompleted() {
                if (null != callback){
                    callback.onResult(lastError);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (null != callback){
                    callback.onResult(DJIError.COMMON_UNDEFINED);
                }
            }

            @Override
            public void onNext(DJIError error) {
                lastError = error;
                if (null != callback){
                    callback.onResult(error);
                }
            }
        };

        // Each subscription runs the command once and emits its result. delay holds the result and
        // completion back by retryDelayInSecond, repeat resubscribes after completion, and
        // takeUntil stops after a null result or once the retry count is used up.
        Observable.create(new Observable.OnSubscribe<DJIError>() {
            @Override
            public void call(final Subscriber<? super DJIError> subscriber) {
                try {
                    if (!subscriber.isUnsubscribed()){
                        command.onExecute(new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                subscriber.onNext(djiError);
                                subscriber.onCompleted();
                            }
                        });
                    }
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).delay(command.retryDelayInSecond, TimeUnit.SECONDS).repeat().takeUntil(new Func1<DJIError, Boolean>() {
            @Override
            public Boolean call(DJIError error) {
                // retryCount is post-incremented: values 0 through 9 continue, so with the
                // defaults the 11th failed attempt, seeing 10, ends the chain.
                if (error == null || command.retryCount++ >= command.maxRetries){
                    return true;
                } else {
                    return false;
                }
            }
        }).subscribe(resultSubscriber);
    }

    protected void setRunning(boolean isRunning){
        this.isRunning.set(isRunning);
    }

    protected abstract void startListen();

    protected void startRun(){
        resetStateBeforeStartRun();
        if(isRunning.compareAndSet(false, true)){
            MissionControl.getInstance().onStart(this);
            // Listeners are registered off the caller's thread. The second isRunning check removes
            // them if the run finished during registration, because that finishRun's stopListen
            // could have run before they existed.
            Observable.just(Boolean.TRUE).subscribeOn(Schedulers.newThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (isRunning.get()) {
                        startListen();
                        if (!isRunning.get()) {
                            stopListen();
                        }
                    }
                }
            });
        }
    }
    protected abstract void stopListen() ;

    abstract static class BaseRetryCommand {
        int retryCount = 0;
        /**
         * Defaults read by retryCommandWhenError; retryCount is changed by it, so one instance
         * serves one retried sequence.
         */
        int maxRetries = 10;
        int retryDelayInSecond = 2;

        @Override
        public String  toString(){
            return "retryCount = " + retryCount ;
        }

        public abstract void onExecute(final CommonCallbacks.CompletionCallback callback);
    }
}
