/*
 * Device plugin that keeps one queue monitor per device, keyed by device id and created on first
 * use. A single shared observer forwards each monitor's asynchronous queue-state reports to the
 * inherited setQueueState. Property lookups go through getQueueMonitor, which starts a fetch for a
 * new monitor, while refresh restarts the fetch for every monitor already created. Most UI hooks
 * here return null or do nothing, so callers get no panel, icon, coloring rules, gap provider or
 * queue models from this class.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp;

import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IGapProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAbstractPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TColoringRulesEvaluator;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

public class D_TGENIDPPlugin extends D_TAbstractPlugin {

  private BG_IResourceContainer mContext;

  /**
   * Monitors by device id; an entry appears only once getQueueMonitor has been asked for that
   * device, and nothing here removes it.
   */
  private Hashtable<String, D_TGENIDPQueueMonitor> mQueueMonitors;

  /**
   * One observer instance is shared by all monitors, so every queue-state report ends in the same
   * setQueueState call.
   */
  private QueueObserver mQueueObserver;

  private Hashtable<String, D_TGENIDPQueueListModel> mQueueListModels;

  public D_TGENIDPPlugin(BG_IResourceContainer context) {
    super();
    mQueueMonitors = new Hashtable<>();
    mQueueListModels = new Hashtable<>();
    mContext = context;
    mQueueObserver = new QueueObserver();
  }

  public JPanel getQueuePanel(DEV_TDevice device) {
    return null;
  }

  public Icon getDeviceIcon(DEV_TDevice device) {
    return null;
  }

  public DEV_TDevice editInfo(Window parent, DEV_TDevice device) {
    // The icon passed on is whatever getDeviceIcon returns, which is null in this class.
    return D_TGENIDPInfoDialog.edit(parent, device, getDeviceIcon(device), getDevicesProxy());
  }

  public BG_TTemplate[] getColoringRulesTemplates() {
    return null;
  }

  public BG_TRelationship[] getColoringRulesRelationships() {
    return null;
  }

  public BG_IPredicate getDefaultColoringRulesPredicate() {
    return null;
  }

  public D_TColoringRulesEvaluator getColoringRulesEvaluator() {
    return null;
  }

  public D_IGapProvider getGapProvider() {
    return null;
  }

  public ListModel<D_TQueueEntry> getQueueListModel(DEV_TDevice device) {
    return null;
  }

  public Hashtable<String, Object> getDeviceProperties(DEV_TDevice device) {
    // Returns the monitor's live property table; for a device seen for the first time it is empty
    // until the background fetch started by getQueueMonitor finishes.
    return getQueueMonitor(device).getProperties();
  }

  public void addDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener) {
  }

  public void removeDevicePropertyChangeListener(DEV_TDevice device, PropertyChangeListener listener) {
  }

  public TableModel getQueueTableModel(DEV_TDevice device) {
    return null;
  }

  public void refresh(boolean force) {
    // Only devices already looked up are refreshed; each refresh runs asynchronously, so this loop
    // returns before any data arrives.
    Iterator<D_TGENIDPQueueMonitor> iter = mQueueMonitors.values().iterator();
    while (iter.hasNext()) {
      D_TGENIDPQueueMonitor monitor = iter.next();
      monitor.refresh(mQueueObserver);
    }
    super.refresh(force);
  }

  public void dispose() {

  }

  private DEV_TProxy getDevicesProxy() {
    try {
      // A lookup failure is printed and turned into null, which is then handed on to the edit
      // dialog or to a new monitor.
      return mContext.getResource(DEV_TProxy.class);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private D_TGENIDPQueueMonitor getQueueMonitor(DEV_TDevice device) {
    D_TGENIDPQueueMonitor monitor = mQueueMonitors.get(device.getId());
    if (monitor == null) {
      monitor = new D_TGENIDPQueueMonitor(device, getDevicesProxy());
      mQueueMonitors.put(device.getId(), monitor);
      // The first fetch starts right away, so the monitor fills without waiting for the next
      // refresh.
      monitor.refresh(mQueueObserver);
    }
    return monitor;
  }

  private class QueueObserver implements D_IQueueStateObserver {

    public QueueObserver() {
    }

    public void queueStateUpdate(Object source, DEV_TDevice device, int queueState) {
      setQueueState(device, queueState);
    }
  }
}
