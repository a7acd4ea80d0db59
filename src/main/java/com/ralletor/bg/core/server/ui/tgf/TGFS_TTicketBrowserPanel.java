/*
 * Shows the tickets held by a list model fed from a ticket monitor, with a category combo box and
 * a search field above a scrolling, sorted list. Any change to the combo selection, the search
 * text or the custom-ticket flag runs updateFilter, which builds a new filter and installs it on
 * the list. setTasks and setWorkflowNodes first update the list model and then rebuild the
 * category choices from that model, because the category model reads the list's current contents.
 * TicketComparator puts "wfconstructs" tickets first, in a fixed id order. dispose releases the
 * list model, and the panel must not be fed data after that.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDetailedSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.wf.ui.WFE_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TGFS_TTicketBrowserPanel extends JPanel
{
  /**
   * getAction answers only this name and returns null for every other name.
   */
  public static final String TOGGLE_ICON_SIZE_ACTION           = "toggleIconSize";
  /**
   * Fired only when the menu action toggles the flag, with the old and new booleans;
   * setCustomTicketsVisible changes the flag without firing it.
   */
  public static final String CUSTOM_TICKETS_VISIBILITY_PROPERTY_NAME = "customTicketsVisibility";
  
  /**
   * Created on first request by getAction, so the menu item and outside callers share one
   * instance.
   */
  private Action mToggleIconSizeAction;
  private ToggleCustomTicketsAction mToggleCustomTicketsAction = new ToggleCustomTicketsAction();
  
  private BG_TComboBox<BG_TLocalizedValue<String>> mCategoryPopup;
  private TaskCategoryComboBoxModel                mTaskCategoriesModel;
  private BG_TSearchField                          mFilterSearchField;
  private TicketList                               mTicketList;
  private TGFS_TTicketListModel                    mTicketListModel;
  /**
   * While false, only tickets whose isDefault is true pass the filter; updateFilter reads this
   * flag, so a change has no effect until that method runs.
   */
  private boolean                                  mShowCustomTickets = false;
  
  /**
   * Default tickets are labelled through the task-name formatter and all other tickets through the
   * ticket-name formatter.
   */
  private static class TaskNameFormatter implements BG_IFormatter<TGFS_ITicketProxy>
  {
    private TGFS_TTicketTaskNameFormatter mTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
    private TGFS_TTicketNameFormatter mTicketNameFormatter     = new TGFS_TTicketNameFormatter();
    
    @Override
    public String getString(TGFS_ITicketProxy ticket)
    {
      if (ticket.isDefault())
        return mTicketTaskNameFormatter.getString(ticket);
      
      return mTicketNameFormatter.getString(ticket);
    }
  }
  
  private class TicketList extends BG_TSeparatedList<TGFS_ITicketProxy>
  {
    public TicketList()
    {
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      
      // The initial renderer uses small icons, matching the icon-size menu item, which starts
      // selected; the application for each row is looked up by the task's id.
      setCellRenderer(new TGFS_TTicketTaskListCellRenderer<TGFS_ITicketProxy>(new TaskNameFormatter(),
          new TGFS_TTicketSmallTaskIconImager(), new TGFS_TTicketTaskListCellRenderer.ApplicationProvider<TGFS_ITicketProxy>() {
            
            @Override
            public TGF_TApplication getApplication(TGFS_ITicketProxy ticket)
            {
              return TGFS_TActions.GetApplication(ticket.getTask().getID());
            }
          }));
      
      // One renderer instance serves as both the header and the section header; its text is the
      // fixed "Tickets" label plus the list size in brackets.
      BG_TDetailedSectionHeaderListCellRenderer rend = new BG_TDetailedSectionHeaderListCellRenderer(
          new CategoryNameFormatter(), new CategoryInfoFormatter());
      rend.setDividerInsets(3, 3);
      rend.setDividerAsHeader(false);
      rend.setOpaque(true);
      rend.setBackground(this.getBackground());
      setHeaderRenderer(rend);
      setSectionHeaderRenderer(rend);
      
      setComparator(new TicketComparator());
      setOpaque(false);
    }
  }
  
  @Override
  public void setBorder(Border border)
  {
    super.setBorder(border);
  }
  
  /**
   * Order matters here: updateFilter reads the combo and the search field, so it runs only after
   * both exist, and the listeners are attached afterwards. The category combo stays empty until
   * setTasks or setWorkflowNodes is called.
   */
  public TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor monitor)
  {
    mTicketListModel = new TGFS_TTicketListModel(monitor);
    mTaskCategoriesModel = new TaskCategoryComboBoxModel();
    mCategoryPopup = new BG_TComboBox<BG_TLocalizedValue<String>>(mTaskCategoriesModel);
    // This is measured while the category model is still empty.
    mCategoryPopup.setMinimumSize(mCategoryPopup.getPreferredSize());
    mCategoryPopup.setMaximumRowCount(20);
    
    mFilterSearchField = new BG_TSearchField();
    mFilterSearchField.setMaximumSize(null);
    
    mTicketList = new TicketList();
    mTicketList.setModel(mTicketListModel);
    mTicketList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mTicketList.setBorder(new EmptyBorder(0, 0, 0, 0));
    // Tickets can be dragged out through the transfer handler, but the drop target is switched
    // off, so the list accepts no drops.
    mTicketList.setTransferHandler(new TGFS_TTicketTransferHandler(mTicketList));
    mTicketList.setDragEnabled(true);
    mTicketList.getDropTarget().setActive(false);
    
    BG_TScrollPane scrollPane = new BG_TScrollPane(mTicketList);
    scrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // On Mac OS X a resize gripper fills the lower-right corner of the scroll pane.
    if (BG_TSystem.MAC_OS_X)
    {
      scrollPane.setLowerRightCornerPolicy(1);
      scrollPane.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
    }
    // The line is drawn only along the top, separating the list from the filter bar above it.
    scrollPane.setBorder(new MatteBorder(1, 0, 0, 0, BG_TDetailedSectionHeaderListCellRenderer.BORDER_COLOR));
    
    // The list has no popup of its own, so right-clicking it shows the popup set on the viewport.
    mTicketList.setInheritsPopupMenu(true);
    
    // The menu item uses the shared lazily created action and starts selected, in step with the
    // small-icon renderer installed by TicketList.
    JCheckBoxMenuItem iconSizeOption = new JCheckBoxMenuItem(getAction(TOGGLE_ICON_SIZE_ACTION));
    iconSizeOption.setSelected(true);
    
    JPopupMenu ticketListPopupMemu = new JPopupMenu();
    ticketListPopupMemu.add(iconSizeOption);
    ticketListPopupMemu.addSeparator();
    ticketListPopupMemu.add(mToggleCustomTicketsAction);
    scrollPane.getViewport().setComponentPopupMenu(ticketListPopupMemu);
    
    BG_TPageBox mPassThroughPanel = new BG_TPageBox(5);
    mPassThroughPanel.setOpaque(true);
    mPassThroughPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
    mPassThroughPanel.add(mCategoryPopup, "Horizontal");
    mPassThroughPanel.add(mFilterSearchField, "Horizontal");
    
    JPanel scrollCont = new JPanel(new BorderLayout());
    scrollCont.add(scrollPane, BorderLayout.CENTER);
    
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    add(mPassThroughPanel);
    add(scrollCont);
    
    // Every layer gets the same colour so that the non-opaque list and the viewport behind it look
    // like one surface.
    Color c = BG_TDetailsPane.getDefaultBackground(this);
    this.setBackground(c);
    mPassThroughPanel.setBackground(c);
    mTicketList.setBackground(c);
    scrollPane.getViewport().setBackground(c);
    scrollCont.setBackground(c);
    
    // With an empty combo and empty search text, this first filter limits nothing except custom
    // tickets, which start hidden.
    updateFilter();
    
    mCategoryPopup.addActionListener(new CategoryChangedHandler());
    mFilterSearchField.getDocument().addDocumentListener(new FilterChangedHandler());
  }
  
  /**
   * The category list is rebuilt from the list model, so it must run after the model has taken the
   * new tasks.
   */
  public void setTasks(Vector<String> tasks, BG_TJFRef jobTicketRef)
  {
    mTicketListModel.setTasks(tasks, jobTicketRef);
    mTaskCategoriesModel.setTickets(mTicketListModel);
  }
  
  public void setWorkflowNodes(WFE_TApplication[] nodes)
  {
    mTicketListModel.setWorkflowNodes(nodes);
    mTaskCategoriesModel.setTickets(mTicketListModel);
  }
  
  /**
   * Does nothing when the value is unchanged; otherwise it relabels the menu action and refilters,
   * but fires no property change.
   */
  public void setCustomTicketsVisible(boolean enable)
  {
    if (mShowCustomTickets == enable)
      return;
    
    mShowCustomTickets = enable;
    mToggleCustomTicketsAction.update();
    updateFilter();
  }
  
  public BG_TSearchField getSearchField()
  {
    return mFilterSearchField;
  }
  
  private class ToggleIconSizeAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    ToggleIconSizeAction()
    {
      putValue(NAME, Loc.translate("tgf.action.useSmallTaskIcons"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The source must be an AbstractButton. Its selected state is read after the click has
      // toggled it: selected gives small icons, unselected gives large ones. A complete new
      // renderer replaces the old one on every toggle.
      AbstractButton mi = (AbstractButton) e.getSource();
      boolean selected = mi.getModel().isSelected();
      
      BG_IIconProvider<TGFS_ITicketProxy> iconImager = null;
      
      if (selected)
      {
        iconImager = new TGFS_TTicketSmallTaskIconImager();
      }
      else
      {
        iconImager = new TGFS_TTicketTaskIconImager();
      }
      mTicketList.setCellRenderer(new TGFS_TTicketTaskListCellRenderer<TGFS_ITicketProxy>(new TaskNameFormatter(),
          iconImager, new TGFS_TTicketTaskListCellRenderer.ApplicationProvider<TGFS_ITicketProxy>() {
            
            @Override
            public TGF_TApplication getApplication(TGFS_ITicketProxy ticket)
            {
              return TGFS_TActions.GetApplication(ticket.getTask().getID());
            }
          }));
    }
  }
  
  private class ToggleCustomTicketsAction extends AbstractAction
  {
    public ToggleCustomTicketsAction()
    {
      putValue(NAME, Loc.translate("tgf.action.showCustomTickets"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Flips the flag, relabels the menu entry and refilters before firing; the old value sent is
      // the negation of the new one.
      mShowCustomTickets = !mShowCustomTickets;
      update();
      
      updateFilter();
      
      TGFS_TTicketBrowserPanel.this.firePropertyChange(CUSTOM_TICKETS_VISIBILITY_PROPERTY_NAME, !mShowCustomTickets, mShowCustomTickets);
    }
    
    /**
     * The label names what the next click will do: "hide" while custom tickets are shown, "show"
     * while they are hidden.
     */
    public void update()
    {
      if (mShowCustomTickets)
        putValue(NAME, Loc.translate("tgf.action.hideCustomTickets"));
      else
        putValue(NAME, Loc.translate("tgf.action.showCustomTickets"));
    }
  }
  
  public Action getAction(String name)
  {
    if (TOGGLE_ICON_SIZE_ACTION.equals(name))
    {
      if (mToggleIconSizeAction == null)
        mToggleIconSizeAction = new ToggleIconSizeAction();
      
      return mToggleIconSizeAction;
    }
    return null;
  }
  
  @Override
  public boolean requestFocusInWindow()
  {
    return mFilterSearchField.requestFocusInWindow();
  }
  
  /**
   * Can be called more than once; afterwards the model field is null, so setTasks or
   * setWorkflowNodes would throw NullPointerException.
   */
  public void dispose()
  {
    if (mTicketListModel != null)
    {
      mTicketListModel.dispose();
      mTicketListModel = null;
    }
  }
  
  /**
   * Tickets in the "wfconstructs" category come before all others. Within that category, ids
   * missing from mApplicationOrder come first, sorted by task name, and listed ids follow by
   * index: "fork" (5) sorts before "join" (6), but an unlisted id sorts before "fork".
   * getCategoryID must not return null.
   */
  private class TicketComparator implements Comparator<TGFS_ITicketProxy>
  {
    @Override
    public int compare(TGFS_ITicketProxy ticket1, TGFS_ITicketProxy ticket2)
    {
      if (ticket1.getTask().getCategoryID().equals("wfconstructs"))
      {
        if (ticket2.getTask().getCategoryID().equals("wfconstructs") == false)
          return -1;
        
        Integer i1 = mApplicationOrder.get(ticket1.getTask().getID());
        Integer i2 = mApplicationOrder.get(ticket2.getTask().getID());
        if (i1 != null)
        {
          if (i2 != null)
            return i1.compareTo(i2);
          else
            return 1;
        }
        else if (i2 != null)
          return -1;
        else
        {
          return ticket1.getTask().getName().compareTo(ticket2.getTask().getName());
        }
      }
      else
      {
        if (ticket2.getTask().getCategoryID().equals("wfconstructs"))
          return 1;
        
        // Outside "wfconstructs", tickets sort by task name using case-sensitive String order, and
        // ties are broken by ticket name.
        int res = ticket1.getTask().getName().compareTo(ticket2.getTask().getName());
        if (res != 0)
          return res;
        
        // At PRIMARY strength the collator ignores differences of case and accent, so "Proof" and
        // "proof" compare equal.
        return mCollator.compare(ticket1.getName(), ticket2.getName());
      }
    }
    
    private HashMap<String, Integer> mApplicationOrder;
    private Collator                 mCollator;
    
    public TicketComparator()
    {
      mApplicationOrder = new HashMap<String, Integer>();
      mCollator = Collator.getInstance();
      mCollator.setStrength(Collator.PRIMARY);
      
      // Indexes count from 0 in insertion order: "bsroute" gets 0 and "errorcontinue" gets 10.
      int i = 0;
      mApplicationOrder.put("bsroute", i++);
      mApplicationOrder.put("wfconstruct-tokenmarker", i++);
      mApplicationOrder.put("wfconstruct-markedtokenselector", i++);
      mApplicationOrder.put("wfconstruct-datasplitter", i++);
      mApplicationOrder.put("wfconstruct-datacollector", i++);
      mApplicationOrder.put("fork", i++);
      mApplicationOrder.put("join", i++);
      mApplicationOrder.put("errorstop", i++);
      mApplicationOrder.put("end-state", i++);
      mApplicationOrder.put("warning", i++);
      mApplicationOrder.put("errorcontinue", i++);
    }
  }
  
  private class CategoryNameFormatter implements BG_IFormatter<TGFS_ITicketProxy>
  {
    @Override
    public String getString(TGFS_ITicketProxy ticket)
    {
      return "Tickets";
    }
  }
  
  private class CategoryInfoFormatter implements BG_IFormatter<TGFS_ITicketProxy>
  {
    @Override
    public String getString(TGFS_ITicketProxy ticket)
    {
      // Shows the current size of the list's model in brackets, for example "(12)".
      return "(" + mTicketList.getModel().getSize() + ")";
    }
  }
  
  private class CategoryChangedHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      updateFilter();
    }
  }
  
  /**
   * Builds a new filter from the current combo selection, search text and custom flag. These
   * values are copied into finals, so a later change needs another call to take effect.
   */
  private void updateFilter()
  {
    BG_TLocalizedValue<String> selectedCategory = (BG_TLocalizedValue<String>) mCategoryPopup.getSelectedItem();

    String category = null;
    // An empty value and the "All" entry both mean no category limit, which is passed on as null.
    if (selectedCategory != null && selectedCategory.get().equals("") == false && selectedCategory.get().equals(TaskCategoryComboBoxModel.ALL_CATEGORIES) == false)
    {
      category = selectedCategory.get();
    }
    
    String searchString = mFilterSearchField.getText();
    
    final String finalSearchString = searchString;
    final String finalCategory = category;
    final boolean includeCustomTickets = mShowCustomTickets;
    
    mTicketList.setFilter(new BG_IFilter<TGFS_ITicketProxy>()
    {
      private TGFS_TTicketFilter mFilter = new TGFS_TTicketFilter(finalSearchString, finalCategory);
      
      @Override
      public boolean include(TGFS_ITicketProxy object)
      {
        // When custom tickets are hidden, non-default tickets are rejected before the text and
        // category filter is consulted.
        if (includeCustomTickets == false)
        {
          if (object.isDefault() == false)
            return false;
        }
        
        return mFilter.include(object);
      }
    });
  }
  
  private class FilterChangedHandler implements DocumentListener
  {
    @Override
    public void changedUpdate(DocumentEvent e)
    {
      updateFilter();
    }
    
    @Override
    public void insertUpdate(DocumentEvent e)
    {
      updateFilter();
    }
    
    @Override
    public void removeUpdate(DocumentEvent e)
    {
      updateFilter();
    }
  }
  
  /**
   * Rebuilt from the tickets each time: the first entry is always "All", followed by one entry for
   * each distinct category id, sorted ignoring case.
   */
  private static class TaskCategoryComboBoxModel extends DefaultComboBoxModel<BG_TLocalizedValue<String>>
  {
    private static final long     serialVersionUID  = 1L;
    public static final String    ALL_CATEGORIES    = "All";
    
    private TGFS_TTicketListModel mTickets;
    
    public void setTickets(TGFS_TTicketListModel tickets)
    {
      mTickets = tickets;
      
      updateCategories();
    }
    
    private void updateCategories()
    {
      // Does nothing until setTickets has supplied a model.
      if (mTickets == null)
        return;
      
      HashMap<String, BG_TLocalizedValue<String>> categories = new HashMap<String, BG_TLocalizedValue<String>>(20);
      
      for (int i = 0; i < mTickets.getSize(); ++i)
      {
        TGFS_ITicketProxy ticket = mTickets.getElementAt(i);
        String categoryID = ticket.getTask().getCategoryID();
        // The first ticket met for a category id supplies its display name; later tickets with the
        // same id are skipped.
        if (categories.containsKey(categoryID) == false)
        {
          categories.put(categoryID, new BG_TLocalizedValue<String>(categoryID, ticket.getTask().getCategoryName()));
        }
      }
      
      ArrayList<BG_TLocalizedValue<String>> elements = new ArrayList<BG_TLocalizedValue<String>>(categories.values());
      Collections.sort(elements, new Comparator<BG_TLocalizedValue<String>>()
      {
        @Override
        public int compare(BG_TLocalizedValue<String> category1, BG_TLocalizedValue<String> category2)
        {
          // Compares the entries' toString values, ignoring case.
          return category1.toString().compareToIgnoreCase(category2.toString());
        }
      });
      
      // Clearing the model drops the previous selection; DefaultComboBoxModel selects the first
      // element added to an empty model with no selection, so "All" becomes selected after each
      // rebuild.
      this.removeAllElements();
      this.addElement(new BG_TLocalizedValue<String>(ALL_CATEGORIES, Loc.translate("tgf.name.allCategories")));
      for (BG_TLocalizedValue<String> element : elements)
      {
        this.addElement(element);
      }
    }
  }
}
