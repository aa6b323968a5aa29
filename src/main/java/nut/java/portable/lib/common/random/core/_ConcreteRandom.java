package nut.java.portable.lib.common.random.core;

import java.util.concurrent.ThreadLocalRandom;

import nut.java.portable.lib.common.core._Object;

/**
 * Safe to call from many threads: each draws from its own generator.
 */
public class _ConcreteRandom extends _Object implements _IRandom {

    @Override
    public int nextInt() {
        return ThreadLocalRandom.current().nextInt();
    }

}
