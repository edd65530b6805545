// STAND-IN for com.google.android.gms.location.Priority (play-services-location, left off the
// class path). Only the constant the app uses, with the real library's value.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
