package com.dortalor.custom;

import java.security.Provider;

/**
 * Provider that brings back "SHA1PRNG" where the platform dropped it (AesUtils, SDK < 28). It names
 * the old Android implementation when present, else the JDK's.
 */
public class RandomParams extends Provider {

    private static final String ANDROID_SHA1PRNG = "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl";

    public RandomParams() {
        super("RandomParams", 1.0, "SHA1PRNG SecureRandom");
        String impl = "sun.security.provider.SecureRandom";
        try {
            Class.forName(ANDROID_SHA1PRNG);
            impl = ANDROID_SHA1PRNG;
        } catch (ClassNotFoundException e) {
            // not Android: keep the JDK class
        }
        put("SecureRandom.SHA1PRNG", impl);
        put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }
}
