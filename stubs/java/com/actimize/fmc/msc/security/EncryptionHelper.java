/*
 * Stand-in for the security library's settings (com.actimize.fmc.msc.security): encryption is on
 * when the setting global.encryption.enabled is true; the cipher is AES with the key derived from
 * the setting global.encryption.key; PAYLOAD_FIELDS_TO_ENCRYPT lists the fields to encrypt
 * (comma separated, CLIENT and TRADERID when unset).
 */
package com.actimize.fmc.msc.security;

import com.elratix.globalconfig.GlobalConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionHelper {

    public static final String ENCRYPTION_ENABLED = "global.encryption.enabled";
    public static final String ENCRYPTION_KEY = "global.encryption.key";
    public static final String PAYLOAD_FIELDS_TO_ENCRYPT = "PAYLOAD_FIELDS_TO_ENCRYPT";

    private EncryptionHelper() {
    }

    public static boolean getDoEncrypt() {
        return Boolean.parseBoolean(GlobalConfig.getProperty(ENCRYPTION_ENABLED));
    }

    /** One switch turns both directions on, so this answers as getDoEncrypt does. */
    public static boolean getDoDecrypt() {
        return getDoEncrypt();
    }

    /** The key is read when the first value is encrypted, so a missing key fails only then. */
    public static IEncryption getEncryptor() {
        return EncryptionHelper::encrypt;
    }

    /** The configured fields, or the very Collections.EMPTY_LIST when the setting lists none. */
    @SuppressWarnings("unchecked")
    public static List<String> getPayloadFieldsToEncrypt() {
        String setting = GlobalConfig.getProperty(PAYLOAD_FIELDS_TO_ENCRYPT);
        if (setting == null) {
            return Arrays.asList("CLIENT", "TRADERID");
        }
        List<String> fields = new ArrayList<>();
        for (String field : setting.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields.isEmpty() ? Collections.EMPTY_LIST : fields;
    }

    /** AES-128/CBC, key and IV the two halves of SHA-256 of the key setting, Base64 text. */
    private static String encrypt(String value) {
        String key = GlobalConfig.getProperty(ENCRYPTION_KEY);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("No encryption key: set " + ENCRYPTION_KEY);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }
}
