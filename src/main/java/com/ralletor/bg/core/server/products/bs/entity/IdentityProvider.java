/*
 * Maps a Packable to the identity string used in packed rows.
 */
package com.ralletor.bg.core.server.products.bs.entity;

public interface IdentityProvider {
    public String getIdentity(Packable p);
}
