package com.renrilin.advantage;

import java.nio.charset.Charset;
import java.util.Arrays;

public class XmlParser {

    /**
     * Bytes use the default charset and include the trailing space.
     */
    private static final byte[] getCanBytes = "getCAN ".getBytes(Charset.defaultCharset());

    // Search for the byte array
    private int indexOfBytes(final int startIndex, final byte[] otherBytes, final byte[] matchBytes) {
        if (otherBytes == null || matchBytes == null) {
            return -1;
        }
        // can't be less than the match bytes length - so find those ASAP
        if (otherBytes.length < matchBytes.length) {
            return -1;
        }
        for (int otherIndex = startIndex; otherIndex < otherBytes.length; otherIndex++) {
            byte c = otherBytes[otherIndex];
            boolean match = true;
            // Scanning stops at the first zero byte, so data is treated as zero-terminated.
            if (c == 0) {
                break;
            }
            for (int i = 0; i < matchBytes.length; i++) {
                int indx = otherIndex + i;
                if (indx >= otherBytes.length || otherBytes[indx] != matchBytes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return otherIndex;
            }
        }
        return -1;
    }

    /**
     * Builds "<tag>": a 4-byte "zone" gives the 6-byte "<zone>".
     */
    private byte[] wrapTag(final byte[] tag) {
        byte[] foundBytes = new byte[tag.length + 2];
        foundBytes[0] = (byte) '<';
        foundBytes[foundBytes.length - 1] = (byte) '>';
        System.arraycopy(tag, 0, foundBytes, 1, tag.length);
        return foundBytes;
    }

    /**
     * Builds "</tag>": a 4-byte "zone" gives the 7-byte "</zone>".
     */
    private byte[] wrapClosingTag(final byte[] tag) {
        byte[] foundBytes = new byte[tag.length + 3];
        foundBytes[0] = (byte) '<';
        foundBytes[1] = (byte) '/';
        foundBytes[foundBytes.length - 1] = (byte) '>';
        System.arraycopy(tag, 0, foundBytes, 2, tag.length);
        return foundBytes;
    }

    /**
     * Returns the bytes between "<tag>" and the first "</tag>" after it. A tag with nothing in
     * between gives an empty array; otherwise it throws IllegalArgumentException.
     */
    private byte[] extractTagContent(byte[] data, final byte[] tag) {
        byte[] startTag = wrapTag(tag);
        // Search for the start of the XML structure
        int startIndex = indexOfBytes(0, data, startTag);
        if (startIndex >= 0) {
            byte[] endTag = wrapClosingTag(tag);
            // Search for the end of the XML structure
            int endIndex = indexOfBytes(startIndex, data, endTag);
            if (startTag.length + startIndex < endIndex) {
                return Arrays.copyOfRange(data, startIndex + startTag.length, endIndex);
            } else if (startIndex + startTag.length == endIndex) {
                return new byte[0]; // Empty string
            }
        }
        throw new IllegalArgumentException("XML tag not found - \"" + new String(tag) + "\" in :" + new String(data));
    }

    public Integer getInteger(byte[] data, final byte[] tag) {
        String result = getString(data, tag);
        if (result == null) {
            throw new IllegalArgumentException("XML Integer is null");
        }
        // Integer values may contain a decimal point (e.g. 22.5) - the fraction is dropped
        int index = result.indexOf(".");
        if (index > 0) {
            return Integer.valueOf(result.substring(0, index));

        } else {
            return Integer.valueOf(result);
        }
    }

    public String getString(byte[] data, final byte[] tag) {
        byte[] result = extractTagContent(data, tag);
        if (result == null) {
            throw new IllegalArgumentException("XML String is null");
        }
        return new String(result);
    }

    /**
     * Reads the digits right after "<tag": with tag "zone", "<zone3>" gives 3. A non-number
     * between tag and '>' throws NumberFormatException.
     */
    public Integer getIntegerTag(byte[] data, byte[] tag) {
        /* For tags without a closing tag the value follows the tag name directly.
        Here we search for the prefix "<tag" then get the digits till we have '>' char
        */

        // add prefix to find as "<?"
        byte[] prefix_bytes = new byte[1 + tag.length];
        prefix_bytes[0] = (byte) '<'; //set "<" at 0
        System.arraycopy(tag, 0, prefix_bytes, 1, tag.length);
        int startIndex = indexOfBytes(0, data, prefix_bytes);
        if (startIndex >= 0) {
            // now search for ">" after the prefix
            String suffix = ">";
            byte[] suffix_bytes = suffix.getBytes();
            int endIndex = indexOfBytes(startIndex + prefix_bytes.length, data, suffix_bytes);
            // checking that there is something in between
            if (startIndex + prefix_bytes.length < endIndex) {
                // remove starting from start +length
                byte[] foundBytes = new byte[endIndex - (startIndex + prefix_bytes.length)];
                System.arraycopy(data, (startIndex + prefix_bytes.length), foundBytes, 0, (endIndex - (startIndex + prefix_bytes.length)));
                String result = new String(foundBytes);
                return Integer.valueOf(result);
            }
        }
        throw new IllegalArgumentException("XML tag not found - " + new String(tag) + " in :" + new String(data));
    }

    /**
     * Only an integer part of exactly 1 gives true, so "1.9" is true and "2" is false.
     */
    public Boolean getBoolean(byte[] data, final byte[] tag) {
        Integer result = getInteger(data, tag);
        if (result == null) {
            throw new IllegalArgumentException("XML Boolean is null");
        }
        return result == 1;
    }

    public boolean hasTag(byte[] data, final byte[] tag) {
        byte[] startTag = wrapTag(tag);
        // Search for the start of the XML structure
        int startIndex = indexOfBytes(0, data, startTag);
        if (startIndex >= 0) {
            byte[] endTag = wrapClosingTag(tag);
            // Search for the end of the XML structure
            int endIndex = indexOfBytes(startIndex, data, endTag);
            if (startIndex + startTag.length < endIndex + endTag.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Float.valueOf throws NumberFormatException, a subclass of IllegalArgumentException, so every
     * failure here surfaces as IllegalArgumentException.
     */
    public Float getFloat(final byte[] data, final byte[] tag) {
        String result = getString(data, tag);
        if (result == null) {
            throw new IllegalArgumentException("XML Float is null");
        }
        return Float.valueOf(result);
    }

    int indexOfGetCan(final byte[] data) {
        return indexOfBytes(0, data, getCanBytes);
    }
}
