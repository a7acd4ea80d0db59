/*
 * Defines a one-method test that decides whether to accept an event object of any type.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

public interface PL_IGREventFilter {
	boolean accept(Object event);
}
