/*
 * Abstract Swing panel base for editing one FE_TFilterModel. Each constructor registers a
 * localization database and builds a MessageFormat that prefixes keys with that database name. It
 * then applies a border layout, calls the subclass Build hook and subscribes the panel to the
 * model's change events. FilterChange only refreshes the panel, while DataChange rebuilds it
 * first, so subclasses supply Build, Rebuild, Refresh, SetEditable and Save. BGFree unsubscribes
 * from the model and frees it before releasing the panel's own resources.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class FE_IFilterPanel extends JPanel implements FE_IChangeListener
        ,BG_IFreeable
{
    public String iTitle = "";

    protected MessageFormat iLocFormat;

    protected FE_TFilterModel iModel;

    public FE_IFilterPanel(FE_TFilterModel aModel, String aName, String locDB)
    {
        Loc.addDatabase(locDB);

        iModel = aModel;

        // The pattern puts the database name in front of a key: with locDB "x", formatting the
        // argument "title" gives "x.title".
        StringBuffer buf = new StringBuffer(locDB);
        buf.append(".{0}");
        iLocFormat = new MessageFormat(buf.toString());

        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(8,20,20,20));
    
        // Build runs before any subclass field initializers have run, so a subclass Build must not
        // depend on its own initialized fields.
        Build(aName);

        // A null model is allowed; the panel then gets no change events, and GetName returns an
        // empty string.
        if (iModel != null)
            iModel.AddFilterChangeListener(this);
    }

    public FE_IFilterPanel(FE_TFilterModel aModel, String locDB)
    {
        Loc.addDatabase(locDB);

        iModel = aModel;

        StringBuffer buf = new StringBuffer(locDB);
        buf.append(".{0}");
        iLocFormat = new MessageFormat(buf.toString());

        setLayout(new BorderLayout(5, 5));
        setBorder(new EmptyBorder(8,20,20,20));

        Build();

        if (iModel != null)
            iModel.AddFilterChangeListener(this);
    }

    public void SetTitle(String aTitle)
    {
        iTitle = aTitle;
    }

    public String GetTitle()
    {
        // An empty title falls back to the model's name, so a panel shows its filter name until
        // SetTitle gives it another.
        if (iTitle.equals("") && iModel != null)
            return iModel.GetName();
        else
            return iTitle;
    }

    public String GetName()
    {
        return (iModel != null ? iModel.GetName() : "");
    }

    public void FilterChange()
    {
        Refresh();
    }

    public void DataChange()
    {
        Rebuild();
        Refresh();
    }

    public FE_TFilterModel GetModel()
    {
        return iModel;
    }

    /**
     * Default does nothing, so only subclasses that override it react to the name passed to the
     * named constructor; that constructor never calls the abstract Build().
     */
    public void Build(String aName) {}
    public abstract void Build();
    public abstract void Rebuild();

    public abstract void Refresh();
    public abstract void SetEditable(boolean editable);

    public abstract void Save() throws FE_ECouldNotSave;    // message, name
    
    /**
     * Any Throwable is swallowed so freeing never propagates errors, and iModel is set to null so
     * a second call skips the model steps.
     */
    public void BGFree() {
		try {
			if (iModel != null) {
				iModel.RemoveFilterChangeListener( this );
				if (iModel instanceof BG_IFreeable)
					((BG_IFreeable)iModel).BGFree();
				iModel = null;
			}
			BG_TFree.BGFree(this);
		} catch (Throwable t) {}
    }
}
