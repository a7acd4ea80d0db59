/*
 * Edits a smart name definition that calls "queryj" on "WFTasks": the user picks an external
 * database from the config server's children of /Resources/DatabasesExternal and types SQL
 * template text. The combo box and template text both write into one PL_TSNOptionsModel under
 * "EDB" and "SQLj". Each option change fires a "definition" property change with a rebuilt map and
 * refreshes the label's unavailable-database warning. setDefinition loads those keys from a map
 * and getDefinition writes the same shape back. While the panel is in a displayed hierarchy it
 * listens on the event broker and reloads the database list when that config subtree changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TSNDatabaseQueryJPanel extends PL_TSNPanel
{
  private CFS_TProxy iCFSProxy;
  private PL_TSNOptionsModel iModel;
  private OptionChangeHandler iOptionChangeHandler;
  private JLabel iExternalDatabaseLabel;
  private TGC_TComboBox iExternalDatabase;
  private TGC_TTemplateText iSqlQuery;
  /**
   * Taken from the last loaded definition and passed through unchanged by getDefinition; nothing
   * in this panel edits it.
   */
  private Hashtable<String, Object> iFormattingOptions;
  /**
   * Created at field initialization so addNotify has a handler to register even before the
   * constructor body runs.
   */
  private PL_TSNDatabaseQueryJPanel.EventBrokerHandler iEventBrokerHandler = new PL_TSNDatabaseQueryJPanel.EventBrokerHandler();

  public PL_TSNDatabaseQueryJPanel(CFS_TProxy proxy)
  {
    setBorder(new CompoundBorder(BorderFactory.createTitledBorder(""), new EmptyBorder(5, 5, 5, 5)));
    // Assigned before getExternalDatabases is called below, which reads through this proxy.
    iCFSProxy = proxy;
    iOptionChangeHandler = new PL_TSNDatabaseQueryJPanel.OptionChangeHandler();
    iModel = new PL_TSNOptionsModel();
    // Defaults for a new definition: no database, "Select" as starting SQL text, not cached.
    iModel.setOption("EDB", "");
    iModel.setOption("SQLj", "Select");
    iModel.setOption("Cached", Boolean.FALSE);
    
    iExternalDatabaseLabel = new JLabel(Loc.translate("sn.cap.db"));
    
    String databases[] = getExternalDatabases();
    Vector v = new Vector(databases.length + 3);
    for (int i=0; i < databases.length; i++)
      v.addElement(databases[i]);
    // Bound to model key "EDB"; the sorted database names serve both as choices and as their
    // display texts.
    iExternalDatabase = new TGC_TComboBox(iModel, "EDB", v, databases);
    iExternalDatabase.setAllowPublicParameterSupport(false);
    // A stored database that is no longer configured may stay selected;
    // updateExternalDatabaseWarning then marks the label.
    iExternalDatabase.setUnavailableChoiceAllowed(true);
    iExternalDatabase.setAutoSelectAllowed(false);
    iExternalDatabase.setPlaceholderText(Loc.translate("smartnames.mi.NO_DATATBASE_SELECTED"));
    iExternalDatabase.setEmptyListText(Loc.translate("smartnames.mi.NO_DATABASES_CONFIGURED"));
    
    // '?' is rejected in the SQL text.
    char illegal_chars_in_SQLj[] = { '?' };
    iSqlQuery = new TGC_TTemplateText(false, iModel, "SQLj");
    iSqlQuery.setAllowHiddenSmartNames(true);
    iSqlQuery.AllowURLAlways();
    iSqlQuery.setIllegalCharacterSet(illegal_chars_in_SQLj);
    
    BG_TParameterBox database_query = new BG_TParameterBox();
    database_query.add(iExternalDatabaseLabel);
    if(BG_TSystem.WINDOWS) {
      database_query.add(Box.createHorizontalStrut(5));
    }
    database_query.add(iExternalDatabase, "None");
    database_query.add(Box.createHorizontalGlue());
    database_query.add(new BG_TButton(new ConfigureAction()));
    
    setLayout(new BorderLayout(0, 5));
    add(database_query, BorderLayout.PAGE_START);
    add(new BG_TTitledContainer(Loc.translate("smartnames.caption.sql") + ": ", new TGC_TTemplateTextFieldContainer(iSqlQuery.getSNField())), BorderLayout.CENTER);
      
    if(BG_TPerm.FlexInfo("aesaas")) {
      add(new BG_TInfoTextArea(Loc.translate("smartnames.disclamer.QUERYJ_SAAS")), BorderLayout.PAGE_END);
    }

    // The listener is attached only after the initial update, so nothing done while filling the
    // controls is reported as an edit.
    update();
    iModel.addOptionChangeListener(iOptionChangeHandler);
  }
  
  @Override
  public void setTemplate(T_TName template)
  {
    iSqlQuery.setTemplate(template);
  }
  
  @Override
  public void setSmartNameEditor(SN_ISmartNameEditor smartNameEditor)
  {
    iSqlQuery.getSNField().setSmartNameEditor(smartNameEditor);
  }
  
  @Override
  public void setDefinition(Map<String,Object> defn)
  {
    // Detached while loading so setting several options does not fire a "definition" event per
    // key; re-attached after update below.
    iModel.removeOptionChangeListener(iOptionChangeHandler);

    // Null when the map has no "FormattingOptions", in which case getDefinition omits the key.
    iFormattingOptions = (Hashtable<String, Object>)defn.get("FormattingOptions");

    if (defn.containsKey("Server") && defn.containsKey("Method")) {
      String server = (String)defn.get("Server");
      String method = (String)defn.get("Method");
      // Only a WFTasks/queryj definition sets EDB and SQLj; any other keeps the values already in
      // the model.
      if (server.equals("WFTasks") && "queryj".equals(method)) {

        iModel.setOption("EDB", defn.get("P1"));
        iModel.setOption("SQLj", defn.get("P2"));
      }
    }
    // A definition without "Cached" falls back to false.
    if(defn.containsKey("Cached")) {
      iModel.setOption("Cached", defn.get("Cached"));
    }
    else {
      iModel.setOption("Cached", Boolean.FALSE);
    }
    
    update();
    iModel.addOptionChangeListener(iOptionChangeHandler);
  }

  @Override
  public Hashtable<String, Object> getDefinition(boolean strict)
    {
    // For database "A" and text "Select x" this yields Type=Name, Host=<masterserver/>,
    // Server=WFTasks, Method=queryj, P1=A, P2=Select x, P3=|, Cached=true.
    Hashtable<String, Object> definition = new Hashtable<String, Object>();
    definition.put("Type", "Name");
    definition.put("Host", "<masterserver/>");
    definition.put("Server", "WFTasks");
    definition.put("Method", "queryj");
    definition.put("P1", iModel.getOption("EDB"));
    definition.put("P2", iModel.getOption("SQLj"));
    definition.put("P3", "|");
    definition.put("Cached", Boolean.TRUE);
    
    if(iFormattingOptions != null)
      definition.put("FormattingOptions", iFormattingOptions);
    
    return(definition);
    }
  
  @Override
  public void addNotify()
  {
    try {
      // Registered when the panel joins a displayed hierarchy; a failure is printed and the panel
      // works without live list updates.
      BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    super.addNotify();
  }
  
  @Override
  public void removeNotify()
  {
    super.removeNotify();
    // The handler is nulled after removal, so a repeated removeNotify does not try to remove it
    // again.
    if(iEventBrokerHandler != null)
    {
      try {
        BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      iEventBrokerHandler = null;
    }
  }
  
  private void update()
  {
    iExternalDatabase.update();
    iSqlQuery.update();
    updateExternalDatabaseWarning();
  }
  
  /**
   * Returns child names sorted case-insensitively, so children "b","A" become "A","b"; any error
   * or null list yields an empty array, so callers never get null.
   */
  private String[] getExternalDatabases()
  {
    String[] databases = null;
    try {
      BG_TTree tree = (BG_TTree) iCFSProxy.Get("/Resources/DatabasesExternal");
      databases = tree.GetChildrenList();
      if(databases != null) {
        Arrays.sort(databases, String.CASE_INSENSITIVE_ORDER);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    finally {
      if(databases == null) {
        databases = new String[0];
      }
    }
    return databases;
  }
  
  private void updateExternalDatabases()
  {
    String[] databases = getExternalDatabases();
    Vector v = new Vector(Arrays.asList(databases));
    // Replaces the combo's choices with the fresh list, then refreshes its display.
    iExternalDatabase.SetChoices(v, databases);
    iExternalDatabase.update();
  }
  
  private void updateExternalDatabaseWarning()
  {
    // When the combo reports its selection as unavailable, the label gets a warning icon and a
    // tooltip naming the selected item; otherwise both are cleared.
    if(iExternalDatabase.isUnavailableChoiceSelected())
    {  
      iExternalDatabaseLabel.setToolTipText(Loc.translate("smartnames.tooltip.DATABASE_UNAVAILABLE", iExternalDatabase.getSelectedItem()));
      iExternalDatabaseLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
    }
    else
    {
      iExternalDatabaseLabel.setToolTipText(null);
      iExternalDatabaseLabel.setIcon(null);
    }
  }
  
  private class OptionChangeHandler implements TGF_IOptionChangeListener
  {
    @Override
    public void optionChange(TGF_TOptionChangeEvent e)
    {
      firePropertyChange("definition", null, getDefinition());
      updateExternalDatabaseWarning();
    }
  }
  
  private class EventBrokerHandler implements EB_IHandler
  {
    @Override
    public void HandleEvent(Hashtable<?, ?> keys) {
      Object key;
      // Only config server events matter; the key is matched without the leading slash used in the
      // Get path, and any key under that prefix reloads the list.
      if ("CFS".equals(keys.get("Type"))) {
        key = keys.get("Key");
        if(key instanceof String && ((String)key).startsWith("Resources/DatabasesExternal")) {
          updateExternalDatabases();
        }
      }
    }
  }    
  
  private class ConfigureAction extends AbstractAction
  {
    public ConfigureAction() {
      super(Loc.translate("smartnames.ac.configure"));
    }
    
    public void actionPerformed(ActionEvent e)
    {
      Window win = SwingUtilities.getWindowAncestor(PL_TSNDatabaseQueryJPanel.this);
      com.ralletor.bg.core.server.ui.cfsedt.CFS_IManager cfs = CFS_TManager.getInstance();
      // Opens the config editor on the database currently stored in the model under "EDB".
      cfs.openConfig(win, "com.ralletor.bg.core.server.gen.db.DB_TExtDB", (String) iModel.getOption("EDB"));
    }
  }
}
