/*
 * Checks that two objects built on one key file path hold matching keys, while an object built on
 * another file does not. Neither file exists beforehand.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HMACCryptoTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void objectsLoadedFromOneKeyFileMatch()
    {
        String key = new File(tmp.getRoot(), "hmac.key").getPath();
        HMACCrypto first = new HMACCrypto(key, 128);
        // Given 0 instead of 128, yet both objects must be good and must match.
        HMACCrypto again = new HMACCrypto(key, 0);
        assertTrue(first.isGood() && again.isGood());
        assertTrue(first.matches(again));
        assertFalse(first.matches(new HMACCrypto(new File(tmp.getRoot(), "other.key").getPath(), 128)));
    }
}
