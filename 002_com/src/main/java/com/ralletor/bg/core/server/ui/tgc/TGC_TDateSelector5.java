/*
 * Binds a date selector panel to one option of an options model and converts in both directions
 * between the stored value and the panel's date description, a Hashtable whose "Val" entry names
 * the kind of date. update() reads the option, builds a description from a Hashtable, String or
 * Date and shows it. Each "dateDescription" property change writes the description back through
 * updateModel(), storing a smart-name choice as its plain string. The nested Publishable offers
 * the option as a DateTime public parameter and edits it through a separate copy of the selector,
 * while the popup menu offers smart-name editing and copies the resolved value to the system
 * clipboard as xsd:dateTime text.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel5;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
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
import javax.xml.bind.DatatypeConverter;

/**
 * @ingroup ClientLibrariesUI
 * 
 */
public class TGC_TDateSelector5 extends DateSelectorPanel5 implements BG_IFreeable{
    /**
     * @ingroup ClientLibrariesUI
     * 
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor {
        /**
         * @ingroup ClientLibrariesUI
         * @param aEditorComponent
         */
        public Editor(TGC_TDateSelector5 aEditorComponent) {
            super(aEditorComponent);
        }

        /**
         * Commits the editor copy's current description into its own options model through
         * launch(), then returns what that model now holds for the option; an exception is only
         * printed, and the stored value is returned anyway.
         */
        @Override
        protected Object launch() {
            TGC_TDateSelector5 editor = (TGC_TDateSelector5) getEditorComponent();
            try {
                editor.launch();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return editor.getOptionsModel().getOption(editor.getOptionName());
        }

        /**
         * Stores the value in the editor copy's model and re-reads it, so the panel shows what was
         * set.
         */
        @Override
        protected void update(Object aValue) {
            TGC_TDateSelector5 editor = (TGC_TDateSelector5) getEditorComponent();
            editor.getOptionsModel().setOption(editor.getOptionName(), aValue);
            editor.update();
        }

    }

    /**
     * @ingroup ClientLibrariesUI
     * 
     */
    private static class Publishable extends TGFS_TAbstractPublishable {
        /**
         * @ingroup ClientLibrariesUI
         * @param aComponent
         */
        public Publishable(TGC_TDateSelector5 aComponent) {
            super(aComponent, true, false);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo() {
            // The parameter is typed DateTime whatever kind of description is selected, including
            // SmartName or None.
            return new AT_TSimpleType(AT_TSimpleType.Type.DateTime);
        }

        @Override
        public String getOptionName() {
            return ((TGC_TDateSelector5) getComponent()).getOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TDateSelector5 component = (TGC_TDateSelector5) getComponent();
            // Returns null when the component has no options model, so no public parameters are
            // reported then.
            return component.getOptionsModel() == null ? null : component.getOptionsModel()
                    .getPublicParametersModel();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TDateSelector5 component = (TGC_TDateSelector5) getComponent();

            // The editor works on its own one-option model seeded with the current stored value,
            // not on this component's model.
            TGF_IOptions lOptions = new TGF_TSimpleOptionsModel();
            lOptions.setOption(getOptionName(), component.iModel.getOption(getOptionName()));
            TGC_TDateSelector5 editor = component.createEditorComponent(lOptions, getOptionName());
            // Makes the editor panel show the seeded value before the editor is handed out.
            editor.update();
            return new Editor(editor);
        }
    }

    /**
     * @ingroup ClientLibrariesUI
     * 
     */
    private class CopyParameterValueAction extends AbstractAction {
        public CopyParameterValueAction() {
            putValue(NAME, Loc.translate("tgf.mi.copyparametervalue"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The value is resolved at click time, so relative kinds such as Today or TodayPlus
            // use the current clock; a null result (JobDueDate, or a stored value that is neither
            // Hashtable nor String) leaves the clipboard unchanged.
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            String lValue = createParameterValueFromDateDescription(iModel.getOption(iOption));
            if(lValue!=null){
                StringSelection s = new StringSelection(lValue);
                c.setContents(s, null);
            }
        }
    }

    /**
     * @ingroup ClientLibrariesUI
     * 
     */
    private class ComponentPopupMenu extends JPopupMenu {
        @Override
        public void show(Component invoker, int x, int y) {
            // The menu is rebuilt on each show, so the smart-name entry appears only while a
            // smart-name editor is set and the option currently holds a smart-name value; the copy
            // entry is always added.
            removeAll();
            if (iSNEditor != null && TGFS_TEditSmartNameAction.isSmartNameValue(iModel, getOptionName())) {
                Window window = SwingUtilities.getWindowAncestor(TGC_TDateSelector5.this);
                add(new TGFS_TEditSmartNameAction(window, iModel, getOptionName(), iSNModel, iSNEditor));
                addSeparator();
            }
            add(iCopyParameterValueAction);
            super.show(invoker, x, y);
        }
    }

    /**
     * @ingroup ClientLibrariesUI
     * 
     */
    private class DateDescriptionChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent) {
            // The model is written first, and then the copy action's enabled state is set from the
            // new description.
            updateModel();
            updateActions();
        }
    }

