/*
 * Declares an empty JCommonService subclass that adds no behavior of its own.
 */
package com.callaza.service;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
