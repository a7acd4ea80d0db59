/*
 * Shows a read-only tree summarising the imaging options held in an IE_OptionsModel, inside a
 * scroll pane with "expand all" and "collapse all" links underneath. The constructor sets up
 * number formats from the user's preferences, creates the section and leaf nodes, places them in
 * the tree and then registers a listener on the model. update() rewrites the text of every node
 * from the model's current options. The listener refreshes only the nodes tied to the option that
 * changed, and it runs ink changes later on the event thread. Each node's text is a String user
 * object of the form "label:  value", and a custom tree UI draws the rows without connecting
 * lines.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTreeCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;

public class IE_SummaryPanel extends JPanel
{
	private static final long	serialVersionUID		= 1L;
	/**
	 * Source of every value shown; the constructor registers the option listener on this model.
	 */
	protected IE_OptionsModel	iModel;
	/**
	 * Created in createTreePanel; the first update() turns URLs off and sets the template names on
	 * it.
	 */
	private SN_TModel			iSNModel;

	private SummaryTreeRenderer	iTreeRenderer;

	/**
	 * Hidden root (root visibility is turned off); its children are the General, Transformations,
	 * processing steps and document inks sections.
	 */
	protected DefaultMutableTreeNode iBaseNode;

	private DefaultMutableTreeNode iGeneralNode;
	
	protected DefaultMutableTreeNode iTransformationsNode;
	protected DefaultMutableTreeNode iProcStepNode;
	protected DefaultMutableTreeNode iDocInksNode;
	protected DefaultMutableTreeNode iOutputNode;
	protected DefaultMutableTreeNode iRenderingNode;

	/**
	 * Leaf nodes under General and the other sections; the update methods replace their user
	 * object strings.
	 */
	private DefaultMutableTreeNode	iPageBoxNode;
	private DefaultMutableTreeNode	iPagesNode;
	private DefaultMutableTreeNode	iPageSelectionNode;
	private DefaultMutableTreeNode	iReverseNode;
	private DefaultMutableTreeNode	iMirrorNode;
	/**
	 * Left null when showMark() was false at construction; updateMark and the listener check
	 * showMark() again before they touch it.
	 */
	private DefaultMutableTreeNode	iMarkNode;
	private DefaultMutableTreeNode	iRotateNode;
	private DefaultMutableTreeNode	iSelectedInksNode;
	
	/**
	 * Every structural change made after construction goes through this model so that the JTree
	 * receives insert, remove and change events.
	 */
	protected DefaultTreeModel		iTreeModel;
	private JTree					iTheTree;
	
	/**
	 * A per-instance flag, cleared in the constructor, so each panel runs the one-time setup in
	 * its first update().
	 */
	private boolean sSNModelInitialised = false;

	/**
	 * Built in initializeComponents; they format percentages, dimensions and resolutions with the
	 * user's preferred units and precision.
	 */
	protected SN_TUnitFormat		iPercentFormat			= null;
	protected SN_TUnitFormat		iDimensionFormat		= null;
	protected SN_TUnitFormat		iResolutionFormat		= null;
	
	/**
	 * Separator placed between a label and its value in every node text.
	 */
	public final static String	sSpace	= ":  ";
	protected final static String sBaseOutputOption = "ie.output.option.";
	
	/**
	 * Set once convertRulesToNodes has met the outermost compound predicate; it must be false
	 * before each ink rebuild so that the top-level rules attach directly to the inks node.
	 */
	private boolean iUpperRuleFound = false;
	
	public IE_SummaryPanel(IE_OptionsModel aModel)
	{
		// The order matters: the formats and nodes must exist before buildOnPanel assembles the
		// tree, and the listener is added last because its handlers use that tree.
		sSNModelInitialised = false;
		iModel = aModel;
		initializeComponents();
		initializeTreeNodes();
		buildOnPanel();
		SummaryPanelListener listener = new SummaryPanelListener();
		iModel.addOptionChangeListener(listener);
	}

	private void initializeComponents()
	{
		PL_TPreferenceModel preferenceModel = PL_TPreferenceModel.getInstance();
		// A single fraction-digit preference is applied to all three formats.
		int fractionDigits = (Integer) preferenceModel.GetPreference(UserInfo.Who(), "DIST_PREC");
		iPercentFormat = new SN_TUnitFormat("percent", "percent", null);
		iPercentFormat.setMaximumFractionDigits(fractionDigits);
		String unit = (String) preferenceModel.GetPreference(UserInfo.Who(), "DIST_UNIT");
		// Each format gets a fixed unit name, the unit key from the user's preferences and the
		// localized label found under tgc.units.<key>.
		iDimensionFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));
		iDimensionFormat.setMaximumFractionDigits(fractionDigits);
		String resolutionUnit = (String) preferenceModel.GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
		iResolutionFormat = new SN_TUnitFormat("ppi", resolutionUnit, Loc.translate("tgc.units." + resolutionUnit));
		iResolutionFormat.setMaximumFractionDigits(fractionDigits);
		iResolutionFormat.setMaximumFractionDigits(fractionDigits);
	}

	/**
	 * Section nodes get localized titles at once, while leaf nodes start empty and get their text
	 * from update().
	 */
	private void initializeTreeNodes()
	{
		iBaseNode = new DefaultMutableTreeNode();
		iGeneralNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.general"));
		iTransformationsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.transformations"));
		iProcStepNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.layers"));
		iDocInksNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.documentInks"));
		iOutputNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.fileoutput"));
		iRenderingNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.rendering"));
		
		iPageBoxNode = new DefaultMutableTreeNode();
		iPagesNode = new DefaultMutableTreeNode();
		iPageSelectionNode = new DefaultMutableTreeNode();
		iReverseNode = new DefaultMutableTreeNode();
		iMirrorNode = new DefaultMutableTreeNode();
		// The mark node exists only when the model shows marks, and buildTree adds it under the
		// same condition.
		if (iModel.showMark()){
			iMarkNode = new DefaultMutableTreeNode();
		}
		iRotateNode = new DefaultMutableTreeNode();
		// This starting label is replaced by a label with a count once the ink selection is read.
		iSelectedInksNode = new DefaultMutableTreeNode(Loc.translate("ie.summary.label.SelInks"));

		iTreeModel = new DefaultTreeModel(iBaseNode);
	}

	/**
	 * Lays out two GridBag rows: the tree takes all the extra space, and the expand/collapse links
	 * sit under it at their natural size.
	 */
	private void buildOnPanel()
	{
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		// The tree's container and the button container are both given this same group.
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		// buildTree adds nodes straight to the nodes rather than through iTreeModel; no events are
		// needed because the JTree is created only afterwards.
		buildTree();
		JScrollPane scrollPane = createTreePanel(group);

		// The boolean is the flag passed to expandAll on click: true expands and false collapses.
		UnderlinedBlueLabelButton expand = new UnderlinedBlueLabelButton(Loc.translate("ie.summary.button.expand"), true);
		UnderlinedBlueLabelButton collapse = new UnderlinedBlueLabelButton(Loc.translate("ie.summary.button.collapse"), false);

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		BoxLayout boxLayout = new BoxLayout(buttons, BoxLayout.LINE_AXIS);
		buttons.setLayout(boxLayout);
		buttons.add(Box.createHorizontalStrut(25));
		buttons.add(expand);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(collapse);

		TGC_TParameterContainer buttonContainer = new TGC_TParameterContainer(group, buttons, "", false);

		// Place the Tree panel in the layout
		constraints.gridx = 0;
		constraints.gridy = 0;
		// The large weights and BOTH fill let the scroll pane take all the spare room in the
		// panel.
		constraints.weightx = 10;
		constraints.weighty = 10;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(scrollPane, constraints);
		add(scrollPane);
		// Place the Expand/Collapse buttons below the tree panel in the layout
		constraints.gridy = 1;
		// The constraints object is reused, so the button row keeps gridx 0 and the WEST anchor;
		// zero weights and no fill keep it compact and left aligned.
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		layout.setConstraints(buttonContainer, constraints);
		add(buttonContainer);
	}

	/**
	 * Gives General its five leaves, plus the mark leaf when marks are shown, then inserts the
	 * four sections under the root in display order at indexes 0 to 3.
	 */
	private void buildTree()
	{
		iGeneralNode.add(iPageBoxNode);
		iGeneralNode.add(iPagesNode);
		iGeneralNode.add(iPageSelectionNode);
		iGeneralNode.add(iReverseNode);
		iGeneralNode.add(iMirrorNode);
		if (iModel.showMark()){
			iGeneralNode.add(iMarkNode);
		}
		iTransformationsNode.add(iRotateNode);
		iDocInksNode.add(iSelectedInksNode);
		int index = 0;
		iBaseNode.insert(iGeneralNode, index++);
		iBaseNode.insert(iTransformationsNode, index++);
		iBaseNode.insert(iProcStepNode, index++);
		iBaseNode.insert(iDocInksNode, index++);
	}
	
	/**
	 * The root is hidden but root handles are shown, so each top-level section still gets an
	 * expand handle.
	 */
	private JScrollPane createTreePanel(TGC_TParameterGroup group)
	{
		iTheTree = new JTree(iTreeModel);
		iTheTree.setShowsRootHandles(true);
		iTheTree.setUI(new CustomTreeUI());
		iTheTree.setRootVisible(false);

		iSNModel = new SN_TModel();
		iTreeRenderer = new SummaryTreeRenderer(iSNModel);
		// The renderer is not focusable, and together with the renderer forcing selected to false,
		// rows never look focused or selected.
		iTreeRenderer.setFocusable(false);
		iTheTree.setCellRenderer(iTreeRenderer);

		JScrollPane scrollPane = new JScrollPane(iTheTree);
		// The container object is not kept; this line only builds it from the group and the scroll
		// pane.
		new TGC_TParameterContainer(group, scrollPane, "", true);

		return scrollPane;
	}
		
	/**
	 * Does a full refresh by setting user objects directly; only the processing step and ink rows
	 * change the tree structure, through iTreeModel.
	 */
	public void update()
	{
		// The flag belongs to each panel and its constructor clears it, so the first update() of
		// each panel performs this one-time setup.
		if (!sSNModelInitialised)
		{
			// The processing steps section is detached once when the model hides it; the parent
			// check prevents a second removal of a node that is already detached.
			if ((iModel.showProcessingSteps() == false) && (iProcStepNode.getParent() != null))
			{
				iTreeModel.removeNodeFromParent(iProcStepNode);
			}
			iSNModel.SetURLAllowed(false);
			// The smart-name model gets template names from buildTName before the renderer is
			// given that model again.
			iSNModel.SetTName(buildTName());
			iTreeRenderer.setModel(iSNModel);
			sSNModelInitialised = true;
		}

		updatePageBox();
		updatePages();
		updatePageSelection();
		updateBooleanOption("Reverse", Loc.translate("ie.summary.label.reverse"), iReverseNode, false);
		updateBooleanOption("Left", Loc.translate("ie.summary.label.mirror"), iMirrorNode, false);
		updateMark();
		updateRotation();
		updateProcStep();
		// Cleared here because updateDocumentInks does not reset the flag itself.
		iUpperRuleFound = false;
		updateDocumentInks();
	}
	
	/**
	 * Imports the model's template keys, then defines them from the configuration tree stored at
	 * the fixed resource path. Any exception from reading or defining leaves only the imported
	 * keys.
	 */
	private T_TName buildTName()
	{
		T_TName theTName = new T_TName();
		theTName.ImportKeys(iModel.getTemplateNames());
		try
		{
			BG_TTree templateTree = (BG_TTree) iModel.GetProxyProvider().GetConfigServerProxy().Get("Resources/tname_imaging_v010/");
			theTName.Define(templateTree);
		}
		catch (Exception exception)
		{
			// the templates stay undefined when the configuration cannot be read
		}

		return theTName;

	}

	/**
	 * Returns false on the first entry equal to aValue and true when no entry matches, so a value
	 * outside the predefined list counts as typed by hand. For example, {"A","B"} with "C" gives
	 * true. An empty array, or a null aValue (String.equals(null) is false), also gives true.
	 */
	public static boolean isManualEditedValue( String[] aArray, String aValue )
	{
		for (String s : aArray)
		{
			if (s.equals( aValue ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A template or hand-typed page box is shown as it is. A predefined box shows its localized
	 * name and, when the model has sizes for it, the formatted width and height: sizes {210.0,
	 * 297.0} are passed to the dimension format as "210.0" and "297.0".
	 */
	private void updatePageBox()
	{
		String option = (String) iModel.getOption("PageBox");
		String text;
		if (SmartName.ContainsTemplates(option) || isManualEditedValue( IE_GeneralPanel.sPageboxOptions, option))
		{
			text = option;
		}
		else
		{
			text = Loc.translate("ie.general.pagebox." + option);
			if (option != null)
			{
				double[] pageBox = iModel.getSizesOfSelectedPageBox();
				if (pageBox != null)
				{
					text += " (" + iDimensionFormat.format((String.valueOf(pageBox[0]))) + " x " + iDimensionFormat.format((String.valueOf(pageBox[1])))
							+ ")";
				}
			}
		}
		String pageBox = Loc.translate("ie.general.label.pagebox") + sSpace + text;
		iPageBoxNode.setUserObject(pageBox);
	}

	// Update the node that will display a string option binding
	public void updateStringOption(String aOptionBinding, String aOptionName, DefaultMutableTreeNode aNode, boolean refreshUI)
	{
		String value = (String) iModel.getOption(aOptionBinding);
		String result = "";
		if (value != null)
		{
			result = value;
		}
		result = aOptionName + sSpace + result;
		aNode.setUserObject(result);
		if (refreshUI)
		{
			iTreeModel.nodeChanged(aNode);
		}
	}

	// Update the node that will display a boolean option binding
	protected void updateBooleanOption(String aOptionBinding, String aOptionName, DefaultMutableTreeNode aNode, boolean refreshUI)
	{
		String result = aOptionName + sSpace;
		try
		{
			Object optionValue = iModel.getOption(aOptionBinding);
			if (optionValue instanceof String)
			{
				String value = (String) optionValue;
				if (SmartName.ContainsTemplates(value) == false)
				{
					if (value.equalsIgnoreCase("false"))
					{
						value = Loc.translate("ie.summary.value.no");
					}
					else
					{
						value = Loc.translate("ie.summary.value.yes");
					}
				}
				result += value;
			}
		}
		catch (Exception e)
		{
		}
		aNode.setUserObject(result);
		if (refreshUI)
		{
			iTreeModel.nodeChanged(aNode);
		}
	}

	// Update the node that will display a unit option binding
	protected void updateUnitOption(String aOptionBinding, SN_TUnitFormat aUnitFormat, String aOptionName, DefaultMutableTreeNode aNode, boolean refreshUI)
	{
		String value = (String) iModel.getOption(aOptionBinding);
		String option = "";
		if (value != null)
		{
			if (!value.isEmpty())
			{
				option = aUnitFormat.format(iModel.getOption(aOptionBinding));
				if (option.isEmpty())
				{
					option = value;
				}
			}
			else
			{
				option = Loc.translate("ie.printingcondition.value");
			}
		}
		option = aOptionName + sSpace + option;
		aNode.setUserObject(option);
		if (refreshUI)
		{
			iTreeModel.nodeChanged(aNode);
		}
	}

	/**
	 * A template or hand-typed page set is shown raw; a predefined one is shown through its
	 * ie.general.pages.<option> translation.
	 */
	private void updatePages()
	{
		String label = Loc.translate("ie.general.label.pages") + sSpace;
		String option = (String) iModel.getOption("Pages");
		String text;
		if (SmartName.ContainsTemplates(option) || isManualEditedValue( IE_GeneralPanel.sPagesOptions, option))
		{
			text = label + option;
		}
		else
		{
			text = label + Loc.translate("ie.general.pages." + option);
		}
		iPagesNode.setUserObject(text);
	}

	private void updatePageSelection()
	{
		String pageSelection = Loc.translate("ie.general.label.pagerange") + sSpace;
		String option = (String) iModel.getOption("PageSelection");
		String text;
		// A null or empty page range means all pages, shown with the localized "all" value.
		if (option == null || option.isEmpty())
		{
			text = pageSelection + Loc.translate("ie.general.value.all");
		}
		else
		{
			text = pageSelection + option;
		}
		iPageSelectionNode.setUserObject(text);
	}

	/**
	 * MarkSet has priority, and SmartMark is read only when MarkSet is null. An empty value shows
	 * the localized "none", and when both are null the node keeps its previous text.
	 */
	private void updateMark()
	{
		if (!iModel.showMark()){
			return;
		}
		String markOption = (String) iModel.getOption("MarkSet");
		String markValue;
		if (markOption != null)
		{
			if (markOption.isEmpty())
			{
				markValue = Loc.translate("ie.general.markset.none");
			}
			else
			{
				markValue = markOption;
			}
			iMarkNode.setUserObject(Loc.translate("ie.summary.label.markset") + sSpace + markValue);
		}
		else
		{
			markOption = (String) iModel.getOption("SmartMark");
			if (markOption != null)
			{
				if (markOption.isEmpty())
				{
					markValue = Loc.translate("ie.general.markset.none");
				}
				else
				{
					markValue = markOption;
				}
				iMarkNode.setUserObject(Loc.translate("ie.summary.label.markset") + sSpace + markValue);
			}
		}
	}

	private void updateRotation()
	{
		String rotate = (String) iModel.getOption("Rotate");
		String label = Loc.translate("ie.transformations.label.rotate") + sSpace;
		String text;
		// Rotations from the predefined list are localized under
		// ie.transformations.rotate.<value>; templates and other values are shown unchanged.
		if (SmartName.ContainsTemplates(rotate) || isManualEditedValue(IE_TransformationsPanel.sRotations, rotate))
		{
			text = label + rotate;
		}
		else
		{
			text = label + Loc.translate("ie.transformations.rotate." + rotate);
		}
		iRotateNode.setUserObject(text);
	}
	
	/**
	 * Used by the option listener: the ink rebuild runs later on the event dispatch thread, and
	 * the rule flag is reset first in the same order update() uses.
	 */
	private void updateDocumentInksLater()
	{
		SwingUtilities.invokeLater(new Runnable()
		{ 
			@Override 
			public void run()
			{
				iUpperRuleFound = false;
				updateDocumentInks();
			}
		});
	}
	
	/**
	 * Looks up the internal name's index in one array and returns the entry at the same index in
	 * the other. For example, a name found at index 2 returns localizedNames[2]. Names that are
	 * not found are returned unchanged.
	 */
	private static String localizedProcessingStep( String internalProcessingStep )
	{
		String[] internalNames = TGC_TLayerUtilities.getProcessingSteps();
		String[] localizedNames = TGC_TLayerUtilities.getLocalizedProcessingSteps();
		int indexInSet = Arrays.asList( internalNames ).indexOf( internalProcessingStep );
		return  indexInSet >= 0 ? localizedNames[indexInSet] : internalProcessingStep;
	}
	
	/**
	 * New rows are appended after the existing children, and then the old ones are removed from
	 * the last index down to 0, which leaves only the rebuilt rows. Removing from the end keeps
	 * the lower indexes valid while the loop runs.
	 */
	private void updateProcStep()
	{
		int oldChildCount = iProcStepNode.getChildCount();
		Object layerSelection = iModel.getOption("LayerSelection");
		boolean ok = layerSelection instanceof Vector;
		if (ok)
		{
			// Each row is a Hashtable with ProcStepGroup, ProcStepType and Selected. A row without
			// a group shows its type, a group row without a type is a group header, and a row with
			// both is a member indented by four spaces.
			Vector stepTable = (Vector) layerSelection;
			for (Object row : stepTable)
			{
				String label = "";
				String stepGroup = (String) ((Hashtable) row).get("ProcStepGroup");
				String stepType = (String) ((Hashtable) row).get("ProcStepType");
				Boolean enable = (Boolean) ((Hashtable) row).get("Selected");
				if (StringUtils.isEmpty(stepGroup))
				{
					label = localizedProcessingStep( stepType );
				}
				else
				{
					if (StringUtils.isEmpty(stepType))
					{
						// The header's state comes from rows of the same group (compared without
						// case) that have a type: none selected gives No, all selected gives Yes,
						// and a mix gives null so no value is shown. For example, 2 of 3 selected
						// is a mix. With no typed members, the header keeps its own Selected
						// value.
						int numberOfTypes = 0;
						int numberOfEnabledTypes = 0;
						for (Object row2 : stepTable)
						{
							String stepGroup2 = (String) ((Hashtable) row2).get("ProcStepGroup");
							String stepType2 = (String) ((Hashtable) row2).get("ProcStepType");
							if (stepGroup.equalsIgnoreCase(stepGroup2) && !StringUtils.isEmpty(stepType2))
							{
								numberOfTypes++;
								Boolean enable2 = (Boolean) ((Hashtable) row2).get("Selected");
								// A missing Selected entry counts as not enabled.
								if (enable2 != null && enable2 == true)
								{
									numberOfEnabledTypes++;
								}
							}
						}
						if (numberOfTypes > 0)
						{
							if (numberOfEnabledTypes == 0)
							{
								enable = false;
							}
							else if (numberOfEnabledTypes == numberOfTypes)
							{
								enable = true;
							}
							else
							{
								enable = null;
							}
						}
						label = localizedProcessingStep( stepGroup );
					}
					else
					{
						label = "    " +  localizedProcessingStep( stepType );
					}
				}
				// A null state, from a mixed group or a missing Selected entry, leaves the label
				// without a Yes or No.
				if (enable != null)
				{
					String value = "";
					if (!enable)
					{
						value = Loc.translate("ie.summary.value.no");
					}
					else
					{
						value = Loc.translate("ie.summary.value.yes");
					}
					label = label + sSpace + value;
				}
				DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(label);
				// Place new child into tree
				iTreeModel.insertNodeInto(childNode, iProcStepNode, iProcStepNode.getChildCount());
			}
		}
		for (int i = oldChildCount - 1; i >= 0; i--) 
		{
			DefaultMutableTreeNode removeNode = (DefaultMutableTreeNode)iProcStepNode.getChildAt(i);
			iTreeModel.removeNodeFromParent(removeNode);
		}
	}

	/**
	 * In "all" mode only the header label changes. In "SelectionCriteria" mode the rules become
	 * child nodes, and in "Manually" mode each selected ink becomes a row. New children are
	 * appended first, and the old ones are then removed from the end as in updateProcStep. Any
	 * other mode only removes the old children.
	 */
	private void updateDocumentInks()
	{
		int oldChildCount = iSelectedInksNode.getChildCount();

		Object inkSelectionOption = iModel.getOption("InkSelection");
		if (inkSelectionOption instanceof String)
		{
			String inkselection = (String) inkSelectionOption;
			if (inkselection.equalsIgnoreCase("all"))
			{
				iSelectedInksNode.setUserObject(Loc.translate("ie.summary.label.SelInks") + sSpace + Loc.translate("ie.documentInks.option.All"));
			}
			else if (inkselection.equalsIgnoreCase("SelectionCriteria"))
			{
				// The count shown is the number returned by convertRulesToNodes, which is the
				// number of comparison rules placed in the tree.
				int numberOfMatchingInks = convertRulesToNodes((BG_IPredicate) iModel.getOption("SelectionCriteria"), iSelectedInksNode);
				iSelectedInksNode.setUserObject(Loc.translate("ie.summary.label.SelRules") + sSpace + numberOfMatchingInks);
			}
			else if (inkselection.equalsIgnoreCase("Manually"))
			{
				Vector<Hashtable<String, Object>> selectedInks = iModel.getSelectedInks();
				if (selectedInks != null && !selectedInks.isEmpty())
				{
					iSelectedInksNode.setUserObject(Loc.translate("ie.summary.label.SelInks") + sSpace + selectedInks.size());
					for (Hashtable<String, Object> selectedInk : selectedInks)
					{
						String colorUI = (String) selectedInk.get("ColorUI");
						String inkbook = (String) selectedInk.get("BookUI");
						// Registered is unboxed directly. An unregistered ink shows its book name
						// wrapped in an unregistered marker.
						boolean registered = (Boolean) selectedInk.get("Registered");
						if (!registered){
							inkbook = "<unregistered \"" + inkbook + "\">";
						}
						DefaultMutableTreeNode inkNode = new DefaultMutableTreeNode(colorUI + " (" + Loc.translate("ie.summary.label.inkBook") + ": " + inkbook + ")");
						iTreeModel.insertNodeInto(inkNode, iSelectedInksNode, iSelectedInksNode.getChildCount());
					}
				}
				else
				{
					iSelectedInksNode.setUserObject(Loc.translate("ie.summary.label.SelInks") + sSpace + "0");
				}
			}
		}
		for (int i = oldChildCount - 1; i >= 0; i--) 
		{
			DefaultMutableTreeNode removeNode = (DefaultMutableTreeNode)iSelectedInksNode.getChildAt(i);
			iTreeModel.removeNodeFromParent(removeNode);
		}
	}
	
	/**
	 * Walks the predicate recursively. A null predicate adds nothing and returns 0, as does any
	 * type other than compound or comparison. The outermost compound uses the inks node itself;
	 * each nested compound adds a child labelled with its operator under upperNode and puts its
	 * children below it. Each comparison adds one leaf and counts 1. For example, AND(c1, OR(c2,
	 * c3)) puts c1 under the inks node and c2 and c3 under an OR node, and returns 3.
	 */
	private int convertRulesToNodes(BG_IPredicate predicate, DefaultMutableTreeNode upperNode)
	{
		if (predicate == null)
		{
			return 0;
		}
		if (predicate instanceof BG_TCompoundPredicate)
		{
			BG_TCompoundPredicate compound = (BG_TCompoundPredicate) predicate;
			DefaultMutableTreeNode actualNode;
			if (iUpperRuleFound)
			{
				// The operator's enum name picks the ie.summary.label.<name> translation.
				String label = Loc.translate("ie.summary.label." + compound.getOperator().name());
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(label);
				iTreeModel.insertNodeInto(child, upperNode, upperNode.getChildCount());
				actualNode = child;
			}
			else
			{
				actualNode = iSelectedInksNode;
				iUpperRuleFound = true;
			}
			int selectedInks = 0;
			for (BG_IPredicate child : compound.getPredicates())
			{
				selectedInks += convertRulesToNodes(child, actualNode);
			}
			return selectedInks;
		}
		if (predicate instanceof BG_TComparisonPredicate)
		{
			BG_TComparisonPredicate comparison = (BG_TComparisonPredicate)predicate;
			String label = Loc.translate("ie.summary.label." + comparison.getAttribute());
			BG_IRule theRule = comparison.getRule();
			// Set only for BETWEEN, which is the only operator that also shows an end value.
			boolean getEndMeasure = false;
			if (theRule instanceof BG_TStringRule) 
			{
				BG_TStringRule	stringRule = (BG_TStringRule) theRule;
				BG_TStringRule.Operator operator = stringRule.getOperator();
				// EMPTY has no operand, so the rule's string is left out.
				if (operator.equals(BG_TStringRule.Operator.EMPTY)){
					label += " " + Loc.translate("predicate.operator.IS_EMPTY");
				 }
				else {
					label += " " + Loc.translate("predicate.operator." + operator.toString());
					label += " " + stringRule.getString();
				}
			} 
			else if (theRule instanceof BG_TMeasureRule) 
			{
				BG_TMeasureRule measureRule = (BG_TMeasureRule) theRule;
				BG_TMeasureRule.Operator operator = measureRule.getOperator();
				if(operator.equals(BG_TMeasureRule.Operator.EQUALS)){
					label += " " + Loc.translate("predicate.operator.EQUALS");
				}
				else if(operator.equals(BG_TMeasureRule.Operator.LESS_THAN)){
					label += " " + Loc.translate("predicate.operator.IS_LESS_THAN");
				}
				else if(operator.equals(BG_TMeasureRule.Operator.GREATER_THAN)){
					label += " " + Loc.translate("predicate.operator.IS_GREATER_THAN");
				}
				else if(operator.equals(BG_TMeasureRule.Operator.BETWEEN)){
					label += " " + Loc.translate("predicate.operator.IS_BETWEEN");
					getEndMeasure = true;
				}
				Measure startMeasure = measureRule.getMeasure();
				if (startMeasure != null){
					Double startValue = startMeasure.getValue();
					if (startValue != null){
						// Values are truncated to an int, so 2.9 is shown as 2.
						Integer intValue = startValue.intValue();
						if (intValue != null){
							label += " " + intValue;
						}
					}
				}
				// for between, get the end value
				if (getEndMeasure)
				{
					// The start variable is reused to hold the end measure, so with start 10.0 and
					// end 20.7 the label ends with " 10", the localized "and", then " 20".
					startMeasure = measureRule.getEndMeasure();
					if (startMeasure != null){
						Double startValue = startMeasure.getValue();
						if (startValue != null){
							Integer intValue = startValue.intValue();
							if (intValue != null){
								label += " " + Loc.translate("ie.summary.label.and") + " " + intValue;
							}
						}
					}
				}
			}
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(label);
			iTreeModel.insertNodeInto(child, upperNode, upperNode.getChildCount());
			return 1;
		}
		return 0;
	}
	
	/**
	 * Uses the preferred width but never less than 400, so 250 becomes 400 and 612.5 becomes 612.
	 */
	private int getPanelWidth()
	{
		Double width = getPreferredSize().getWidth();
		if (width == null || width < 400)
		{
			width = 400.0;
		}
		return width.intValue();
	}
	
	// TREE METHODS
	// Custom Renderer for the Summary tree
	private class SummaryTreeRenderer extends SN_TTreeCellRenderer
	{
		private static final long	serialVersionUID	= 1L;

		public SummaryTreeRenderer(SN_TModel model)
		{
			super(model);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			if (value instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				return super.getTreeCellRendererComponent(tree, node.getUserObject(), false, expanded, leaf, row, hasFocus);
			}
			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * The four line-painting hooks are empty so no connecting lines are drawn, and the node size
	 * is computed by a custom NodeDimensions.
	 */
	private class CustomTreeUI extends BasicTreeUI
	{
		/**
		 * Text widths are measured with the default font of the graphics from a 1x1 offscreen
		 * image.
		 */
		private FontMetrics	iFontMetrics	= new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics();

		public CustomTreeUI()
		{
			super();
		}

		@Override
		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
		{
			// No line
		}

		@Override
		protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom)
		{
			// No line
		}

		@Override
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
		{
			// No line
		}

		@Override
		protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded,
				boolean hasBeenExpanded, boolean isLeaf)
		{
			// No line
		}

		@Override
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions()
		{
			return new NodeDimensionsHandler() {
				@Override
				public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle bounds)
				{
					// A String row's width is its text width plus 20 pixels per depth level, so
					// 150 pixels at depth 2 gives 190. A row of any other type gets the panel
					// width, and every row's height is set to the tree's row height.
					Rectangle rect = super.getNodeDimensions(value, row, depth, expanded, bounds);
					if (value instanceof DefaultMutableTreeNode)
					{
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
						Object userObject = node.getUserObject();
						if (userObject instanceof String)
						{
							rect.width = iFontMetrics.stringWidth((String) userObject) + depth * 20;
						}
						else
						{
							rect.width = getPanelWidth();
						}
					}

					rect.height = iTheTree.getRowHeight();
					return rect;
				}
			};
		}

	}
	
	// EXPAND/COLLAPSE ALL METHODS
	public void expandAll(boolean expand)
	{
		TreeNode root = (TreeNode) iTheTree.getModel().getRoot();
		expandAll(iTheTree, new TreePath(root), expand);
	}

	@SuppressWarnings("unchecked")
	private void expandAll(JTree tree, TreePath path, boolean expand)
	{
		TreeNode node = (TreeNode) path.getLastPathComponent();
		if (node.getChildCount() >= 0)
		{
			Enumeration enumeration = node.children();
			while (enumeration.hasMoreElements())
			{
				TreeNode n = (TreeNode) enumeration.nextElement();
				TreePath p = path.pathByAddingChild(n);
				expandAll(tree, p, expand);
			}
		}
		if (expand) tree.expandPath(path);
		else
		{
			TreePath p = path.getParentPath();
			if (p != null && p.getPathCount() > 0) tree.collapsePath(path);
		}
	}
	
	/**
	 * Dispatches on the changed option name, compared without case, and refreshes only the
	 * matching node. MarkType counts as a mark option and LayerSelectionCriteria as a processing
	 * step option. Other names are ignored.
	 */
	private class SummaryPanelListener implements TGF_IOptionChangeListener
	{
		public SummaryPanelListener()
		{
			// nothing
		}

		@Override
		public void optionChange(TGF_TOptionChangeEvent aEvent)
		{
			String optionBinding = aEvent.getOptionName();
			if (optionBinding.equalsIgnoreCase("PageBox"))
			{
				updatePageBox();
				iTreeModel.nodeChanged(iPageBoxNode);
			}
			else if (optionBinding.equalsIgnoreCase("Pages"))
			{
				updatePages();
				iTreeModel.nodeChanged(iPagesNode);
			}
			else if (optionBinding.equalsIgnoreCase("PageSelection"))
			{
				updatePageSelection();
				iTreeModel.nodeChanged(iPageSelectionNode);
			}
			else
				if (optionBinding.equalsIgnoreCase("Reverse"))
				{
					updateBooleanOption("Reverse", Loc.translate("ie.summary.label.reverse"), iReverseNode, true);
				}
				else
					if (optionBinding.equalsIgnoreCase("Left"))
					{
						updateBooleanOption("Left", Loc.translate("ie.summary.label.mirror"), iMirrorNode, true);
					}
				else if (optionBinding.equalsIgnoreCase("MarkType") || optionBinding.equalsIgnoreCase("MarkSet") || optionBinding.equalsIgnoreCase("SmartMark"))
				{
					if (iModel.showMark()){
						updateMark();
						iTreeModel.nodeChanged(iMarkNode);
					}
				}
				else
					if (optionBinding.equalsIgnoreCase("Rotate"))
					{
						updateRotation();
						iTreeModel.nodeChanged(iRotateNode);
					}
			else if (optionBinding.equalsIgnoreCase("LayerSelection") || optionBinding.equalsIgnoreCase("LayerSelectionCriteria"))
			{
				// updateProcStep fires its own insert and remove events, so no nodeChanged call is
				// needed here.
				updateProcStep();
			}
			else if (optionBinding.equalsIgnoreCase("InkSelection") || optionBinding.equalsIgnoreCase("SelectionCriteria"))
			{
				// Deferred through invokeLater, unlike the other branches, which update at once.
				updateDocumentInksLater();
			}
		}
	}

	/**
	 * A JLabel styled as an underlined blue link; a click calls expandAll with the flag given at
	 * construction, and the cursor becomes a hand while the mouse is over it.
	 */
	private class UnderlinedBlueLabelButton extends JLabel
	{
		private static final long serialVersionUID = 1L;

		public UnderlinedBlueLabelButton(String aLabel, final boolean aExpand)
		{
			// HTML text in the label draws the underline.
			super("<html><u>" + aLabel + "</u></html>");
			setForeground(Color.BLUE);
			MouseListener mouseListener = new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent aE)
				{
					expandAll(aExpand);

				}

				@Override
				public void mouseEntered(MouseEvent aE)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent aE)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mousePressed(MouseEvent aE)
				{
				}

				@Override
				public void mouseReleased(MouseEvent aE)
				{
				}
			};
			addMouseListener(mouseListener);
		}
	}
}
