/*
 * check hashes the first signing certificate and compares the result with the text given to the
 * constructor. The comparison is exact string equality, so expected text in lower case or without
 * colons never matches.
 */
package com.evvofen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Compares the SHA1 fingerprint of the app's signing certificate, as colon-separated upper-case
 * hex pairs (AB:CD:...), with the expected text.
 */
public class SignCheck {
    private final Context context;
    private final String expected;

    public SignCheck(Context context, String expected) {
        this.context = context;
        this.expected = expected;
    }

    public boolean check() {
        String fingerprint = getCertificateSHA1Fingerprint();
        // A failure to read or hash the certificate yields null, which makes check return false
        // instead of throwing.
        return fingerprint != null && fingerprint.equals(expected);
    }

    private String getCertificateSHA1Fingerprint() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed. A SHA1 digest is 20 bytes, which gives 20 hex
            // pairs joined by 19 colons.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                // Masking with 0xff makes a byte such as -1 print as FF rather than the
                // sign-extended FFFFFFFF.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
