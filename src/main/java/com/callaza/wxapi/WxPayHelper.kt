/*
 * Builds the signed XML body of a WeChat Pay prepay request and parses flat XML replies into a
 * map. createPrepayXml puts the app id, merchant id, a random nonce and the trade number into an
 * ordered list, signs that list, appends the sign and serializes it with toXml. Signing joins
 * key=value& pairs in list order, appends key= and the configured key constant, digests the bytes
 * with HashUtils and uppercases the result. parseXml walks the reply with a pull parser and keeps
 * each non-root element's text.
 */
package com.callaza.wxapi

import android.util.Log
import android.util.Xml
import com.callaza.common.Constant
import com.callaza.common.HashUtils
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.security.SecureRandom
import java.util.HashMap
import java.util.LinkedList

class WxPayHelper {

    /**
     * Writes each pair as <key>value</key> in list order inside a root xml element; for example,
     * [(appid, A), (sign, S)] gives <xml><appid>A</appid><sign>S</sign></xml>.
     */
    private fun toXml(list: List<WxPayParam>): String {
        val sb = StringBuilder()
        sb.append("<xml>")
        for (i in list.indices) {
            sb.append("<" + list[i].key + ">")
            sb.append(list[i].value)
            sb.append("</" + list[i].key + ">")
        }
        sb.append("</xml>")
        Log.e("wxpay", sb.toString())
        return sb.toString()
    }

    /**
     * Any exception while building or signing makes this return an empty string.
     */
    fun createPrepayXml(outTradNo: String): String {
        val xml = StringBuffer()
        return try {
            val nonceStr = createNonceStr()
            xml.append("</xml>")
            val packageParams = LinkedList<WxPayParam>()
            packageParams.add(WxPayParam("appid", Constant.wxAppId))
            packageParams.add(WxPayParam("mch_id", Constant.appIdNumber))
            packageParams.add(WxPayParam("nonce_str", nonceStr))
            packageParams.add(WxPayParam("out_trade_no", outTradNo))

            // The sign is computed before the sign entry is added, so it covers only the four
            // earlier parameters, in the order they were added.
            val sign: String = signParams(packageParams)
            packageParams.add(WxPayParam("sign", sign))
            toXml(packageParams).toByteArray(charset("utf-8")).toString(charset("utf-8"))
        } catch (e: Exception) {
            ""
        }
    }

    fun currentTimestamp(): Long {
        // Integer division truncates to whole seconds since the epoch; for example, 1700000000999
        // ms gives 1700000000.
        return System.currentTimeMillis() / 1000L
    }

    private fun signParams(list: List<WxPayParam>): String {
        val sb = StringBuilder()
        for (i in list.indices) {
            sb.append(list[i].key).append('=').append(list[i].value).append('&')
        }
        sb.append("key=").append(Constant.appSecretHex)
        // The !! throws a NullPointerException if HashUtils.digest returns null.
        val result: String? = HashUtils.digest(sb.toString().toByteArray())!!.uppercase()
        Log.e("wxpay", result!!)
        return result
    }

    fun createNonceStr(): String? {
        // Sixteen random bytes from SecureRandom are digested, so the nonce is the digest of those
        // bytes and is null whenever digest returns null.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return HashUtils.digest(bytes)
    }

    fun parseXml(xml: String): Map<String, String>? {
        try {
            val map = HashMap<String, String>()
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            var eventType = parser.eventType
            // For events other than START_TAG, parser.name is null, and only start tags other than
            // the root xml are stored. nextText reads an element's text and moves to its end tag,
            // so a repeated tag name keeps its last value. An element with child elements makes
            // nextText throw, and the catch below then returns null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val nodeName = parser.name
                if (eventType == XmlPullParser.START_TAG && "xml" != nodeName) {
                    map[nodeName] = parser.nextText()
                }
                eventType = parser.next()
            }
            return map
        } catch (e: Exception) {
            Log.e("wxpay", e.toString())
        }
        // A null result means the parse failed, unlike an empty map, which means the reply had no
        // child elements.
        return null
    }

    /**
     * Uses the same signing rule as signParams, walking the list with an iterator: pairs in list
     * order, then key= and the key constant, then digested and uppercased.
     */
    fun buildSignedQuery(params: List<WxPayParam>): String {
        val sb = StringBuilder()
        val itr = params.iterator()
        while (itr.hasNext()) {
            val param = itr.next()
            sb.append(param.key).append('=').append(param.value).append('&')
        }
        sb.append("key=").append(Constant.appSecretHex)
        val result: String? = HashUtils.digest(sb.toString().toByteArray())!!.uppercase()
        Log.e("wxpay", result!!)
        return result
    }
}
