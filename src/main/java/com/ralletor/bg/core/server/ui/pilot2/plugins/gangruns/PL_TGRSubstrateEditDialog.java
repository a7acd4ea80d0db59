/*
 * Gang-run substrates are created, edited or duplicated here: a name and material, a list of stock
 * entries, an output ticket and a set of nesting options. editSubstrate takes the substrate type
 * from the existing nesting setting or asks for one, builds the modal dialog and shows it later on
 * the event thread, then hands the result to a consumer. The name and options panels are filled by
 * setSubstrate, and yes() validates them and merges their values into a nesting setting before it
 * builds iSubstrate. The settings sub-dialog and yes() share iNestingSetting, so edited nesting
 * options reach the built substrate. The static setters must run before editSubstrate, because
 * each new dialog copies the proxy provider and job context it receives.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToggleGroup;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Instances are made only through editSubstrate, because the constructor is private; callers never
 * hold the dialog and only see the substrate passed to their consumer.
 */
public class PL_TGRSubstrateEditDialog extends BG_TOptionDialog
{
	/*
	* Class attributes
	*/
	private static PL_TProxyProvider                       sProxyProvider;
	/**
	 * editSubstrate is the only reader of both static fields and passes them to the constructor,
	 * so a later setter call affects only dialogs opened after it.
	 */
	private static PL_TJobElement                          sJobContext;

	/*
	* Instance attributes
	*/
	private PL_TProxyProvider                              iProxyProvider;
	/**
	 * When this is null, the output ticket picker is given a job reference built from null data
	 * instead of the job's name, URL and id.
	 */
	private PL_TJobElement                                 iJobContext;
	private PL_TGRSubstratesListModel                      iSubstratesListModel;
	/**
	 * Null means a brand new substrate; otherwise it is the substrate being edited or duplicated,
	 * and yes() derives the result from it.
	 */
	private PL_TGRSubstrate                                iOriginalSubstrate;
	/**
	 * Stays null until yes() gets past validation, so a cancelled or closed dialog reports null
	 * through getSubstrate.
	 */
	private PL_TGRSubstrate                                iSubstrate;
	/**
	 * Null until the Settings button is used; yes() then falls back on the original substrate's
	 * setting or a default one.
	 */
	private SD_TNestingSetting                             iNestingSetting;
	/**
	 * With an original substrate, true leaves the name field empty and editable and makes yes()
	 * build a new substrate instead of deriving one from the original.
	 */
	private boolean                                        iDuplicate;
	/**
	 * Fixed for the dialog's lifetime; it picks the labels, the help topics and which nesting
	 * controls are built.
	 */
	private String                                         iSubstrateType;
	private SubstrateNamePanel                             iSubstrateNamePanel;
	private SubstrateOptionsPanel                          iSubstrateOptionsPanel;

	/*
	* Class
	*/
	public static void setProxyProvider(PL_TProxyProvider inProxyProvider)
	{
		// Kept in a static field; every later editSubstrate call hands it to the dialog for
		// material and ticket lookups.
		sProxyProvider = inProxyProvider;
	}

	public static void setJobContext(PL_TJobElement inJobContext)
	{
		sJobContext = inJobContext;
	}

