package com.telsavia.obsdroidcam;

public abstract class ReflectedMember extends ReflectiveAccessor {

    public ReflectedMember(Object asInstance, Class declaringClass, String name, String params, int excludeMask) {
        super(asInstance, declaringClass, name, params, excludeMask);
    }
}
