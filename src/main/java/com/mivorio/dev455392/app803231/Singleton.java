/*
 * Keeps a single instance in a nested holder class that is created when the holder is first used;
 * the private constructor blocks other instances.
 */
package com.mivorio.dev455392.app803231;

public final class Singleton {

    private Singleton() {
    }

    static final class SingletonHolder {
        public static final Singleton instance = new Singleton();
    }
}
