package com.dornemex.jdy.sdk.signmap.utils

import android.app.ProgressDialog

/**
 * Holds the one "signing in" dialog that the sign-in screen shows while it waits for a complete fix.
 */
class LoadingDialog {
    var progressDialog: ProgressDialog? = null

    companion object {
        var instance: LoadingDialog? = null
    }
}