	/*
	* Static
	*/
	public static void editSubstrate(Window inParent, PL_TGRSubstratesListModel inSubstratesListModel,
									 PL_TGRSubstrate inSubstrate, boolean inDuplicate,
									 final Consumer<PL_TGRSubstrate> inResultConsumer)
	{
		// The type is taken from the existing nesting setting when there is one; a new substrate,
		// or any substrate without a setting, makes the user choose a type first.
		String theSubstrateType = null;
		if (inSubstrate != null && inSubstrate.getNestingSetting()!=null)
		{
			theSubstrateType = inSubstrate.getNestingSetting().getType();
		}
		else
		{
			theSubstrateType = PL_TGRSubstrateTypeDialog.selectType(inParent);
			// Choosing no type reports null to the consumer and opens no dialog at all.
			if (theSubstrateType == null)
			{
				if (inResultConsumer != null)
					inResultConsumer.accept(null);
				return;
			}
		}

		// The static proxy provider and job context are passed here, which is why the setters have
		// to run first.
		final PL_TGRSubstrateEditDialog theDialog = new PL_TGRSubstrateEditDialog(inParent, inSubstratesListModel, inSubstrate, theSubstrateType, inDuplicate, sProxyProvider, sJobContext);
		// Need to set the dialogs metrics upfront because otherwise the size of the stock entries list table is wrong
		theDialog.pack();
		// A null reference component centres the dialog on the screen.
		theDialog.setLocationRelativeTo(null);
		// Fixing the minimum to the packed size keeps the user from shrinking the dialog below its
		// laid-out size.
		theDialog.setMinimumSize(theDialog.getSize());

      	// The dialog is shown on a later event-thread turn, so editSubstrate returns at once and
      	// the consumer runs only after the modal setVisible call comes back.
      	SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				theDialog.setVisible(true);
				// In either outcome the consumer receives getSubstrate(), which is non-null only
				// when yes() built a substrate before the dialog closed.
				if (theDialog.getOption().equals(BG_TOptionPane.Option.YES))
				{
					if (inResultConsumer != null)
						inResultConsumer.accept(theDialog.getSubstrate());
				}
				else
				{
					if (inResultConsumer != null)
						inResultConsumer.accept(theDialog.getSubstrate());
				}
			}
		});
	}

	/*
	* Constructor
	*/
	private PL_TGRSubstrateEditDialog(Window inParent,
									  PL_TGRSubstratesListModel inSubstratesListModel,
									  PL_TGRSubstrate inSubstrate, String inSubstrateType, boolean inDuplicate,
									  PL_TProxyProvider inProxyProvider, PL_TJobElement inJobContext)
	{
		// The dialog must be modal so that setVisible in editSubstrate blocks until the user
		// closes it.
		super(inParent);
		setModal(true);
		setHeightForWidth(true);

      		iProxyProvider = inProxyProvider;
		iJobContext = inJobContext;
		iSubstratesListModel = inSubstratesListModel;
		iOriginalSubstrate = inSubstrate;
		iDuplicate = inDuplicate;
		iSubstrateType = inSubstrateType;

		// There are three titles: an original that is not duplicated gets the edit title, an
		// original with iDuplicate set gets the duplicate title, and no original gets the new
		// title.
		if (iOriginalSubstrate != null)
			if (!iDuplicate)
				setTitle(Loc.translate("gangruns.substratequeue.edit"));
			else
				setTitle(Loc.translate("gangruns.substratequeue.duplicate"));
		else
			setTitle(Loc.translate("gangruns.substratequeue.new"));

		// Edit panel initialization
		iSubstrateNamePanel = new SubstrateNamePanel();
		// The options panel gets the type at construction, so its info text and size title are
		// chosen once and never change.
		iSubstrateOptionsPanel = new SubstrateOptionsPanel(iSubstrateType);
		JPanel thePanel = new JPanel(new BorderLayout(0,10));
		thePanel.setOpaque(false);
		thePanel.setBorder(BorderFactory.createEmptyBorder());
		thePanel.add(iSubstrateNamePanel, BorderLayout.NORTH);
		thePanel.add(iSubstrateOptionsPanel, BorderLayout.CENTER);
		setContent(thePanel);

		// Show substrate in panels
		setSubstrate(iOriginalSubstrate);

		// Buttons out of the parameter boxes
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// The help topic depends on the substrate type; see EditSubstrateHelpActionHandler.
		getHelpButton().addActionListener(new EditSubstrateHelpActionHandler());
		getHelpButton().setVisible(true);
	}

	/*
	* General
	*/
	@Override
	public Dimension getPreferredSize()
	{
		// Keeps a width floor of 550 pixels. For example, a computed 480 becomes 550, while 620
		// stays 620; the height is not changed.
		Dimension theSize = super.getPreferredSize();
		theSize.width = Math.max(theSize.width, 550);
		return theSize;
	}

	@Override
	public void pack()
	{
		// The first pack fixes the width, then the options panel is revalidated so its layout is
		// computed again at that width, and the second pack picks up the heights that result.
		super.pack();
		iSubstrateOptionsPanel.revalidate();
		super.pack();
	}

	/**
	 * Passing null leaves both panels as constructed, with no name, no stock entries and an empty
	 * output ticket.
	 */
	private void setSubstrate(PL_TGRSubstrate inSubstrate)
	{
		iSubstrateNamePanel.setSubstrate(inSubstrate);
		iSubstrateOptionsPanel.setSubstrate(inSubstrate);
	}

	/**
	 * Null unless yes() completed, see iSubstrate.
	 */
	private PL_TGRSubstrate getSubstrate()
	{
		return iSubstrate;
	}

	/**
	 * Runs when the user confirms. Validation comes first, then the duplicate-name check, then the
	 * substrate is built, and only then does the base dialog handle Yes.
	 */
	@Override
	public void yes()
	{
		// A failed check keeps the dialog open. validateSubstrate may also have cancelled the
		// whole dialog already.
		if (!validateSubstrate())
			return;

		String theSubstrateName = iSubstrateNamePanel.getSubstrateName();
		String theMaterial = iSubstrateNamePanel.getMaterial();
		// The name check applies to new substrates, to duplicates and to edits whose name differs.
		// Editing "A" and keeping "A" skips it, while duplicating "A" under the name "A" asks. A
		// decision of 2 returns and leaves the dialog open; any other answer goes on to build the
		// substrate.
		if ((iOriginalSubstrate == null || iDuplicate || !iOriginalSubstrate.getName().equals(theSubstrateName))
			&& iSubstratesListModel.contains(theSubstrateName))
		{
			int theDecision = Msg.yesc(this, Loc.translate("gangruns.substratequeue.alreadyexists.message", theSubstrateName), Loc.translate("gangruns.substratequeue.alreadyexists.info"), Loc.translate("gangruns.substratequeue.alreadyexists.replace"));
			if (theDecision == 2)
				return;
		}

		// Build substrate
		SD_TNestingSetting theNestingSetting = iNestingSetting;
		// The setting is chosen in this order: the one edited in the settings sub-dialog, then the
		// original substrate's setting, then a fresh default. When the original's setting is used,
		// that same object is updated in place by the setters below.
		if (theNestingSetting == null)
		{
			if (iOriginalSubstrate != null)
				theNestingSetting = iOriginalSubstrate.getNestingSetting();
			if (theNestingSetting == null)
				theNestingSetting = createDefaultNestingSetting();
		}
		// Name, type and output ticket are written into the setting on every confirm, so they
		// always match the panels, whichever setting object was chosen.
		theNestingSetting.setSubstrate(theSubstrateName);
		theNestingSetting.setType(iSubstrateType);
		theNestingSetting.setOutputTicket(iSubstrateOptionsPanel.getOutputTicket());
		// Every stock entry is stamped with the substrate name and the material.
		// SubstrateNamePanel.setSubstrate later reads the material back from the first entry.
		Vector theStockEntries = iSubstrateOptionsPanel.getStockEntries();
		Iterator theIterator = iSubstrateOptionsPanel.getStockEntries().iterator();
		while (theIterator.hasNext())
		{
			SD_TStockEntry theStockEntry = (SD_TStockEntry) theIterator.next();
			theStockEntry.setSubstrate(theSubstrateName);
			theStockEntry.setMaterial(theMaterial);
		}
		// New substrates and duplicates get a fresh object from the name, setting and entries. An
		// edit keeps the original and only swaps in the new setting and entries through the
		// with-methods.
		if (iOriginalSubstrate == null || iDuplicate)
			iSubstrate = new PL_TGRSubstrate(theSubstrateName, theNestingSetting, theStockEntries);
		else
			iSubstrate = iOriginalSubstrate.withNestingSetting(theNestingSetting).withStockEntries(theStockEntries);

		// Called last, so iSubstrate is already set when the base dialog records Yes.
		super.yes();
	}

	/**
	 * Three checks run in order and the first failure stops: an empty name and an empty stock list
	 * each show a warning and return false. An empty output ticket asks the user instead of
	 * blocking.
	 */
	private boolean validateSubstrate()
	{
		String theSubstrateName = iSubstrateNamePanel.getSubstrateName();
		if (theSubstrateName == null || theSubstrateName.isEmpty())
		{
			Msg.warning(this, "gangruns.substratequeue.name.notfilledin.message");
			return false;
		}

		Vector theStockEntries = iSubstrateOptionsPanel.getStockEntries();
		if (theStockEntries == null || theStockEntries.isEmpty())
		{
			Msg.warning(this, "gangruns.substratequeue.sizes.empty.message");
			return false;
		}

		// For the ticket prompt, NO cancels the whole dialog and CANCEL returns to editing. Any
		// other choice, such as YES, lets the substrate be saved without an output ticket.
		String theOutputTicket = iSubstrateOptionsPanel.getOutputTicket();
		if (theOutputTicket == null || theOutputTicket.isEmpty())
		{
			BG_TSaveChangesAlertDialog theDialog = new BG_TSaveChangesAlertDialog(this);
			theDialog.setMessage(Loc.translate("gangruns.substratequeue.outputticket.notfilledin.message"));
			theDialog.setInfo(Loc.translate("gangruns.substratequeue.outputticket.notfilledin.info"));
			// Making Cancel the default button means pressing Enter returns to editing instead of
			// accepting the empty ticket.
			theDialog.setDefaultButton(theDialog.getCancelButton());
			theDialog.pack();
			theDialog.setLocationRelativeTo(null);
			theDialog.setVisible(true);
			if (theDialog.getOption().equals(BG_TOptionPane.Option.NO))
			{
				cancel();
				return false;
			}
			if (theDialog.getOption().equals(BG_TOptionPane.Option.CANCEL))
				return false;
		}

		return true;
	}

	/**
	 * The resource is looked up through the dialog's provider on each call. Failures propagate as
	 * exceptions, which RetrieveMaterialsWorker catches.
	 */
	private DEV_TProxy getDevProxy() throws Exception
	{
		return iProxyProvider.getResource(DEV_TProxy.class);
	}

	/*
	* Substrate settings
	*/
	private SD_TNestingSetting createDefaultNestingSetting()
	{
		// A default setting is stamped with the current time as its creation date. It has a
		// due-date alarm of 0 seconds and every default option.
		SD_TNestingSetting theSubstrateSetting = new SD_TNestingSetting();
		theSubstrateSetting.setCreationDate(new Date());

		Hashtable theOptions = new Hashtable(11);
		// The table starts empty, so every default key is added.
		extendNestingSettingsOptions(theOptions);

		// An alarm of 0 seconds shows as 0 hours and 0 minutes in the nesting panel.
		theSubstrateSetting.setDueDateAlarm(0);
		theSubstrateSetting.setOptions(theOptions);

		return theSubstrateSetting;
	}

	/**
	 * Fills in only missing keys, so values already present are kept. setNestingSetting also runs
	 * this on loaded settings, so every later cast finds a value of the expected type, for example
	 * an Integer for "Algorithm" and the String "-1" for "Rotation".
	 */
	private void extendNestingSettingsOptions(Hashtable<String, Object> inOptions)
	{
		putDefaultNestingSettingsOption(inOptions, "Algorithm", 0); // 0 => Minimize waste, 1 => Minimize layouts, 2 => Guillotine
		putDefaultNestingSettingsOption(inOptions, "NumTries", 3); // 0 => Very fast, 1 => Fast, 2 => Accurate, 3 => Very Accurate
		putDefaultNestingSettingsOption(inOptions, "Resort", true); // true when any order is allowed (ResortKey = -1)
		putDefaultNestingSettingsOption(inOptions, "ResortKey", 0); // Key id when automatic sorting is disabled
		putDefaultNestingSettingsOption(inOptions, "FirstCut", 0); // 0 => Horizontal, 1 => Vertical, 2 => Automatic
		putDefaultNestingSettingsOption(inOptions, "StartFill", 0); // Fill direction (0 => Top-left, 1 => Top-right, 2 => Bottom-left, 3 => Bottom-right)
		putDefaultNestingSettingsOption(inOptions, "PrimaryFill", 0); // Primary fill (0 => Horizontal, 1 => Vertical)
		putDefaultNestingSettingsOption(inOptions, "Gutter", 0.0); // Gutter between nested objects
		putDefaultNestingSettingsOption(inOptions, "Bleed", 2.0); // Minimal bleed
		putDefaultNestingSettingsOption(inOptions, "MaxOverrun", 0.0); // Max. overrun in %
		putDefaultNestingSettingsOption(inOptions, "Rotation", "-1"); // Sheet rotation (-1 = all, 0 = no, 90 = 90 degrees, 180 = 180 degrees)
		putDefaultNestingSettingsOption(inOptions, "AlignGraphics", 0);
		putDefaultNestingSettingsOption(inOptions, "MinFill", 75.0); // Minimum sheet fill in %
		putDefaultNestingSettingsOption(inOptions, "CreateOffcuts", false); // Is creation of offcut components enabled
		putDefaultNestingSettingsOption(inOptions, "OffcutMinSize", 500.0); // Minimum offcut size
		putDefaultNestingSettingsOption(inOptions, "OffcutUseDiscreteStepSize", false); // Round offcut sizes to a multiple of the discrete step size
		putDefaultNestingSettingsOption(inOptions, "OffcutDiscreteStepSize", 250.0); // Discrete step size for offcuts
		putDefaultNestingSettingsOption(inOptions, "OffcutSafetyMargin", 20.0); // Safety margin around offcuts
	}

	/**
	 * A key that is already present keeps its value, so calling this twice or on a saved setting
	 * never overwrites a user choice.
	 */
	private void putDefaultNestingSettingsOption(Hashtable<String, Object> inOptions, String inKey, Object inValue)
	{
		if (inOptions.containsKey(inKey))
			return;
		inOptions.put(inKey, inValue);
	}

	/*
	* Substrates name panel
	*/
	private class SubstrateNamePanel extends JPanel
	{
		/**
		 * Left blank and editable for new substrates and duplicates. When editing, it holds the
		 * existing name and is disabled.
		 */
		private BG_TTextField iName;
		/**
		 * Empty means the placeholder text shows. yes() copies whatever text is here into every
		 * stock entry.
		 */
		private BG_TTextField iMaterial;

		public SubstrateNamePanel()
		{
			// Initialize controls
			JPanel theParamsPanel = new JPanel(new GridBagLayout());

			iName = new BG_TTextField(25);

			iMaterial = new BG_TTextField(20);
			iMaterial.setPlaceholderText(Loc.translate("gangruns.substratequeue.edit.material.placeholdertext.UNSPECIFIED"));

			BG_TTextFieldPane theMaterialPane = new BG_TTextFieldPane(iMaterial);
			// The browse button appears only when BG_TPerm.FlexInfo accepts "aedevice_kb"; without
			// it the material can only be typed.
			if (BG_TPerm.FlexInfo("aedevice_kb"))
			{
				JButton theButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
				theButton.setUI(new BG_TIconButtonUI());
				theButton.setFocusable(false);
				theButton.addActionListener(new SelectMaterialActionHandler());
				theMaterialPane.addButton(theButton);
			}

			// Add controls to main panel
			GridBagConstraints theLabelConstraints = new GridBagConstraints();
			// Labels are aligned to the line end and controls take the REMAINDER of the row, so
			// each label and control pair forms one row. The control stretches horizontally with
			// weight 1.
			theLabelConstraints.anchor = GridBagConstraints.LINE_END;
			theLabelConstraints.insets.top = 5;
			GridBagConstraints theControlConstraints = new GridBagConstraints();
			theControlConstraints.anchor = GridBagConstraints.LINE_START;
			theControlConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theControlConstraints.insets.top = 5;
			theControlConstraints.insets.left = 5;
			theControlConstraints.weightx = 1;
			theControlConstraints.fill = GridBagConstraints.HORIZONTAL;

			theParamsPanel.add(new JLabel(Loc.translate("gangruns.substratequeue.edit.name")), theLabelConstraints);
			theParamsPanel.add(iName, theControlConstraints);

			theParamsPanel.add(new JLabel(Loc.translate("gangruns.substratequeue.edit.material")), theLabelConstraints);
			theParamsPanel.add(theMaterialPane, theControlConstraints);

			theParamsPanel.setBorder(new EmptyBorder(0,24,0,23));
			// Initialize panel
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder());
			setLayout(new BorderLayout());

			add(theParamsPanel, BorderLayout.CENTER);
		}

		/**
		 * A plain edit fills in the name and locks the field. A duplicate leaves the name blank
		 * but still copies the material. A null substrate changes neither field.
		 */
		public void setSubstrate(PL_TGRSubstrate inSubstrate)
		{
			if ((inSubstrate != null) && (!iDuplicate))
				iName.setText(inSubstrate.getName());
			if ((inSubstrate != null) && (!iDuplicate))
				iName.setEnabled(false);

			if (inSubstrate != null)
			{
				// All stock entries of a substrate belong to the same material
				Vector theStockEntries = inSubstrate.getStockEntries();
				// An empty stock list leaves the material field empty, so only its placeholder
				// shows.
				if (theStockEntries.size() > 0)
					iMaterial.setText(((SD_TStockEntry) theStockEntries.elementAt(0)).getMaterial());
			}
		}

		public String getSubstrateName()
		{
			return iName.getText();
		}

		public String getMaterial()
		{
			return iMaterial.getText();
		}

		/**
		 * Opens a string browser with no entries and a running throbber, and a worker fills in the
		 * material names. The chosen strings are read right after setVisible returns.
		 */
		private class SelectMaterialActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				// The browser is parented to the window that holds the clicked button, which is
				// this dialog.
				Window theWindowAncestor = SwingUtilities.getWindowAncestor((Component) inEvent.getSource());
				BG_TStringBrowser theStringBrowser = new BG_TStringBrowser(theWindowAncestor, Loc.translate("gangruns.substratequeue.material.title.SELECT_A_MATERIAL"), Loc.translate("gangruns.substratequeue.material.header.material"), new String[0]);
				theStringBrowser.setTitle(Loc.translate("applications.caption.SELECT"));
				theStringBrowser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				theStringBrowser.getThrobber().setVisible(true);

				// The worker starts before the browser is shown, so loading runs while the user
				// already sees the browser.
				RetrieveMaterialsWorker theWorker = new RetrieveMaterialsWorker(theStringBrowser);
				theWorker.execute();

				theStringBrowser.setVisible(true);
				String[] theValues = theStringBrowser.getStrings();
				// Only a single picked value sets the material. Picking nothing or several values
				// leaves the field as it was.
				if (theValues!=null && theValues.length==1)
					iMaterial.setText(theValues[0]);
			}
		}

		/**
		 * Loads material names off the event thread and hands them to the browser in done().
		 */
		private class RetrieveMaterialsWorker extends SwingWorker<List<String>, Void>
		{
			private BG_TStringBrowser mBrowser;

			public RetrieveMaterialsWorker(BG_TStringBrowser inStringBrowser)
			{
				mBrowser = inStringBrowser;
			}

			/**
			 * Fetches the names of the "material" table resource through the dev proxy and returns
			 * them sorted. A null collection or any exception gives null instead of a list.
			 */
			@Override
			protected List<String> doInBackground() throws Exception
			{
				try
				{
					DEV_TProxy theDevProxy = getDevProxy();

					Collection theMaterials = theDevProxy.getAllTableResourceNames("material");
					// A null result from the proxy is passed on as null and is not turned into an
					// empty list.
					if (theMaterials==null)
						return null;

					List<String> theMaterialStringList = new ArrayList<String>(theMaterials);
					// A Collator for the default locale orders the names by language rules, not by
					// raw character codes.
					Collections.sort(theMaterialStringList, Collator.getInstance());

					return theMaterialStringList;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}

			/**
			 * Runs on the event thread. The throbber is hidden even when the work was cancelled,
			 * and the names, possibly null, are then handed to the browser.
			 */
			@Override
			protected void done()
			{
				mBrowser.getThrobber().setVisible(false);
				// A cancelled worker leaves the browser's list untouched.
				if (isCancelled())
					return;

				try
				{
					List<String> theCollection = get();
					mBrowser.setValues(theCollection);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/*
	* Substrates options panel
	*/
	private class SubstrateOptionsPanel extends BG_TPageBox
	{
		/**
		 * Holds the stock entries and is the single source that the table model reads by row
		 * index.
		 */
		private final PL_TGRSubstrateStockEntriesModel               iStockEntriesModel = new PL_TGRSubstrateStockEntriesModel();
		private final String                                         iSubstrateType;
		private SubstrateStockEntriesListTableModel                  iStockEntriesListTableModel;
		private PL_TGRSubstrateStockEntriesListTable                 iStockEntriesListTable;
		private BG_TScrollPane                                       iScrollableStockEntriesTable;
		private BG_TScrollablePanel                                  iScrollableStockEntriesInfo;
		private BG_TAddRemovePane                                    iAddRemovePane;
		private JLabel                                               iOutputTicketLabel;
		private BG_TTextField                                        iOutputTicket;
		/**
		 * Both handlers are kept as fields so that refresh can detach and re-attach the very same
		 * instances.
		 */
		private ListSelectionHandler                                 iListSelectionHandler;
		private ListDoubleClickHandler                               iListDoubleClickHandler;

		public SubstrateOptionsPanel(String inSubstrateType)
		{
			iSubstrateType = inSubstrateType;

			iListSelectionHandler = new ListSelectionHandler();
			iListDoubleClickHandler = new ListDoubleClickHandler();

			iStockEntriesListTableModel = new SubstrateStockEntriesListTableModel();
			iStockEntriesListTable = new PL_TGRSubstrateStockEntriesListTable(iStockEntriesListTableModel, iSubstrateType);
			// The Delete key is bound to an action that clicks the Remove button, so a keyboard
			// removal follows the same enabled rules as a mouse click.
			iStockEntriesListTable.getActionMap().put("removeStockEntries", new RemoveStockEntriesAction());
			iStockEntriesListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeStockEntries");
			iScrollableStockEntriesTable = new BG_TScrollPane();
			// The scroll pane takes the table's viewport size, so it keeps that size while it
			// shows the info text instead of the table.
			iScrollableStockEntriesTable.setPreferredSize(iStockEntriesListTable.getPreferredScrollableViewportSize());
			iOutputTicketLabel = new JLabel(Loc.translate("gangruns.substratequeue.edit.outputticket"));
			iOutputTicketLabel.setIconTextGap(6);

			iOutputTicket = new BG_TTextField();
			iOutputTicket.setEditable(false);

			JButton theButton = new JButton(Loc.translate("applications.caption.SELECT"));
			theButton.setUI(new BG_TTextFieldButtonUI());
			theButton.addActionListener(new OutputTicketActionHandler());

			BG_TTextFieldPane theOutputTicketPane = new BG_TTextFieldPane(iOutputTicket);
			theOutputTicketPane.addButton(theButton);

			BG_TInfoPane theOutputTicketInfoPane = new BG_TInfoPane(theOutputTicketPane, Loc.translate("gangruns.substratequeue.edit.outputticket.info"));

			// Info text shown while there are no stock entries
			String theInfoText;
			// Type "P" gets the plano info text and every other type the roto one. The size title
			// below tests for "R", so a type that is neither gets the roto info text and the plano
			// title.
			if ("P".equals(iSubstrateType))
				theInfoText= Loc.translate("gangruns.substratequeue.sizes.plano.infotext");
			else
				theInfoText = Loc.translate("gangruns.substratequeue.sizes.roto.infotext");
			BG_TInfoTextArea theInfo = new BG_TInfoTextArea(theInfoText);
			// Platform specific borders
			if (BG_TSystem.MAC_OS_X)
			{
				theInfo.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				theInfo.setForeground(new Color(80, 80, 80));
			}
			else
				theInfo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// This panel fills the viewport while there are no stock entries;
			// updateStockEntriesTableViewportView swaps it with the table.
			iScrollableStockEntriesInfo = new BG_TScrollablePanel();
			iScrollableStockEntriesInfo.setOpaque(false);
			iScrollableStockEntriesInfo.setLayout(new BorderLayout());
			iScrollableStockEntriesInfo.add(theInfo, BorderLayout.CENTER);
			iScrollableStockEntriesInfo.setFillsViewportHeight(true);
			iScrollableStockEntriesTable.setViewportView(iScrollableStockEntriesInfo);

			// Add is enabled from the start. Remove and Edit stay disabled until
			// updateEnabledState sees a selection.
			iAddRemovePane = new BG_TAddRemovePane(iScrollableStockEntriesTable);
			iAddRemovePane.getAddButton().setVisible(true);
			iAddRemovePane.getAddButton().setEnabled(true);
			iAddRemovePane.getRemoveButton().setVisible(true);
			iAddRemovePane.getRemoveButton().setEnabled(false);
			iAddRemovePane.getEditButton().setVisible(true);
			iAddRemovePane.getEditButton().setEnabled(false);
			// Adds the Settings button, which opens the nesting settings sub-dialog.
			iAddRemovePane.addActionButton(new BG_TButton(new SettingsAction()));

			iAddRemovePane.getAddButton().addActionListener(new AddStockEntryHandler());
			iAddRemovePane.getRemoveButton().addActionListener(new RemoveStockEntriesHandler());
			iAddRemovePane.getEditButton().addActionListener(new EditStockEntryHandler());

			String theSizeTitle;
			// "R" gets the roto size title and every other type the plano one.
			if ("R".equals(iSubstrateType))
				theSizeTitle = Loc.translate("gangruns.substratequeue.size.roto.title");
			else
				theSizeTitle = Loc.translate("gangruns.substratequeue.size.plano.title");
			BG_TTitledContainer theStockEntriesPanel = new BG_TTitledContainer(theSizeTitle, iAddRemovePane);

			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

			// Parameter group
			BG_TParameterGroup theOutputTicketParamGroup = new BG_TParameterGroup(true);

			// Add controls to the pagebox
			add(theStockEntriesPanel);
			add(BG_TParameterSeparator.createGradientSeparator());
			add(new BG_TParameterContainer(theOutputTicketParamGroup, theOutputTicketInfoPane, iOutputTicketLabel, 1));
		}

		/**
		 * A null substrate leaves the stock entries untouched and clears the ticket field and its
		 * warning. With a nesting setting, the stored ticket is shown, and a warning icon appears
		 * when no proxy is registered for that ticket.
		 */
		public void setSubstrate(PL_TGRSubstrate inSubstrate)
		{
			if (inSubstrate != null)
			{
				// The model takes the substrate's entries, then refresh redraws the table and
				// swaps the viewport.
				iStockEntriesModel.setStockEntries(inSubstrate.getStockEntries());
				refresh();
			}

			if (inSubstrate != null && inSubstrate.getNestingSetting() != null)
			{
				SD_TNestingSetting theNestingSettings = inSubstrate.getNestingSetting();
				iOutputTicket.setText(theNestingSettings.getOutputTicket());
				try {
					// The full ticket name is built with the "swft" type and looked up on the
					// calling thread while the dialog is built.
					String theFullOutputTicketName = TGFS_TTicket.MakeFullTicketName(null, "swft", theNestingSettings.getOutputTicket());
					TGFS_ITicketProxy theTicket = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(theFullOutputTicketName);
					if (theTicket == null)
					{
						iOutputTicketLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
						iOutputTicketLabel.setToolTipText(Loc.translate("gangruns.substratequeue.edit.outputticket.unavailable"));
					}
					else
					{
						iOutputTicketLabel.setIcon(null);
						iOutputTicketLabel.setToolTipText(null);
					}
				} catch (Exception ex) {
					// A failed lookup clears the icon and tooltip, so no warning is shown for that
					// case.
					ex.printStackTrace();
					iOutputTicketLabel.setIcon(null);
					iOutputTicketLabel.setToolTipText(null);
				}
			}
			else
			{
				// Clearing both text and icon keeps a new substrate from showing stale ticket
				// state.
				iOutputTicket.setText(null);
				iOutputTicketLabel.setIcon(null);
				iOutputTicketLabel.setToolTipText(null);
			}
		}

		/**
		 * Returns the model's own vector, which yes() both validates and changes, stamping the
		 * name and material into each entry.
		 */
		public Vector<SD_TStockEntry> getStockEntries()
		{
			return iStockEntriesModel.getStockEntries();
		}

		public String getOutputTicket()
		{
			return iOutputTicket.getText();
		}

		/**
		 * The selection and double-click handlers are attached only here, so for a new substrate
		 * they are first wired by the first add. While they are detached, the data change runs no
		 * updateEnabledState; callers reselect or call updateEnabledState afterwards.
		 */
		private void refresh()
		{
			// Detach listeners while refreshing the list table
			iStockEntriesListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
			iStockEntriesListTable.removeMouseListener(iListDoubleClickHandler);

			// Tells the table that every row may have changed, since the rows come straight from
			// iStockEntriesModel.
			iStockEntriesListTableModel.fireTableDataChanged();
			updateStockEntriesTableViewportView();

			iStockEntriesListTable.addMouseListener(iListDoubleClickHandler);
			iStockEntriesListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
		}

		/**
		 * Edit needs exactly one selected row and Remove needs at least one. With three rows
		 * selected, Edit is off and Remove is on.
		 */
		private void updateEnabledState()
		{
			boolean theEditEnabled = iStockEntriesListTable.getSelectedRowCount() == 1;
			boolean theRemoveEnabled = iStockEntriesListTable.getSelectedRowCount() > 0;
			iAddRemovePane.getEditButton().setEnabled(theEditEnabled);
			iAddRemovePane.getRemoveButton().setEnabled(theRemoveEnabled);
		}

		/**
		 * Shows the info panel for an empty list and the table otherwise. The identity checks
		 * avoid resetting a view that is already shown.
		 */
		private void updateStockEntriesTableViewportView()
		{
			if (iStockEntriesModel.getStockEntries().isEmpty())
			{
				if (iScrollableStockEntriesTable.getViewport().getView() != iScrollableStockEntriesInfo)
					iScrollableStockEntriesTable.setViewportView(iScrollableStockEntriesInfo);
			}
			else
			{
				if (iScrollableStockEntriesTable.getViewport().getView() != iStockEntriesListTable)
					iScrollableStockEntriesTable.setViewportView(iStockEntriesListTable);
			}
		}

		/**
		 * The model index is converted to the table's view index before selecting. A negative view
		 * index leaves the selection as it is.
		 */
		private void setSelectedStockEntry(SD_TStockEntry inStockEntry)
		{
			int theStockEntryIndex = iStockEntriesModel.getIndexOfStockEntry(inStockEntry);
			int theViewIndex = iStockEntriesListTable.convertToView(theStockEntryIndex);
			if (theViewIndex >= 0)
				iStockEntriesListTable.getSelectionModel().setSelectionInterval(theViewIndex, theViewIndex);
		}

		/**
		 * Reads only the first selected row, converts it from view to model, and returns the entry
		 * stored in column 0. It returns null when nothing is selected.
		 */
		@SuppressWarnings("unchecked")
		private SD_TStockEntry getSelectedStockEntry()
		{
			SD_TStockEntry theStockEntry = null;
			int theSelectedRow = iStockEntriesListTable.getSelectedRow();
			if (theSelectedRow >= 0)
			{
				theSelectedRow = iStockEntriesListTable.convertToModel(theSelectedRow);
				theStockEntry = (SD_TStockEntry) iStockEntriesListTableModel.getValueAt(theSelectedRow, 0);
			}
			return theStockEntry;
		}

		private class ListSelectionHandler implements ListSelectionListener
		{
			@Override
			public void valueChanged(ListSelectionEvent inListSelectionEvent)
			{
				updateEnabledState();
			}
		}

		/**
		 * Only a left-button double click opens the editor, and only while Edit is enabled, which
		 * means exactly one row is selected.
		 */
		private class ListDoubleClickHandler extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent inEvent)
			{
				if (inEvent.getButton() == MouseEvent.BUTTON1 && inEvent.getClickCount() == 2 && iAddRemovePane.getEditButton().isEnabled())
					iAddRemovePane.getEditButton().doClick();
			}
		}

		/**
		 * Opens the entry editor with no entry. A result that the model already finds by
		 * getIndexOfStockEntry takes over the old entry's id, creation date and substrate, and
		 * then replaces it; otherwise it is simply added. The new entry is selected afterwards.
		 */
		private class AddStockEntryHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				SD_TStockEntry theStockEntry = PL_TGRSubstrateStockEntryEditDialog.editStockEntry(PL_TGRSubstrateEditDialog.this, iStockEntriesModel, null, iSubstrateType);
				if (theStockEntry != null)
				{
					// Remove existing stock entry when newly added one overrides an existing one
					int theIndex = iStockEntriesModel.getIndexOfStockEntry(theStockEntry);
					// Minus one means no matching entry exists, so the new entry is added without
					// replacing anything.
					if (theIndex != -1)
					{
						SD_TStockEntry theOldStockEntry = iStockEntriesModel.getStockEntry(theIndex);
						theStockEntry.setId(theOldStockEntry.getId());
						theStockEntry.setCreationDate(theOldStockEntry.getCreationDate());
						theStockEntry.setSubstrate(theOldStockEntry.getSubstrate());
						iStockEntriesModel.removeStockEntry(theOldStockEntry);
					}
					iStockEntriesModel.addStockEntry(theStockEntry);
					refresh();
					setSelectedStockEntry(theStockEntry);
				}
			}
		}

		/**
		 * Replaces the one selected entry with the edited result. It is added back through
		 * addStockEntry, so its position follows the model, not the old row.
		 */
		private class EditStockEntryHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				// Extra safety
				int[] theSelectedRows = iStockEntriesListTable.getSelectedRows();
				// Guards the double-click path and direct clicks alike: anything other than
				// exactly one selected row does nothing.
				if (theSelectedRows.length != 1)
					return;

				SD_TStockEntry theOldStockEntry = getSelectedStockEntry();
				SD_TStockEntry theNewStockEntry = PL_TGRSubstrateStockEntryEditDialog.editStockEntry(PL_TGRSubstrateEditDialog.this, iStockEntriesModel, theOldStockEntry, iSubstrateType);
				if (theNewStockEntry != null)
				{
					// A null result from the editor, meaning it was cancelled, skips this and
					// leaves the list unchanged.
					iStockEntriesModel.removeStockEntry(theOldStockEntry);
					iStockEntriesModel.addStockEntry(theNewStockEntry);
					refresh();
					setSelectedStockEntry(theNewStockEntry);
				}
			}
		}

		/**
		 * All selected entries are collected first and removed only afterwards. Removing by row
		 * inside the loop would shift indexes: with rows 1 and 3 selected, row 3 becomes row 2
		 * once row 1 is gone.
		 */
		private class RemoveStockEntriesHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				// Extra safety
				int[] theSelectedRows = iStockEntriesListTable.getSelectedRows();
				if (theSelectedRows.length == 0)
					return;

				// Each view row is converted to a model row, so this works even when the table's
				// view order differs from the model's.
				Vector theStockEntries = new Vector(theSelectedRows.length);
				for (int theViewRow : theSelectedRows)
				{
					int theModelRow = iStockEntriesListTable.convertToModel(theViewRow);
					theStockEntries.add(iStockEntriesListTableModel.getValueAt(theModelRow, 0));
				}

				Iterator theIterator = theStockEntries.iterator();
				while (theIterator.hasNext())
				{
					SD_TStockEntry theStockEntry = (SD_TStockEntry) theIterator.next();
					iStockEntriesModel.removeStockEntry(theStockEntry);
				}
				refresh();
				// Called explicitly because the listeners were detached during refresh and the
				// removed rows are no longer selected.
				updateEnabledState();
			}
		}

		/**
		 * Used by the Delete key binding. It clicks Remove only while that button is visible and
		 * enabled, so an empty selection does nothing.
		 */
		private class RemoveStockEntriesAction extends AbstractAction
		{
			public RemoveStockEntriesAction()
			{
			}

			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled())
					iAddRemovePane.getRemoveButton().doClick();
			}
		}

		/**
		 * Exposes the stock entries as a single-column table. Each row's value is the whole
		 * SD_TStockEntry object, which the handlers cast back.
		 */
		private class SubstrateStockEntriesListTableModel extends AbstractTableModel
		{
			@Override
			public int getRowCount()
			{
				return iStockEntriesModel.getStockEntries().size();
			}

			@Override
			public int getColumnCount()
			{
				return 1;
			}

			/**
			 * The column argument is ignored, since there is only one column.
			 */
			@Override
			public Object getValueAt(int inRow, int inCol)
			{
				return iStockEntriesModel.getStockEntry(inRow);
			}
		}

		/**
		 * Opens the ticket picker limited to the "swft" type, with a job reference when a job
		 * context exists. Picking a ticket that the monitor knows stores its short name and clears
		 * any warning. Cancelling, or picking a ticket it doesn't know, leaves the field as it
		 * was.
		 */
		private class OutputTicketActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				final Vector theTypes = new Vector();
				theTypes.add("swft");
				Object[] theJFRefData = null;
				// The reference array is filled by index: 0 is the job name, 1 the URL, 2 the
				// reference type and 3 the job id, while index 4 stays null.
				if (iJobContext != null)
				{
					theJFRefData = new Object[5];
					theJFRefData[0] = iJobContext.GetWrapper().getName();
					theJFRefData[2] = BG_TJFRef.sTypeJF;
					theJFRefData[3] = iJobContext.GetWrapper().getJID();
					theJFRefData[1] = iJobContext.GetWrapper().getUrl();
				}
				BG_TJFRef theJFRef = new BG_TJFRef(theJFRefData);
				// The picker returns a full ticket name, or null when the user cancels.
				String theFullOutputSwfTicket = TGFS_TTicketPickDialog.PickTicket(PL_TGRSubstrateEditDialog.this,
						Loc.translate("gangruns.substratequeue.edit.outputticket.selectworkflow"),
						theJFRef, null, theTypes, true, false, false, false);
				if (theFullOutputSwfTicket != null)
				{
					// The field stores the proxy's short name, not the full name the picker
					// returned.
					TGFS_ITicketProxy theTicket = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(theFullOutputSwfTicket);
					if (theTicket != null)
					{
						iOutputTicket.setText(theTicket.getName());
						iOutputTicketLabel.setIcon(null);
						iOutputTicketLabel.setToolTipText(null);
					}
				}
			}
		}

		/**
		 * Opens the nesting settings for iNestingSetting, first choosing it with the same fallback
		 * as yes(), so edits carry over when the dialog is reopened. The same object may be the
		 * original substrate's setting, in which case confirming changes it before the main dialog
		 * is closed.
		 */
		private class SettingsAction extends AbstractAction
		{
			public SettingsAction()
			{
				putValue(NAME, Loc.translate("gangruns.substratequeue.size.settings.button"));
			}

			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				// The setting is created or chosen only once, so later openings edit the same
				// object.
				if (iNestingSetting == null)
				{
					if (iOriginalSubstrate != null)
						iNestingSetting = iOriginalSubstrate.getNestingSetting();
					if (iNestingSetting == null)
						iNestingSetting = createDefaultNestingSetting();
				}

				// The panel is built with the substrate type, so it shows only the controls for
				// that type.
				final SubstrateNestingPanel theParameterPanel = new SubstrateNestingPanel(iSubstrateType);
				theParameterPanel.setNestingSetting(iNestingSetting);
				final BG_TOptionDialog theDialog = new BG_TOptionDialog(PL_TGRSubstrateEditDialog.this);
				theDialog.setModal(true);
				theDialog.setTitle(Loc.translate("gangruns.substratequeue.size.settings.title"));
				theDialog.setContent(theParameterPanel);
				theDialog.getYesButton().setVisible(true);
				theDialog.getCancelButton().setVisible(true);
				theDialog.getHelpButton().addActionListener(new NestingSettingsHelpActionHandler());
				theDialog.getHelpButton().setVisible(true);
				// Packed twice with a revalidate in between, as in pack(), so heights that depend
				// on the width come out right.
				theDialog.pack();
				theParameterPanel.revalidate();
				theDialog.pack();
				theDialog.setLocationRelativeTo(null);
				theDialog.setMinimumSize(theDialog.getPreferredSize());
				theDialog.setVisible(true);
				// Cancelling leaves iNestingSetting untouched.
				if (theDialog.getOption().equals(BG_TOptionPane.Option.YES))
				{
					// Values typed into the formatted fields are committed first, so getOptions
					// and getDueDateAlarm read the edited text and not the last committed values.
					BG_TSwingUtilities.commitWindow(theDialog);
					iNestingSetting.setDueDateAlarm(theParameterPanel.getDueDateAlarm());
					iNestingSetting.setOptions(theParameterPanel.getOptions());
				}
			}
		}
	}

	/*
	* Substrates nesting panel
	*/
	private class SubstrateNestingPanel extends JPanel
	{
		/**
		 * Chooses which tabs and controls are added and which fill starting points are offered.
		 */
		private String                                iSubstrateType;
		private BG_TComboBox<String>                  iNestingType;
		private BG_TComboBox<String>                  iSearchMethod;
		/**
		 * Each item's value is a resort key: -1 means any order, 0 the submit date, 1 the external
		 * ID, and 2 to 6 are the grouping keys by slot.
		 */
		private BG_TComboBox<BG_TLocalizedValue<Integer>> iOrderBy;
		private BG_TComboBox<String>                  iFirstCut;
		/**
		 * ToggleGroup maps each button's position to a stored option value; see ToggleGroup.
		 */
		private ToggleGroup<Integer>                  iFillStartingPoint;
		private ToggleGroup<Integer>                  iPrimaryFillDirection;
		private BG_TFormattedTextField                iGutter;
		private BG_TFormattedTextField                iBleedClippingMask;
		private BG_TFormattedTextField                iMaximumOverrun;
		private BG_TComboBox<BG_TLocalizedValue<String>>  iRotation;
		private BG_TFormattedTextField                iMinimumFill;
		private BG_TNumericTextField                  iDueDateAlarmHours;
		private BG_TNumericTextField                  iDueDateAlarmMinutes;
		private BG_TCheckBox                          iCreateOffcuts;
		private BG_TFormattedTextField                iOffcutMinSize;
		private BG_TCheckBox                          iOffcutUseStepSize;
		private BG_TFormattedTextField                iOffcutStepSize;
		private BG_TFormattedTextField                iOffcutSafetyMargin;
		private BG_TParameterContainer                iFirstCutContainer;
		private BG_TParameterContainer                iOrderByContainer;
		private BG_TParameterContainer                iRotationContainer;
		private BG_TParameterContainer                iFillStartingPointContainer;
		private BG_TParameterContainer                iPrimaryFillDirectionContainer;
		private BG_TParameterContainer                iMaximumOverrunContainer;
		private BG_TParameterContainer                iSearchMethodContainer;
		private BG_TParameterContainer                iOffcutMinSizeContainer;
		private BG_TParameterContainer                iOffcutUseStepSizeContainer;
		private BG_TParameterContainer                iOffcutStepSizeContainer;
		private BG_TParameterContainer                iOffcutSafetyMarginContainer;

		/**
		 * Builds three tabs: minimum fill and automatic nesting, layout, and offcuts. The layout
		 * controls that apply only to sheets, and the whole offcuts tab, are added only for type
		 * "P". Values are loaded afterwards through setNestingSetting.
		 */
		public SubstrateNestingPanel(String inSubstrateType)
		{
			iSubstrateType = inSubstrateType;

			// Initialize panel
			setOpaque(false);

			// Create layout objects for controls
			String theDistUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
			// Distance fields are formatted with the user's preferred unit and precision. The
			// adapter is built from "mm" and that unit, with a minimum of 0 and up to DIST_PREC
			// decimals.
			int theDistPrec = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC"));
			BG_TMeasureFormatAdapter theMeasureAdapter = new BG_TMeasureFormatAdapter("mm", theDistUnit);
			theMeasureAdapter.setMinimumValue(0);
			theMeasureAdapter.setMinimumFractionDigits(0);
			theMeasureAdapter.setMaximumFractionDigits(theDistPrec);

			// Create layout objects for controls
			BG_TMeasureFormatAdapter thePercentageMeasureAdapter = new BG_TMeasureFormatAdapter("percent", "percent");
			thePercentageMeasureAdapter.setMinimumValue(0);
			thePercentageMeasureAdapter.setMaximumValue(100);
			thePercentageMeasureAdapter.setMinimumFractionDigits(1);
			thePercentageMeasureAdapter.setMaximumFractionDigits(1);
			// The overrun adapter has no maximum, so values above 100 percent are accepted.
			BG_TMeasureFormatAdapter theAbsolutePercentageMeasureAdapter = new BG_TMeasureFormatAdapter("percent", "percent");
			theAbsolutePercentageMeasureAdapter.setMinimumValue(0);
			theAbsolutePercentageMeasureAdapter.setMinimumFractionDigits(1);
			theAbsolutePercentageMeasureAdapter.setMaximumFractionDigits(1);

			// Create the controls
			iNestingType = new BG_TComboBox<String>();
			// The item position is stored directly as "Algorithm", so inserting or reordering
			// items changes which algorithm saved settings select.
			iNestingType.addItem(Loc.translate("icut.NestMinWaste"));
			iNestingType.addItem(Loc.translate("icut.NestMinLayouts"));
			iNestingType.addItem(Loc.translate("icut.NestGuillotine"));
			iNestingType.addActionListener(new NestingTypeActionHandler());

			iSearchMethod = new BG_TComboBox<String>();
			iSearchMethod.addItem(Loc.translate("icut.NestVeryFast"));
			iSearchMethod.addItem(Loc.translate("icut.NestFast"));
			iSearchMethod.addItem(Loc.translate("icut.NestAccurate"));
			iSearchMethod.addItem(Loc.translate("icut.NestVeryAccurate"));

			iOrderBy = new BG_TComboBox<BG_TLocalizedValue<Integer>>();
			// The first three keys are fixed; the grouping keys follow from getGroupingKeyNames.
			iOrderBy.addItem(new BG_TLocalizedValue<Integer>(-1, Loc.translate("gangruns.substratequeue.edit.anyorder")));
			iOrderBy.addItem(new BG_TLocalizedValue<Integer>(0, Loc.translate("gangruns.substratequeue.edit.orderby", Loc.translate("gangruns.job.submitdate"))));
			iOrderBy.addItem(new BG_TLocalizedValue<Integer>(1, Loc.translate("gangruns.substratequeue.edit.orderby", Loc.translate("icut.nest.externalID"))));
			// A null slot is skipped but still counts, so each value stays i + 2. For example,
			// when slot 0 is null, custom field 1 in slot 1 still gets value 3.
			String[] theKeyNames = getGroupingKeyNames();
			for (int i = 0; i < theKeyNames.length; i++)
			{
				// A null name marks a key that is already used for grouping, so it is not offered
				// as a sort order.
				if (theKeyNames[i] != null)
				{
					String theKey = Loc.translate("gangruns.substratequeue.edit.orderby", theKeyNames[i]);
					iOrderBy.addItem(new BG_TLocalizedValue<Integer>(i + 2, theKey));
				}
			}

			iFirstCut = new BG_TComboBox<String>();
			iFirstCut.addItem(Loc.translate("icut.Horizontal"));
			iFirstCut.addItem(Loc.translate("icut.Vertical"));
			iFirstCut.addItem(Loc.translate("icut.Auto"));

			// Type "P" offers four starting points with values 0 to 3.
			if ("P".equals(iSubstrateType))
			{
				Integer[] theValues = new Integer[]{0, 1, 2, 3};
				Icon[] theIcons = new Icon[]{new BG_TImageIcon("order-start-tl_template"), new BG_TImageIcon("order-start-tr_template"), new BG_TImageIcon("order-start-bl_template"), new BG_TImageIcon("order-start-br_template")};
				iFillStartingPoint = new ToggleGroup<Integer>(theValues, theIcons);
			}
			else
			{
				// Other types offer only values 0 and 2. A stored 1 or 3 is not found by
				// ToggleGroup.setValue and so selects the first button, value 0.
				Integer[] theValues = new Integer[]{0, 2};
				Icon[] theIcons = new Icon[]{new BG_TImageIcon("order-start-tl_template"), new BG_TImageIcon("order-start-bl_template")};
				iFillStartingPoint = new ToggleGroup<Integer>(theValues, theIcons);
			}

			// Any starting point button refreshes the primary fill direction icons, since their
			// arrows depend on the chosen corner.
			FillStartingPointActionHander theFillStartingPointActionHandler = new FillStartingPointActionHander();
			AbstractButton[] theFillStartingPointButtons = iFillStartingPoint.getButtons();
			for (AbstractButton theButton : theFillStartingPointButtons)
			{
				theButton.addActionListener(theFillStartingPointActionHandler);
			}

			Integer[] theValues = new Integer[]{0, 1};
			Icon[] theDirectionIcons = new Icon[]{new BG_TImageIcon("order-direction-2right_template"), new BG_TImageIcon("order-direction-2bottom_template")};
			iPrimaryFillDirection = new ToggleGroup<Integer>(theValues, theDirectionIcons);

			iGutter = new BG_TFormattedTextField();
			iGutter.setFormat(theMeasureAdapter);

			iBleedClippingMask = new BG_TFormattedTextField();
			iBleedClippingMask.setFormat(theMeasureAdapter);

			iMaximumOverrun = new BG_TFormattedTextField();
			iMaximumOverrun.setFormat(theAbsolutePercentageMeasureAdapter);

			// The items are ordered -1, 180, 90, 0, unlike their numeric values. setNestingSetting
			// selects one by passing a new BG_TLocalizedValue that holds the stored string and a
			// null label.
			iRotation = new BG_TComboBox<BG_TLocalizedValue<String>>();
			iRotation.addItem(new BG_TLocalizedValue<String>("-1", Loc.translate("icut.SheetRotationAll")));
			iRotation.addItem(new BG_TLocalizedValue<String>("180", Loc.translate("icut.SheetRotation180")));
			iRotation.addItem(new BG_TLocalizedValue<String>("90", Loc.translate("icut.SheetRotation90")));
			iRotation.addItem(new BG_TLocalizedValue<String>("0",  Loc.translate("icut.SheetRotationNo")));

			iMinimumFill = new BG_TFormattedTextField();
			iMinimumFill.setFormat(thePercentageMeasureAdapter);

			// Whole hours of at least 0; getDueDateAlarm reads the value as a Long.
			iDueDateAlarmHours = new BG_TNumericTextField(4);
			iDueDateAlarmHours.SetParseIntegerOnly(true);
			iDueDateAlarmHours.SetMin(0);
			iDueDateAlarmHours.SetMax(Integer.MAX_VALUE);
			iDueDateAlarmHours.setMinimumSize(iDueDateAlarmHours.getPreferredSize());

			iDueDateAlarmMinutes = new BG_TNumericTextField(4);
			iDueDateAlarmMinutes.SetParseIntegerOnly(true);
			iDueDateAlarmMinutes.SetMin(0);
			iDueDateAlarmMinutes.SetMax(Integer.MAX_VALUE);
			iDueDateAlarmMinutes.setMinimumSize(iDueDateAlarmHours.getPreferredSize());

			BG_TInfoTextArea theAutomaticBuildInfo = new BG_TInfoTextArea(Loc.translate("gangruns.substratequeue.edit.nestautomatically.info"));
			BG_TParameterBox theDueDateAlarmBox = new BG_TParameterBox();
			theDueDateAlarmBox.add(iDueDateAlarmHours);
			// The gap is 4 pixels on Windows and 0 elsewhere.
			theDueDateAlarmBox.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
			theDueDateAlarmBox.add(new JLabel(Loc.translate("gangruns.substratequeue.edit.hours")));
			theDueDateAlarmBox.add(Box.createHorizontalStrut(4));
			theDueDateAlarmBox.add(iDueDateAlarmMinutes);
			theDueDateAlarmBox.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
			theDueDateAlarmBox.add(new JLabel(Loc.translate("gangruns.substratequeue.edit.minutesbeforeduedate")));

			// Offcuts settings
			iCreateOffcuts = new BG_TCheckBox(Loc.translate("icut.caption.CreateOffcuts"));
			// Starts unchecked; setNestingSetting then sets the stored value.
			iCreateOffcuts.setOpaque(false);
			iCreateOffcuts.setSelected(false);
			iCreateOffcuts.addActionListener(new CreateOffcutActionHandler());
			iOffcutMinSize = new BG_TFormattedTextField(10);
			iOffcutMinSize.setFormat(theMeasureAdapter);
			iOffcutUseStepSize = new BG_TCheckBox(Loc.translate("icut.caption.UseStepSize"));
			iOffcutUseStepSize.setOpaque(false);
			iOffcutUseStepSize.setSelected(false);
			iOffcutUseStepSize.addActionListener(new UseStepSizeActionHandler());
			iOffcutStepSize = new BG_TFormattedTextField(10);
			iOffcutStepSize.setFormat(theMeasureAdapter);
			iOffcutSafetyMargin = new BG_TFormattedTextField(10);
			iOffcutSafetyMargin.setFormat(theMeasureAdapter);

			// Create the parameter groups
			BG_TParameterGroup theControlParamGroup = new BG_TParameterGroup(true);
			BG_TParameterGroup theLongTitlesParamGroup = new BG_TParameterGroup(true);
			BG_TParameterGroup theOffcutsParamGroup = new BG_TParameterGroup(true);

			// Create the parameter controls
			String theLabelSuffix = Loc.translate("applications.colon");
			// These containers are kept in fields so the action handlers can enable or disable
			// them later.
			iFirstCutContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iFirstCut, new JLabel(Loc.translate("icut.FirstCut") + theLabelSuffix));
			iRotationContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iRotation, new JLabel(Loc.translate("icut.SheetRotation") + theLabelSuffix));
			if ("P".equals(iSubstrateType))
				iFillStartingPointContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iFillStartingPoint, new JLabel(Loc.translate("icut.caption.SheetStartFill") + theLabelSuffix));
			else
				iFillStartingPointContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iFillStartingPoint, new JLabel(Loc.translate("icut.caption.RollStartFill") + theLabelSuffix));
			iOrderByContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iOrderBy, new JLabel(Loc.translate("gangruns.substratequeue.edit.graphicsorder") + theLabelSuffix));
			iPrimaryFillDirectionContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iPrimaryFillDirection, new JLabel(Loc.translate("icut.caption.PrimaryFillDirection") + theLabelSuffix));
			iMaximumOverrunContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iMaximumOverrun, new JLabel(Loc.translate("icut.MaxOverrun") + theLabelSuffix), 1);
			iSearchMethodContainer = new BG_TParameterContainer(theLongTitlesParamGroup, iSearchMethod, new JLabel(Loc.translate("icut.NumTries") + theLabelSuffix));

			iOffcutMinSizeContainer = new BG_TParameterContainer(theOffcutsParamGroup, iOffcutMinSize, new JLabel(Loc.translate("icut.OffcutMinSize") + theLabelSuffix));
			iOffcutUseStepSizeContainer = new BG_TParameterContainer(theOffcutsParamGroup, iOffcutUseStepSize);
			iOffcutStepSizeContainer = new BG_TParameterContainer(theOffcutsParamGroup, iOffcutStepSize, new JLabel(Loc.translate("icut.OffcutStepSize") + theLabelSuffix));
			iOffcutSafetyMarginContainer = new BG_TParameterContainer(theOffcutsParamGroup, iOffcutSafetyMargin, new JLabel(Loc.translate("icut.OffcutSafetyMargin") + theLabelSuffix));

			// Create tab panels
			BG_TPageBox theMinFill = new BG_TPageBox();
			theMinFill.setBorder(BG_TBorderFactory.createDefaultTabBorder());
			theMinFill.add(new BG_TParameterContainer(theControlParamGroup, iMinimumFill, new JLabel(Loc.translate("icut.SheetMinFill") + theLabelSuffix), 1));
			theMinFill.add(new BG_TParameterContainer(theControlParamGroup, theDueDateAlarmBox, new JLabel(Loc.translate("gangruns.substratequeue.edit.nestautomatically"))));
			theMinFill.add(new BG_TParameterContainer(theControlParamGroup, theAutomaticBuildInfo, null, 1));
			BG_TPageBox theLayout = new BG_TPageBox();
			theLayout.setBorder(BG_TBorderFactory.createDefaultTabBorder());
			theLayout.add(new BG_TParameterContainer(theLongTitlesParamGroup, iNestingType, new JLabel(Loc.translate("icut.NestMode") + theLabelSuffix)));
			theLayout.add(iSearchMethodContainer);
			theLayout.add(iOrderByContainer);
			theLayout.add(BG_TParameterSeparator.createGradientSeparator());
			// First cut and primary fill direction are shown only for "P", but getOptions still
			// writes their current values for every type.
			if ("P".equals(iSubstrateType))
				theLayout.add(iFirstCutContainer);
			theLayout.add(iFillStartingPointContainer);
			if ("P".equals(iSubstrateType))
				theLayout.add(iPrimaryFillDirectionContainer);
			theLayout.add(new BG_TParameterContainer(theLongTitlesParamGroup, iGutter, new JLabel(Loc.translate("icut.SheetGutter") + theLabelSuffix), 1));
			theLayout.add(new BG_TParameterContainer(theLongTitlesParamGroup, iBleedClippingMask, new JLabel(Loc.translate("icut.caption.bleed") + theLabelSuffix), 1));
			theLayout.add(iMaximumOverrunContainer);
			theLayout.add(iRotationContainer);

			BG_TPageBox theOffcuts = new BG_TPageBox();
			theOffcuts.setBorder(BG_TBorderFactory.createDefaultTabBorder());
			theOffcuts.add(new BG_TInfoTextArea(Loc.translate("icut.info.offcuts")), "Horizontal");
			theOffcuts.add(BG_TParameterSeparator.createGradientSeparator());
			theOffcuts.add(new BG_TParameterContainer(theOffcutsParamGroup, iCreateOffcuts));
			theOffcuts.add(iOffcutMinSizeContainer);
			theOffcuts.add(BG_TParameterSeparator.createGradientSeparator());
			theOffcuts.add(iOffcutUseStepSizeContainer);
			theOffcuts.add(iOffcutStepSizeContainer);
			theOffcuts.add(BG_TParameterSeparator.createGradientSeparator());
			theOffcuts.add(iOffcutSafetyMarginContainer);

			BG_TTabbedPane theTabbedPane = new BG_TTabbedPane();
			theTabbedPane.addTab(Loc.translate("icut.tabname.MinimumFill"), theMinFill);
			theTabbedPane.addTab(Loc.translate("icut.tabname.Layout"), theLayout);
			// Without the offcuts tab, the offcut controls keep whatever setNestingSetting put in
			// them, and getOptions still returns those values.
			if ("P".equals(iSubstrateType))
				theTabbedPane.addTab(Loc.translate("icut.tabname.Offcuts"), theOffcuts);
			setLayout(new BorderLayout());
			add(theTabbedPane, BorderLayout.CENTER);
		}

		/**
		 * Fills in missing defaults directly in the setting's own options table, then loads every
		 * control from it. The casts require the value types used by extendNestingSettingsOptions.
		 */
		@SuppressWarnings("unchecked")
		public void setNestingSetting(SD_TNestingSetting inNestingSetting)
		{
			Hashtable theOptions = inNestingSetting.getOptions();
			extendNestingSettingsOptions(theOptions);
			// An automatic resort maps to the "any order" item -1 whatever ResortKey holds. For
			// example, Resort false with ResortKey 3 selects value 3.
			Integer theResortKey = (Boolean)theOptions.get("Resort") ? -1 : (Integer)theOptions.get("ResortKey");

			iNestingType.setSelectedIndex((Integer) theOptions.get("Algorithm"));
			iSearchMethod.setSelectedIndex((Integer) theOptions.get("NumTries"));
			// When no item matches the key, the combo box decides what happens to the selection.
			iOrderBy.setSelectedItem(new BG_TLocalizedValue(theResortKey, null));

			iFirstCut.setSelectedIndex((Integer) theOptions.get("FirstCut"));
			iFillStartingPoint.setValue((Integer) theOptions.get("StartFill"));
			iPrimaryFillDirection.setValue((Integer) theOptions.get("PrimaryFill"));
			iGutter.setValue(theOptions.get("Gutter"));
			iBleedClippingMask.setValue(theOptions.get("Bleed"));
			iMaximumOverrun.setValue(theOptions.get("MaxOverrun"));
			iRotation.setSelectedItem(new BG_TLocalizedValue((String) theOptions.get("Rotation"), null));
			iMinimumFill.setValue(theOptions.get("MinFill"));
			int theDueDateAlarmSeconds = inNestingSetting.getDueDateAlarm();
			// Seconds are split into whole hours and minutes, and leftover seconds are dropped:
			// 5430 shows as 1 hour 30 minutes and is saved back as 5400.
			int theDueDateAlarmHours = theDueDateAlarmSeconds / 3600;
			int theDueDateAlarmMinutes = (theDueDateAlarmSeconds % 3600) / 60;
			iDueDateAlarmHours.setValue((long) theDueDateAlarmHours);
			iDueDateAlarmMinutes.setValue((long) theDueDateAlarmMinutes);

			iCreateOffcuts.setSelected((Boolean)theOptions.get("CreateOffcuts"));
			iOffcutMinSize.setValue(theOptions.get("OffcutMinSize"));
			iOffcutUseStepSize.setSelected((Boolean)theOptions.get("OffcutUseDiscreteStepSize"));
			iOffcutStepSize.setValue(theOptions.get("OffcutDiscreteStepSize"));
			iOffcutSafetyMargin.setValue(theOptions.get("OffcutSafetyMargin"));

			// The values were set in code, not by clicks, so the dependent icons and enabled
			// states are worked out here explicitly.
			updatePrimaryFillDirectionIcons();
			updateOffcutSettings();
			iOrderByContainer.setEnabled(iNestingType.getSelectedIndex() != 1);
		}

		/**
		 * Builds a new table from the current control values instead of editing the one passed to
		 * setNestingSetting.
		 */
		public Hashtable<String, Object> getOptions()
		{
			// Resort is stored as true exactly when the chosen key is -1. Picking "any order"
			// gives Resort true with ResortKey -1, and picking the submit date gives false with 0.
			int theOrderBy = (Integer)((BG_TLocalizedValue)iOrderBy.getSelectedItem()).get();
			boolean theAutomaticSort = theOrderBy == -1;
			Hashtable<String, Object> theOptions = new Hashtable<String, Object>(16);

			theOptions.put("Algorithm", iNestingType.getSelectedIndex());
			theOptions.put("NumTries", iSearchMethod.getSelectedIndex());
			theOptions.put("Resort", theAutomaticSort);
			theOptions.put("ResortKey", theOrderBy);
			theOptions.put("FirstCut", iFirstCut.getSelectedIndex());
			theOptions.put("StartFill", iFillStartingPoint.getValue());
			theOptions.put("PrimaryFill", iPrimaryFillDirection.getValue());
			theOptions.put("Gutter", iGutter.getValue());
			theOptions.put("Bleed", iBleedClippingMask.getValue());
			theOptions.put("MaxOverrun", iMaximumOverrun.getValue());
			theOptions.put("Rotation", ((BG_TLocalizedValue) iRotation.getSelectedItem()).get());
			theOptions.put("MinFill", iMinimumFill.getValue());

			theOptions.put("CreateOffcuts", iCreateOffcuts.isSelected());
			theOptions.put("OffcutMinSize", iOffcutMinSize.getValue());
			theOptions.put("OffcutUseDiscreteStepSize", iOffcutUseStepSize.isSelected());
			theOptions.put("OffcutDiscreteStepSize", iOffcutStepSize.getValue());
			theOptions.put("OffcutSafetyMargin", iOffcutSafetyMargin.getValue());

			return theOptions;
		}

		/**
		 * Computes hours times 3600 plus minutes times 60: 2 hours 15 minutes gives 8100 seconds.
		 * Minutes above 59 are accepted, so 90 minutes gives 5400, which is shown as 1 hour 30
		 * minutes next time.
		 */
		public int getDueDateAlarm()
		{
			return ((Long) iDueDateAlarmHours.getValue()).intValue() * 3600 + ((Long) iDueDateAlarmMinutes.getValue()).intValue() * 60;
		}

		/**
		 * Returns five labels: slot 0 for the customer ID and slots 1 to 4 for the custom fields.
		 * A slot is null when the setup already groups on that key.
		 */
		@SuppressWarnings("unchecked")
		private String[] getGroupingKeyNames()
		{
			String[] theResult = new String[5];

			// Try to get a valid setup
			BG_TTree theSetup = null;
			try
			{
				// Any failure to load the setup leaves it null, and every slot then gets its
				// default localized label.
				CFS_TProxy theCfProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
				theSetup = (BG_TTree) theCfProxy.Get("Resources/PilotPlus/GangRunSetup");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Determine the group names
			Boolean theCustomerOnly = theSetup == null ? null : (Boolean) theSetup.GetDataOfChild("GroupOnCustomer", 47);
			// Customer grouping turned on hides the customer ID as a sort key.
			if (Boolean.TRUE.equals(theCustomerOnly))
				theResult[0] = null;
			else
				theResult[0] = Loc.translate("gangruns.job.customerid");

			for (int i = 1; i <= 4; i++)
			{
				// A custom field used for grouping is left out; otherwise its configured name is
				// used, or the localized placeholder when it has none.
				Boolean theGroupOnCustomField = theSetup == null ? null : (Boolean) theSetup.GetDataOfChild("GroupOnCustomField" + i, 47);
				if (Boolean.TRUE.equals(theGroupOnCustomField))
				{
					theResult[i] = null;
				}
				else
				{
					String theCustomFieldName = theSetup == null ? null : (String) theSetup.GetDataOfChild("CustomField" + i, 47);
					if (theCustomFieldName != null)
						theResult[i] = theCustomFieldName;
					else
						theResult[i] = Loc.translate("icut.nest.customfield" + i);
				}
			}
			return theResult;
		}

		/**
		 * The arrows follow the start corner: starts 0 and 2 get a rightward first button, others
		 * a leftward one, and starts 0 and 1 get a downward second button, others an upward one.
		 * For example, start 3 shows left and up.
		 */
		private void updatePrimaryFillDirectionIcons()
		{
			int theFillStartingPoint = iFillStartingPoint.getValue();
			if (theFillStartingPoint  == 0 || theFillStartingPoint == 2)
				iPrimaryFillDirection.getButton(0).setIcon(new BG_TImageIcon("order-direction-2right_template"));
			else
				iPrimaryFillDirection.getButton(0).setIcon(new BG_TImageIcon("order-direction-2left_template"));
			if (theFillStartingPoint  == 0 || theFillStartingPoint == 1)
				iPrimaryFillDirection.getButton(1).setIcon(new BG_TImageIcon("order-direction-2bottom_template"));
			else
				iPrimaryFillDirection.getButton(1).setIcon(new BG_TImageIcon("order-direction-2top_template"));
		}

		/**
		 * Every offcut setting depends on Create offcuts. The step size also needs Use step size,
		 * so with offcuts on and steps off, only the step size field is disabled.
		 */
		private void updateOffcutSettings()
		{
			iOffcutMinSizeContainer.setEnabled(iCreateOffcuts.isSelected());
			iOffcutUseStepSizeContainer.setEnabled(iCreateOffcuts.isSelected());
			iOffcutStepSizeContainer.setEnabled(iCreateOffcuts.isSelected() && iOffcutUseStepSize.isSelected());
			iOffcutSafetyMarginContainer.setEnabled(iCreateOffcuts.isSelected());
		}

		/**
		 * Guillotine, index 2, enables first cut and overrun and disables fill start, primary
		 * direction and search method. The other modes reverse this, enabling overrun only for
		 * index 1. Order-by is disabled only for index 1.
		 */
		private class NestingTypeActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				if (iNestingType.getSelectedIndex() == 2) // guillotine
				{
					iFirstCutContainer.setEnabled(true);
					iFillStartingPointContainer.setEnabled(false);
					iPrimaryFillDirectionContainer.setEnabled(false);
					iSearchMethodContainer.setEnabled(false);
					iMaximumOverrunContainer.setEnabled(true);
				}
				else
				{
					iFirstCutContainer.setEnabled(false);
					iSearchMethodContainer.setEnabled(true);
					iRotationContainer.setEnabled(true);
					iFillStartingPointContainer.setEnabled(true);
					iPrimaryFillDirectionContainer.setEnabled(true);
					// Outside guillotine mode, overrun is enabled only for index 1.
					iMaximumOverrunContainer.setEnabled(iNestingType.getSelectedIndex() == 1);
				}
				// Only index 1 disables order-by, the same rule setNestingSetting applies when it
				// loads values.
				iOrderByContainer.setEnabled(iNestingType.getSelectedIndex() != 1);
			}
		}

		private class FillStartingPointActionHander implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				updatePrimaryFillDirectionIcons();
			}
		}

		private class CreateOffcutActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				updateOffcutSettings();
			}
		}

		private class UseStepSizeActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				updateOffcutSettings();
			}
		}

		/**
		 * A group of toggle buttons whose positions map to values; the value and icon arrays must
		 * line up one for one.
		 */
		private class ToggleGroup<T> extends BG_TToggleGroup
		{
			private T[] mValues;

			/**
			 * One button is created per icon. The values array is only stored, so it needs at
			 * least as many elements as there are icons.
			 */
			public ToggleGroup(T[] inValues, Icon[] inIcons)
			{
				mValues = inValues;
				for (Icon theIcon: inIcons)
					addButton(new BG_TToggleButton(theIcon));
			}

			/**
			 * A value that is not found selects the first button, see setSelectedIndex.
			 */
			public void setValue(T inValue)
			{
				setSelectedIndex(Arrays.asList(mValues).indexOf(inValue));
			}

			/**
			 * Returns null when no button is selected. setNestingSetting always selects one, so
			 * this happens only before values are loaded.
			 */
			public T getValue()
			{
				int theIndex = getSelectedIndex();
				if (theIndex == -1)
					return null;
				return mValues[theIndex];
			}

			/**
			 * Enabling or disabling passes on to each button, so a disabled container cannot be
			 * clicked.
			 */
			@Override
			public void setEnabled(boolean inEnabled)
			{
				super.setEnabled(inEnabled);
				AbstractButton[] theButtons = getButtons();
				for (AbstractButton theButton : theButtons)
					theButton.setEnabled(inEnabled);
			}

			/**
			 * A negative index, from a value that was not found, falls back to the first button.
			 */
			private void setSelectedIndex(int inIndex)
			{
				if (inIndex < 0)
					inIndex = 0;
				getButton(inIndex).setSelected(true);
			}

			/**
			 * Returns the position of the first selected button, or -1 when none is selected.
			 */
			private int getSelectedIndex()
			{
				int theSize = getButtonCount();
				for (int i = 0; i < theSize; i++)
					if (getButton(i).isSelected())
						return i;
				return -1;
			}
		}
	}

	/**
	 * Type "P" opens the sheet nesting help topic and every other type the roll topic.
	 */
	private class NestingSettingsHelpActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("P".equals(iSubstrateType))
				BG_THelpManager.getInstance().openContextHelp("gr.nestingsettingssheet");
			else
				BG_THelpManager.getInstance().openContextHelp("gr.nestingsettingsroll");
		}
	}

	/**
	 * Type "P" opens the sheet substrate queue help topic and every other type the roll topic.
	 */
	private class EditSubstrateHelpActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("P".equals(iSubstrateType))
				BG_THelpManager.getInstance().openContextHelp("gr.editsubstratequeuesheet");
			else
				BG_THelpManager.getInstance().openContextHelp("gr.editsubstratequeueroll");
		}
	}
}
