package com.callaza.wxapi

/**
 * One key/value of a WeChat Pay request, in the order it is signed and sent.
 */
class WxPayParam(val key: String, val value: String?)
