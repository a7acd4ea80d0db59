/*
 * Base for the point panels: a transparent JPanel that keeps the proxy provider for subclasses and
 * adds a small resize-request event. A subclass calls requestResize() when its content changes
 * size. Each ResizeRequestedListener added through the protected methods then receives a
 * ResizeRequestedEvent whose source is the panel.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JPanel;

public abstract class UPLC_TAbstractPointPanel extends JPanel {
    protected PL_TProxyProvider iProxyProvider;

    public UPLC_TAbstractPointPanel(PL_TProxyProvider aProxyProvider) {
        super();

        iProxyProvider = aProxyProvider;
        this.setOpaque(false);
    }

    public abstract void setPoint(BUC_TPoint iPoint);

    protected void requestResize() {
        this.fireResizeRequested();
    }

    protected void addResizeRequestedListener(ResizeRequestedListener aListener) {
        listenerList.add(ResizeRequestedListener.class, aListener);
    }
    protected void removeResizeRequestedListener(ResizeRequestedListener aListener) {
        listenerList.remove(ResizeRequestedListener.class, aListener);
    }
    /**
     * The listener list stores class and listener pairs, so the loop steps two entries at a time
     * from the end. Listeners are notified in reverse order of registration, and entries of other
     * listener types are skipped.
     */
    private void fireResizeRequested() {
        Object[] aListeners = listenerList.getListenerList();
        for (int i = aListeners.length - 2; i >= 0; i -= 2) {
            if (aListeners[i] == ResizeRequestedListener.class) {
                ((ResizeRequestedListener) aListeners[i + 1]).resizeRequested(new ResizeRequestedEvent(this));
            }
        }
    }

    interface ResizeRequestedListener extends EventListener {
        abstract void resizeRequested(ResizeRequestedEvent aEvent);
    }
    class ResizeRequestedEvent extends EventObject {
        ResizeRequestedEvent(Object aSource) {
            super(aSource);
        }
    }
}
