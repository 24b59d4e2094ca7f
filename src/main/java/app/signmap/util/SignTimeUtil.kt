/*
 * Shared helpers for the sign-in screen: an HH:mm clock string for the button text, and a blank
 * test that also treats the text "null" as missing.
 */
package app.signmap.util

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Locale

class SignTimeUtil {
    companion object {
        @JvmField
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        fun currentTime(): String {
            return timeFormat.format(System.currentTimeMillis())
        }

        fun isBlank(value: String?): Boolean {
            return TextUtils.isEmpty(value) || "null" == value
        }
    }
}
