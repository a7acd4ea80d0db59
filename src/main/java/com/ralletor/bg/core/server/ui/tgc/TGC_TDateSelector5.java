/*
 * A date-and-time selector panel bound to one named option of an options model, translating
 * between the stored value (a date-description Hashtable, a plain string or a Date) and the
 * description the inherited panel shows. update() reads the option and pushes a normalized
 * description into the panel. Each "dateDescription" property change writes back through
 * updateModel(), which stores smart-name values as their raw string and any other description as
 * the Hashtable itself. A popup menu copies the resolved date string to the system clipboard and,
 * for smart-name values, offers editing the smart name. Public-parameter support is delegated to
 * an inner Publishable, whose editor is a separate selector over its own one-option model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel5;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDateUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TEditSmartNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TGC_TDateSelector5 extends DateSelectorPanel5  implements BG_IFreeable
{
  
  /**
   * Takes the calendar day from aDate and the hour, minute and second from aTime, in the default
   * time zone; milliseconds stay those of aDate. Example: aDate 5 March 14:20:07.250 with aTime
   * 09:30:00 gives 5 March 09:30:00.250.
   */
  private static Date createDateTime(Date aDate, Date aTime)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(aDate);
    
    GregorianCalendar origTime = new GregorianCalendar();
    origTime.setTime(aTime);
    
    calendar.set(GregorianCalendar.HOUR_OF_DAY, origTime.get(GregorianCalendar.HOUR_OF_DAY));
    calendar.set(GregorianCalendar.MINUTE, origTime.get(GregorianCalendar.MINUTE));
    calendar.set(GregorianCalendar.SECOND, origTime.get(GregorianCalendar.SECOND));
    
    return calendar.getTime();
  }
  
  
  /**
   * Resolves an option value into a date string, measured against the current clock for relative
   * choices. A Hashtable is dispatched on its "Val" entry, a String is returned unchanged, and
   * anything else, null included, yields null.
   */
  private static String createParameterValueFromDateDescription(Object aOption)
  {
    if (aOption instanceof Hashtable)
    {
      Hashtable date = (Hashtable) aOption;
      String val = (String) date.get("Val");
      
      // "None" maps to the empty string, not null, so it is still copied.
      if (val.equals("None"))
      {
        return "";
      }
      if (val.equals("Immediate"))
      {
        Date now = new Date();
        return BG_TDateUtilities.format(now);  
      }
      
      if (val.equals("Today"))
      {
        // "Time" supplies only the time of day; the day is always today.
        Date date2 = (Date) date.get("Time");
        Date target = createDateTime(new Date(), date2);
        return BG_TDateUtilities.format(target);
      }
      
      if (val.equals("Tomorrow"))
      {
        Date date2 = (Date) date.get("Time");
        Calendar calendar = Calendar.getInstance ();
        calendar.add (Calendar.DAY_OF_YEAR, 1);
        Date target = createDateTime(calendar.getTime(), date2);
        return BG_TDateUtilities.format(target);
      }
      
      if (val.equals("TodayPlus"))
      {
        // Missing Num defaults to 2 and missing Unit to days; Num must parse as an integer or
        // parseInt throws. Example: Num "3", Unit "days", Time 08:00 gives three days from now at
        // 08:00, while any other unit adds hours to the current moment, so Num "3" at 10:15 gives
        // 13:15 today.
        String num = (String) date.get("Num");
        if (num == null) num = "2";
        String unit = (String) date.get("Unit");
        if (unit == null) unit = "days";
        Calendar calendar = Calendar.getInstance();
        if ("days".equals(unit))
        {
          Date date2 = (Date) date.get("Time");
          calendar.add (Calendar.DAY_OF_YEAR, Integer.parseInt(num));
          Date target = createDateTime(calendar.getTime(), date2);
          return BG_TDateUtilities.format(target);
        }
        else
        {
          calendar.add (Calendar.HOUR_OF_DAY, Integer.parseInt(num));
          return BG_TDateUtilities.format(calendar.getTime());
        }
      }
      
      if (val.equals("JobDueDate"))
      {
        return null; // no fixed date available for the job due date
      }
      
      if (val.equals("Custom"))
      {
        return (String)date.get("CustomVal");
      }
      
      if (val.equals("Other"))
      {
        Date date2 = (Date) date.get("Date");
        return BG_TDateUtilities.format(date2);
      }
      
      if (val.equals("SmartName"))
      {
        return (String) date.get("SmartNameVal");
      }
      
      // An unrecognized "Val" is returned as the string itself.
      return val;
    }
    else if (aOption instanceof String)
    {
      String val = (String) aOption;
      return val;
    }
    else
    {
      return null;
    }
  }

  /////////////////////////////////////////////////
  // instance fields                             //
  /////////////////////////////////////////////////

  private TGF_IOptions iModel;
  /**
   * Key under which this selector reads and writes its value in iModel.
   */
  private String iOption;

  
  private Publishable iPublishable;
  private SN_TModel   iSNModel;
  private SN_ISmartNameEditor iSNEditor;

  /**
   * One instance serves every popup showing; updateActions() keeps its enabled state in step with
   * the description.
   */
  private CopyDateAction iCopyDateAction;
  
  ///////////////////////////////////////
  // constructors                      //
  ///////////////////////////////////////
  
  public TGC_TDateSelector5(TGF_IOptions aModel, String aOption, SN_TModel anSNModel)
  {
    this(aModel, aOption, anSNModel, false);
  }
  
  public TGC_TDateSelector5(TGF_IOptions aModel, String aOption, SN_TModel anSNModel, boolean aEmptyAllowed)
  {
    this(aModel, aOption, anSNModel, aEmptyAllowed, true);
  }
  
  public TGC_TDateSelector5(TGF_IOptions aModel, String aOption, SN_TModel anSNModel, boolean aEmptyAllowed, boolean aTimeAllowed)
  {
    super(anSNModel, aEmptyAllowed, aTimeAllowed);
    
    iModel = aModel;
    iPublishable = new Publishable(this);
    iOption = aOption;
    iSNModel = anSNModel;
    
    // iPublishable is created first because the popup-menu change handler needs it.
    this.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable)); // enable public parameter support    
    
    iCopyDateAction = new CopyDateAction();
    this.setComponentPopupMenu(new ComponentPopupMenu());
    // Any description change, from the user or from setDateDescription in update(), goes through
    // this handler and so reaches the model.
    this.addPropertyChangeListener("dateDescription", new DateDescriptionChangeHandler());
    
    // Goes through the overridden setter so iSNEditor is set as well as the panel's editor.
    this.setSmartNameEditor(SN_TDlg.getDefaultEditor());
  }
  
  
    
  //////////////////////////////////////
  // methods                          //
  //////////////////////////////////////
 
  @Override
  public void setSmartNameEditor(SN_ISmartNameEditor aSnEditor)
  {
    // Kept so the popup menu can offer smart-name editing; a null editor hides that entry.
    iSNEditor = aSnEditor;
    
    super.setSmartNameEditor(aSnEditor);
  }
  
  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }
  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }
  
  public void setAllowPublicParameterSupport(boolean aValue)
  {
    iPublishable.setAllowPublicParameterSupport(aValue);
  }
  public void setDisplayName(String aValue)
  {
    iPublishable.setDisplayName(aValue);
  }
  
  public String getOptionName()
  {
    return iOption;
  }

  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }
  
  public void update()
  {
    Object option = iModel.getOption(iOption);
    
    Hashtable date = null;
    if (option instanceof Hashtable)
    {
      date = (Hashtable) option;
    }
    else if (option instanceof String)
    {
      String val = (String) option;
      // Strings with smart-name templates become SmartName descriptions without any parse attempt.
      if (SmartName.ContainsTemplates(val))
      {
        date = new Hashtable();
        date.put("Val", "SmartName");
        date.put("SmartNameVal", val);
      }
      else
      {
        Date dateVal = null;
        try
        {
          // A parse failure is printed and treated as no date. An empty string then becomes None
          // only when empties are allowed; otherwise any unparsable string, empty included,
          // becomes a SmartName description.
          dateVal = BG_TDateUtilities.parse(val);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        
        if (dateVal != null)
        {
          date = new Hashtable();
          date.put("Val", "Other");
          date.put("Date", dateVal);
        }
        else if (this.isEmptyAllowed() && val.isEmpty())
        {
          date = new Hashtable();
          date.put("Val", "None");
        }
        else
        {
          date = new Hashtable();
          date.put("Val", "SmartName");
          date.put("SmartNameVal", val);
        }
      }
    }
    else if (option instanceof Date)
    {
      date = new Hashtable();
      date.put("Val", "Other");
      date.put("Date", (Date) option);
    }
    else if (this.isEmptyAllowed())
    {
      date = new Hashtable();
      date.put("Val", "None");
    }
    else
    {
      date = new Hashtable();
      date.put("Val", "Today");
      date.put("Time", new Date());
    }
    
    // If the panel reports this as a "dateDescription" change, the handler stores the normalized
    // form, so a parsed date string would come back into the model as an "Other" Hashtable.
    setDateDescription(date);
    updateActions();
  }
  

  public void launch()
  {
    // Commits the panel's current description to the model; Editor.launch relies on this.
    updateModel();
  }
  @Override
  public void BGFree()
  {
    // The null check makes repeated calls harmless; afterwards the public-parameter getters and
    // setters must not be called, as they dereference iPublishable.
    if (iPublishable != null)
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }
  
  protected TGC_TDateSelector5 createEditorComponent(TGF_IOptions aModel, String aOption)
  {
    // Only exact instances may use this factory, so a subclass gets an editor of its own type or a
    // RuntimeException. The copy uses the four-argument constructor, so time entry is always
    // allowed in it.
    if (!this.getClass().equals(TGC_TDateSelector5.class)) throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
    
        
    return new TGC_TDateSelector5(aModel, aOption, iSNModel, isEmptyAllowed());
  }
  
  
  
  /////////////////////////////////////
  // private methods                 //
  /////////////////////////////////////
  
  private void updateActions()
  {
    try
    {
      // Copying is disabled for JobDueDate because createParameterValueFromDateDescription returns
      // null for it; any exception, such as a missing description, is only printed.
      Object dateTypeVal = super.getDateDescription().get("Val");
      if ("JobDueDate".equals(dateTypeVal))
      {
        iCopyDateAction.setEnabled(false);
      }
      else
      {
        iCopyDateAction.setEnabled(true);
      
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void updateModel()
  {
    try
    {
      Hashtable date = super.getDateDescription();
      Object dateTypeVal = date.get("Val");
      // SmartName descriptions are stored as the bare string so update() later recognizes them
      // through its String branch.
      if ("SmartName".equals(dateTypeVal))
      {
        String smartNameVal = (String) date.get("SmartNameVal");
        iModel.setOption(iOption, smartNameVal);
      }
      else
      {
        // pass the date description to the options
        iModel.setOption(iOption, date);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }  
  }
  
  
  
  private class ComponentPopupMenu extends JPopupMenu
  {
    @Override
    public void show(Component anInvoker, int anX, int anY)
    {
      // Rebuilt on every show so the smart-name entry reflects the option's current value.
      removeAll();
      if (iSNEditor != null && TGFS_TEditSmartNameAction.isSmartNameValue(iModel, getOptionName()))
      {
        // The enclosing window is passed to the edit action; SwingUtilities returns null when the
        // panel is not in a window.
        Window window = SwingUtilities.getWindowAncestor(TGC_TDateSelector5.this);
        
        add(new TGFS_TEditSmartNameAction(window, 
            iModel, getOptionName(), 
            iSNModel, iSNEditor));
        this.addSeparator();
      }
 
      add(iCopyDateAction);
      
      super.show(anInvoker, anX, anY);
    }
  }
  
  private class CopyDateAction extends AbstractAction
  {
    public CopyDateAction()
    {
      this.putValue(NAME, Loc.translate("tgf.mi.copydate"));
    }
    
    public void actionPerformed(ActionEvent anEvent)
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Clipboard clipboard = toolkit.getSystemClipboard();
      
      // Reads the model rather than the panel, which match once updateModel has run. A null result
      // (JobDueDate, unhandled types, missing CustomVal) leaves the clipboard unchanged; a Today
      // description with time 17:00 copies today's date at 17:00 as formatted by
      // BG_TDateUtilities.
      String parameterString = createParameterValueFromDateDescription(iModel.getOption(iOption));
      if (parameterString != null)
      {
        StringSelection selection = new StringSelection(parameterString);
        clipboard.setContents (selection, null);
      }
      
    }
  }
  
  private class DateDescriptionChangeHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent anEvent)
    {
      // The model is saved first, then the copy action is enabled or disabled for the new "Val".
      updateModel();
      
      updateActions();
    }
  }
 
  private static class Publishable extends TGFS_TAbstractPublishable
  {
    public Publishable(TGC_TDateSelector5 aComponent)
    {
      super(aComponent, true, false);
    }
    
    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
      // The public parameter is typed as a date-time value.
      AT_TSimpleType typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.DateTime, true);
      return typeInfo;
    }
    
    @Override
    public String getOptionName()
    {
      return ((TGC_TDateSelector5) getComponent()).getOptionName();
    }
    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGC_TDateSelector5 component = (TGC_TDateSelector5) getComponent();
      // A missing options model yields no public-parameters model.
      return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
    }
    
    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TDateSelector5 component = (TGC_TDateSelector5) getComponent();

      // The editor works on a separate options model holding the live option's value, so setOption
      // calls in the editor do not reach the live model.
      TGF_IOptions opts = new TGF_TSimpleOptionsModel();
      opts.setOption(getOptionName(), component.iModel.getOption(getOptionName()));
      
      TGC_TDateSelector5 editorComponent = component.createEditorComponent(opts, getOptionName());
      // Loads the value into the new editor panel before it is shown.
      editorComponent.update();
      
      return new Editor(editorComponent);
    }
  }
  
  private static class Editor extends TGFS_TAbstractPublishableEditor
  {
    public Editor(TGC_TDateSelector5 anEditorComponent)
    {
      super(anEditorComponent);
    }

    @Override
    protected Object launch()
    {
      TGC_TDateSelector5 editorComponent = (TGC_TDateSelector5) getEditorComponent();
      try
      {
        // Commits the edited description into the editor's model; a failure is printed and the
        // model's current value is returned anyway.
        editorComponent.launch();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return editorComponent.getOptionsModel().getOption(editorComponent.getOptionName());
    }
    @Override
    protected void update(Object anOption)
    {
      TGC_TDateSelector5 editorComponent = (TGC_TDateSelector5) getEditorComponent();
      // Stores the supplied value in the editor's model first, because update() reads it from
      // there to refresh the panel.
      editorComponent.getOptionsModel().setOption(editorComponent.getOptionName(), anOption);
      editorComponent.update();
    }
    
  }
  
}
