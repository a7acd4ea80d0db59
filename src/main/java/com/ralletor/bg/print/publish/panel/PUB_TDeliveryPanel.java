/*
 * Builds a Swing panel that edits the delivery options for publishing to a remote site: site,
 * project, folder, project template, document name, description and attribute list, plus
 * authentication by stored credentials or by user name with an encrypted or smart-name password.
 * Every editor is bound to a key in the shared options model, and the editors are built on the
 * first update() call, not in the constructor. A parameter manager shows or hides the
 * authentication and password containers from the current AUTH_MODE and UseSmartPassword values,
 * and it reruns on every option change. The site list comes from the config server and is reloaded
 * when the event broker reports a CFS change under the sites key, with the listener active between
 * addNotify and removeNotify.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCredentialsDataProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TEncryptedPasswordField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Package-private panel, so it is only created from within this package.
 */
class PUB_TDeliveryPanel extends JPanel
{
	/**
	 * Used both to read the site list and as a prefix filter on event broker keys, so a change to
	 * any child entry under it reloads the sites.
	 */
	private static final String CFS_REMOTE_APPROVAL_SITES_KEY = "Remote Approval Sites/Instances";

	/**
	 * Shared options model; every editor reads and writes its own key here, and the attribute
	 * dialog's duplicate check reads DocumentAttributes from it.
	 */
	private TGF_TAbstractOptionsModel iOptions;
	/**
	 * Guards the one-time build in update(); the editor fields below stay null until it is set.
	 */
	private boolean iInitialized;
	/**
	 * Smart-name model passed to every template field, renderer and comparator, so names are shown
	 * and sorted in their resolved form.
	 */
	private SN_TModel iTemplateModel;

	private TGC_TSmartCombo iWebCenterSite;
	private TGC_TTemplateTextField iProject;
	private TGC_TTemplateTextField iFolder;
	private TGC_TTemplateTextField iDocName;
	private TGC_TTemplateTextField iDocDescr;
	private TGC_TTemplateTextField iProjectTemplate;
	private TGC_TComboBox iAuthenticationMode;
	private TGC_TSmartCombo iCredentials;
	private TGC_TTemplateTextField iUserName;
	private TGC_TRadioGroup2 iPasswordMode;
	private TGC_TEncryptedPasswordField iEncryptedPassword;
	private TGC_TTemplateTextField iSmartNamePassword;
	private TGC_TListTable iDocAttributes;

	/**
	 * Holds the revealers that toggle container visibility and the credentials validator; it is
	 * refreshed after the editors in update() and on every option change.
	 */
	private TGC_TParameterManager iParameterManager;
	/**
	 * Kept as one instance so removeNotify unregisters the same handler that addNotify registered.
	 */
	private EventBrokerHandler iEventBrokerHandler;

	/**
	 * Builds no components; the UI is created lazily on the first update() call.
	 */
	PUB_TDeliveryPanel(TGF_TAbstractOptionsModel options, SN_TModel temp)
	{
		this.iInitialized = false;

		iOptions = options;
		iTemplateModel = temp;

		iParameterManager = new TGC_TParameterManager();

		iEventBrokerHandler = new EventBrokerHandler();
	}

	/**
	 * The first call builds the UI; each later call reloads every editor from the options, with
	 * the parameter manager last so visibility follows the refreshed values.
	 */
	public void update()
	{
		if (!iInitialized)
        {
			initialize();
			iInitialized = true;
		}

		iWebCenterSite.update();
        iProject.update();
		iFolder.update();
		iDocName.update();
		iDocDescr.update();
		iDocAttributes.update();
		iProjectTemplate.update();
		iAuthenticationMode.update();
		iCredentials.update();
		iUserName.update();
		iPasswordMode.update();
		iEncryptedPassword.update();
		iSmartNamePassword.update();

        iParameterManager.update();
	}

	/**
	 * Registers for event broker messages before the peer is created; a registration failure is
	 * only printed, so the panel is still shown without live site reloads.
	 */
	public void addNotify()
	{
		try
        {
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}

		super.addNotify();
	}

