package com.mellelia.jackpot.billing.util;

import java.io.ByteArrayOutputStream;

/**
 * Strict decoder of standard Base64 (as Play gives public keys and signatures). Whitespace is
 * skipped and padding is optional; any other character outside the alphabet is an error.
 */
public class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] decode(String text) throws Base64DecoderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int bitCount = 0;
        int chars = 0;
        int padding = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '=') {
                padding++;
                continue;
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0 || padding > 0) {
                throw new Base64DecoderException("Bad Base64 character '" + c + "' at " + i);
            }
            chars++;
            bits = (bits << 6) | value;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write(bits >> bitCount);
                bits &= (1 << bitCount) - 1;
            }
        }
        // A lone char in the last group holds no byte; padding must complete the last group.
        if (chars % 4 == 1 || padding > 2 || (padding > 0 && (chars + padding) % 4 != 0)) {
            throw new Base64DecoderException("Bad Base64 length");
        }
        return out.toByteArray();
    }
}
