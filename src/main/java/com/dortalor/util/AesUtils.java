/*
 * Encrypts a string with AES in CBC mode and converts byte arrays to and from hex. encrypt pads
 * the text with spaces to a 16-byte multiple, takes a fresh 16-byte IV from a key generator, and
 * returns the IV bytes followed by the cipher bytes. decrypt expects that same layout as a hex
 * string, so callers pass the encrypt result through toHex first. Both directions build the AES
 * key from the raw password bytes, and both report any failure by returning null.
 */
package com.dortalor.util;

import android.os.Build;
import android.util.Log;

import com.dortalor.custom.RandomParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    public static String toHex(byte[] buf) {
        // A null array yields an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // Masking after the shift keeps negative bytes in range: for -1 (0xFF) the shift gives -1,
        // the mask turns it into 15, and both digits become 'F'.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static byte[] fromHex(String hex) {
        // Each output byte takes two characters, so an odd trailing character is ignored.
        // Integer.valueOf accepts either letter case, and byteValue wraps 255 back to -1.
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return binary;
    }

    // Returns the random IV followed by the cipher text.
    public static byte[] encrypt(String password, String plainText) {
        byte[] iv = null;
        byte[] enBytes = null;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom random;

            if (Build.VERSION.SDK_INT >= 28) {
                random = new SecureRandom();
            } else {
                random = SecureRandom.getInstance("SHA1PRNG", new RandomParams());
            }
            // A 128-bit key encodes to 16 bytes, which is the AES block size that CBC needs for
            // its IV.
            kgen.init(128, random);
            SecretKey secretKey = kgen.generateKey();
            iv = secretKey.getEncoded();

            // AES/CBC/NoPadding rejects input that is not a multiple of 16 bytes, so padding must
            // come before encoding.
            plainText = padToBlock(plainText);

            byte[] text = plainText.getBytes("utf-8");
            enBytes = encryptCbc(password, iv, text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String result = toHex(enBytes);
        String ivAndCipherHex = toHex(iv) + result;

        // Hex-encoding both parts and decoding the joined string gives the IV bytes followed
        // directly by the cipher bytes.
        return fromHex(ivAndCipherHex);
    }

    private static byte[] encryptCbc(String password, byte[] iv, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] key = password.getBytes();

        IvParameterSpec ivparams = new IvParameterSpec(iv);

        // AES accepts only 16-, 24- or 32-byte keys, so a password of any other byte length makes
        // init throw InvalidKeyException.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SHA1PRNG"), ivparams);
        return c.doFinal(clear);
    }


    private static String padToBlock(String str) {

        // Input already on a 16-byte boundary still gets a full block of 16 spaces; a 5-byte input
        // gets 11, for 16 in total.
        int insert = 16 - ((str.getBytes()).length % 16);
        for (int i = 0; i < insert; i++) {
            str = str + " ";
        }
        return str;
    }

    public static String decrypt(String password, String hexEncrypted) {
        try {
            // generateKeyBytes is called only for its length of 16 bytes, so the first 32 hex
            // characters are taken as the IV.
            String ivE = hexEncrypted.substring(0, 2 * generateKeyBytes(password.getBytes()).length);
            byte[] iv = fromHex(ivE);
            hexEncrypted = hexEncrypted.substring(2 * iv.length);
            byte[] encrypted = fromHex(hexEncrypted);
            byte[] clear = decryptCbc(password, iv, encrypted);
            String result = new String(clear);
            int end = result.length();
            // Trailing spaces are stripped to undo padToBlock, so any spaces that ended the
            // original text are removed along with the padding.
            while (end > 0 && result.charAt(end - 1) == ' ') {
                end--;
            }
            result = result.substring(0, end);
            return result;
        } catch (Exception e) {
            Log.e("AESUtils", "Exception: " + e.getMessage());
            return null;
        }
    }

    private static byte[] decryptCbc(String password, byte[] iv, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] key = password.getBytes();

        IvParameterSpec ivparams = new IvParameterSpec(iv);

        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SHA1PRNG"), ivparams);
        return c.doFinal(encrypted);
    }

    private static byte[] generateKeyBytes(byte[] str) throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom random;

        if (Build.VERSION.SDK_INT >= 28) {
            random = new SecureRandom();
        } else {
            random = SecureRandom.getInstance("SHA1PRNG", new RandomParams());
        }
        kgen.init(128, random);

        SecretKey secretKey = kgen.generateKey();
        return secretKey.getEncoded();
    }
}
