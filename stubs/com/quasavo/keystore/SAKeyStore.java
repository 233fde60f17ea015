// Stands in for the maker's Android Keystore wrapper (no AndroidKeyStore under Robolectric): AES/GCM
// with a key made once per alias and kept in the app's private files dir; Base64 text in and out.
package com.quasavo.keystore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SAKeyStore {
    private static final String TAG = "SAKeyStore";

    private static File keyFile(Context context, String alias) {
        return new File(context.getFilesDir(), "sakeystore_" + alias + ".key");
    }

    // Makes the alias's 256-bit key if it has none yet; errors are logged only.
    public void createNewKeys(Context context, String alias) {
        File file = keyFile(context, alias);
        if (file.exists())
            return;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            Files.write(file.toPath(), key);
        } catch (Exception e) {
            Log.d(TAG, "createNewKeys: " + e);
        }
    }

    // Base64 of IV + ciphertext of plain under the alias's key; "" when it can't be encrypted.
    public String encryptString(String alias, String plain, Context context) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, alias, iv, context);
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + out.length).put(iv).put(out).array());
        } catch (Exception e) {
            Log.d(TAG, "encryptString: " + e);
            return "";
        }
    }

    // The plain text of encryptString's output; throws if there is no key or the text is not ours.
    public String decryptString(String alias, String cipherText, Context context) throws Exception {
        byte[] in = Base64.getDecoder().decode(cipherText);
        if (in.length < 12 + 16)
            throw new IllegalArgumentException("not an encrypted text");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, alias, Arrays.copyOf(in, 12), context);
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String alias, byte[] iv, Context context) throws Exception {
        byte[] key = Files.readAllBytes(keyFile(context, alias).toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
