/*
 * Shows the tickets of a ticket list as a combo box and keeps the chosen ticket's ID as a string
 * option in a TGF_IOptions model under a fixed option name. start() must run first, because it
 * builds the ticket list and installs the list-backed model. Most methods that need the list throw
 * IllegalStateException before then. The two directions are separate: each action event calls
 * save(), which writes the selection's ID to the model, while update() reads the stored ID and
 * selects the matching ticket, or applies the UpdatePolicy when none matches. The nested
 * Publishable and Editor give public-parameter support, with popup choices built from the ticket
 * names and IDs and editing done on a copy of the component that has its own options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketList;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TGC_TTicketComboBox
    extends BG_TComboBox
    implements BG_IFreeable
{
  /**
   * Null until start() and again after BGFree(); every guarded method checks it and throws
   * IllegalStateException while it is null.
   */
  private TGFS_TTicketList iTicketList;
  private final TGF_IOptions iModel;
  private final String iOptionName;
  private Publishable iPublishable;

  public enum UpdatePolicy
  {
    SelectFirst,
    NullSelection
  }

  /**
   * Decides what update() does when the stored ID matches no listed ticket; SelectFirst picks the
   * first ticket and writes its ID back.
   */
  private UpdatePolicy iUpdatePolicy = UpdatePolicy.SelectFirst;
  /**
   * True only while update() clears the selection under NullSelection, so that save() skips the
   * resulting action event and the stored ID is not replaced by "".
   */
  private boolean iUpdating = false;

  public TGC_TTicketComboBox(TGF_IOptions aModel, String aName)
  {
    iModel = aModel;
    iOptionName = aName;
    iPublishable = new Publishable(this);

    // Wraps the current renderer rather than replacing it, so the look-and-feel cell still draws
    // and only the text and icon change.
    setRenderer(new TicketProxyRenderer(getRenderer()));
    // Both user picks and programmatic setSelectedItem calls can reach this listener, which is why
    // save() checks iUpdating.
    addActionListener(new ActionListener()
                      {
                        @Override
                        public void actionPerformed(ActionEvent aActionEvent)
                        {
                          save();
                        }
                      }
      );
  }

  /**
   * Deactivates the publishable before freeing the list and nulls both, so a second call does
   * nothing.
   */
  public void BGFree()
  {
    if (iPublishable != null)
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
    if (iTicketList != null)
    {
      iTicketList.BGFree();
      iTicketList = null;
    }
  }

  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }

  public String getOptionName()
  {
    return iOptionName;
  }

  /**
   * Return true as long as this component should also be publish as a public parameter
   */
  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }

  /**
   * @return the display name for this component.
   */
  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }

  /**
   * @param aAllowPublicParameterSupport true if the public parameter popup menu should be added to this component.
   */
  public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport)
  {
    iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
  }

  /**
   * Set the display name for this component.
   */
  public void setDisplayName(String aDisplayName)
  {
    iPublishable.setDisplayName(aDisplayName);
  }

  public UpdatePolicy getUpdatePolicy()
  {
    return iUpdatePolicy;
  }

  public void setUpdatePolicy(UpdatePolicy aUpdatePolicy)
  {
    iUpdatePolicy = aUpdatePolicy;
  }

  public boolean isIncludeChainedTickets()
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    return iTicketList.isIncludeChainedTickets();
  }

  public boolean isIncludeDefaultTickets()
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    return iTicketList.isIncludeDefaultTickets();
  }

  public void setIncludeChainedTickets(boolean aValue)
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    iTicketList.setIncludeChainedTickets(aValue);
  }

  public void setIncludeDefaultTickets(boolean aValue)
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    iTicketList.setIncludeDefaultTickets(aValue);
  }

  /**
   * Narrows the list to just this task only when it is not already included; with tasks [A, B],
   * setTaskName("B") keeps both, while setTaskName("C") leaves only [C].
   */
  public void setTaskName(String aTaskName)
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    Collection<String> tasks = iTicketList.getTasks();
    if ((tasks == null) || (!tasks.contains(aTaskName)))
    {
      iTicketList.setTasks(Arrays.asList(aTaskName));
    }
  }

  /**
   * This method should return the real editor used in the preferences dialog. If you use state (i.e. not using the TGF_IOptions as a
   * model) then this is the place to copy the state
   */
  protected TGC_TTicketComboBox createEditorComponent(TGF_IOptions aModel)
  {
    // Only the exact base class may use this default; subclasses must override it so the copy has
    // their own type and state.
    if (!this.getClass().equals(TGC_TTicketComboBox.class))
      throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
    TGC_TTicketComboBox tComboBox = new TGC_TTicketComboBox(aModel, getOptionName());
    Collection<String> tasks = iTicketList.getTasks();
    // Only the first task is carried over, and the copy is started without a JID, so it lists the
    // same monitor and filter for that single task.
    String taskName = ((tasks == null) || (tasks.isEmpty())) ? null : tasks.iterator().next();
    tComboBox.start(iTicketList.getTicketMonitor(), taskName, iTicketList.getTicketFilter());
    return tComboBox;
  }

  public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName)
      throws NullPointerException
  {
    start(aTicketMonitor, aTaskName, TGFS_TTicketFilterModel.TicketFilter.Global);
  }

  public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName, TGFS_TTicketFilterModel.TicketFilter aTicketFilter)
  {
    start(aTicketMonitor, aTaskName, aTicketFilter, null);
  }

  public void start(TGFS_TTicketMonitor aTicketMonitor, String aTaskName, TGFS_TTicketFilterModel.TicketFilter aTicketFilter, String aJID)
  {
    // The list holds exactly one task, and a fresh model is installed so the combo box reads the
    // new list and starts with no selection.
    iTicketList = new TGFS_TTicketList(aTicketMonitor, aTicketFilter, Arrays.asList(aTaskName), aJID);
    iTicketList.setComparator(new TicketComparator());
    setModel(new TicketComboBoxModel());
  }

  public void setJID(String aJID)
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    // The model is rebuilt only when the JID really changes (null-aware compare), which also
    // clears the current selection.
    if (!isEqual(aJID, iTicketList.getJID()))
    {
      iTicketList.setJID(aJID);
      setModel(new TicketComboBoxModel());
    }
  }

  public void update()
      throws IllegalStateException
  {
    if (iTicketList == null)
      throw new IllegalStateException("TGFS_TTicketComboBox is not started");
    if (iModel == null)
      return;
    // The option may be unset, so tID can be null; it is still looked up in the list.
    String tID = (String)iModel.getOption(iOptionName);
    TGFS_ITicketProxy tProxy = iTicketList.getTicket(tID);
    if (tProxy != null)
    {
      setSelectedItem(tProxy);
    }
    else
    {
      switch (iUpdatePolicy)
      {
        case NullSelection:
          // Clears the selection but leaves the stored option untouched, because iUpdating makes
          // save() return early.
          iUpdating = true;
          try
          {
            setSelectedItem(null);
          }
          finally
          {
            iUpdating = false;
          }
          break;

        case SelectFirst:
          // Writes the chosen ID straight to the model so the stored value matches the visible
          // selection, or "" when the list is empty.
          if (iTicketList.getSize() > 0)
          {
            TGFS_ITicketProxy tpp = iTicketList.get(0);
            setSelectedItem(tpp);
            iModel.setOption(iOptionName, tpp.getID());
          }
          else
          {
            setSelectedItem(null);
            iModel.setOption(iOptionName, "");
          }
          break;
      }
    }
  }

  @Override
  public Dimension getMinimumSize()
  {
    // Keeps the preferred height but fixes the width at 40, so layouts can shrink the box below
    // the width of its longest ticket name.
    Dimension d = super.getPreferredSize();
    d.width = 40;
    return d;
  }

  /**
   * Maps an empty selection to "" and otherwise stores the ticket's ID, never the proxy itself.
   */
  private void save()
  {
    if ((iModel == null) || iUpdating)
      return;
    TGFS_ITicketProxy tProxy = (TGFS_ITicketProxy)getSelectedItem();
    // Like update(), this does nothing when iModel is null.
    iModel.setOption(iOptionName, tProxy == null ? "" : tProxy.getID());
  }

  private boolean isEqual(Object aA, Object aB)
  {
    if (aA == aB)
      return true;
    if ((aA == null) && (aB == null))
      return true;
    if ((aA == null) || (aB == null))
      return false;
    return aA.equals(aB);
  }

  /**
   * A live view over iTicketList: size and elements are read on each call, and only the selection
   * is held here.
   */
  private class TicketComboBoxModel
      extends AbstractListModel
      implements ComboBoxModel
  {
    private Object iSelectedItem = null;

    public Object getSelectedItem()
    {
      return iSelectedItem;
    }

    public void setSelectedItem(Object anObject)
    {
      // Fires only when the selection really changes under equals(), so selecting the current item
      // again, or null twice, raises no event.
      if (((iSelectedItem != null) && (!iSelectedItem.equals(anObject))) ||
          ((iSelectedItem == null) && (anObject != null)))
      {
        iSelectedItem = anObject;
        // Indices -1, -1 follow the Swing convention for reporting a selection change rather than
        // a change in the list's contents.
        fireContentsChanged(this, -1, -1);
      }
    }

    public Object getElementAt(int aIndex)
    {
      if (iTicketList == null)
        return null;
      return iTicketList.get(aIndex);
    }

    public int getSize()
    {
      if (iTicketList == null)
        return 0;
      return iTicketList.getSize();
    }
  }

  private static class TicketProxyRenderer
      extends JLabel
      implements ListCellRenderer
  {
    /**
     * Loaded once on first use and shared by all renderers: index 0 for global tickets, index 1
     * for all others.
     */
    private static BG_TImageIcon[] sIcons = null;

    private static BG_TImageIcon getIcon(TGFS_ITicketProxy aTicketProxy)
    {
      if (sIcons == null)
      {
        sIcons = new BG_TImageIcon[2];
        sIcons[0] = new BG_TImageIcon("f_ticket_global");
        sIcons[1] = new BG_TImageIcon("f_jtick");
      }
      if (aTicketProxy == null)
        return null;
      return aTicketProxy.isGlobal() ? sIcons[0] : sIcons[1];
    }

    private ListCellRenderer mDelegate;

    public TicketProxyRenderer(ListCellRenderer aDelegate)
    {
      mDelegate = aDelegate;
    }

    public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
    {
      TGFS_ITicketProxy tProxy = (TGFS_ITicketProxy)aValue;
      // The delegate gets the ticket name instead of the proxy, so it shows plain text; an empty
      // selection shows "" with no icon.
      String tText = tProxy == null ? "" : tProxy.getName();
      Component tResult = mDelegate.getListCellRendererComponent(aList, tText, aIndex, aIsSelected, aCellHasFocus);
      if (tResult instanceof JLabel)
        ((JLabel)tResult).setIcon(getIcon(tProxy));
      return tResult;
    }
  }

  /**
   * Sorts nulls last and non-global tickets before global ones, then by task name
   * (String.compareTo), then by ticket name through the locale Collator; for example, non-global
   * tickets in tasks "A" and "B" list A first, and any global ticket comes after both.
   */
  private static class TicketComparator
      implements Comparator<TGFS_ITicketProxy>
  {
    public int compare(TGFS_ITicketProxy a, TGFS_ITicketProxy b)
    {
      if ((a == null) && (b == null))
        return 0;
      else if (a == null)
        return 1;
      else if (b == null)
        return -1;
      if (a.isGlobal() && !b.isGlobal())
        return 1;
      else if (!a.isGlobal() && b.isGlobal())
        return -1;
      int tResult = a.getTask().getName().compareTo(b.getTask().getName());
      if (tResult != 0)
        return tResult;
      return Collator.getInstance().compare(a.getName(), b.getName());
    }
  }

  private static class Publishable
      extends TGFS_TAbstractPublishable
  {
    public Publishable(TGC_TTicketComboBox aComboBox)
    {
      super(aComboBox);
    }

    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
      TGFS_TTicketList tTicketList = ((TGC_TTicketComboBox)getComponent()).iTicketList;
      // Parallel vectors in list order: names are what the popup shows, and IDs are the values
      // stored for them.
      Vector<String> tData = new Vector<String>(tTicketList.getSize());
      Vector<String> tData2 = new Vector<String>(tTicketList.getSize());
      for (TGFS_ITicketProxy tProxy:tTicketList)
      {
        tData.add(tProxy.getName());
        tData2.add(tProxy.getID());
      }
      return new AT_TPopupType(tData, tData2);
    }

    @Override
    public String getOptionName()
    {
      return ((TGC_TTicketComboBox)getComponent()).getOptionName();
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGC_TTicketComboBox tComponent = (TGC_TTicketComboBox)getComponent();
      return (tComponent.getOptionsModel() == null) ? null : tComponent.getOptionsModel().getPublicParametersModel();
    }

    @Override
    protected void addPublicParameterMouseListener(MouseListener aListener)
    {
      super.addPublicParameterMouseListener(aListener);

      // Child components such as the arrow button get the listener too, so the public-parameter
      // mouse handling also works over them; removal runs in the reverse order.
      Component[] tList = getComponent().getComponents();
      for (Component tC : tList)
      {
        tC.addMouseListener(aListener);
      }
    }

    protected void removePublicParameterMouseListener(MouseListener aListener)
    {
      Component[] tList = getComponent().getComponents();
      for (Component tC : tList)
      {
        tC.removeMouseListener(aListener);
      }
      super.removePublicParameterMouseListener(aListener);
    }

    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TTicketComboBox tComp = (TGC_TTicketComboBox)getComponent();
      // The editor works on a copy backed by a new simple model seeded with the current value, so
      // edits go to that model and not to this component's own.
      TGF_IOptions tModel = new TGF_TSimpleOptionsModel();
      tModel.setOption(tComp.getOptionName(), tComp.getOptionsModel().getOption(tComp.getOptionName()));
      TGC_TTicketComboBox tCopy = tComp.createEditorComponent(tModel);
      // Shows the stored value in the copy before the editor is created.
      tCopy.update();
      return new Editor(tCopy);
    }
  }

  private static class Editor
    extends TGFS_TAbstractPublishableEditor
  {
    public Editor(TGC_TTicketComboBox aComponent)
    {
      super(aComponent);
    }

    @Override
    protected Object launch()
    {
      TGC_TTicketComboBox tComp = (TGC_TTicketComboBox)getEditorComponent();
      // Returns the copy's stored option, which is the ticket ID string or "".
      return tComp.getOptionsModel().getOption(tComp.getOptionName());
    }

    @Override
    protected void update(Object aResult)
    {
      TGC_TTicketComboBox tComp = (TGC_TTicketComboBox)getEditorComponent();
      // Stores the result in the copy's model, then reselects so the copy shows it.
      tComp.getOptionsModel().setOption(tComp.getOptionName(), aResult);
      tComp.update();
    }
  }
}