	/**
	 * Unregisters after the peer is torn down; failures are printed and not rethrown.
	 */
	public void removeNotify()
	{
		super.removeNotify();

		try
        {
			BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Creates all editors bound to option keys, lays them out, then wires revealers, the validator
	 * and the options listener.
	 */
	private void initialize()
	{
		this.setOpaque(false);
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());

		// Gives AUTH_MODE a default of BASIC so one authentication panel is revealed on first use;
		// a stored value is left as is.
		iOptions.setOptionIfAbsent("AUTH_MODE", "BASIC");

        // Created with no choices; updateWebCenterSites fills it right after, either at once on
        // the event thread or later through invokeLater.
        iWebCenterSite = new TGC_TSmartCombo(iOptions, "Engine", new Vector(), new String[] {}, iTemplateModel.GetTName());
        iWebCenterSite.setEditable(false);
        iWebCenterSite.getCombo().setMaximumRowCount(30);
        this.updateWebCenterSites();
        TGC_TParameterBox pb1 = new TGC_TParameterBox();
        pb1.add(iWebCenterSite, "None");
        pb1.add(Box.createGlue());
        pb1.add(new BG_TButton(new ConfigureSiteAction()));

        iProject = new TGC_TTemplateTextField(iOptions, "Project", iTemplateModel);
        iFolder = new TGC_TTemplateTextField(iOptions, "Folder", iTemplateModel);
		iDocName = new TGC_TTemplateTextField(iOptions, "DocumentName", iTemplateModel);
		iDocDescr = new TGC_TTemplateTextField(iOptions, "DocumentDescription", iTemplateModel);

		iProjectTemplate = new TGC_TTemplateTextField(iOptions, "ProjectTemplate", iTemplateModel);

		// Attribute list stored under DocumentAttributes as rows keyed by DocumentAttributeName
		// and DocumentAttributeValue; column 0 shows names and column 1 shows values.
		iDocAttributes = new TGC_TListTable(iOptions, "DocumentAttributes");
		iDocAttributes.setEditor(new DocAttributeEditor());
		iDocAttributes.setColumnCount(2);
        iDocAttributes.setColumnName(0, Loc.translate("pub.col.DocAttributeName"));
        iDocAttributes.setColumnName(1, Loc.translate("pub.col.DocAttributeValue"));
		// Renderers and comparators pull one key out of each row and format it through the
		// template model, so cells display and sort by resolved smart-name text.
		iDocAttributes.setCellRenderer(0, new SN_TTextTableCellRenderer(iTemplateModel, new TGC_THashtableFormatterAdapter("DocumentAttributeName", new TGC_TTextFieldFormatter())));
		iDocAttributes.setCellRenderer(1, new SN_TTextTableCellRenderer(iTemplateModel, new TGC_THashtableFormatterAdapter("DocumentAttributeValue", new TGC_TTextFieldFormatter())));
		iDocAttributes.getTable().setComparator(0, new BG_TTextComparator(new TGC_THashtableFormatterAdapter("DocumentAttributeName", new BG_TDefaultFormatter(new SN_TTextFormat(iTemplateModel)))));
		iDocAttributes.getTable().setComparator(1, new BG_TTextComparator(new TGC_THashtableFormatterAdapter("DocumentAttributeValue", new BG_TDefaultFormatter(new SN_TTextFormat(iTemplateModel)))));
		iDocAttributes.getTable().selectColumnHeader(0);
		// Duplicates are judged by the case-insensitive name comparator, so "Color" and "color"
		// count as the same attribute.
		iDocAttributes.setDuplicatesAllowed(false);
		iDocAttributes.setEqualityComparator(new DocAttributeEqualityComparator());
		// Type info declares both columns as SmartText with the same keys and translated captions
		// as above.
		iDocAttributes.setTypeInfo(new AT_TListType(new Vector<>(Arrays.asList(new String[] {"DocumentAttributeName", "DocumentAttributeValue"})),
			new Vector<>(Arrays.asList(new String[] {
			        Loc.translate("pub.col.DocAttributeName"),
			        Loc.translate("pub.col.DocAttributeValue")
			    })),
			new Vector<>(Arrays.asList(new AT_TSimpleType[] { new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.SmartText) }))));

		// The order of the stored values matches the order of the labels below: CREDENTIALS first,
		// BASIC second.
		Vector values = new Vector();
		values.add("CREDENTIALS");
		values.add("BASIC");

		String[] labels = new String[] {Loc.translate("pub.authmode.Credentials"), Loc.translate("pub.authmode.Basic")};
		iAuthenticationMode = new TGC_TComboBox(iOptions, "AUTH_MODE", values, labels);
		iAuthenticationMode.setDisplayName(Loc.translate("pub.publishable.AuthMode"));

		// Credential choices come from the credentials data provider; no choice is auto-selected,
		// and a stored credential that is no longer in the list is still allowed.
		iCredentials = new TGC_TSmartCombo(iOptions, "CREDENTIALS", new TGC_TCredentialsDataProvider(), iTemplateModel.GetTName());
		iCredentials.setDisplayName(Loc.translate("pub.publishable.Credentials"));
		iCredentials.setEditable(false);
		iCredentials.setEmptyListText(Loc.translate("pub.menuitem.NoCredentialsConfigured"));
		iCredentials.setPlaceholderText(Loc.translate("pub.menuitem.NoCredentialsSelected"));
		iCredentials.setAutoSelectAllowed(false);
		iCredentials.setUnavailableChoiceAllowed(true);
		
		// Row holding the credentials combo and its configure button, which goes into the
		// credentials container below.
		BG_TLineBox lb = new BG_TLineBox();
		lb.add(iCredentials, "None");
		lb.add(new JLabel(" "));
		lb.add(Box.createHorizontalGlue());
		lb.add(new BG_TButton(new ConfigureCredentialAction()));

		iUserName = new TGC_TTemplateTextField(iOptions, "UserName", iTemplateModel);

        // FALSE maps to the encrypted password and TRUE to the smart-name password, both stored
        // under UseSmartPassword.
        Object[] modeValues = new Object[] { Boolean.FALSE, Boolean.TRUE };
        labels = new String[] {Loc.translate("pub.caption.Encrypted"), Loc.translate("pub.caption.UseSmartNames")};

		iPasswordMode = new TGC_TRadioGroup2(iOptions, "UseSmartPassword", modeValues, labels);
		iPasswordMode.setDisplayName(Loc.translate("pub.publishable.PasswordMode"));

		TGC_TParameterBox box3 = new TGC_TParameterBox();
		// Only the radio buttons go into box3, which becomes the Password row of the BASIC panel.
		JRadioButton[] rbs = iPasswordMode.GetRadioButtons();
		for (int i = 0; i < rbs.length; i++)
			box3.add(rbs[i]);

		iEncryptedPassword = new TGC_TEncryptedPasswordField(iOptions, "Password");
		iEncryptedPassword.setDisplayName(Loc.translate("pub.publishable.Password"));

		iSmartNamePassword = new TGC_TTemplateTextField(iOptions, "SmartPassword", iTemplateModel);
		iSmartNamePassword.setDisplayName(Loc.translate("pub.publishable.SmartPassword"));

		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		TGC_TParameterContainer encPwCont = new TGC_TParameterContainer(group, iEncryptedPassword, "", true);
		TGC_TParameterContainer smartPwCont = new TGC_TParameterContainer(group, iSmartNamePassword.getScrollPane(), "", true);
		TGC_TParameterContainer credentialCont = new TGC_TParameterContainer(group, lb, Loc.translate("pub.caption.Credentials"), true);

		BG_TPageBox panelTokenCredentials = new BG_TPageBox();
		panelTokenCredentials.add(credentialCont);

		BG_TPageBox panelBASIC = new BG_TPageBox();
		panelBASIC.add(new TGC_TParameterContainer(group, iUserName.getScrollPane(), Loc.translate("pub.caption.Username"), true));
		panelBASIC.add(new TGC_TParameterContainer(group, box3, Loc.translate("pub.caption.Password")));
		panelBASIC.add(encPwCont);
		panelBASIC.add(smartPwCont);

		// The overlay layout stacks the credentials panel and the BASIC panel in the same space;
		// the AUTH_MODE revealers decide which one is shown.
		BG_TInsetablePanel insPanel = new BG_TInsetablePanel();
		insPanel.setOpaque(false);
		insPanel.setLayout(new BG_TOverlayLayout());
		insPanel.add(panelTokenCredentials);
		insPanel.add(panelBASIC);

		// BoxLayout
		this.setLayout(new BG_TPageBoxLayout());

		this.add(new TGC_TParameterContainer(group, pb1, Loc.translate("pub.caption.Site"), true));
        this.add(new TGC_TParameterContainer(group, iProject.getScrollPane(), Loc.translate("pub.caption.Project"), true));
        this.add(new TGC_TParameterContainer(group, iFolder.getScrollPane(), Loc.translate("pub.caption.Folder"), true));
        this.add(new TGC_TParameterContainer(group, iProjectTemplate.getScrollPane(), Loc.translate("pub.caption.ProjectTemplate"), true));
        this.add(new TGC_TParameterContainer(group, iDocName.getScrollPane(), Loc.translate("pub.caption.DocName"), true));
        this.add(new TGC_TParameterContainer(group, iDocDescr.getScrollPane(), Loc.translate("pub.caption.DocDescr"), true));
        this.add(new TGC_TParameterContainer(group, iDocAttributes, Loc.translate("pub.caption.DocAttributes"), true));

		this.add(TGC_TParameterSeparator.createGradientSeparator());

		this.add(new TGC_TParameterContainer(group, iAuthenticationMode, Loc.translate("pub.caption.Authentication")));
		this.add(insPanel);

        // Exactly one password container shows for a stored boolean: the encrypted field when
        // UseSmartPassword is FALSE, the smart-name field when TRUE.
        iParameterManager.addRevealer(encPwCont, new TGC_TParameterRevealer(iOptions, "UseSmartPassword", Boolean.FALSE));
        iParameterManager.addRevealer(smartPwCont, new TGC_TParameterRevealer(iOptions, "UseSmartPassword", Boolean.TRUE));

        // With the BASIC default set above, a fresh option set shows the BASIC panel and hides the
        // credentials panel.
        iParameterManager.addRevealer(panelTokenCredentials, new TGC_TParameterRevealer(iOptions, "AUTH_MODE", "CREDENTIALS"));
        iParameterManager.addRevealer(panelBASIC, new TGC_TParameterRevealer(iOptions, "AUTH_MODE", "BASIC"));

        // Attaches validation of the credentials combo to the label of the credentials row.
        iParameterManager.addValidator(credentialCont.getLabel(), new TGC_TComboBoxValidator(iCredentials.getCombo()));

		// Added last so that every option change, from any editor, reruns the revealers and
		// validator against the finished UI.
		iOptions.addPropertyChangeListener(new PropertyChangeHandler());
	}