    /**
     * Uses the default time zone and locale calendar from Calendar.getInstance() and formats it as
     * xsd:dateTime text through DatatypeConverter.
     */
    private static String toIso8901String(Date value) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        return DatatypeConverter.printDateTime(cal);
    }

    /**
     * Takes year, month and day from day and hour, minute and second from time, while milliseconds
     * stay those of day; for example a day at 10:00:00.500 with a time of 18:30:15 gives that day
     * at 18:30:15.500.
     */
    private static Date createDateTime(Date day, Date time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(day);
        Calendar calTime = new GregorianCalendar();
        calTime.setTime(time);
        cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND));
        return cal.getTime();
    }

    /**
     * Resolves a stored value to parameter text: for a Hashtable the "Val" entry selects the case
     * and relative kinds are evaluated against now, a String is returned as is, and any other
     * value, including null, gives null.
     */
    @SuppressWarnings("unchecked")
    private static String createParameterValueFromDateDescription(Object value) {
        if (value instanceof Hashtable) {
            Hashtable<String, Object> ht = (Hashtable<String, Object>) value;
            String type = (String) ht.get("Val");
            if (type.equals("None")) {
                return "";
            } else if (type.equals("Immediate")) {
                return toIso8901String(new Date());
            } else if (type.equals("Today")) {
                Date time = (Date) ht.get("Time");
                Date date = new Date();
                Date dt = createDateTime(date, time);
                return toIso8901String(dt);
            } else if (type.equals("Tomorrow")) {
                Date time = (Date) ht.get("Time");
                Calendar calTomorrow = Calendar.getInstance();
                calTomorrow.add(Calendar.DAY_OF_YEAR, 1);
                Date dt = createDateTime(calTomorrow.getTime(), time);
                return toIso8901String(dt);
            } else if (type.equals("TodayPlus")) {
                // A missing Num defaults to "2" and a missing Unit to "days"; Num is parsed with
                // Integer.parseInt, so non-numeric text throws NumberFormatException.
                String num = (String) ht.get("Num");
                if (num == null) {
                    num = "2";
                }
                String unit = (String) ht.get("Unit");
                if (unit == null) {
                    unit = "days";
                }
                Calendar calToday = Calendar.getInstance();
                // Only the "days" unit keeps the stored Time of day; any other unit adds hours to
                // the current moment, so Num "3" with unit "hours" at 09:15 gives 12:15 on the
                // same day.
                if ("days".equals(unit)) {
                    Date time = (Date) ht.get("Time");
                    calToday.add(Calendar.DAY_OF_YEAR, Integer.parseInt(num));
                    Date dt = createDateTime(calToday.getTime(), time);
                    return toIso8901String(dt);
                } else {
                    calToday.add(Calendar.HOUR_OF_DAY, Integer.parseInt(num));
                    Date dt = calToday.getTime();
                    return toIso8901String(dt);
                }
            } else if (type.equals("JobDueDate")) {
                // JobDueDate has no text here; the null makes the copy action do nothing, and
                // updateActions() disables that action for this kind.
                return null;
            } else if (type.equals("Custom")) {
                return (String) ht.get("CustomVal");
            } else if (type.equals("Other")) {
                return toIso8901String((Date) ht.get("Date"));
            } else if (type.equals("SmartName")) {
                String val = (String) ht.get("SmartNameVal");
                return val;
            } else {
                // An unrecognized "Val" returns the kind name itself as the value.
                Object nval = type;
                return (String) nval;
            }
        } else if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Name of the option this panel reads from and writes to in iModel.
     */
    private String iOption;

    /**
     * Model holding the option: update() reads it and updateModel() writes it.
     */
    private TGF_IOptions iModel;

    /**
     * Cleared by BGFree(); the public-parameter getters and setters delegate to it.
     */
    private Publishable iPublishable;

    private SN_TModel iSNModel;
    /**
     * Kept here as well as in the base class so the popup menu can tell whether smart-name editing
     * is available.
     */
    private SN_ISmartNameEditor iSNEditor;
    private CopyParameterValueAction iCopyParameterValueAction;

    public TGC_TDateSelector5(TGF_IOptions aModel, String aOption, SN_TModel aSNModel) {
        this(aModel, aOption, aSNModel, false);
    }

    /**
     * isEmptyAllowed decides whether an empty or unrecognized stored value maps to None instead of
     * SmartName or Today.
     */
    public TGC_TDateSelector5(TGF_IOptions aModel, String aOption, SN_TModel aSNModel, boolean isEmptyAllowed) {
        super(aSNModel, isEmptyAllowed);
        iModel = aModel;
        iPublishable = new Publishable(this);

        iOption = aOption;
        iSNModel = aSNModel;

        //  Support for public parameters
        addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));

        //  Support for copy parameter value
        iCopyParameterValueAction = new CopyParameterValueAction();
        setComponentPopupMenu(new ComponentPopupMenu());

        //  Adding SN editing support
        addPropertyChangeListener("dateDescription", new DateDescriptionChangeHandler());
        // Going through the overridden setter also records the default editor in iSNEditor for the
        // popup menu.
        setSmartNameEditor(SN_TDlg.getDefaultEditor());
    }

    @Override
    public void setSmartNameEditor(SN_ISmartNameEditor aSNEditor) {
        iSNEditor = aSNEditor;
        super.setSmartNameEditor(aSNEditor);
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean allow) {
        iPublishable.setAllowPublicParameterSupport(allow);
    }

    public void setDisplayName(String name) {
        iPublishable.setDisplayName(name);
    }

    public String getOptionName() {
        return iOption;
    }

    public TGF_IOptions getOptionsModel() {
        return iModel;
    }

    @SuppressWarnings("unchecked")
    public void update() {
        // Hashtable values are used as is; a String with smart-name templates becomes SmartName;
        // otherwise a parseable xsd:dateTime becomes Other with that date, an empty string becomes
        // None when empty is allowed, and any other string becomes SmartName; a Date becomes
        // Other; anything else, such as null, becomes None or Today at the current time.
        Object lInitial = iModel.getOption(iOption);
        Hashtable<String, Object> lDateDescription = null;
        if (lInitial instanceof Hashtable) {
            lDateDescription = ((Hashtable<String, Object>) lInitial);
        } else if (lInitial instanceof String) {
            String lDate = (String) lInitial;
            if (SmartName.ContainsTemplates(lDate)) {
                lDateDescription = new Hashtable<>();
                lDateDescription.put("Val", "SmartName");
                lDateDescription.put("SmartNameVal", lDate);
            } else {
                Calendar cal = null;
                try {
                    // A parse failure is printed and leaves cal null, which sends the string to
                    // the None or SmartName cases.
                    cal = DatatypeConverter.parseDateTime(lDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cal != null) {
                    lDateDescription = new Hashtable<>();
                    lDateDescription.put("Val", "Other");
                    lDateDescription.put("Date", cal.getTime());
                } else if (isEmptyAllowed() && lDate.isEmpty()) {
                    lDateDescription = new Hashtable<>();
                    lDateDescription.put("Val", "None");
                } else {
                    lDateDescription = new Hashtable<>();
                    lDateDescription.put("Val", "SmartName");
                    lDateDescription.put("SmartNameVal", lDate);
                }
            }
        } else if(lInitial instanceof Date){
            lDateDescription = new Hashtable<>();
            lDateDescription.put("Val", "Other");
            lDateDescription.put("Date", (Date)lInitial);
        } else {
            if (isEmptyAllowed()) {
                lDateDescription = new Hashtable<>();
                lDateDescription.put("Val", "None");
            } else {
                lDateDescription = new Hashtable<>();
                lDateDescription.put("Val", "Today");
                lDateDescription.put("Time", new Date());
            }
        }
        setDateDescription(lDateDescription);
        // Runs after the description is set so the copy action matches the value just shown.
        updateActions();
    }

    public void launch() {
        // Only commits the current description into the model; no dialog is shown here.
        updateModel();
    }

    @Override
    public void BGFree() {
        // The null check lets BGFree be called more than once; the publishable is deactivated
        // before it is dropped.
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    /**
     * @ingroup ClientLibrariesUI
     * For a correct publishing support with the minimum of code, create an editor component for your component by overriding this method.
     *
     * @param aOptionsModel
     * @param aOptionName
     * @return 
     */
    protected TGC_TDateSelector5 createEditorComponent(TGF_IOptions aOptionsModel, String aOptionName) {
        // Only an exact TGC_TDateSelector5 builds its own editor copy, passing on the smart-name
        // model and the empty-allowed flag; any subclass that does not override this gets a
        // RuntimeException when an editor is requested.
        if( getClass().equals( TGC_TDateSelector5.class ) ) {
            return new TGC_TDateSelector5(aOptionsModel, aOptionName, iSNModel, isEmptyAllowed());
        } else
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "+ getClass().getSimpleName());
    }

    private void updateActions() {
        // If the description is missing or not a Hashtable the exception is printed and the action
        // keeps its previous enabled state.
        try {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> h = (Hashtable<String, Object>) super.getDateDescription();
            Object type = h.get("Val");
            if ("JobDueDate".equals(type)) {
                iCopyParameterValueAction.setEnabled(false);
            } else {
                iCopyParameterValueAction.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateModel() {
        try {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> h = (Hashtable<String, Object>) super.getDateDescription();
            // A SmartName choice is stored as its plain string, which update() turns back into
            // SmartName through templates or a failed date parse; every other kind is stored as
            // the description Hashtable itself.
            if ("SmartName".equals(h.get("Val"))) {
                String s = (String) h.get("SmartNameVal");
                iModel.setOption(iOption, s);
            } else {
                iModel.setOption(iOption, h);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
