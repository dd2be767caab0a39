/*
 * Replacement of the app's helper toolkit (outside code, not served): names from hashes, handed on
 * to Okio.
 */
package com.common.core.util;

import okio.ByteString;

public class HashUtils {

    /**
     * The MD5 of the text's UTF-8 bytes, in hex.
     */
    public static String hash(String text) {
        return ByteString.encodeUtf8(text).md5().hex();
    }
}
