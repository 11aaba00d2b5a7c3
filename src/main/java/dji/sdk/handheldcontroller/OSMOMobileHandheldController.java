/*
 * Turns cache updates for a handheld controller's buttons and stick into HardwareState snapshots
 * for one client callback. Setting a non-null callback subscribes a single shared listener to six
 * HandheldController keys and then reports a default state at once. Setting null, or calling
 * destroy, unsubscribes that listener. Each accepted change is written into one long-lived
 * builder, so the builder holds the latest value of every field, and a fresh HardwareState is
 * built and delivered after each change.
 */
package dji.sdk.handheldcontroller;

import android.support.annotation.Nullable;

import dji.common.Stick;
import dji.common.handheld.HardwareState;
import dji.common.handheld.RecordAndShutterButtons;
import dji.common.handheld.StickHorizontalDirection;
import dji.common.handheld.StickVerticalDirection;
import dji.common.handheld.TriggerButton;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;

public class OSMOMobileHandheldController extends OSMOHandheldController {

    /**
     * Shared by the listener and initHandheldHardwareState; it is never replaced, so a snapshot
     * built after a trigger change still carries the last stick and button values.
     */
    private HardwareState.Builder hardwareStateBuilder = new HardwareState.Builder();

    /**
     * One listener serves all six keys, telling them apart by comparing the key's f() value
     * against each key name used in registerListener.
     */
    protected DJIParamAccessListener controllerHardwareStateListener = new DJIParamAccessListener() {
        @Override
        public void onValueChange(DJISDKCacheKey djisdkCacheKey, DJISDKCacheParamValue djisdkCacheParamValue, DJISDKCacheParamValue djisdkCacheParamValue1) {
            // Updates with no new value or no data are dropped, and the builder keeps its previous
            // value for that field.
            if (djisdkCacheParamValue1 == null || djisdkCacheParamValue1.getData() == null || hardwareStateBuilder == null) {
                return;
            }
            if (djisdkCacheKey.f().equals("RecordAndShutterButtons")) {
                hardwareStateBuilder.recordAndShutterButtons((RecordAndShutterButtons) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }

            } else if (djisdkCacheKey.f().equals("TriggerButton")) {
                hardwareStateBuilder.triggerButton((TriggerButton) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }
            } else if (djisdkCacheKey.f().equals("StickHorizontalDirection")) {
                hardwareStateBuilder.stickHorizontalDirection((StickHorizontalDirection) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }
            } else if (djisdkCacheKey.f().equals("StickVerticalDirection")) {
                hardwareStateBuilder.stickVerticalDirection((StickVerticalDirection) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }
            } else if (djisdkCacheKey.f().equals("IsTriggerBeingPressed")) {
                hardwareStateBuilder.isTriggerBeingPressed((Boolean) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }
            }
            // This is a separate if rather than another else-if, but the names differ, so at most
            // one branch still runs per update.
            if (djisdkCacheKey.f().equals("Stick")) {
                hardwareStateBuilder.stick((Stick) djisdkCacheParamValue1.getData());
                if (hardwareStateCallback != null) {
                    hardwareStateCallback.onUpdate(hardwareStateBuilder.build());
                }
            }
        }
    };

    /**
     * Resets only the two stick directions, the trigger button and the record/shutter buttons. The
     * trigger-pressed flag and the stick are left as the builder already holds them.
     */
    private void initHandheldHardwareState() {
        hardwareStateBuilder.stickHorizontalDirection(StickHorizontalDirection.CENTER)
                .stickVerticalDirection(StickVerticalDirection.CENTER)
                .triggerButton(TriggerButton.IDLE)
                .recordAndShutterButtons(RecordAndShutterButtons.IDLE);

        // It is reached only from setHardwareStateCallback with a non-null callback, so the client
        // gets a first snapshot before any device change arrives.
        hardwareStateCallback.onUpdate(hardwareStateBuilder == null ? null : hardwareStateBuilder.build());
    }

    /**
     * Each key is built with the same "HandheldController" component and one of the six names the
     * listener checks. A name added here must also get a branch in onValueChange, or its updates
     * are ignored.
     */
    private void registerListener() {
        DJISDKCacheKey isTriggerBeingPressedKey = new DJISDKCacheKey.a().b("HandheldController").d("IsTriggerBeingPressed").a();
        DJISDKCache.getInstance().startListeningForUpdates(isTriggerBeingPressedKey, controllerHardwareStateListener, false);
        DJISDKCacheKey recordAndShutterButtonsKey = new DJISDKCacheKey.a().b("HandheldController").d("RecordAndShutterButtons").a();
        DJISDKCache.getInstance().startListeningForUpdates(recordAndShutterButtonsKey, controllerHardwareStateListener, false);
        DJISDKCacheKey triggerButtonKey = new DJISDKCacheKey.a().b("HandheldController").d("TriggerButton").a();
        DJISDKCache.getInstance().startListeningForUpdates(triggerButtonKey, controllerHardwareStateListener, false);
        DJISDKCacheKey stickHorizontalDirectionKey = new DJISDKCacheKey.a().b("HandheldController").d("StickHorizontalDirection").a();
        DJISDKCache.getInstance().startListeningForUpdates(stickHorizontalDirectionKey, controllerHardwareStateListener, false);
        DJISDKCacheKey stickVerticalDirectionKey = new DJISDKCacheKey.a().b("HandheldController").d("StickVerticalDirection").a();
        DJISDKCache.getInstance().startListeningForUpdates(stickVerticalDirectionKey, controllerHardwareStateListener, false);
        DJISDKCacheKey stickKey = new DJISDKCacheKey.a().b("HandheldController").d("Stick").a();
        DJISDKCache.getInstance().startListeningForUpdates(stickKey, controllerHardwareStateListener, false);
    }

    /**
     * Unregisters by listener alone, so the keys built in registerListener need not be kept.
     */
    private void removeListener() {
        DJISDKCache.getInstance().stopListening(controllerHardwareStateListener);
    }

    @Override
    protected void destroy() {
        super.destroy();
        // Runs after super.destroy(), so the listener stays attached while the parent tears down.
        removeListener();
    }

    @Override
    public void setHardwareStateCallback(@Nullable HardwareState.Callback callback) {
        super.setHardwareStateCallback(callback);
        if (callback != null) {
            // Listeners are registered before the default state is pushed, and they are registered
            // again on every non-null call.
            registerListener();
            initHandheldHardwareState();
        } else {
            removeListener();
        }
    }
}
