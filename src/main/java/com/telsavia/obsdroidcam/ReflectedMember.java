/*
 * Abstract subclass of Kotlin's PropertyReference0 that only forwards its five constructor
 * arguments unchanged to the superclass.
 */
package com.telsavia.obsdroidcam;

public abstract class ReflectedMember extends kotlin.jvm.internal.PropertyReference0 {

    public ReflectedMember(Object asInstance, Class declaringClass, String name, String params, int excludeMask) {
        super(asInstance, declaringClass, name, params, excludeMask);
    }
}
