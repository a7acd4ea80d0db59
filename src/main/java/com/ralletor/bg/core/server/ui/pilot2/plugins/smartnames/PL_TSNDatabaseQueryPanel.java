/*
 * Edits a database-query SmartName: the DSN, SQL and Cached options live in a shared options model
 * that each widget is bound to by key, and the model also carries P3, which has no widget.
 * setDefinition loads a definition map into that model with the change listener detached, and
 * getDefinition rebuilds a map with fixed TNServer/query routing keys plus the model values. Any
 * later edit in a widget changes the model, and the handler then fires a "definition" property
 * change that the enclosing definition panel listens for in order to re-resolve.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A panel representing the definition of a database-query SmartName.
 */
public class PL_TSNDatabaseQueryPanel extends PL_TSNPanel
{
    // Model for options of this panel
    private PL_TSNOptionsModel iModel;

    // Changes on the model
    private OptionChangeHandler iOptionChangeHandler;

    // SmartName ui elements
    private TGC_TTextField iDSN;
    private TGC_TCheckBox iCached;
    private TGC_TTemplateText iSQL;

    // used to retain option entered by the object formatting dialog
    private Hashtable<String,Object> iFormattingOptions;

    public PL_TSNDatabaseQueryPanel()
    {
        // create interface
        setLayout(new GridBagLayout());
        setBorder(new CompoundBorder(BorderFactory.createTitledBorder(""), new EmptyBorder(5,5,5,5)));

        // defaults
        iOptionChangeHandler = new OptionChangeHandler();
        iModel = new PL_TSNOptionsModel();
        iModel.setOption("DSN","");
        iModel.setOption("SQL","Select");
        // P3 is only carried through: setDefinition may overwrite it and getDefinition writes it
        // back as P3.
        iModel.setOption("P3",Integer.valueOf(1));
        iModel.setOption("Cached",Boolean.FALSE);

        // create ui elements
        JLabel DSNLabel = new JLabel(Loc.translate("smartnames.caption.dsn")+": ");
        iDSN = new TGC_TTextField(iModel,"DSN");

        JLabel SQLLabel = new JLabel(Loc.translate("smartnames.caption.sql")+": ");
        // Bound to the "Cached" key, so toggling it writes a Boolean into the model.
        iCached = new TGC_TCheckBox(iModel, Loc.translate("smartnames.caption.cached"), "Cached", false);

        char[] SQLIllegals = new char[] {'?'};
        // The SQL editor writes to the "SQL" key and rejects the characters in SQLIllegals.
        iSQL = new TGC_TTemplateText(false, iModel, "SQL");
        iSQL.setAllowHiddenSmartNames(true);
        iSQL.AllowURLAlways();
        iSQL.setIllegalCharacterSet(SQLIllegals);

        // add ui elements
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2,2,2,2);
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // One constraints object is reused, so its settings build up: the labels and the checkbox
        // are added before weightx and fill are set, which keeps them at their natural size on the
        // left.
        gridBagConstraints.gridy=0;
        add(DSNLabel, gridBagConstraints);

        gridBagConstraints.gridy=2;
        add(SQLLabel, gridBagConstraints);

        gridBagConstraints.gridy=4;
        add(iCached, gridBagConstraints);

        gridBagConstraints.weightx=1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridy=1;
        // Only the DSN field and the SQL area are added after weightx is set, so only they stretch
        // horizontally.
        add(iDSN, gridBagConstraints);

        gridBagConstraints.weighty=1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy=3;
        // With weighty 1.0 and BOTH fill, the SQL area takes all spare vertical space in the
        // panel.
        add(new TGC_TTemplateTextFieldContainer(iSQL.getSNField()), gridBagConstraints);

        // update ui elements
        update();

        // install listeners
        iModel.addOptionChangeListener(iOptionChangeHandler);
    }

    /**
     * Sets the template
     */
    public void setTemplate(T_TName inTemplate)
    {
        iSQL.setTemplate(inTemplate);
    }

    /**
     * Sets the SmartName editor
     */
    public void setSmartNameEditor(SN_ISmartNameEditor inEditor)
    {
        iSQL.getSNField().setSmartNameEditor(inEditor);
    }

    /**
     * Sets the raw definition
     */
    public void setDefinition(Map<String,Object> inDefinition)
    {
        // Detached so the three or four setOption calls below do not each fire a "definition"
        // change, which would start a resolve for every partly loaded state.
        iModel.removeOptionChangeListener(iOptionChangeHandler);

        // Kept unchanged and returned by getDefinition only when it is non-null; a definition
        // without this key clears any earlier value.
        iFormattingOptions = (Hashtable<String,Object>)inDefinition.get("FormattingOptions");

        // if valid database smartname, update
        if (inDefinition.containsKey("Server") &&
            inDefinition.containsKey("Method") &&
            ((String)inDefinition.get("Server")).equals("TNServer") &&
            inDefinition.containsKey("P1") &&
            inDefinition.containsKey("P2") &&
            inDefinition.containsKey("P3") &&
            ((String)inDefinition.get("Method")).equals("query"))
        {
            // Reached only for Server TNServer, Method query and all of P1 to P3 present;
            // otherwise DSN, SQL and P3 keep their current values, for example "Select" and 1 on a
            // new panel.
            iModel.setOption("DSN",inDefinition.get("P1"));
            iModel.setOption("SQL",inDefinition.get("P2"));
            iModel.setOption("P3",inDefinition.get("P3"));
        }

        if (inDefinition.containsKey("Cached"))
        {
            iModel.setOption("Cached", inDefinition.get("Cached"));
        }
        else
        {
            // Reset explicitly so a Cached value from an earlier definition does not carry over.
            iModel.setOption("Cached",Boolean.FALSE);
        }

        update();

        // Reattached after update(), so the load fires no change at all.
        iModel.addOptionChangeListener(iOptionChangeHandler);
    }

    /**
     * Returns the raw definition
     */
    public Hashtable<String,Object> getDefinition(boolean inResolving)
    {
        // Hashtable rejects null values, so every model option put below must be non-null or put
        // throws.
        Hashtable<String,Object> result = new Hashtable<String,Object>();

        result.put("Type","Name");
        result.put("Host","<masterserver/>");
        result.put("Server","TNServer");
        result.put("Method","query");
        // P1 and P2 mirror the DSN and SQL mapping in setDefinition, so a loaded definition
        // round-trips.
        result.put("P1",iModel.getOption("DSN"));
        result.put("P2",iModel.getOption("SQL"));
        result.put("P3",iModel.getOption("P3"));
        result.put("Cached",iModel.getOption("Cached"));

        if(iFormattingOptions!=null)
        {
            result.put("FormattingOptions",iFormattingOptions);
        }
        return result;
    }

    /**
     * Update method, calls update commands for all children
     */
    private void update()
    {
        iDSN.update();
        iSQL.update();
        iCached.update();
    }

    /**
     * Class to handle changes in the model
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener
    {
        public void optionChange(TGF_TOptionChangeEvent inOptionChangeEvent)
        {
            // The old value is null, so PropertyChangeSupport fires on every option change even
            // when the new definition equals the previous one.
            PL_TSNDatabaseQueryPanel.this.firePropertyChange("definition", null, getDefinition());
        }
    }
}
