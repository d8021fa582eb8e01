package com.callaza.pay

/**
 * Alipay's payV2 result map; resultStatus "9000" is paid, "8000" pending, others failed.
 * The second constructor argument is taken as the callers pass it; the parse does not use it.
 */
class PayResult(private val rawResult: Map<String, String>, flag: Boolean) {
    private var status: String? = null

    fun parse() {
        status = rawResult["resultStatus"]
    }

    fun resultStatus(): String? = status
}
