package com.telsavia.obsdroidcam;

public interface Arity extends Resolvable {
    int getArity();
}
