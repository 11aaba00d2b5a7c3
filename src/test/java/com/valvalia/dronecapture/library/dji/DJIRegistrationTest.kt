/*
 * Checks the DJI SDK's registration and account-login paths through DJISDKManagerWrapper and
 * DJIActivationWrapper, with registration expected to be refused.
 */
package com.valvalia.dronecapture.library.dji

import com.valvalia.dronecapture.library.R
import dji.common.useraccount.UserAccountState
import dji.sdk.sdkmanager.DJISDKManager
import dji.sdk.useraccount.UserAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DJIRegistrationTest : DroneTestBase() {

    @Test
    fun registrationIsRefusedWithTheToastAndNoProductConnects() {
        var finished = false
        DJISDKManagerWrapper.initDJISDKIfNeeded(context, object : DJISDKManagerWrapper.InitializationListener {
            override fun onFinished() { finished = true }
            override fun onFailed(message: String) = throw AssertionError(message)
        })
        // idle(0) runs what is already posted, and the registration task has run inline through
        // DroneClock's executor.
        idle(0)
        assertTrue(finished)
        // A refused registration still calls onFinished, shows the failure toast and leaves no
        // product connected.
        assertEquals(context.getString(R.string.drone_reg_failed), ShadowToast.getTextOfLatestToast())
        assertNull(DJISDKManager.getInstance().product)
    }

    @Test
    fun activationLoginIsRefusedAndTheAccountStaysLoggedOut() {
        DJIActivationWrapper(context).setup()
        idle(5_000)
        assertEquals(UserAccountState.NOT_LOGGED_IN, UserAccountManager.getInstance().userAccountState)
        // A refused login leaves the account logged out and shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
