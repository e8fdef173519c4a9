/*
 * Turns a string into Base64 text with AES in CBC mode and PKCS5 padding, and turns such text back
 * into the string. Both methods build the same key and IV from fixed UTF-8 strings, so decrypt
 * reverses only what encrypt produced. Neither method throws: any failure, including a null
 * target, is printed and logged, and the method returns null.
 */
package com.telrivex.meetapp;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
    /**
     * Encrypt the string passed as argument.
     * @param target The string to encrypt.
     *
     * @return Encrypted string
     */
    public static String encrypt(String target){
        String encrypted = null;
        try {
            // Both strings encode to 16 bytes in UTF-8. That gives a 128-bit AES key and an IV one
            // AES block long. An IV of any other length makes init throw, and the method then
            // returns null.
            IvParameterSpec iv = new IvParameterSpec("alohomora2unlock".getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            encrypted = Base64.encodeToString(cipher.doFinal(target.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MeetAppSecurity","Encryption exception");
        }
        return encrypted;
    }

    /**
     * Decrypt the string passed as argument.
     * @param target The string to decrypt.
     *
     * @return Decrypted string
     */

    public static String decrypt(String target){

        String decrypted = null;
        try {

            IvParameterSpec iv = new IvParameterSpec("alohomora2unlock".getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // Decoding with the same DEFAULT flag accepts the line-wrapped output of encrypt. Text
            // made with another key, or corrupt Base64 or padding, throws inside doFinal and
            // yields null.
            byte[] original = cipher.doFinal(Base64.decode(target, Base64.DEFAULT));
            decrypted = new String(original);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MeetAppSecurity","Decryption exception");
        }

        return decrypted;
    }
}
