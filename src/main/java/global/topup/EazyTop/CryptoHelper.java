/*
 * Encrypts request text and decrypts server replies with one fixed AES key and IV. encrypt returns
 * raw bytes, which callers pass through encode to get single-line Base64. decrypt takes Base64
 * text and returns the raw plaintext bytes.
 */
package global.topup.EazyTop;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC/PKCS5Padding with the key and IV shared with the server
public class CryptoHelper {

    private static final String KEY = "Ez7pT0pUpK3y2024";
    private static final String IV = "Ez7pT0pUpIv16byt";

    /**
     * A new Cipher is built on every call, so no state carries from one call to the next.
     */
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }

    public byte[] encrypt(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
    }

    public byte[] decrypt(String base64) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(base64, Base64.DEFAULT));
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
