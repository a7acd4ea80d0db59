package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TSmartNameRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TSmartNameRule;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PL_TSNConditionalPanel
	extends PL_TSNPanel
{
	/**
	 * Flavor whose representation class is ConditionalBlock; the transferable offers only this
	 * flavor and the drop target rejects every other one, so only drags started from this panel's
	 * blocks are accepted.
	 */
	private static final DataFlavor CONDITIONAL_BLOCK_FLAVOR = new DataFlavor(ConditionalBlock.class, null);

	/**
	 * Set by the first setTemplate or by a setDefinition that carries a "Definition" entry; once
	 * true, setTemplate no longer adds the default starting block, so loading a definition before
	 * the template avoids an extra block.
	 */
	private boolean								mInitialized = false;

	/**
	 * Shared by every title bar popup; updateActions keeps their enabled state in line with the
	 * selected block.
	 */
	private DuplicateBlockAction				mDuplicateBlockAction;
	private MoveBlockUpAction					mMoveBlockUpAction;
	private MoveBlockDownAction					mMoveBlockDownAction;

	/**
	 * Last favourites and used attributes seen; each new ConditionalBlock hands them to its
	 * predicate editor so it starts in step with the existing ones.
	 */
	private String[]							mFavoriteAttributes = new String[0];
	private String[]							mUsedAttributes = new String[0];

	/**
	 * Condition blocks in display order, which is also the order written to "Definition"; the else
	 * block is kept apart and appended after them.
	 */
	private ArrayList<ConditionalBlock>			mConditionalBlocks = new ArrayList<ConditionalBlock>();

	/**
	 * Drag state: mVisualLocation and mVisualRepresentation are filled in by DragStartHandler and
	 * handed out by DragSourceHandler; mDraggedBlock is non-null only during a drag and switches
	 * updateLayout to ghost mode.
	 */
	private Point								mVisualLocation;
	private Icon								mVisualRepresentation;
	private ConditionalBlock					mDraggedBlock;
	/**
	 * Slot where the dragged block would land, counted among the non-dragged blocks; -1 when no
	 * drag is in progress.
	 */
	private int									mInsertionIndex = -1;

	private ElseBlock							mElseBlock;

	/**
	 * Holds the blocks; it is both the drag source, through its transfer handler, and the drop
	 * target.
	 */
	private BG_TScrollablePanel					mBlocksContainer;
	private ButtonsPanel						mButtonsPanel;

	/**
	 * Smart names of the current template; shared with every block's result field and rule
	 * renderer.
	 */
	private SN_TModel							mTemplateModel = new SN_TModel();
	private SN_ISmartNameEditor					mSmartNameEditor;

	/**
	 * Read by the ConditionalBlock constructor, so blocks created after setTemplate or
	 * setDefinition pick up the new list.
	 */
	private ArrayList<BG_TTemplate>				mPredicateEditorTemplates = new ArrayList<BG_TTemplate>();

	/**
	 * Handlers are single shared instances so uninstallListeners can remove exactly the objects
	 * installListeners added.
	 */
	private BlockContentClickedHandler			mBlockContentClickedHandler = new BlockContentClickedHandler();
	private TitleBarClickedHandler				mTitleBarClickedHandler = new TitleBarClickedHandler();
	private FavoritesChangeHandler				mFavoritesChangeHandler = new FavoritesChangeHandler();
	private UsedAttributesChangeHandler			mUsedAttributesChangeHandler = new UsedAttributesChangeHandler();
	private RemoveBlockHandler					mRemoveBlockHandler = new RemoveBlockHandler();
	private PropertyChangeHandler				mPropertyChangeHandler = new PropertyChangeHandler();
	private DragSourceHandler					mDragSourceHandler = new DragSourceHandler();
	private DropTargetHandler					mDropTargetHandler = new DropTargetHandler();
	private DragStartHandler					mDragStartHandler = new DragStartHandler();

	/**
	 * Corner arc for the custom borders: 18 on Mac OS X, 0 elsewhere.
	 */
	private int									mArc = 0;
	/**
	 * Carried unchanged from setDefinition into getDefinition; null when the loaded definition had
	 * none.
	 */
	private Hashtable<String, Object>			mFormattingOptions;


	public PL_TSNConditionalPanel()
	{
		if (BG_TSystem.MAC_OS_X)
		{
			mArc = 18;
		}

		Color contentPaneBackgroundColor;

		if (BG_TSystem.MAC_OS_X)
		{
			contentPaneBackgroundColor = new Color(242, 242, 242);
		}
		else if (BG_TTheme.WINDOWS_7)
		{
			contentPaneBackgroundColor = new Color(252, 252, 252);
		}
		else
		{
			contentPaneBackgroundColor = UIManager.getColor("Panel.background");
		}

		mDuplicateBlockAction = new DuplicateBlockAction();
		mMoveBlockUpAction = new MoveBlockUpAction();
		mMoveBlockDownAction = new MoveBlockDownAction();
		mElseBlock = new ElseBlock();

		mBlocksContainer = new BG_TScrollablePanel();
		mBlocksContainer.setBackground(contentPaneBackgroundColor);
		mBlocksContainer.setBorder(new EmptyBorder(10, 10, 10, 10));
		mBlocksContainer.setTransferHandler(mDragSourceHandler);
		// The DropTarget constructor registers itself on the container, so the instance need not
		// be kept in a field.
		new DropTarget(mBlocksContainer, mDropTargetHandler);

		JScrollPane blocksContainerScrollPane = new JScrollPane(mBlocksContainer);
		{
			blocksContainerScrollPane.setBorder(BorderFactory.createEmptyBorder());
			blocksContainerScrollPane.getViewport().setBackground(contentPaneBackgroundColor);
			blocksContainerScrollPane.setBackground(contentPaneBackgroundColor);
			// A press that reaches the viewport clears the block selection.
			blocksContainerScrollPane.getViewport().addMouseListener(new ViewportClickedHandler());
		}
		
		// The buttons panel wraps the scroll pane with the add and remove buttons, so it is the
		// only child of this panel.
		mButtonsPanel = new ButtonsPanel(blocksContainerScrollPane);

		setLayout(new BorderLayout());
		add(mButtonsPanel, BorderLayout.CENTER);

		// No condition blocks exist yet, so this lays out only the else block.
		updateLayout();
		// Nothing is selected at start, so removal is disabled until updateActions enables it.
		mButtonsPanel.getRemoveButton().setEnabled(false);

		mButtonsPanel.getAddButton().addActionListener(new AddBlockHandler());
		mButtonsPanel.getRemoveButton().addActionListener(new RemoveSelectedBlockHandler());

		// Listen to changes of the else block
		mElseBlock.addPropertyChangeListener(mPropertyChangeHandler);
	}


	public void setTemplate(T_TName inModel)
	{
		// Loads the template into the shared model before its smart names are read below.
		mTemplateModel.SetTName(inModel, true);

		// Model strings of the template's own attributes, used to spot attributes that only
		// existing predicates refer to.
		Set<String> inTemplateAttributes = new HashSet<String>();
		for (int i = 0; i < mTemplateModel.GetSmartNames().size(); ++i)
		{
			inTemplateAttributes.add(mTemplateModel.GetSmartNames().get(i).getModelString());
		}

		// Attributes used by current predicates but absent from the template still get a template
		// entry, labelled with the raw attribute string and an empty description.
		Set<String> attributes = getAttributes();
		Vector<String> otherAttributes = null;

		for (String attribute : attributes)
		{
			if (!inTemplateAttributes.contains(attribute))
			{
				if (otherAttributes == null)
				{
					otherAttributes = new Vector<String>();
				}
				otherAttributes.add(attribute);
			}
		}

		// Template smart names come first, then the extra attributes; the extras come from a
		// HashSet, so their relative order is unspecified.
		ArrayList<BG_TTemplate> predicateEditorTemplates = new ArrayList<BG_TTemplate>(mTemplateModel.GetSmartNames().size());

		for (SmartName smartName : (Vector<SmartName>) (Vector) mTemplateModel.GetSmartNames())
		{
			predicateEditorTemplates.add(new BG_TTemplate(smartName.getModelString(), smartName.getLoc(), smartName.getDescription(), BG_TSmartNameRule.class));
		}

		if (otherAttributes != null)
		{
			for (String attribute : otherAttributes)
			{
				predicateEditorTemplates.add(new BG_TTemplate(attribute, attribute, "", BG_TSmartNameRule.class));
			}
		}

		mPredicateEditorTemplates = predicateEditorTemplates;

		BG_TTemplate[] templates = new BG_TTemplate[predicateEditorTemplates.size()];
		predicateEditorTemplates.toArray(templates);

		// Existing blocks are updated here; blocks created later read mPredicateEditorTemplates in
		// their constructor.
		for (ConditionalBlock block : mConditionalBlocks)
		{
			block.getPredicateEditor().setTemplates(templates);
		}

		// Only the first call adds the default block, and not at all if setDefinition has already
		// marked the panel initialized.
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}
	}


	public void setSmartNameEditor(SN_ISmartNameEditor smartNameEditor)
	{
		// Stored before the blocks are updated because the ConditionalBlock constructor and
		// ConditionalBlock.setSmartNameEditor build their rule renderer from this field, not from
		// their argument.
		mSmartNameEditor = smartNameEditor;

		for (ConditionalBlock block : mConditionalBlocks)
		{
			block.setSmartNameEditor(smartNameEditor);
		}

		mElseBlock.setSmartNameEditor(smartNameEditor);
	}


	public void setDefinition(java.util.Map<String, Object> inDefinition)
	{
		// Kept as given and written back by getDefinition; a value of another type fails the cast
		// with ClassCastException.
		mFormattingOptions = (Hashtable<String, Object>) inDefinition.get("FormattingOptions");

		// Expected layout: every entry but the last holds "result" and "predicate"; the last holds
		// only the else "result".
		Vector<Hashtable<String, Object>> definition = (Vector<Hashtable<String, Object>>) inDefinition.get("Definition");

		// Without a "Definition" entry the blocks, templates and initialized flag are left as they
		// were.
		if (definition != null)
		{
			Set<String> inTemplateAttributes = new HashSet<String>();
			for (int i = 0; i < mTemplateModel.GetSmartNames().size(); ++i)
			{
				inTemplateAttributes.add(mTemplateModel.GetSmartNames().get(i).getModelString());
			}

			Set<String> inDefinitionAttributes = new HashSet<String>();
			// Attributes are collected after the same delimiter conversion the blocks receive
			// below, so the strings compared against the template match what the editors will
			// hold.
			for (Hashtable<String, Object> block : definition.subList(0, definition.size() - 1))
			{
				inDefinitionAttributes.addAll(getAttributes(convertPredicate((BG_IPredicate) block.get("predicate"))));
			}

			Vector<String> otherAttributes = null;

			for (String attribute : inDefinitionAttributes)
			{
				if (!inTemplateAttributes.contains(attribute))
				{
					if (otherAttributes == null)
					{
						otherAttributes = new Vector<String>();
					}
					otherAttributes.add(attribute);
				}
			}

			// Same template building as in setTemplate, except that the extra attributes come from
			// the incoming definition rather than from the blocks about to be discarded.
			ArrayList<BG_TTemplate> predicateEditorTemplates = new ArrayList<BG_TTemplate>(mTemplateModel.GetSmartNames().size());

			for (SmartName smartName : (Vector<SmartName>) (Vector) mTemplateModel.GetSmartNames())
			{
				predicateEditorTemplates.add(new BG_TTemplate(smartName.getModelString(), smartName.getLoc(), smartName.getDescription(), BG_TSmartNameRule.class));
			}

			if (otherAttributes != null)
			{
				for (String attribute : otherAttributes)
				{
					predicateEditorTemplates.add(new BG_TTemplate(attribute, attribute, "", BG_TSmartNameRule.class));
				}
			}

			mPredicateEditorTemplates = predicateEditorTemplates;

			// All current blocks are replaced by ones built from the definition.
			mConditionalBlocks.clear();

			// A single entry means there is only an else result and no condition blocks.
			if (definition.size() > 1)
			{
				for (Hashtable<String, Object> block : definition.subList(0, definition.size() - 1))
				{
					// Built after mPredicateEditorTemplates has been replaced, so its editor gets
					// the new templates.
					ConditionalBlock conditionalBlock = new ConditionalBlock();
					conditionalBlock.setResult((String) block.get("result"));
					// setPredicate casts to BG_TCompoundPredicate, so each stored predicate must
					// be a compound one.
					conditionalBlock.setPredicate(convertPredicate((BG_IPredicate) block.get("predicate")));

					installListeners(conditionalBlock);

					mConditionalBlocks.add(conditionalBlock);
				}
			}

			if (definition.size() > 0)
			{
				Hashtable<String, Object> defaultResult = definition.get(definition.size() - 1);
				mElseBlock.setResult((String) defaultResult.get("result"));
			}

			String[] usedAttributes = new String[inDefinitionAttributes.size()];
			inDefinitionAttributes.toArray(usedAttributes);

			// Pushes the used attributes to every new editor with the synchronizing flag set, so
			// no editor echoes them back.
			mUsedAttributesChangeHandler.setUsedAttributes(usedAttributes);

			updateLayout();

			// Set here too so a later setTemplate does not append a default block to the loaded
			// ones.
			mInitialized = true;
		}
	}


	public Hashtable<String, Object> getDefinition(boolean inSessionIsStencil)
	{
		// Fixed "Type", "Method", "Host" and "Server" strings, plus the blocks and dependencies
		// computed from the current editors.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();

		ret.put("Type", "Name");
		ret.put("Method", "Conditional");

		ret.put("Host", "<masterserver/>");
		ret.put("Server", "ElemServer");

		ret.put("Definition", getConditional());
		ret.put("Dependencies", getDependencies());

		// FormattingOptions appears only if setDefinition loaded one.
		if (mFormattingOptions != null)
		{
			ret.put("FormattingOptions", mFormattingOptions);
		}

		return ret;
	}


	// -- Private methods


	private void initialize()
	{
		// Fallback attribute for the starting block; AddBlockHandler uses the same literal when it
		// finds no attribute to copy.
		String defaultAttribute = "<< file/>>";

		ConditionalBlock block = new ConditionalBlock();
		// The editor holds an AND compound with one comparison using the default smart-name rule;
		// the operator combo keeps its first entry.
		block.getPredicateEditor().setPredicate(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { new BG_TComparisonPredicate(defaultAttribute, BG_IRule.createDefaultRule(BG_TSmartNameRule.class)) }));
		mConditionalBlocks.add(block);

		updateLayout();

		installListeners(block);
	}


	private void setSelected(ConditionalBlock selectedBlock)
	{
		// Passing null deselects every block; each block calls updateActions only if its own state
		// changes.
		for (ConditionalBlock block : mConditionalBlocks)
		{
			block.setSelected(block == selectedBlock);
		}
	}


	/**
	 * Returns the index of the first selected block, or -1 when none is.
	 */
	private int getSelectedBlock()
	{
		for (int i = 0; i < mConditionalBlocks.size(); ++i)
		{
			if (mConditionalBlocks.get(i).isSelected())
			{
				return i;
			}
		}

		return -1;
	}


	private void ensureBlockIsVisible(ConditionalBlock block)
	{
		// The rectangle is stretched 10 pixels upward, the size of the container inset and of each
		// block's bottom gap, so the space above the block also scrolls into view while its bottom
		// edge stays put.
		Rectangle blockBounds = block.getBounds();
		blockBounds.height += 10;
		blockBounds.y -= 10;

		mBlocksContainer.scrollRectToVisible(blockBounds);
	}


	private void updateLayout()
	{
		// During a drag the real blocks leave the container and a single ghost panel paints them,
		// with a gap for the dragged one, at the current insertion index.
		if (mDraggedBlock != null)
		{
			mBlocksContainer.removeAll();
			mBlocksContainer.setLayout(new BorderLayout());
			mBlocksContainer.add(new GhostBlocksContainer(), BorderLayout.CENTER);
			mBlocksContainer.repaint();
		}
		else
		{
			// Normal layout: condition blocks top to bottom in list order, then the else block.
			mBlocksContainer.removeAll();
			mBlocksContainer.setLayout(new BoxLayout(mBlocksContainer, BoxLayout.PAGE_AXIS));

			for (ConditionalBlock conditionalBlock : mConditionalBlocks)
			{
				mBlocksContainer.add(conditionalBlock);
			}

			mBlocksContainer.add(mElseBlock);
		}

		// Revalidation lays the new children out, so block bounds are current when
		// ensureBlockIsVisible runs straight after.
		validate();
	}


	private void updateActions()
	{
		int selectedBlock = getSelectedBlock();

		if (selectedBlock == -1)
		{
			mDuplicateBlockAction.setEnabled(false);
			mMoveBlockUpAction.setEnabled(false);
			mMoveBlockDownAction.setEnabled(false);
			mButtonsPanel.getRemoveButton().setEnabled(false);
		}
		else
		{
			mDuplicateBlockAction.setEnabled(true);
			// Moving up needs a predecessor and moving down needs a following condition block; the
			// else block is not counted.
			mMoveBlockUpAction.setEnabled(selectedBlock > 0);
			mMoveBlockDownAction.setEnabled(selectedBlock < mConditionalBlocks.size() - 1);
			mButtonsPanel.getRemoveButton().setEnabled(true);
		}
	}


	/**
	 * Called for each block that enters mConditionalBlocks; content presses select, title bar
	 * presses select and open the popup, title bar drags start a move.
	 */
	private void installListeners(ConditionalBlock block)
	{
		block.getContent().addMouseListener(mBlockContentClickedHandler);
		block.getTitleBar().addMouseListener(mTitleBarClickedHandler);
		block.getTitleBar().addMouseMotionListener(mDragStartHandler);
		block.getPredicateEditor().addPropertyChangeListener("favorites", mFavoritesChangeHandler);
		block.getPredicateEditor().addPropertyChangeListener("usedAttributes", mUsedAttributesChangeHandler);
		block.addPropertyChangeListener(mPropertyChangeHandler);
		block.getRemoveButton().addActionListener(mRemoveBlockHandler);
	}


	/**
	 * Mirrors installListeners and must remove the same shared handler instances.
	 */
	private void uninstallListeners(ConditionalBlock block)
	{
		block.getContent().removeMouseListener(mBlockContentClickedHandler);
		block.getTitleBar().removeMouseListener(mTitleBarClickedHandler);
		block.getTitleBar().removeMouseMotionListener(mDragStartHandler);
		block.getPredicateEditor().removePropertyChangeListener("favorites", mFavoritesChangeHandler);
		block.getPredicateEditor().removePropertyChangeListener("usedAttributes", mUsedAttributesChangeHandler);
		block.removePropertyChangeListener(mPropertyChangeHandler);
		block.getRemoveButton().removeActionListener(mRemoveBlockHandler);
	}


	/**
	 * Union of the attributes named in every block's predicate; the else block has no predicate.
	 */
	private Set<String> getAttributes()
	{
		Set<String> attributes = new HashSet<String>();

		for (ConditionalBlock conditionalBlock : mConditionalBlocks)
		{
			attributes.addAll(getAttributes(conditionalBlock.getPredicate()));
		}

		return attributes;
	}


	/**
	 * Collected through a set, so duplicates disappear and the order of the returned vector is
	 * unspecified; the else result is included.
	 */
	private Vector<String> getDependencies()
	{
		Set<String> dependencies = new HashSet<String>();

		for (ConditionalBlock conditionalBlock : mConditionalBlocks)
		{
			dependencies.addAll(getDependencies(conditionalBlock.getResult()));
			dependencies.addAll(getDependencies(conditionalBlock.getPredicate()));
		}

		if (mElseBlock != null)
		{
			dependencies.addAll(getDependencies(mElseBlock.getResult()));
		}

		return new Vector<String>(dependencies);
	}


	private Object getConditional()
	{
		// One table per block with "result" and "predicate", then a table holding only the else
		// result, the layout setDefinition reads back.
		Vector<Hashtable<String, Object>> definition = new Vector<Hashtable<String, Object>>();

		for (ConditionalBlock conditionalBlock : mConditionalBlocks)
		{
			Hashtable<String, Object> block = new Hashtable<String, Object>(3);
			block.put("result", conditionalBlock.getResult());
			block.put("predicate", conditionalBlock.getPredicate());
			definition.add(block);
		}

		if (mElseBlock != null)
		{
			Hashtable<String, Object> defaultResult = new Hashtable<String, Object>(3);
			defaultResult.put("result", mElseBlock.getResult());
			definition.add(defaultResult);
		}

		return definition;
	}


	/**
	 * Heights in ghost-layout order: the non-dragged blocks in list order, the dragged block's
	 * height placed at mInsertionIndex, and the else block last. With blocks A 100, B 80, C 60,
	 * dragging A with insertion index 2, the result is [80, 60, 100, else height].
	 */
	private ArrayList<Integer> getComponentHeights()
	{
		ArrayList<Integer> componentHeights = new ArrayList<Integer>();

		for (ConditionalBlock conditionalBlock : mConditionalBlocks)
		{
			if (componentHeights.size() == mInsertionIndex)
			{
				componentHeights.add(Integer.valueOf(mDraggedBlock.getHeight()));
			}

			if (conditionalBlock != mDraggedBlock)
			{
				componentHeights.add(Integer.valueOf(conditionalBlock.getHeight()));
			}
		}

		if (componentHeights.size() == mInsertionIndex)
		{
			componentHeights.add(Integer.valueOf(mDraggedBlock.getHeight()));
		}

		componentHeights.add(Integer.valueOf(mElseBlock.getHeight()));

		return componentHeights;
	}


	private int getInsertionIndex(Point location)
	{
		// Works on a copy of the heights list in which the dragged slot is moved by swapping
		// entries, so neighbours shift as they would on screen.
		ArrayList<Integer> componentHeights = getComponentHeights();

		int insertionIndex = mInsertionIndex;
		boolean moved = true;

		// Moves the slot one place at a time until the pointer lies between both thresholds, so a
		// fast drag can jump several places in one call.
		while (moved)
		{
			moved = false;

			// Moving up needs the pointer to be above a point 40 pixels below the top of the
			// element before the slot; with no element before it the threshold stays 0 and no move
			// happens.
			int previousIndex = insertionIndex - 1;
			int insertionPoint = 0;

			if (previousIndex >= 0)
			{
				for (int index = 0; index < previousIndex; ++index)
				{
					insertionPoint += componentHeights.get(index);
				}
				insertionPoint += 40;
			}

			// Example: heights [80, 60, 100, 50], index 2, y 30: the threshold is 80 + 40 = 120,
			// so the slot moves to 1; next the threshold is 40, so it moves to 0; the downward
			// threshold then becomes 100 + 80 - 40 = 140, so it stays at 0.
			if (location.y < insertionPoint)
			{
				if (insertionIndex > 0)
				{
					int elementHeight = componentHeights.get(insertionIndex);
					componentHeights.set(insertionIndex, componentHeights.get(insertionIndex - 1));
					componentHeights.set(insertionIndex - 1, elementHeight);
					insertionIndex--;
					moved = true;
				}
			}
			else
			{
				// Moving down needs the pointer below a point 40 pixels above the bottom of the
				// element after the slot.
				int nextIndex = insertionIndex + 1;
				insertionPoint = 0;

				if (nextIndex < componentHeights.size())
				{
					for (int i = 0; i < nextIndex; ++i)
					{
						insertionPoint += componentHeights.get(i);
					}
					insertionPoint += componentHeights.get(nextIndex) - 40;
				}
				else
				{
					for (int i = 0; i < componentHeights.size(); ++i)
					{
						insertionPoint += componentHeights.get(i);
					}
				}

				// The slot may not pass the last entry, the else block, so it never moves below
				// the last condition block.
				if (location.y > insertionPoint && (insertionIndex < componentHeights.size() - 2))
				{
					int elementHeight = componentHeights.get(insertionIndex);
					componentHeights.set(insertionIndex, componentHeights.get(insertionIndex + 1));
					componentHeights.set(insertionIndex + 1, elementHeight);
					insertionIndex++;
					moved = true;
				}
			}
		}

		return insertionIndex;
	}


	// -- Utility methods

	/**
	 * Get all attributes.
	 * 
	 * @param predicate Predicate
	 * @return Vector of attributes
	 */
	private static Vector<String> getAttributes(BG_IPredicate predicate)
	{
		// Walks compound predicates recursively and collects comparison attributes in tree order,
		// keeping duplicates; null or other predicate types yield an empty vector.
		Vector<String> ret = new Vector<String>();

		if (predicate instanceof BG_TCompoundPredicate)
		{
			for (BG_IPredicate childConditionPredicate : ((BG_TCompoundPredicate) predicate).getPredicates())
			{
				ret.addAll(getAttributes(childConditionPredicate));
			}

			return ret;
		}
		else if (predicate instanceof BG_TComparisonPredicate)
		{
			ret.add(((BG_TComparisonPredicate) predicate).getAttribute());
			return ret;
		}

		return ret;
	}


	/**
	 * Get dependencies from a string.
	 * 
	 * @param inString String for which to get the dependencies
	 * @return dependencies
	 */
	private static Vector<String> getDependencies(String inString)
	{
		// A null result is replaced by an empty vector so callers can pass it to addAll directly.
		Vector<String> ret = T_TName.GetDependencies(inString);

		if (ret == null)
		{
			ret = new Vector<String>();
		}

		return ret;
	}


	/**
	 * Get dependencies from a predicate.
	 * 
	 * @param predicate Predicate
	 * @return Vector of dependencies
	 */
	private static Vector<String> getDependencies(BG_IPredicate predicate)
	{
		// Compound predicates are walked recursively; any other type, including null, contributes
		// nothing.
		Vector<String> dependencies = new Vector<String>();

		if (predicate instanceof BG_TCompoundPredicate)
		{
			for (BG_IPredicate childConditionPredicate : ((BG_TCompoundPredicate) predicate).getPredicates())
			{
				dependencies.addAll(getDependencies(childConditionPredicate));
			}
		}
		else if (predicate instanceof BG_TComparisonPredicate)
		{
			// Get dependencies of the rule's operand strings
			BG_TSmartNameRule unknown = (BG_TSmartNameRule) ((BG_TComparisonPredicate) predicate).getRule();

			// The rule must be a BG_TSmartNameRule or the cast fails; single-operand operators
			// contribute their first string, BETWEEN both strings, EMPTY none.
			switch (unknown.getOperator())
			{
				case CONTAINS:
				case BEGINS_WITH:
				case ENDS_WITH:
				case IS:
				case EQUALS:
				case LESS_THAN:
				case GREATER_THAN:
				{
					dependencies.addAll(getDependencies(unknown.getString1()));
					break;
				}
				case BETWEEN:
				{
					dependencies.addAll(getDependencies(unknown.getString1()));
					dependencies.addAll(getDependencies(unknown.getString2()));
					break;
				}
				case EMPTY:
				{
					break;
				}
				default:
					throw new IllegalStateException("We did not expect other operators");
			}

			// Get attribute dependencies
			dependencies.addAll(getDependencies((((BG_TComparisonPredicate) predicate).getAttribute())));
		}
		return dependencies;
	}


	/**
	 * Get a copy of the given predicate with all attribute model strings converted to alternate delimiters.
	 * 
	 * @param predicate The predicate to convert
	 * @return the predicate itself if nothing changed, a converted copy otherwise, or null for unsupported predicates.
	 */
	private static BG_IPredicate convertPredicate(BG_IPredicate predicate)
	{
		// Rebuilds only the branches that changed: an unchanged tree comes back as the same
		// instance; a null or unsupported child counts as changed and is dropped from the rebuilt
		// list.
		if (predicate instanceof BG_TCompoundPredicate)
		{
			BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate) predicate;
			boolean converted = false;
			ArrayList<BG_IPredicate> list = new ArrayList<BG_IPredicate>(compoundPredicate.getPredicates().length);

			for (BG_IPredicate childPredicate : compoundPredicate.getPredicates())
			{
				BG_IPredicate convertedChildPredicate = convertPredicate(childPredicate);
				if (childPredicate != convertedChildPredicate)
				{
					converted = true;
				}
				if (convertedChildPredicate != null)
				{
					list.add(convertedChildPredicate);
				}
			}

			if (!converted)
			{
				// Unchanged
				return predicate;
			}

			BG_IPredicate[] children = new BG_IPredicate[list.size()];
			list.toArray(children);

			return compoundPredicate.withPredicates(children);
		}
		else if (predicate instanceof BG_TComparisonPredicate)
		{
			BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate) predicate;
			String modelString = comparisonPredicate.getAttribute();
			String converted = T_TName.Convert2AlternateDelimiters(modelString);

			// Compared by reference, so an equal but distinct string from the conversion still
			// counts as a change and yields a copy through withAttribute.
			if (modelString == converted)
			{
				// Unchanged
				return predicate;
			}

			return comparisonPredicate.withAttribute(converted);
		}

		return null;
	}

	// -- Inner classes


	private class ConditionalBlock
		extends JPanel
	{
		/**
		 * mContent is the bordered visual block; the outer panel only adds the 10-pixel gap
		 * beneath it.
		 */
		private JComponent						mContent;
		private JComponent						mTitleBar;
		private JButton							mRemoveButton;
		private BG_TComboBox					mOperatorCombobox;
		private BG_TPredicateEditor				mPredicateEditor;
		private SN_TTextField					mReturnValue;

		/**
		 * Selection state, changed only through setSelected so the border and the action states
		 * stay in step.
		 */
		private boolean							mSelected = false;


		public ConditionalBlock()
		{
			setOpaque(false);

			JLabel ifLabel = new JLabel(Loc.translate("smartnames.sentence.IF"));
			ifLabel.putClientProperty("JComponent.sizeVariant", "small");

			JLabel ofTheFollowingAreTrueLabel = new JLabel(Loc.translate("smartnames.sentence.OF_THE_FOLLOWIN_ARE_TRUE"));
			ofTheFollowingAreTrueLabel.putClientProperty("JComponent.sizeVariant", "small");

			// Items must stay in BG_TCompoundPredicate.Operator ordinal order: getPredicate
			// indexes Operator.values() by the selected index and setPredicate selects by ordinal.
			mOperatorCombobox = new BG_TComboBox(new String[] {
				Loc.translate("predicate.logicaloperator.ALL"),
				Loc.translate("predicate.logicaloperator.ANY"),
				Loc.translate("predicate.logicaloperator.NONE")
			});

			mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
			mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");

			JPanel ifRow = new JPanel();
			{
				ifRow.setOpaque(false);
				ifRow.setLayout(new BoxLayout(ifRow, BoxLayout.LINE_AXIS));
				ifRow.add(ifLabel);

				// Off Mac OS X, 3-pixel struts separate the labels from the combo box.
				if (!BG_TSystem.MAC_OS_X)
				{
					ifRow.add(Box.createHorizontalStrut(3));
				}

				ifRow.add(mOperatorCombobox);

				if (!BG_TSystem.MAC_OS_X)
				{
					ifRow.add(Box.createHorizontalStrut(3));
				}

				ifRow.add(ofTheFollowingAreTrueLabel);
			}

			if (BG_TSystem.MAC_OS_X)
			{
				mRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("remove-in-grey-circle"));
			}
			else
			{
				mRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("searchfield_cancel"));
			}
			mRemoveButton.setUI(new BG_TIconButtonUI());

			mTitleBar = new JPanel();
			mTitleBar.setOpaque(false);
			mTitleBar.setBackground(new Color(210, 210, 210));
			// HeaderBorder has zero insets and paints the title bar background; the empty border
			// inside it supplies the padding, narrower on Mac OS X.
			mTitleBar.setBorder(new CompoundBorder(new HeaderBorder(), new EmptyBorder(BG_TSystem.MAC_OS_X ? 0 : 2, 9, BG_TSystem.MAC_OS_X ? 0 : 2, BG_TSystem.MAC_OS_X ? 9 : 5)));
			mTitleBar.setLayout(new BorderLayout());
			mTitleBar.add(ifRow, BorderLayout.WEST);
			mTitleBar.add(mRemoveButton, BorderLayout.EAST);

			// Copied at construction; later template changes reach this block only through the
			// loop in setTemplate.
			BG_TTemplate[] templates = new BG_TTemplate[mPredicateEditorTemplates.size()];
			mPredicateEditorTemplates.toArray(templates);

			mPredicateEditor = new BG_TPredicateEditor();
			mPredicateEditor.putClientProperty("liveUpdating", Boolean.FALSE);
			// Uses the outer editor field as it is now, which may still be null until
			// setSmartNameEditor is called.
			mPredicateEditor.setRenderer(BG_TSmartNameRule.class, new BG_TSmartNameRuleRenderer(mTemplateModel, mSmartNameEditor));
			// Favourites are shown but not editable here; the editor's favourites and used
			// attributes come from the panel's last known lists.
			mPredicateEditor.setAllowEmpty(false);
			mPredicateEditor.setTemplates(templates);
			mPredicateEditor.setFavorites(mFavoriteAttributes);
			mPredicateEditor.setFavoritesEditable(false);
			mPredicateEditor.setUsedAttributes(mUsedAttributes);

			if (!BG_TSystem.MAC_OS_X)
			{
				if (BG_TTheme.WINDOWS_7)
				{
					mPredicateEditor.setOpaque(true);
					mPredicateEditor.setBackground(new Color(252, 252, 252));
					mPredicateEditor.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(214, 229, 245)), new EmptyBorder(2, 0, 2, 0)));
				}
				else
				{
					mPredicateEditor.setOpaque(true);
					mPredicateEditor.setBackground(UIManager.getColor("Panel.background"));
					mPredicateEditor.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(173, 173, 173)), new EmptyBorder(2, 0, 2, 0)));
				}
			}

			JLabel returnLabel = new JLabel(Loc.translate("smartnames.label.RETURN"));
			returnLabel.putClientProperty("JComponent.sizeVariant", "small");
			mReturnValue = new SN_TTextField(mTemplateModel);
			mReturnValue.putClientProperty("JComponent.sizeVariant", "small");

			JPanel resultRow = new JPanel();
			{
				resultRow.setOpaque(false);
				// ShadowBorder reserves 4 pixels at the top of the result row for its separator
				// and shadow.
				resultRow.setBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(0, 9, BG_TSystem.MAC_OS_X ? 0 : 2, 7)));
				resultRow.setLayout(new BoxLayout(resultRow, BoxLayout.LINE_AXIS));
				resultRow.add(returnLabel);
				resultRow.add(Box.createHorizontalStrut(3));
				resultRow.add(mReturnValue.GetScrollPane());
			}

			mContent = new JPanel();
			mContent.setOpaque(false);
			mContent.setLayout(new BorderLayout());
			mContent.add(mTitleBar, BorderLayout.NORTH);
			mContent.add(mPredicateEditor, BorderLayout.CENTER);
			mContent.add(resultRow, BorderLayout.SOUTH);
			// Starts unselected; setSelected swaps in a new BlockBorder when the state flips.
			mContent.setBorder(new BlockBorder(false));

			// The 10-pixel bottom gap is part of the block's height, so getComponentHeights and
			// the ghost painting include it.
			setBorder(new EmptyBorder(0, 0, 10, 0));
			setLayout(new BorderLayout());
			add(mContent, BorderLayout.CENTER);

			// These rebroadcast edits as "predicate" and "result" changes on the block, which the
			// outer PropertyChangeHandler turns into a panel "definition" change.
			mReturnValue.AddChangeListener(new ResultChangeHandler());
			mOperatorCombobox.addActionListener(new OperatorChangeHandler());
			mPredicateEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		}


		public void setSmartNameEditor(SN_ISmartNameEditor smartNameEditor)
		{
			// Reads the outer mSmartNameEditor, which the outer setSmartNameEditor assigns before
			// calling here, so it matches the argument.
			mPredicateEditor.setRenderer(BG_TSmartNameRule.class, new BG_TSmartNameRuleRenderer(mTemplateModel, mSmartNameEditor));

			mReturnValue.setSmartNameEditor(smartNameEditor);
		}


		public String getResult()
		{
			return mReturnValue.getModelString();
		}


		public void setResult(String inResult)
		{
			mReturnValue.setText(inResult);
		}


		public JComponent getContent()
		{
			return mContent;
		}


		public BG_IPredicate getPredicate()
		{
			// The editor holds the children under AND; the logical operator actually applied comes
			// from the combo box. Null when the editor has no predicate.
			BG_TCompoundPredicate predicate = (BG_TCompoundPredicate) mPredicateEditor.getPredicate();

			if (predicate != null)
			{
				predicate = predicate.withOperator(BG_TCompoundPredicate.Operator.values()[mOperatorCombobox.getSelectedIndex()]);
			}

			return predicate;
		}


		public void setPredicate(BG_IPredicate predicate)
		{
			// Splits the compound: its operator goes to the combo box and the editor gets the same
			// children under AND. A non-compound predicate fails the cast and null fails on
			// getOperator.
			BG_TCompoundPredicate ts = (BG_TCompoundPredicate) predicate;

			BG_TCompoundPredicate.Operator operator = ts.getOperator();
			BG_TCompoundPredicate children = ts.withOperator(BG_TCompoundPredicate.Operator.AND);

			mOperatorCombobox.setSelectedIndex(operator.ordinal());
			mPredicateEditor.setPredicate(children);
		}


		public JComponent getTitleBar()
		{
			return mTitleBar;
		}


		public JButton getRemoveButton()
		{
			return mRemoveButton;
		}


		public BG_TPredicateEditor getPredicateEditor()
		{
			return mPredicateEditor;
		}


		public void setSelected(boolean selected)
		{
			// Returns early when unchanged, so the border is rebuilt and updateActions runs only
			// on a real change.
			if (mSelected == selected)
			{
				return;
			}

			mSelected = selected;
			getContent().setBorder(new BlockBorder(mSelected));
			updateActions();
		}


		public boolean isSelected()
		{
			return mSelected;
		}


		// -- Inner classes


		private class OperatorChangeHandler
			implements ActionListener
		{
			public void actionPerformed(ActionEvent inEvent)
			{
				firePropertyChange("predicate", null, getPredicate());
			}
		}


		private class PredicateChangeHandler
			implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent inEvent)
			{
				firePropertyChange("predicate", null, getPredicate());
			}
		}


		private class ResultChangeHandler
			implements SN_ITextFieldListener
		{
			/**
			 * Last reported result; it starts null, so the first change reports null as the old
			 * value.
			 */
			private String mValue;


			public void Change()
			{
				String ov = mValue;
				mValue = getResult();
				firePropertyChange("result", ov, mValue);
			}
		}
	}


	private class ElseBlock
		extends JPanel
	{
		/**
		 * The else block has no predicate editor, title bar listeners or remove button; only the
		 * outer constructor attaches PropertyChangeHandler to it.
		 */
		private SN_TTextField	mReturnValue;


		public ElseBlock()
		{
			setOpaque(false);

			JLabel ifNoneOfTheAboveMatchLabel = new JLabel(Loc.translate("smartnames.sentence.IF_NONE_OF_THE_ABOVE_MATCH"));
			ifNoneOfTheAboveMatchLabel.putClientProperty("JComponent.sizeVariant", "small");

			JComponent titleBar = new JPanel();
			{
				titleBar.setOpaque(false);
				titleBar.setBorder(new CompoundBorder(new HeaderBorder(), new EmptyBorder(3, 9, 3, 0)));
				titleBar.setLayout(new BorderLayout());
				titleBar.add(ifNoneOfTheAboveMatchLabel, BorderLayout.WEST);
			}

			JLabel returnLabel = new JLabel(Loc.translate("smartnames.label.RETURN"));
			returnLabel.putClientProperty("JComponent.sizeVariant", "small");
			mReturnValue = new SN_TTextField(mTemplateModel);
			mReturnValue.putClientProperty("JComponent.sizeVariant", "small");

			JPanel resultRow = new JPanel();
			{
				resultRow.setOpaque(false);
				resultRow.setBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(0, 9, BG_TSystem.MAC_OS_X ? 0 : 2, 7)));
				resultRow.setLayout(new BoxLayout(resultRow, BoxLayout.LINE_AXIS));
				resultRow.add(returnLabel);
				resultRow.add(Box.createHorizontalStrut(3));
				resultRow.add(mReturnValue.GetScrollPane());
			}

			// Uses an unselected BlockBorder that is never replaced, since the else block cannot
			// be selected.
			setBorder(new CompoundBorder(new EmptyBorder(0, 0, 10, 0), new BlockBorder(false)));
			setLayout(new BorderLayout());
			add(titleBar, BorderLayout.NORTH);
			add(resultRow, BorderLayout.SOUTH);

			// Result edits fire "result" on the else block, which the panel relays as
			// "definition".
			mReturnValue.AddChangeListener(new ResultChangeHandler());
		}


		public void setSmartNameEditor(SN_ISmartNameEditor smartNameEditor)
		{
			mReturnValue.setSmartNameEditor(smartNameEditor);
		}


		public String getResult()
		{
			return mReturnValue.getModelString();
		}


		public void setResult(String inResult)
		{
			mReturnValue.setText(inResult);
		}

		// -- Inner classes


		private class ResultChangeHandler
			implements SN_ITextFieldListener
		{
			private String mValue;


			public void Change()
			{
				String ov = mValue;
				mValue = getResult();
				firePropertyChange("result", ov, mValue);
			}
		}
	}


	private class RemoveSelectedBlockHandler
		implements ActionListener
	{
		public RemoveSelectedBlockHandler()
		{}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent inEvent)
		{
			// Removing through the iterator avoids a ConcurrentModificationException while several
			// selected blocks are dropped in one pass.
			for (Iterator<ConditionalBlock> iterator = mConditionalBlocks.iterator(); iterator.hasNext();)
			{
				ConditionalBlock block = iterator.next();

				if (block.isSelected())
				{
					uninstallListeners(block);
					iterator.remove();
				}
			}

			// Rebuilds the layout so removed blocks leave the container before listeners of the
			// panel are told.
			updateLayout();

			firePropertyChange("definition", null, getDefinition());
		}
	}


	private class RemoveBlockHandler
		implements ActionListener
	{
		public RemoveBlockHandler()
		{}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent inEvent)
		{
			// Finds the block whose own remove button fired and stops after it.
			for (Iterator<ConditionalBlock> iterator = mConditionalBlocks.iterator(); iterator.hasNext();)
			{
				ConditionalBlock block = iterator.next();

				if (inEvent.getSource() == block.getRemoveButton())
				{
					uninstallListeners(block);
					iterator.remove();
					break;
				}
			}

			updateLayout();

			firePropertyChange("definition", null, getDefinition());
		}
	}


	private class AddBlockHandler
		implements ActionListener
	{
		public AddBlockHandler()
		{}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent inEvent)
		{
			String defaultAttribute = "<< file/>>";

			// The new block copies the first attribute of the last block's predicate; with no
			// blocks, or none in that predicate, the default literal is used.
			if (!mConditionalBlocks.isEmpty())
			{
				int index = mConditionalBlocks.size() - 1;
				Vector<String> attributes = getAttributes(mConditionalBlocks.get(index).getPredicate());

				if (!attributes.isEmpty())
				{
					defaultAttribute = attributes.get(0);
				}
			}

			ConditionalBlock block = new ConditionalBlock();
			block.getPredicateEditor().setPredicate(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { new BG_TComparisonPredicate(defaultAttribute, BG_IRule.createDefaultRule(BG_TSmartNameRule.class)) }));

			mConditionalBlocks.add(block);

			// Selected before layout; listeners are installed next, and scrolling comes last
			// because it needs the bounds computed by updateLayout.
			setSelected(block);

			updateLayout();

			installListeners(block);

			ensureBlockIsVisible(block);
		}
	}


	private class BlockContentClickedHandler
		extends MouseAdapter
	{
		public BlockContentClickedHandler()
		{}


		@Override
		public void mousePressed(MouseEvent inEvent)
		{
			ConditionalBlock conditionalBlock = null;

			// Finds the block whose content panel was pressed; presses already on the selected
			// block change nothing.
			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (block.getContent() == inEvent.getSource())
				{
					conditionalBlock = block;
					break;
				}
			}

			if ((conditionalBlock == null) || conditionalBlock.isSelected())
			{
				return;
			}

			setSelected(conditionalBlock);

			ensureBlockIsVisible(conditionalBlock);
		}
	}


	private class ViewportClickedHandler
		extends MouseAdapter
	{
		public ViewportClickedHandler()
		{}


		@SuppressWarnings("synthetic-access")
		@Override
		public void mousePressed(MouseEvent inEvent)
		{
			// A null argument clears every block's selection.
			setSelected(null);
		}
	}


	private class TitleBarClickedHandler
		extends MouseAdapter
	{
		public TitleBarClickedHandler()
		{}


		@Override
		public void mousePressed(MouseEvent inEvent)
		{
			ConditionalBlock conditionalBlock = null;

			// Locates the block owning the pressed title bar and selects it before a drag or popup
			// can act on the selected block.
			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (block.getTitleBar() == inEvent.getSource())
				{
					conditionalBlock = block;
					break;
				}
			}

			if (!conditionalBlock.isSelected())
			{
				setSelected(conditionalBlock);
				ensureBlockIsVisible(conditionalBlock);
			}

			// Checked on both press and release because platforms differ on which event is the
			// popup trigger.
			showPopup(inEvent);
		}


		@Override
		public void mouseReleased(MouseEvent inEvent)
		{
			showPopup(inEvent);
		}


		private void showPopup(MouseEvent inEvent)
		{
			if (inEvent.isPopupTrigger())
			{
				JPopupMenu menu = new JPopupMenu();
				// The shared actions reflect the selection made just before, so move up and move
				// down are already enabled or disabled correctly.
				menu.add(mDuplicateBlockAction);
				menu.addSeparator();
				menu.add(mMoveBlockUpAction);
				menu.add(mMoveBlockDownAction);
				menu.show((Component) inEvent.getSource(), inEvent.getPoint().x, inEvent.getPoint().y);
			}
		}
	}


	private class FavoritesChangeHandler
		implements PropertyChangeListener
	{
		/**
		 * True while other editors are being updated, so "favorites" events they fire in response
		 * are ignored instead of starting another round.
		 */
		private boolean mSynchronizingFavorites;


		public FavoritesChangeHandler()
		{}


		public void propertyChange(PropertyChangeEvent inEvent)
		{
			if ("favorites".equals(inEvent.getPropertyName()))
			{
				if (mSynchronizingFavorites)
				{
					return;
				}

				String[] favorites = (String[]) inEvent.getNewValue();

				mSynchronizingFavorites = true;

				try
				{
					for (ConditionalBlock block : mConditionalBlocks)
					{
						// The editor that reported the change already holds the new list.
						if (block.getPredicateEditor().equals(inEvent.getSource()))
						{
							continue;
						}

						block.getPredicateEditor().setFavorites(favorites);
					}
				}
				finally
				{
					mSynchronizingFavorites = false;
				}

				// Remembered so blocks created later start with the same favourites.
				mFavoriteAttributes = favorites;
			}
		}
	}


	private class UsedAttributesChangeHandler
		implements PropertyChangeListener
	{
		/**
		 * Same re-entry guard as for favourites, covering both editor events and
		 * setUsedAttributes.
		 */
		private boolean mSynchronizingUsedAttributes;


		public UsedAttributesChangeHandler()
		{}


		public void propertyChange(PropertyChangeEvent inEvent)
		{
			if ("usedAttributes".equals(inEvent.getPropertyName()))
			{
				if (mSynchronizingUsedAttributes)
				{
					return;
				}

				String[] usedAttributes = (String[]) inEvent.getNewValue();

				mSynchronizingUsedAttributes = true;

				try
				{
					for (ConditionalBlock block : mConditionalBlocks)
					{
						if (block.getPredicateEditor().equals(inEvent.getSource()))
						{
							continue;
						}

						block.getPredicateEditor().setUsedAttributes(usedAttributes);
					}
				}
				finally
				{
					mSynchronizingUsedAttributes = false;
				}

				mUsedAttributes = usedAttributes;
			}
		}


		/**
		 * Pushes a list to every editor, the source included, with the guard set; setDefinition
		 * uses this after building its blocks.
		 */
		public void setUsedAttributes(String[] usedAttributes)
		{
			mSynchronizingUsedAttributes = true;

			try
			{
				for (ConditionalBlock block : mConditionalBlocks)
				{
					block.getPredicateEditor().setUsedAttributes(usedAttributes);
				}
			}
			finally
			{
				mSynchronizingUsedAttributes = false;
			}

			mUsedAttributes = usedAttributes;
		}
	}


	private class ButtonsPanel
		extends JPanel
	{
		private JButton	mAddButton;
		private JButton	mRemoveButton;


		/**
		 * content is the scroll pane; on Mac OS X the buttons sit in a segmented bar and the whole
		 * panel gets a table border, elsewhere the scroll pane gets the standard scroll pane
		 * border.
		 */
		public ButtonsPanel(JComponent content)
		{
			JComponent buttons;

			if (BG_TSystem.MAC_OS_X)
			{
				mAddButton = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
				mAddButton.setUI(new BG_TSegmentedGradientButtonUI());

				mRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
				mRemoveButton.setUI(new BG_TSegmentedGradientButtonUI());

				BG_TSegmentedGradientBox bar = new BG_TSegmentedGradientBox();
				bar.add(mAddButton);
				bar.add(mRemoveButton);
				bar.add(BG_TSegmentedGradientBox.createHorizontalGlue());

				buttons = bar;
			}
			else
			{
				mAddButton = new JButton(Loc.translate("applications.caption.ADD"));
				mRemoveButton = new JButton(Loc.translate("applications.caption.REMOVE"));

				Box bar = Box.createHorizontalBox();
				bar.add(mAddButton);
				bar.add(Box.createHorizontalStrut(5));
				bar.add(mRemoveButton);
				bar.add(Box.createHorizontalGlue());

				buttons = bar;
			}

			setLayout(new BorderLayout(0, BG_TSystem.MAC_OS_X ? 0 : 3));
			add(content, BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);

			if (BG_TSystem.MAC_OS_X)
			{
				setBorder(BG_TBorderFactory.createTableBorder());
			}
			else
			{
				content.setBorder(UIManager.getBorder("ScrollPane.border"));
			}
		}


		public JButton getAddButton()
		{
			return mAddButton;
		}


		public JButton getRemoveButton()
		{
			return mRemoveButton;
		}
	}


	private class HeaderBorder
		implements Border
	{
		/**
		 * Cached gradient, rebuilt only when the painted height changes.
		 */
		private Paint		mGradientPaint;
		private int			mGradientHeight = -1;


		public HeaderBorder()
		{}


		public Insets getBorderInsets(Component c)
		{
			return new Insets(0, 0, 0, 0);
		}


		public boolean isBorderOpaque()
		{
			return false;
		}


		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Graphics2D g2d = (Graphics2D) g.create();

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if (BG_TSystem.MAC_OS_X)
			{
				if (BG_TSystem.QUARTZ_RENDERING)
				{
					g2d.translate(-0.5, -0.5);
				}

				// The cached paint is reused across title bars of equal height.
				if ((mGradientPaint == null) || (mGradientHeight != height))
				{
					if (BG_TSystem.MAC_OS_X)
					{
						Color color1 = new Color(232, 232, 232);
						Color color2 = new Color(207, 207, 207);

						mGradientPaint = new GradientPaint(0, 0, color1, 0, height, color2, true);
						mGradientHeight = height;
					}
				}

				g2d.setPaint(mGradientPaint);
				// The shape extends mArc pixels below the border area, so only its top corners are
				// rounded within the painted region.
				g2d.fillRoundRect(0, 0, width, height + mArc, mArc - 2, mArc - 2);
			}
			else if (BG_TTheme.WINDOWS_7)
			{
				g2d.setPaint(new GradientPaint(0, 0, new Color(248, 250, 253), 0, height, new Color(252, 252, 252)));
				g2d.fillRoundRect(0, 0, width, height + mArc, mArc - 2, mArc - 2);
			}
			else
			{
				g2d.setPaint(UIManager.getColor("Panel.background"));
				g2d.fillRoundRect(0, 0, width, height + mArc, mArc - 2, mArc - 2);
			}

			g2d.dispose();
		}
	}

	private class BlockBorder
		implements Border
	{
		/**
		 * Insets are 3 pixels on each side plus the 5-pixel shadow at the bottom, giving Insets(3,
		 * 3, 8, 3).
		 */
		private float	mInnerArc = mArc;
		private int		mSelectionWidth = 3;
		private int		mShadowRadius = 5;
		private int		mVerticalGap = 0;
		private boolean	mSelected = false;


		public BlockBorder(boolean selected)
		{
			mSelected = selected;
		}


		public Insets getBorderInsets(Component c)
		{
			return new Insets(mSelectionWidth, mSelectionWidth, mSelectionWidth + mShadowRadius + mVerticalGap, mSelectionWidth);
		}


		public boolean isBorderOpaque()
		{
			return false;
		}


		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Graphics2D g2d = (Graphics2D) g.create();

			if (BG_TSystem.QUARTZ_RENDERING)
			{
				g2d.translate(-0.5, -0.5);
			}

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if (BG_TSystem.MAC_OS_X)
			{
				// The Mac shadow stacks six round rectangles, each one pixel smaller per side,
				// with alpha 35 / (6 - i): 5, 7, 8, 11, 17, 35, so it darkens toward the block.
				Rectangle lr = new Rectangle(0, mShadowRadius - 2, width, height - mVerticalGap - mShadowRadius);

				for (int i = 0; i <= mShadowRadius; i++)
				{
					Color color = new Color(0, 0, 0, 35 / (mShadowRadius + 1 - i));

					g2d.setColor(color);
					g2d.fillRoundRect(lr.x, lr.y, lr.width, lr.height, mArc + mShadowRadius - i, mArc + mShadowRadius - i);

					lr.grow(-1, -1);
				}
			}

			// When selected, the selection colour fills the whole area above the shadow and shows
			// as a 3-pixel ring around the content painted on top.
			if (mSelected)
			{
				g2d.setColor(UIManager.getColor("Tree.selectionBackground"));
				g2d.fill(new RoundRectangle2D.Float(x, y, width, height - mVerticalGap - mShadowRadius, mInnerArc + mSelectionWidth, mInnerArc + mSelectionWidth));
			}
			else if (BG_TSystem.MAC_OS_X)
			{
				g2d.setColor(new Color(128, 128, 128));
				// Unselected outline: a fill starting one pixel outside the content area, which
				// leaves a 1-pixel ring once the content paints over it.
				g2d.fill(new RoundRectangle2D.Float(x + mSelectionWidth - 1, y + mSelectionWidth - 1, width - 2 * mSelectionWidth + 2, height - 2 * mSelectionWidth + 2 - mVerticalGap - mShadowRadius, mInnerArc + 1, mInnerArc + 1));
			}
			else if (BG_TTheme.WINDOWS_7)
			{
				g2d.setColor(new Color(125, 162, 206));
				g2d.fill(new RoundRectangle2D.Float(x + mSelectionWidth - 1, y + mSelectionWidth - 1, width - 2 * mSelectionWidth + 2, height - 2 * mSelectionWidth + 2 - mVerticalGap - mShadowRadius, mInnerArc + 1, mInnerArc + 1));
			}
			else
			{
				UIManager.getBorder("ScrollPane.border").paintBorder(c, g, x + mSelectionWidth - 2, y + mSelectionWidth - 2, width - 2 * mSelectionWidth + 4, height - 2 * mSelectionWidth + 4 - mVerticalGap - mShadowRadius);
			}

			g2d.dispose();
		}
	}


	private class ShadowBorder
		implements Border
	{
		/**
		 * A 1 by 4 pixel image whose alpha fades from 58 to 0; it is stretched across the row
		 * width when painted.
		 */
		private BufferedImage	mShadowImage;


		public ShadowBorder()
		{
			int height = 4;
			GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(0, 0, 0, 58), 0, height, new Color(0, 0, 0, 0), true);

			mShadowImage = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g = mShadowImage.createGraphics();
			g.setPaint(gradientPaint);
			g.fillRect(0, 0, 1, height);
			g.dispose();
		}


		public Insets getBorderInsets(Component c)
		{
			return new Insets(4, 0, 0, 0);
		}


		public boolean isBorderOpaque()
		{
			return true;
		}


		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Graphics2D g2d = (Graphics2D) g.create();

			if (BG_TSystem.QUARTZ_RENDERING)
			{
				g2d.translate(-0.5, -0.5);
			}

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if (BG_TSystem.MAC_OS_X)
			{
				g2d.setColor(new Color(220, 220, 220));
				// The fill starts mArc pixels above the row, so only its bottom corners show
				// rounded, followed by a gray top line and the shadow strip beneath it.
				g2d.fillRoundRect(0, -mArc, width, height + mArc, mArc - 2, mArc - 2);
				g2d.setColor(new Color(128, 128, 128));
				g2d.fillRect(0, 0, width + 1, 1);
				g2d.drawImage(mShadowImage, 0, 1, width + 1, 4, null);
			}
			else
			{
				g2d.setPaint(BG_TTheme.createBottomBarGradient(width));
				g2d.fillRect(x, y, width, height);
				BG_TTheme.createBottomBarBorder().paintBorder(c, g2d, x, y, width, height);
			}

			g2d.dispose();
		}
	}


	private class PropertyChangeHandler
		implements PropertyChangeListener
	{
		public PropertyChangeHandler()
		{}


		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// A null old value makes the "definition" change fire every time, since property
			// change support suppresses only equal non-null values.
			if ("result".equals(inEvent.getPropertyName()) || "predicate".equals(inEvent.getPropertyName()))
			{
				firePropertyChange("definition", null, getDefinition());
			}
		}
	}


	private class DuplicateBlockAction
		extends AbstractAction
	{
		public DuplicateBlockAction()
		{
			putValue(Action.NAME, Loc.translate("sn.action.duplicate"));
		}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent e)
		{
			// Copies the first selected block's predicate, operator included, and result into a
			// new block placed right after it, then moves the selection to the copy.
			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (!block.isSelected())
				{
					continue;
				}

				ConditionalBlock newBlock = new ConditionalBlock();
				newBlock.setPredicate(block.getPredicate());
				newBlock.setResult(block.getResult());

				int index = mConditionalBlocks.indexOf(block) + 1;
				mConditionalBlocks.add(index, newBlock);

				setSelected(newBlock);

				updateLayout();

				installListeners(newBlock);
				ensureBlockIsVisible(newBlock);
				// The list was modified inside the for-each, so leaving the loop at once avoids a
				// ConcurrentModificationException.
				break;
			}
		}
	}


	private class MoveBlockUpAction
		extends AbstractAction
	{
		public MoveBlockUpAction()
		{
			putValue(Action.NAME, Loc.translate("sn.action.moveup"));
		}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent e)
		{
			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (!block.isSelected())
				{
					continue;
				}

				int index = mConditionalBlocks.indexOf(block);

				// Removing and re-inserting one place earlier swaps the block with its
				// predecessor.
				if (index > 0)
				{
					mConditionalBlocks.remove(index);
					mConditionalBlocks.add(index - 1, block);

					setSelected(block);

					updateLayout();
					// Called even though setSelected ran, because setSelected does nothing when
					// the block is already selected and would not refresh the move actions.
					updateActions();

					ensureBlockIsVisible(block);
				}

				break;
			}

			// Fires even when the block was already first and nothing moved.
			PL_TSNConditionalPanel.this.firePropertyChange("definition", null, getDefinition());
		}
	}


	private class MoveBlockDownAction
		extends AbstractAction
	{
		public MoveBlockDownAction()
		{
			putValue(Action.NAME, Loc.translate("sn.action.movedown"));
		}


		@SuppressWarnings("synthetic-access")
		public void actionPerformed(ActionEvent e)
		{
			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (!block.isSelected())
				{
					continue;
				}

				int index = mConditionalBlocks.indexOf(block);

				// Removing and re-inserting one place later swaps the block with its successor;
				// the else block is not part of the list.
				if (index < mConditionalBlocks.size() - 1)
				{
					mConditionalBlocks.remove(index);
					mConditionalBlocks.add(index + 1, block);

					setSelected(block);

					updateLayout();
					updateActions();

					ensureBlockIsVisible(block);
				}

				break;
			}

			PL_TSNConditionalPanel.this.firePropertyChange("definition", null, getDefinition());
		}
	}


	private class DragSourceHandler
		extends BG_TTransferHandler
	{
		private static final long serialVersionUID = 1L;


		public DragSourceHandler()
		{}


		@Override
		public int getSourceActions(JComponent c)
		{
			// Blocks can only be moved, never copied.
			return MOVE;
		}


		@Override
		protected Transferable createTransferable(JComponent inComponent)
		{
			// The transferable carries the selected index; the drop handler works from
			// mDraggedBlock instead of reading it.
			return new ConditionalBlockTransferable(getSelectedBlock());
		}


		public Point getVisualLocation()
		{
			// Returns a copy so the caller cannot alter the stored location.
			return new Point(mVisualLocation);
		}


		@Override
		public Icon getVisualRepresentation(Transferable inTransferable)
		{
			return mVisualRepresentation;
		}


		@Override
		protected void exportDone(JComponent source, Transferable data, int action)
		{
			// Runs after every drag, dropped or cancelled; the list was already reordered in drop,
			// so only the normal layout needs restoring.
			mDraggedBlock = null;
			mInsertionIndex = -1;
			updateLayout();
			repaint();
		}
	}


	private class DragStartHandler
		extends MouseMotionAdapter
	{
		public DragStartHandler()
		{}


		@Override
		public void mouseDragged(MouseEvent event)
		{
			// Dragging moves the selected block, which the title bar press has just selected.
			int index = getSelectedBlock();

			if (index == -1)
			{
				return;
			}

			TransferHandler transferHandler = mBlocksContainer.getTransferHandler();

			// mDraggedBlock must be set before updateLayout so the container switches to the ghost
			// panel.
			mDraggedBlock = mConditionalBlocks.get(index);
			mInsertionIndex = index;
			updateLayout();

			BufferedImage image = new BufferedImage(mDraggedBlock.getWidth(), mDraggedBlock.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D graphics = (Graphics2D) image.getGraphics();
			// Snapshot of the block used as the drag image while the real block is out of the
			// container.
			mDraggedBlock.paint(graphics);

			if (BG_TSystem.MAC_OS_X)
			{
				// DST_IN with an alpha of 128 halves the snapshot's alpha, leaving a
				// semi-transparent image.
				graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
				graphics.setColor(new Color(255, 255, 255, 128));
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			}

			mVisualRepresentation = new ImageIcon(image);

			mVisualLocation = new Point(event.getPoint());

			if (BG_TSystem.MAC_OS_X)
			{
				// On Mac OS X the location becomes the negated press point inside the block, which
				// places the image under the pointer at the point that was grabbed.
				SwingUtilities.convertPoint((JComponent) event.getSource(), mVisualLocation, mDraggedBlock);
				mVisualLocation.x = -mVisualLocation.x;
				mVisualLocation.y = -mVisualLocation.y;
			}

			// The event is rebuilt with the container as source and container coordinates, because
			// the export runs for the container while the drag began on a title bar.
			Point p = new Point(event.getLocationOnScreen());
			SwingUtilities.convertPointFromScreen(p, mBlocksContainer);

			event = new MouseEvent(mBlocksContainer, event.getID(), event.getWhen(), event.getModifiers(), p.x, p.y, event.getClickCount(), event.isPopupTrigger(), event.getButton());

			transferHandler.exportAsDrag(mBlocksContainer, event, TransferHandler.MOVE);
		}
	}


	private class DropTargetHandler
		extends DropTargetAdapter
	{
		public DropTargetHandler()
		{}


		@Override
		public void dragOver(DropTargetDragEvent inEvent)
		{
			if (!inEvent.isDataFlavorSupported(CONDITIONAL_BLOCK_FLAVOR))
			{
				inEvent.rejectDrag();
				return;
			}

			// Update the insertion index if the drag location moved past a neighbour

			if (mInsertionIndex == -1)
			{
				// Restores the slot from the dragged block's list position after it was reset.
				mInsertionIndex = mConditionalBlocks.indexOf(mDraggedBlock);
			}

			int insertionIndex = getInsertionIndex(inEvent.getLocation());

			// An unchanged slot needs no relayout, which avoids rebuilding the ghost panel on
			// every drag-over event.
			if ((insertionIndex < 0) || (insertionIndex == mInsertionIndex))
			{
				inEvent.acceptDrag(TransferHandler.MOVE);
				return;
			}

			mInsertionIndex = insertionIndex;

			updateLayout();
			repaint();

			inEvent.acceptDrag(TransferHandler.MOVE);
		}


		@SuppressWarnings("synthetic-access")
		@Override
		public void dragExit(DropTargetEvent inEvent)
		{
			// Leaving the container puts the gap back at the dragged block's original position.
			mInsertionIndex = mConditionalBlocks.indexOf(mDraggedBlock);

			updateLayout();
			repaint();
		}


		@SuppressWarnings("synthetic-access")
		@Override
		public void drop(DropTargetDropEvent inEvent)
		{
			if (!inEvent.isDataFlavorSupported(CONDITIONAL_BLOCK_FLAVOR))
			{
				inEvent.rejectDrop();
				return;
			}

			if (mInsertionIndex != -1)
			{
				// The ghost view shows the gap among the other blocks, so removing the block and
				// inserting it at the slot matches the preview: A, B, C dragging A to slot 2 gives
				// B, C, A.
				final int oldIndex = mConditionalBlocks.indexOf(mDraggedBlock);

				if (oldIndex != mInsertionIndex)
				{
					mConditionalBlocks.remove(oldIndex);
					mConditionalBlocks.add(mInsertionIndex, mDraggedBlock);

					setSelected(mDraggedBlock);
					// The block is usually already selected, so setSelected does not refresh the
					// move actions; this call does.
					updateActions();

					firePropertyChange("definition", null, getDefinition());
				}
			}

			// The drop is accepted even when nothing moved; exportDone then restores the normal
			// layout.
			inEvent.acceptDrop(TransferHandler.MOVE);
			inEvent.dropComplete(true);
		}
	}


	private class GhostBlocksContainer
		extends JPanel
	{
		private CellRendererPane	mCellRendererPane;


		public GhostBlocksContainer()
		{
			// Off Quartz rendering, blocks are painted through a CellRendererPane, which
			// temporarily parents each block; its saved size is reapplied after painting.
			if (!BG_TSystem.QUARTZ_RENDERING)
			{
				mCellRendererPane = new CellRendererPane();
				add(mCellRendererPane);
			}
		}


		@Override
		public void paint(Graphics graphics)
		{
			Graphics2D g = (Graphics2D) graphics.create();

			// index counts slots including the gap; when it reaches mInsertionIndex the graphics
			// shift down by the dragged block's height, leaving a blank space, and the dragged
			// block itself is skipped.
			int index = 0;

			for (ConditionalBlock block : mConditionalBlocks)
			{
				if (index == mInsertionIndex)
				{
					g.translate(0, mDraggedBlock.getHeight());
					index++;
				}

				if (block != mDraggedBlock)
				{
					if (mCellRendererPane != null)
					{
						Dimension size = block.getSize();
						mCellRendererPane.add(block);
						mCellRendererPane.paintComponent(g, block, this, 0, 0, (int) size.getWidth(), (int) size.getHeight());
						block.setSize(size);
					}
					else
					{
						block.paint(g);
					}
					g.translate(0, block.getHeight());
					index++;
				}
			}

			// The gap can also sit after the last block, just above the else block.
			if (index == mInsertionIndex)
			{
				g.translate(0, mDraggedBlock.getHeight());
				index++;
			}

			if (mCellRendererPane != null)
			{
				Dimension size = mElseBlock.getSize();
				mCellRendererPane.add(mElseBlock);
				mCellRendererPane.paintComponent(g, mElseBlock, this, 0, 0, (int) size.getWidth(), (int) size.getHeight());
				mElseBlock.setSize(size);
			}
			else
			{
				mElseBlock.paint(g);
			}

			g.dispose();
		}


		@Override
		public Dimension getPreferredSize()
		{
			// Height is the sum of the heights in ghost order, so the scrollable size stays the
			// same during a drag; the zero width is stretched by the BorderLayout.
			ArrayList<Integer> heights = getComponentHeights();
			int width = 0;
			int height = 0;

			for (Integer elementHeight : heights)
			{
				height += elementHeight;
			}

			return new Dimension(width, height);
		}


		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
	}


	private class ConditionalBlockTransferable
		implements Transferable
	{
		/**
		 * Index of the selected block at drag start, returned boxed as an Integer for
		 * CONDITIONAL_BLOCK_FLAVOR.
		 */
		private int							mConditionalBlock;
		private ArrayList<DataFlavor>		mFlavors = new ArrayList<DataFlavor>();


		public ConditionalBlockTransferable(int conditionalBlock)
		{
			mConditionalBlock = conditionalBlock;

			mFlavors.add(CONDITIONAL_BLOCK_FLAVOR);
		}


		public Object getTransferData(DataFlavor flavor)
		    throws UnsupportedFlavorException, IOException
		{
			if (flavor.equals(CONDITIONAL_BLOCK_FLAVOR))
			{
				return mConditionalBlock;
			}

			// Any other flavor is refused, matching isDataFlavorSupported.
			throw new UnsupportedFlavorException(flavor);
		}


		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] flavors = new DataFlavor[mFlavors.size()];
			return mFlavors.toArray(flavors);
		}


		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return mFlavors.contains(flavor);
		}
	}
}
