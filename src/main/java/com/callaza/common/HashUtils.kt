package com.callaza.common

import java.security.MessageDigest

class HashUtils {
    companion object {
        /**
         * SHA-1 hex (lower case) of the text's UTF-8 bytes: the IM server API signature.
         */
        fun hash(text: String): String = hex(MessageDigest.getInstance("SHA-1").digest(text.toByteArray()))

        /**
         * MD5 hex (lower case) of the bytes: WeChat Pay's sign and nonce.
         */
        fun digest(bytes: ByteArray): String = hex(MessageDigest.getInstance("MD5").digest(bytes))

        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02x", it) }
    }
}