    /**
     * Looks up the config server proxy through the options' proxy provider; a lookup failure is
     * thrown to the caller.
     */
    private CFS_TProxy getConfigServerProxy() throws Exception
    {
    	return iOptions.GetProxyProvider().getResource(CFS_TProxy.class);
	}

    /**
     * Reads the child names under the sites key and sets them as choices behind a leading "none"
     * entry. For example, children {"b", "A"} give labels [none label, "A", "b"] and values ["",
     * "A", "b"]. If the read throws, the failure is printed and only the none entry is offered.
     */
    private void updateWebCenterSites()
    {
    	String[] sites = null;

    	try
        {
    		sites = ((BG_TTree) getConfigServerProxy().Get(PUB_TDeliveryPanel.CFS_REMOTE_APPROVAL_SITES_KEY)).GetChildrenList();
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}

        // first entry is reserved for the "none" choice
        final String[] names;
        if (sites != null && sites.length > 0)
        {
        	// Arrays.asList writes through to the array, so this sorts the sites array itself,
        	// ignoring case, before it is copied.
        	Collections.sort(Arrays.asList(sites), String.CASE_INSENSITIVE_ORDER);

            names = new String[sites.length+1];
            // Copies the sorted names from index 1 on, leaving index 0 for the none label.
            System.arraycopy(sites, 0, names, 1, sites.length);
        }
        else
        {
        	names = new String[1];
        }

        names[0] = Loc.translate("pub.webcentersite.NONE");

        // Values start as a copy of the labels, and only index 0 then differs: "none" is stored as
        // an empty string while its label stays translated.
        final Vector values = new Vector(Arrays.asList(names));
        values.set(0, "");

        // May be called from the event broker handler off the event thread, so Swing changes are
        // posted with invokeLater in that case; both arrays are final for the runnable.
        if (SwingUtilities.isEventDispatchThread())
        {
        	iWebCenterSite.setChoices(values, names);
        	iWebCenterSite.update();
        }
        else
        {
        	SwingUtilities.invokeLater(new Runnable()
            {
        		public void run()
        		{
                	iWebCenterSite.setChoices(values, names);
                	iWebCenterSite.update();
        		}
        	});
        }
    }

