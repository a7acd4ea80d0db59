/*
 * Swing tab that shows an ordered list of trap rules, lets the user add, edit, remove and reorder
 * them, and shows a styled summary of the selected rule's options. The constructor switches the
 * shared options model to allow public parameters, wraps it in a T2K_TRules list model, builds the
 * widgets and selects row 0, the default rule. Each button click goes through ButtonListener to
 * the rules model and then reselects a row, so RuleListSelectionListener recomputes which buttons
 * are enabled and refreshes the description. update() reloads the rules from the options model and
 * launch() writes them back.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class T2K_TRulesPanel extends JPanel
{
	/**
	 * Also serves as the JList's data model, so the list shows whatever order and content this
	 * object holds.
	 */
	private T2K_TRules iRules; // the model
	/**
	 * Shared with both dialogs and with iRules, so edits made in any of them act on the same
	 * options.
	 */
	private T2K_TScanOptionsModel iModel;

	private JList iCTRL_RuleList;
	private JButton iCTRL_NewButton;
	private JButton iCTRL_ModifyButton;
	private JButton iCTRL_RemoveButton;
	private JButton iCTRL_MoveUpButton;
	private JButton iCTRL_MoveDownButton;
	private JTextPane iCTRL_Description;

	/**
	 * Created in the constructor, and created again in ButtonListener if it is ever null.
	 */
	private T2K_TModifyDialog iCTRL_ModifyDialog = null;
	private T2K_TNewRuleDialog iCTRL_NewRuleDialog = null;

	public T2K_TRulesPanel(T2K_TScanOptionsModel aModel)
	{
		iModel=aModel;
		iModel.setAllowPublicParameters(true); // this lets the user change entries marked as public in the dictionary

		// Must exist before Build(), which hands it to the JList as its model.
		iRules=new T2K_TRules(aModel);
		Build();
		// Build() has already created the list, the buttons and the description pane, so the
		// selection event this fires can update all of them.
		iCTRL_RuleList.setSelectedIndex(0); // selects the defaults rule
		iCTRL_ModifyDialog = new T2K_TModifyDialog(iModel);
		iCTRL_NewRuleDialog = new T2K_TNewRuleDialog(iModel);
		
	}

	public static String TabCaption()
	{ return Loc.translate("t2k.caption.rulestab"); }

	/**
	 * Explicitly sets the description because selecting row 0 when it is already selected fires no
	 * selection event. Exceptions are only printed, so the panel may show stale rules after a
	 * failure.
	 */
	public void update()
	{
		try { iRules.update(); iCTRL_RuleList.setSelectedIndex(0); setRuleDescription(iRules.getDefaultRule()); }
		catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Pushes the edited rules back into the options model; failures are printed and not passed on.
	 */
	public void launch()
	{
		try { iRules.updateModel(); }
		catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Places the list at the left over two grid rows, with the new, modify and remove buttons at
	 * the top right, the move buttons at the bottom right, and the description across both columns
	 * below.
	 */
	public void Build()
	{
		setLayout(new GridBagLayout());

		// build rulelist with some stuff for display around each cell
		iCTRL_RuleList = new JList(iRules);
		iCTRL_RuleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iCTRL_RuleList.addListSelectionListener(new RuleListSelectionListener());
		iCTRL_RuleList.setCellRenderer(new T2K_TRuleCellRenderer());
		JScrollPane ruleListPane = new JScrollPane(iCTRL_RuleList);
		ruleListPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// make buttons
		ButtonListener buttonListener = new ButtonListener();

		iCTRL_NewButton = new JButton(Loc.translate("t2k.caption.ruletab.new"));
		iCTRL_NewButton.setActionCommand("new");
		iCTRL_NewButton.addActionListener(buttonListener);

		iCTRL_ModifyButton = new JButton(Loc.translate("t2k.caption.ruletab.modify"));
		iCTRL_ModifyButton.setActionCommand("modify");
		iCTRL_ModifyButton.addActionListener(buttonListener);

		iCTRL_RemoveButton = new JButton(Loc.translate("t2k.caption.ruletab.remove"));
		iCTRL_RemoveButton.setActionCommand("remove");
		iCTRL_RemoveButton.addActionListener(buttonListener);

		iCTRL_MoveUpButton = new JButton(Loc.translate("t2k.caption.ruletab.moveup"));
		iCTRL_MoveUpButton.setActionCommand("moveup");
		iCTRL_MoveUpButton.addActionListener(buttonListener);

		iCTRL_MoveDownButton = new JButton(Loc.translate("t2k.caption.ruletab.movedown"));
		iCTRL_MoveDownButton.setActionCommand("movedown");
		iCTRL_MoveDownButton.addActionListener(buttonListener);

		// These stay disabled until a selection event enables them according to the selected row.
		iCTRL_ModifyButton.setEnabled(false);
		iCTRL_RemoveButton.setEnabled(false);
		iCTRL_MoveUpButton.setEnabled(false);
		iCTRL_MoveDownButton.setEnabled(false);

		// build description
		iCTRL_Description = new JTextPane();
		initStylesForTextPane(iCTRL_Description);
		// A null background makes the pane take its parent's background instead of the usual white
		// text area.
		iCTRL_Description.setBackground(null);

		JPanel buttonPanel;
		JPanel movePanel;
		JPanel descriptionPanel;
		GridBagConstraints c;

		buttonPanel = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.insets = new Insets(0,2,2,2);
		c.gridy=0; c.gridx=0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		buttonPanel.add(iCTRL_NewButton,c);
		c.insets = new Insets(2,2,2,2);
		c.gridy=1;
		buttonPanel.add(iCTRL_ModifyButton,c);
		c.gridy=2;
		buttonPanel.add(iCTRL_RemoveButton,c);

		movePanel = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		c.gridy=0; c.gridx=0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		movePanel.add(iCTRL_MoveUpButton,c);
		c.gridy=1;
		c.insets = new Insets(2,2,0,2);
		movePanel.add(iCTRL_MoveDownButton,c);

		descriptionPanel = new JPanel(new GridBagLayout());
		descriptionPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.ruletab.description")));
		c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		c.gridy=0; c.gridx=0;
		c.fill = GridBagConstraints.BOTH;
		c.weighty=1.0;
		c.weightx=1.0;
		descriptionPanel.add(iCTRL_Description,c);

		// build panel
		c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		c.gridy=0; c.gridx=0;
		c.fill = GridBagConstraints.BOTH;
		c.weighty=1.0;
		c.weightx=1.0;
		c.gridheight = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(ruleListPane,c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridheight=1;
		c.weightx = 0.0;
		c.gridx=1;
		add(buttonPanel,c);
		c.anchor = GridBagConstraints.SOUTH;
		c.gridy=1;
		add(movePanel,c);

		// The description spans both columns; with weighty 1.0 on it and on the list, the extra
		// height is shared between them.
		c.gridx=0; c.gridy=2; c.gridwidth=2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		add(descriptionPanel,c);
	}
	
	static final BG_TImageIcon sArrowIcon;

	/**
	 * Runs when the class loads, before any constructor or TabCaption() call, so every
	 * Loc.translate lookup here can find the "t2k" entries.
	 */
	static
	{
		Loc.addDatabase("t2k");
		sArrowIcon = new BG_TImageIcon("trap_arrow");
	}

	/**
	 * One panel is reused to paint every row, so each call must reset the border, texts and
	 * visibility left over from the previous row.
	 */
	public class T2K_TRuleCellRenderer extends JPanel implements ListCellRenderer
	{
		private JLabel iCTRL_LeftColorType;
		private JLabel iCTRL_ArrowLabel;
		private JLabel iCTRL_RightColorType;

		public T2K_TRuleCellRenderer()
		{
			super();
			setLayout(new GridBagLayout());
			setBorder(new EmptyBorder(0,0,0,0));
			iCTRL_LeftColorType = new JLabel("leftcolor");
			iCTRL_ArrowLabel = new JLabel(sArrowIcon);
			iCTRL_RightColorType = new JLabel("color1");
			GridBagConstraints c = new GridBagConstraints();
			c.gridy=0; c.gridx=0;
			c.insets = new Insets(0,2,0,2);
			c.anchor = GridBagConstraints.WEST;
			add(iCTRL_LeftColorType,c);
			c.gridx=1;
			add(iCTRL_ArrowLabel,c);
			c.gridx=2;
			add(iCTRL_RightColorType,c);
			c.gridx=3;
			c.weightx=1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(new JLabel(),c);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// set data first
			if(value!=null)
			{
				T2K_TRule rule = (T2K_TRule)value;
				if(rule.isDefault())
				{
					// The default rule gets no indentation and only a translated label; the arrow
					// and right colour are hidden.
					setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
					iCTRL_LeftColorType.setText(Loc.translate("t2k.caption.ruletab.defaults"));
					iCTRL_ArrowLabel.setVisible(false);
					iCTRL_RightColorType.setVisible(false);
				}
				else
				{
					// if index is valid, set border with indentation
					if(index>=0)
						setBorder(new EmptyBorder(new Insets(0, index * 12, 0, 0)));
					iCTRL_LeftColorType.setText(rule.getLeftColorString());
					iCTRL_RightColorType.setText(rule.getRightColorString());
					iCTRL_ArrowLabel.setVisible(true);
					iCTRL_RightColorType.setVisible(true);
				}
			}

			// set colours
			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				iCTRL_LeftColorType.setForeground(list.getSelectionForeground());
				iCTRL_ArrowLabel.setForeground(list.getSelectionForeground());
				iCTRL_RightColorType.setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
				iCTRL_LeftColorType.setForeground(list.getForeground());
				iCTRL_ArrowLabel.setForeground(list.getForeground());
				iCTRL_RightColorType.setForeground(list.getForeground());
			}

			return this;
		}

	}

	public class RuleListSelectionListener implements ListSelectionListener
	{
		public RuleListSelectionListener()
		{
			super();
		}

		public void valueChanged(ListSelectionEvent event)
		{
			// Ignores intermediate events while the user is still dragging the selection.
			if(event.getValueIsAdjusting())
				return;
			JList list=(JList)event.getSource();
			if(list.isSelectionEmpty())
			{
				iCTRL_ModifyButton.setEnabled(false);
				iCTRL_RemoveButton.setEnabled(false);
				iCTRL_MoveUpButton.setEnabled(false);
				iCTRL_MoveDownButton.setEnabled(false);
				setRuleDescription(null);
			}
			else
			{
				int index = list.getSelectedIndex();
				// Row 0 can only be modified; removing and moving down need index 1 or more, and
				// moving up needs index 2 or more so that nothing moves above row 0. For example,
				// index 1 enables remove and move down but not move up.
				iCTRL_ModifyButton.setEnabled(index>=0);
				iCTRL_RemoveButton.setEnabled(index>0);
				iCTRL_MoveUpButton.setEnabled(index>1);
				iCTRL_MoveDownButton.setEnabled(index>0);
				if(index>=0)
				{
					T2K_TRule rule = iRules.getRule(index);
					// The last row cannot move down, e.g. index 2 in a list of size 3.
					if(index==iRules.getSize()-1)
						iCTRL_MoveDownButton.setEnabled(false);
					setRuleDescription(rule);
				}
			}
		}
	}

	public class ButtonListener implements ActionListener
	{
		/**
		 * Dispatches on the action command strings set in Build().
		 */
		public void actionPerformed(ActionEvent e)
		{
			int index = iCTRL_RuleList.getSelectedIndex();
			String text = e.getActionCommand();
			if(text.equals("new"))
			{
				if(iCTRL_NewRuleDialog==null)
					iCTRL_NewRuleDialog=new T2K_TNewRuleDialog(iModel);
				iCTRL_NewRuleDialog.setSize(new Dimension(520,509));
				// A null result from newRule() ends the action without showing the dialog.
				T2K_TRule newRule = iRules.newRule();
				if(newRule!=null)
				{
					iCTRL_NewRuleDialog.setRule(newRule,false);
					iCTRL_NewRuleDialog.setVisible(true); // this is modal, returns when user is finished
					T2K_TRule resultRule = iCTRL_NewRuleDialog.getRule();
					// If the dialog yields no rule, nothing is added.
					if(resultRule!=null)
					{
						// Inserts relative to the current selection; a negative result means
						// nothing was added and the selection is left unchanged.
						int addedIndex=iRules.addRule(resultRule,index);
						if(addedIndex>=0)
						{
							setRuleDescription(resultRule);
							iCTRL_RuleList.setSelectedIndex(addedIndex); // this is needed to generate the selection change event
						}
					}
				}
			}
			else if(text.equals("modify"))
			{
				if(iCTRL_ModifyDialog==null)
					iCTRL_ModifyDialog=new T2K_TModifyDialog(iModel);
				if(index>=0)
				{
					T2K_TRule rule = iRules.getRule(index);
					// The second argument is true only for row 0, the default rule.
					iCTRL_ModifyDialog.setRule(rule,index==0);
					iCTRL_ModifyDialog.setVisible(true) ; // this is modal, returns when user is finished
					// The same rule object is re-read after the modal dialog, then fireRuleChanged
					// lets the list repaint that row.
					setRuleDescription(rule); // has been changed by user, refresh
					iRules.fireRuleChanged(index);
				}
			}
			else if(text.equals("remove"))
			{
				// Row 0 can never be removed; afterwards the previous row is selected, e.g.
				// removing row 3 selects row 2.
				if(index>=1)
				{
					iRules.removeRule(index);
					iCTRL_RuleList.setSelectedIndex(index-1); // this is needed to generate the selection change event
				}
			}
			else if(text.equals("moveup"))
			{
				if(index>=1)
				{
					// moveUp returns the rule's new index, which is then reselected.
					index=iRules.moveUp(index);
					iCTRL_RuleList.setSelectedIndex(index); // this is needed to generate the selection change event
				}
			}
			else if(text.equals("movedown"))
			{
				if(index>=0)
				{
					index=iRules.moveDown(index);
					iCTRL_RuleList.setSelectedIndex(index); // this is needed to generate the selection change event
				}
			}
		}
	}

	/**
	 * Adds a "default" style based on the global default style and a "marked" child style in blue,
	 * used for options that differ from the default. The font is taken from a new JLabel so the
	 * text matches the other labels.
	 */
	protected void initStylesForTextPane(JTextPane textPane)
	{
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style regular = textPane.addStyle("default", def);
		Style marked = textPane.addStyle("marked", regular);
		Color color = new Color(0, 0, 255);
		StyleConstants.setForeground(marked, color);
		JLabel label = new JLabel();
		textPane.setFont(label.getFont());
	}

	/**
	 * Clears the pane first, so a null rule leaves it empty.
	 */
	private void setRuleDescription(T2K_TRule rule)
	{
		Document doc = iCTRL_Description.getDocument();
		try
		{
			int l = doc.getLength();
			if(l!=0) { doc.remove(0,l); }
			if(rule!=null)
			{
				boolean woSinceLA=false; // true if the last inserted string was not a line break
				// Option info is computed against the default rule; each entry says whether it
				// uses the default style or the marked style.
				Vector options = rule.getOptionInfo(iRules.getDefaultRule());
				Style defaultStyle = iCTRL_Description.getStyle("default");
				Style markedStyle = iCTRL_Description.getStyle("marked");
				for(int i=0; i<options.size(); i++)
				{
					T2K_TRuleOptionInfo ruleOptionInfo=(T2K_TRuleOptionInfo)options.elementAt(i);
					String s=ruleOptionInfo.getInfoString();
					// Separates entries with a comma and two spaces, except before or directly
					// after a line break. For example, the entries "A", "B", "\n", "C" produce "A,
					// B\nC".
					if(woSinceLA && !s.equals("\n"))
						doc.insertString(doc.getLength(),",  ",defaultStyle);
					Style styleToUse = ruleOptionInfo.isDefaultOption() ? defaultStyle : markedStyle;
					doc.insertString(doc.getLength(),s,styleToUse);
					woSinceLA=!s.equals("\n");
				}
			}
		}
		catch(BadLocationException ble) { }
	}

}
