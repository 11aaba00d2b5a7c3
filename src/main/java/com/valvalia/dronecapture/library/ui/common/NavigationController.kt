/*
 * Lets a child fragment ask its host to show another fragment or to go back.
 */
package com.valvalia.dronecapture.library.ui.common

import android.app.Fragment

interface NavigationController {
    fun pushFragment(newFragment: Fragment)
    fun popBack()
}
