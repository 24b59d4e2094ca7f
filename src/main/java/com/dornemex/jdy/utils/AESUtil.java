package com.dornemex.jdy.utils;

import android.content.Context;
import android.util.Base64;

import com.evvofen.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtil {

    /**
     * AES/CBC/PKCS5Padding with a 16-byte key and IV cut (or zero-padded) from the build's
     * AES_SECRET_PART and AES_IV_PART; the result is Base64 text without line breaks.
     */
    public static String AESEncrypt(Context context, String text) throws Exception {
        byte[] key = Arrays.copyOf(BuildConfig.AES_SECRET_PART.getBytes(StandardCharsets.UTF_8), 16);
        byte[] iv = Arrays.copyOf(BuildConfig.AES_IV_PART.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
