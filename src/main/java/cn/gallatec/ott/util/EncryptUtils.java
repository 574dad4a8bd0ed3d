/*
 * Encrypts video URLs with AES. Spring injects the key through the instance setter, which stores
 * it in a static field, so the static aesEncrypt works only after the bean has been created.
 * Before that the key is null, and the resulting exception comes out as IllegalStateException.
 */
package cn.gallatec.ott.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 视频地址加密, 密钥取自 application.properties 的 video.url.aes.key
 */
@Component
public class EncryptUtils {

    private static String aesKey;

    @Value("${video.url.aes.key}")
    public void setAesKey(String aesKey) {
        EncryptUtils.aesKey = aesKey;
    }

    /**
     * AES/ECB/PKCS5Padding 加密, Base64 输出; 空内容返回空串
     */
    public static String aesEncrypt(String content) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key is the UTF-8 bytes of the property, so it must encode to 16, 24 or 32 bytes;
            // any other length makes init fail, and that failure is thrown as
            // IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
