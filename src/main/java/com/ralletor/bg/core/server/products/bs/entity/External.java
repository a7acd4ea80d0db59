/*
 * Marker interface; in windshield mode, EntityBag keeps the real ids of implementing entities.
 */
package com.ralletor.bg.core.server.products.bs.entity;

public interface External {
}
