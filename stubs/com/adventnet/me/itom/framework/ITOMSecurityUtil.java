// Stand-in for the framework's security utility: only the decryption that the backup tool calls.
package com.adventnet.me.itom.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** AES/ECB/PKCS5Padding; the AES key is the SHA-256 of key, value is Base64. */
    public String decryptWithKey(String key, String value) throws Exception {
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), StandardCharsets.UTF_8);
    }
}
