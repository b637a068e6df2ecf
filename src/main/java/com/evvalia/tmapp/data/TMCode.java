/*
 * Parses device codes into a TMDevice and hashes passwords. A code is a 2-character version, a
 * 2-character SDK id and a 2-hex-digit data length, then the data, a 2-character code type for
 * version 01 only, and a 2-character checksum. The checksum is the XOR of all earlier characters.
 * Parsers return 0 on success, -1 for a short or non-hex code and -2 for a checksum mismatch, and
 * they fill the device only on success.
 */
package com.evvalia.tmapp.data;

import com.evvalia.tmapp.db.TMDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class TMCode {
    public static final String SDK_TUTK = "00";
    public static final String SDK_P2P  = "01";

    public static TMDevice createP2PDevice(String p2pcode) {
        TMDevice device = new TMDevice();
        device.sdk = SDK_P2P;
        device.data = p2pcode;
        return device;
    }

    public static int parseVersion00Code(String code, TMDevice d) {
        String sdk = code.substring(2, 4);
        String dataLen = code.substring(4, 6);
        // Example: a length field "0A" gives len 10, so the data is characters 6 to 15 and the
        // checksum is characters 16 and 17, which needs at least 18 characters.
        int len = Integer.parseInt(dataLen, 16);
        int total = code.length();
        if(total < 8 + len) {
            return -1;
        }

        String data = code.substring(6, 6 + len);
        String crc = code.substring(6 + len, 8 + len);
        // The checksum covers every character before the final two and is compared
        // case-insensitively with the stored pair.
        String calcCrc = getCRC(code, 0, code.length() - 2);
        if(!calcCrc.equalsIgnoreCase(crc)) {
            return -2;
        }

        d.sdk = sdk;
        d.data = data;
        d.codeType = null;
        return 0;
    }

    public static int parseVersion01Code(String code, TMDevice d) {
        String sdk = code.substring(2, 4);
        String dataLen = code.substring(4, 6);
        int len = Integer.parseInt(dataLen, 16);
        int total = code.length();
        // The code type adds two characters, so "0A" here needs at least 20 characters, with the
        // checksum at 18 and 19.
        if(total < 10 + len) {
            return -1;
        }

        String data = code.substring(6, 6 + len);
        String codeType = code.substring(6 + len, 8 + len);
        String crc = code.substring(8 + len, 10 + len);

        String calcCrc = getCRC(code, 0, code.length() - 2);
        if(!calcCrc.equalsIgnoreCase(crc)) {
            return -2;
        }

        d.sdk = sdk;
        d.data = data;
        d.codeType = codeType;
        return 0;
    }

    public static int parseCode(String code, TMDevice d) {
        if(code == null || code.length() < 6) {
            return -1;
        }

        String version = code.substring(0, 2);
        try {
            // Version "01" goes to the parser with a code type; any other version, including "00",
            // goes to the version 00 parser.
            if(SDK_P2P.equalsIgnoreCase(version)) {
                return parseVersion01Code(code, d);
            }

            return parseVersion00Code(code, d);
        } catch (NumberFormatException e) {
            // The length field is not hex.
            return -1;
        }
    }

    /**
     * XORs the char values. For example, "AB" gives 0x41 ^ 0x42 = 0x03, formatted as "03".
     */
    private static String getCRC(String data, int start, int end) {
        int crc = 0;
        for(int i = start; i < end; ++i) {
            crc ^= data.charAt(i);
        }
        return String.format(Locale.getDefault(), "%02x", crc);
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or null if MD5 is
     * unavailable.
     */
    public static String encryptionPassword(String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < digest.length; ++i) {
                sb.append(String.format(Locale.getDefault(), "%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
