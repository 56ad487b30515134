/*
 * Runs under Robolectric and checks that text encrypted with a 16-character password and written
 * as hex differs from the input and decrypts back to it.
 */
package com.dortalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesUtilsTest {

    @Test public void decryptGivesBackWhatEncryptHid() {
        String password = "0123456789abcdef";
        // One ASCII address and one string with accented and CJK characters, so the round trip
        // also covers multi-byte UTF-8.
        for (String text : new String[] {"user@example.com", "Grüße, 排卵"}) {
            String hex = AesUtils.toHex(AesUtils.encrypt(password, text));
            assertNotEquals(text, hex);
            assertEquals(text, AesUtils.decrypt(password, hex));
        }
    }
}
