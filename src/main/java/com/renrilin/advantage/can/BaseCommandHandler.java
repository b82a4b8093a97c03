package com.renrilin.advantage.can;

import java.util.Locale;

/**
 * Field helpers shared by the aircon and device handlers. A CAN frame is a hex string: chars 0-1
 * the bus type, 2-3 the device type, 4-8 the five-digit uid, 9-10 the command and then one byte
 * (two chars) per field. Hex is compared and parsed without regard to case.
 */
public abstract class BaseCommandHandler {

    /**
     * True when the message holds hex at pos, e.g. matchesAt("0703...", 0, "07").
     */
    boolean matchesAt(String message, int pos, String hex) {
        return message != null && pos >= 0 && message.length() >= pos + hex.length()
                && message.regionMatches(true, pos, hex, 0, hex.length());
    }

    /**
     * The raw two-char field at pos, or null when the message is too short.
     */
    String hexAt(String message, int pos) {
        if (message == null || pos < 0 || message.length() < pos + 2) {
            return null;
        }
        return message.substring(pos, pos + 2);
    }

    /**
     * The byte field at pos (0..255), or null when it is missing or not hex.
     */
    Integer parseHexByte(String message, int pos) {
        return parseHex(hexAt(message, pos));
    }

    /**
     * The five-digit uid field at pos, or null when it is missing or not hex.
     */
    String parseUidField(String message, int pos) {
        if (message == null || pos < 0 || message.length() < pos + 5) {
            return null;
        }
        String uid = message.substring(pos, pos + 5);
        return parseHex(uid) == null ? null : uid;
    }

    /**
     * The two-char room or channel field of a light or thing id: 1 gives "01".
     */
    String roomSuffix(int room) {
        return String.format(Locale.ENGLISH, "%02X", room);
    }

    private static Integer parseHex(String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        int value = 0;
        for (int i = 0; i < field.length(); i++) {
            int digit = Character.digit(field.charAt(i), 16);
            if (digit < 0) {
                return null;
            }
            value = value * 16 + digit;
        }
        return value;
    }
}
