package com.callaza.fragment

import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to mDisposable bound to receiver; set casts, so only a non-null Disposable may
 * be written.
 */
internal class MyConversationListFragmentOnDestroy1(receiver: MyConversationListFragment?) : MutablePropertyReference0(receiver) {

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MyConversationListFragment::class.java)
    }

    override val name: String
        get() = "mDisposable"

    /**
     * Must match the getter's JVM signature.
     */
    override fun getSignature(): String {
        return "getMDisposable()Lio/reactivex/disposables/Disposable;"
    }

    public override fun get(): Any? {
        return (receiver as MyConversationListFragment).mDisposable
    }

    override fun set(value: Any?) {
        (receiver as MyConversationListFragment).mDisposable = value as Disposable
    }
}
