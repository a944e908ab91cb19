/*
 * Derives a 16-character upper-case hexadecimal key from this machine's host name. It hashes the
 * UTF-8 name with SHA-256 and keeps the first 8 bytes, two hex digits each. An unknown host falls
 * back to the name localhost. The same host name always gives the same key.
 */
package org.prinevik.apps.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies this system for the licence setting.
 */
public class LicenseManager {

    /**
     * A key computed from this machine's host name.
     */
    public static String getSystemKey() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(host.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                key.append(String.format("%02X", digest[i]));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
