/*
 * Process-wide event bus: post pushes any object into one serialized PublishRelay, and observers
 * pick out events by class. The subscribe helpers deliver events on the Android main thread.
 * Subscribers see only events posted after they subscribe, and a relay never terminates, so
 * callers stop delivery by disposing what the helpers return.
 */
package com.sollevia.retrofitutilskt.rxbus;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Consumer;

public final class RxBus {
    private static volatile RxBus instance;
    private Relay<Object> relay = null;

    private RxBus() {
        // toSerialized lets post be called from several threads at once while keeping the relay's
        // one-at-a-time delivery.
        relay = PublishRelay.create().toSerialized();
    }

    /**
     * 单例
     */
    public static RxBus getInstance() {
        // Double-checked locking: the volatile field ensures that a thread skipping the lock sees
        // a fully constructed instance.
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
        relay.accept(o);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> Observable<T> observe(Class<T> eventType) {
        // ofType uses an instance check, so observing a superclass such as Object also receives
        // every subtype.
        return relay.ofType(eventType);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> io.reactivex.disposables.Disposable subscribeOn(Class<T> eventType, ObservableTransformer<T, T> transformer, Consumer<T> onNext) {
        // Unlike subscribe, this also applies the caller's transformer (its lifecycle binding) first.
        return observe(eventType)
                .compose(transformer)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) //指定观察者回调在哪个线程执行
                .subscribe(onNext);
    }

    /**
     * 根据T的类型过滤，只获得该类的消息 接收到 Observable  相当于注册开始接收消息
     *
     * @param eventType 接收的类型
     */
    public <T> io.reactivex.disposables.Disposable subscribe(Class<T> eventType, Consumer<T> onNext) {
        return observe(eventType)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) //指定观察者回调在哪个线程执行
                .subscribe(onNext);
    }

    /**
     * 取消订阅关系
     */
    public void dispose(io.reactivex.disposables.Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