	/**
	 * Opens the site configuration editor for the site currently stored under Engine, which is the
	 * empty string when none is selected.
	 */
	private class ConfigureSiteAction extends AbstractAction
    {
		public ConfigureSiteAction()
        {
			super(Loc.translate("pub.caption.Configure"));
		}

		public void actionPerformed(ActionEvent e)
        {
			Window w = SwingUtilities.getWindowAncestor(PUB_TDeliveryPanel.this);
			CFS_TManager.getInstance().openConfig(w, "com.ralletor.bg.print.publish.webcenter.cfsedt.CFS_TWebCenterSite", (String) iOptions.getOption("Engine"));
		}
	}

	/**
	 * Opens the credentials configuration editor with no preselected entry.
	 */
	private class ConfigureCredentialAction extends AbstractAction
    {
		public ConfigureCredentialAction()
        {
			super(Loc.translate("pub.caption.Configure"));
		}

		public void actionPerformed(ActionEvent e)
        {
			Window w = SwingUtilities.getWindowAncestor(PUB_TDeliveryPanel.this);
			CFS_TManager.getInstance().openConfig(w, "com.dorviza.server.auth.cfsedt.CFS_TCredentials", null);
		}
	}

	/**
	 * Two attribute rows are equal when their names match ignoring case, whatever their values;
	 * used by the table and by the dialog's duplicate check.
	 */
	private static class DocAttributeEqualityComparator implements TGC_TListTable.EqualityComparator
    {
		public boolean equals(Hashtable<String, Object> item1, Hashtable<String, Object> item2)
        {
			String docAttrName1 = (String) item1.get("DocumentAttributeName");
			String docAttrName2 = (String) item2.get("DocumentAttributeName");
			return docAttrName1.equalsIgnoreCase(docAttrName2);
		}
	}

