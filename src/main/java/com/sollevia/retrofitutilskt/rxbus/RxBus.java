package com.sollevia.retrofitutilskt.rxbus;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.b_2;

import io.reactivex.e;
import io.reactivex.g;
import io.reactivex.k.c_2;

/**
 * Process-wide event bus. Subscribers choose events by class and receive callbacks through the
 * returned disposable.
 */
public final class RxBus {
    private static RxBus instance;
    private b_2<Object> relay = null;

    private RxBus() {
        relay = PublishRelay.i().h();
    }

    /**
     * 单例
     */
    public static RxBus getInstance() {
        // The check is repeated under the lock so that two threads racing here create only one
        // bus.
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null)
                    instance = new RxBus();
            }
        }
        return instance;
    }

    /**
     * 发射一个事件
     */
    public void post(Object o) {
        relay.a(o);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> e<T> observe(Class<T> eventType) {
        return relay.b(eventType);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> io.reactivex.disposables.b_2 subscribeOn(Class<T> eventType, g scheduler, c_2<T> onNext) {
        // Unlike subscribe, this also applies the caller's scheduler before the shared one.
        return observe(eventType)
                .a(scheduler)//切换到指定的线程
                .a(io.reactivex.android.b.a_2.a()) //指定观察者回调在哪个线程执行
                .a(onNext);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> io.reactivex.disposables.b_2 subscribe(Class<T> eventType, c_2<T> onNext) {
        return observe(eventType)
                .a(io.reactivex.android.b.a_2.a()) //指定观察者回调在哪个线程执行
                .a(onNext);
    }

    /**
     * 取消订阅关系
     */
    public void dispose(io.reactivex.disposables.b_2 disposable) {
        // A null disposable is ignored, so calling this with a subscription that was never made is
        // harmless.
        if (disposable != null && !disposable.a()) {
            disposable.c();
        }
    }
}
