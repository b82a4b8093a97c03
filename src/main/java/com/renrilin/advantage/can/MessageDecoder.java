package com.renrilin.advantage.can;

import android.util.Base64;

/**
 * Decodes the payload of the companion service's broadcasts without permission, which carry
 * their text Base64 encoded.
 */
public class MessageDecoder {

    /**
     * @return the decoded bytes, or null when the payload is empty or not Base64
     */
    public byte[] decode(byte[] message) {
        try {
            byte[] decoded = Base64.decode(message, Base64.DEFAULT);
            return (decoded == null || decoded.length == 0) ? null : decoded;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
