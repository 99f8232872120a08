/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS7 padding, using the bytes of a
 * password given at construction as the raw key. The public interface methods forward to private
 * helpers that build a fresh key spec and cipher on every call, so no cipher state is shared
 * between calls.
 */
package com.belvonor.cg.android.core.socket.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESInterceptor implements SecurityInterceptor {
    /**
     * Its getBytes() result, in the platform default charset, is used as the AES key as is, so its
     * byte length must be one the cipher accepts or init throws.
     */
    private final String password;

    public AESInterceptor(String password) {
        this.password = password;
    }

    @Override
    public byte[] encrypt(byte data[]) throws GeneralSecurityException {
        return encrypt(password, data);
    }

    @Override
    public byte[] decrypt(byte data[]) throws GeneralSecurityException {
        return decrypt(password, data);
    }

    /**
     * 加密
     *
     * @param password 自定义密码
     * @param message  消息
     * @return 密文
     * @throws GeneralSecurityException 加密失败时抛出
     */
    private byte[] encrypt(String password, byte message[])
            throws GeneralSecurityException {
        // 定义加密方式，初始化密钥
        SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "AES");

        // 创建密码器
        Cipher cipher = Cipher.getInstance("AES_128/ECB/PKCS7Padding");

        // 初始化密码器
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        // 加密明文
        return cipher.doFinal(message);
    }

    /**
     * 解密
     *
     * @param password 自定义密码
     * @param message  密文
     * @return 明文
     * @throws GeneralSecurityException 解密失败时抛出
     */
    private byte[] decrypt(String password, byte message[])
            throws GeneralSecurityException {

        // 定义加密方式，初始化密钥
        SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "AES");

        // 创建加密器
        Cipher cipher = Cipher.getInstance("AES_128/ECB/PKCS7Padding");

        // 初始化解密器
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // 解密
        return cipher.doFinal(message);
    }
}
