package com.ralletor.bg.core.server.products.bs.entity;

/**
 * Stateless, so the single instance from get() serves all callers.
 */
public class SimpleIdentity implements IdentityProvider
{
    private static SimpleIdentity instance = new SimpleIdentity();

    /**
     * Uses the entity's own ID as its identity.
     */
    @Override
    public String getIdentity(Packable aPackable)
    {
        return aPackable.getId();
    }

    public static SimpleIdentity get()
    {
        return instance;
    }
}
