/*
 * Singleton PackFactory reporting nothing as loaded, so ExpansionParams records references by
 * identity only.
 */
package com.ralletor.bg.core.server.products.bs.entity;

public class FlatPacker implements PackFactory {
    private static FlatPacker instance = new FlatPacker();

    public boolean isInitialized(Object obj) {
        return false;
    }

    public static FlatPacker get() {
        return instance;
    }
}