	/**
	 * Shows a modal dialog and returns the edited row, or null when the user cancels.
	 */
	private class DocAttributeEditor implements TGC_TListTable.Editor
    {
		public Hashtable<String, Object> editValue(Window owner, Hashtable<String, Object> entry)
        {
			DocAttributeDialog d = new DocAttributeDialog(owner, entry);
			d.setModal(true);
			d.setVisible(true);
			return d.getValue();
		}
	}

	/**
	 * Edits a copy of the row in iValue, leaving the caller's row untouched; iOriginalValue is
	 * null when a new attribute is being added.
	 */
	private class DocAttributeDialog extends BG_TOptionDialog
    {
        private Hashtable<String, Object> iValue;
        private Hashtable<String, Object> iOriginalValue;

        private TGC_TTemplateTextField iDocAttributeName;
        private TGC_TTemplateTextField iDocAttributeValue;

		public DocAttributeDialog(Window owner, Hashtable<String, Object> value)
        {
			super(owner);
			initialize(value);
		}

		/**
		 * Clears the result so getValue reports a cancel as null.
		 */
		public void cancel()
        {
			iValue = null;
			super.cancel();
		}

		/**
		 * Commits pending field edits into iValue first, so the name check sees the text just
		 * typed.
		 */
		public void yes()
        {
			BG_TSwingUtilities.commitWindow(this);

			DocAttributeEqualityComparator eq = new DocAttributeEqualityComparator();
            // Checks for clashes only for a new row or when the name changed apart from case;
            // renaming "Color" to "COLOR" skips the check.
            if (iOriginalValue == null || !eq.equals(iOriginalValue, iValue))
            {
                // not editing a document attribute OR document attribute name changed
                Vector docAttrs = (Vector) iOptions.getOption("DocumentAttributes");
                if (docAttrs != null)
                {
                    for (int i=0; i<docAttrs.size(); i++)
                    {
                        Hashtable docAttr = (Hashtable) docAttrs.get(i);
                        // Each existing row whose name matches ignoring case raises its own
                        // prompt.
                        if (eq.equals(iValue, docAttr))
                        {
                            // already have a document attribute with this name
                            String attribName = (String) iValue.get("DocumentAttributeName");
                            String msg;
                            String info = Loc.translate("pub.docattribname.alreadyexists.info");
                            String replace = Loc.translate("pub.docattribname.alreadyexists.replace");

                            // Example: entering "Size" while "size" exists gives the
                            // case-insensitive message, which names both spellings.
                            if (attribName.equals(docAttr.get("DocumentAttributeName")))
                            {
                                // exact match
                                msg = Loc.translate("pub.docattribname.alreadyexists.message1", attribName);
                            }
                            else
                            {
                                // case insensitive match - say both names
                                msg = Loc.translate("pub.docattribname.alreadyexists.message2", attribName, docAttr.get("DocumentAttributeName"));
                            }

                            // A result of 2 returns and keeps the dialog open; any other result
                            // goes on to the next row and finally accepts the value.
                            int result = Msg.yesc(this, msg, info, replace);
                            if (result == 2)
                            {
                                return;
                            }
                        }
                    }
                }
            }

			super.yes();
		}
		
