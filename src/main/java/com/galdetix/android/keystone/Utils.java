/*
 * Static byte helpers used to build and read frames, plus millisecond clock helpers; the append
 * helpers return new arrays, while replaceByte changes its argument in place.
 */
package com.galdetix.android.keystone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Utils {

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a new array one byte longer, so [41] with 0A gives [41 0A] and the input is left as
     * is.
     */
    public static byte[] appendByte(byte[] data, byte c) throws IOException {
        byte[] array = new byte[1];
        array[0] = c;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write( data );
        outputStream.write( array );
        return outputStream.toByteArray();
    }

    public static byte[] appendByteArray(byte[] data, byte[] more) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write( data );
        outputStream.write( more );
        return outputStream.toByteArray();
    }

    public static String byteArrayToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF keeps the table index in 0..255 for negative bytes: byte -1
            // becomes 255, printed as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteToHex(byte b) {
        String hexString="";
        // Formatter treats a negative Byte as unsigned and the pattern adds a trailing space, so
        // 0x1F gives "1F " and -1 gives "FF ".
        hexString += String.format("%02X ", b);
        return hexString;
    }

    public static long getDatetime() {
        return System.currentTimeMillis();
    }

    public static double getElapsedTime(long startDate) {
        long endDate = getDatetime();
        long timeDiff = endDate - startDate;
        // In milliseconds: a start of 1000 read when the clock is at 1250 gives 250.0.
        return timeDiff;
    }

    public static byte[] removeBytes(
            byte[] source, ArrayList<Byte> ignoreByte) {
        // Sized for the case where nothing is removed, then trimmed to index, keeping the kept
        // bytes in order.
        byte[] ret = new byte[source.length];
        int index = 0;
        for (byte element: source) {
            if (!ignoreByte.contains(element)) {
                ret[index] = element;
                index++;
            }
        }
        return Arrays.copyOf(ret, index);
    }

    public static byte[] replaceByte(byte[] bytes, byte oldByte, byte newByte) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == oldByte) {
                bytes[i] = newByte;
            }
        }
        return bytes;    }
}
