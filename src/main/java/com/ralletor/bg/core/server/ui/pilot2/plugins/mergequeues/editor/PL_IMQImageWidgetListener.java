/*
 * Single-method listener contract; EventListener is a tagging interface that adds no methods.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor;

import java.util.EventListener;

public interface PL_IMQImageWidgetListener extends EventListener {
   void imagesChanged(PL_TMQImageWidgetEvent event);
}