        /**
         * Fills iValue, binds both fields to it, and lays out and sizes the dialog.
         */
        private void initialize(Hashtable<String, Object> value)
        {
            // modal dialog
            this.setModal(true);

			this.setTitle(Loc.translate("pub.title.DocAttribute"));
            // A new attribute starts with an empty name and value; an existing row is copied key
            // by key into a fresh table.
            iValue = new Hashtable<>();
            iOriginalValue = value;
            if (value == null)
            {
                // create new value
                iValue.put("DocumentAttributeName", "");
                iValue.put("DocumentAttributeValue", "");
            }
            else
            {
                iValue.putAll(value);
            }

            // The adapter makes the fields write into iValue, so cancel leaves the original row
            // unchanged.
            TGF_TOptionsAdapter docAttr = new TGF_TOptionsAdapter(iValue);
            iDocAttributeName = new TGC_TTemplateTextField(docAttr, "DocumentAttributeName", iTemplateModel);
            iDocAttributeName.setColumns(25);
            iDocAttributeValue = new TGC_TTemplateTextField(docAttr, "DocumentAttributeValue", iTemplateModel);
            iDocAttributeValue.setColumns(25);

            TGC_TParameterGroup group = new TGC_TParameterGroup(true);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.add(new TGC_TParameterContainer(group, iDocAttributeName.getScrollPane(), Loc.translate("pub.caption.DocAttributeName"), true));
            panel.add(new TGC_TParameterContainer(group, iDocAttributeValue.getScrollPane(), Loc.translate("pub.caption.DocAttributeValue"), true));
            panel.add(Box.createGlue());
            this.setContent(panel);

            // Loads the field text from iValue before packing, so the size fits the content.
            this.update();
            if (value == null)
            {
                // For a new attribute the accept button is relabelled as Add.
                this.getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);
            this.pack();
            // The packed size becomes the minimum, so the dialog cannot shrink below its initial
            // layout.
            this.setMinimumSize(this.getSize());
			this.setLocationRelativeTo(null);
        }

        private void update()
        {
            iDocAttributeName.update();
            iDocAttributeValue.update();
        }

        private Hashtable<String, Object> getValue()
        {
            return iValue;
        }
	}

    /**
     * Any options property change reruns the revealers and validator so visibility tracks
     * AUTH_MODE and UseSmartPassword.
     */
    private class PropertyChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            iParameterManager.update();
        }
    }

    /**
     * Reloads sites only for CFS messages whose Key is a String starting with the sites key; all
     * other messages are ignored.
     */
    private class EventBrokerHandler implements EB_IHandler
    {
        public void HandleEvent(Hashtable<?, ?> message)
        {
            if ("CFS".equals(message.get("Type")))
            {
                Object key = message.get("Key");
                if (key instanceof String)
                {
                    if (((String) key).startsWith(PUB_TDeliveryPanel.CFS_REMOTE_APPROVAL_SITES_KEY))
                    {
                        updateWebCenterSites();
                    }
                }
            }
        }
    }
}
