package com.ralletor.bg.core.server.ui.general;

/**
 * This class is an interface that every button adapter has to implement.
 */
public interface BG_IButtonAdapter extends BG_IComponentAdapter {
}
