package com.ralletor.bg.core.server.products.bs.entity;

/**
 * To provide a characterizing marker for Lazyness
 * In our case, we need to know about it in order to optimize pack
 * algorithms.
 */
public interface Laziness
{

}
