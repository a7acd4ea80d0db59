/*
 * Builds the editor row for a smart-name predicate rule and reads the edited rule back out of it.
 * createRuleRendererComponent accepts only a BG_TSmartNameRule and wraps it in a
 * SmartNameRulePane: an operator combo box, two smart-name text fields and an "and" label. The
 * pane holds the current rule as its state. Each operator choice or text edit replaces that rule
 * with a modified copy via withOperator, withString1 or withString2, and fires a "rule" property
 * change. getRule hands back the pane's latest rule, so it reflects every edit made so far.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TSmartNameRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BG_TSmartNameRuleRenderer implements BG_IRuleRenderer
{
	private SN_TModel mTemplateModel;
	private SN_ISmartNameEditor mSmartNameEditor;

	/**
	 * Creates a renderer without a smart-name editor; both text fields are given null as their
	 * editor.
	 */
	public BG_TSmartNameRuleRenderer( SN_TModel templateModel )
	{
		this( templateModel, null );
	}

	public BG_TSmartNameRuleRenderer( SN_TModel templateModel, SN_ISmartNameEditor smartNameEditor )
	{
		mTemplateModel = templateModel;
		mSmartNameEditor = smartNameEditor;
	}

	@Override
	public Component createRuleRendererComponent( BG_TPredicateEditor editor, BG_IRule rule )
	{
		if (rule instanceof BG_TSmartNameRule)
		{
			// The editor's "liveUpdating" client property picks how text edits reach the rule. It
			// defaults to true when unset, which means an update on every document change.
			Boolean liveUpdating = (Boolean)editor.getClientProperty( "liveUpdating" );
			if (liveUpdating == null) liveUpdating = true;

			return new SmartNameRulePane( (BG_TSmartNameRule)rule, liveUpdating );
		}
		// Rules of any other type are not handled here and yield null.
		return null;
	}

	@Override
	public BG_IRule getRule( Component component )
	{
		if (component instanceof SmartNameRulePane)
		{
			SmartNameRulePane namePane = (SmartNameRulePane)component;
			return namePane.getRule();
		}
		return null;
	}
	//---------------------------------------------------------------------

	static
	{
		// Loads the "predicate" translation database once, when the class is initialised, before
		// any pane calls Loc.translate with "predicate." keys.
		Loc.addDatabase( "predicate" );
	}
	//---------------------------------------------------------------------

	/**
	 * Internal class that represents the GUI for a SmartNameRule.
	 */
	private class SmartNameRulePane extends BG_TParameterBox
	{
		private BG_TSmartNameRule mRule;

		private BG_TComboBox<String> mOperatorCombobox;

		private SN_TTextField mTextField1;
		private Component mTextField1Container;
		private JLabel mAndLabel;
		private SN_TTextField mTextField2;
		private Component mTextField2Container;

		//---------------------------------------------------------------------

		public SmartNameRulePane( BG_TSmartNameRule rule, Boolean liveUpdating )
		{
			mRule = rule;

			// Index-aligned with operatorStrings below. A null entry marks a row that is not an
			// operator: the TEXT header at 0, the separator at 6 and the NUMBER header at 7. For
			// example, picking row 11 ("is between") maps to BETWEEN.
			mOperators = new BG_TSmartNameRule.Operator[] {
					null,
					BG_TSmartNameRule.Operator.CONTAINS,
					BG_TSmartNameRule.Operator.BEGINS_WITH,
					BG_TSmartNameRule.Operator.ENDS_WITH,
					BG_TSmartNameRule.Operator.IS,
					BG_TSmartNameRule.Operator.EMPTY,
					null,
					null,
					BG_TSmartNameRule.Operator.EQUALS,
					BG_TSmartNameRule.Operator.LESS_THAN,
					BG_TSmartNameRule.Operator.GREATER_THAN,
					BG_TSmartNameRule.Operator.BETWEEN,
			};

			String[] operatorStrings = new String[] {
					Loc.translate( "predicate.category.TEXT" ),
					Loc.translate( "predicate.operator.CONTAINS" ),
					Loc.translate( "predicate.operator.BEGINS_WITH" ),
					Loc.translate( "predicate.operator.ENDS_WITH" ),
					Loc.translate( "predicate.operator.IS" ),
					Loc.translate( "predicate.operator.IS_EMPTY" ),
					null,
					Loc.translate( "predicate.category.NUMBER" ),
					Loc.translate( "predicate.operator.EQUALS" ),
					Loc.translate( "predicate.operator.IS_LESS_THAN" ),
					Loc.translate( "predicate.operator.IS_GREATER_THAN" ),
					Loc.translate( "predicate.operator.IS_BETWEEN" ),
			};

			// Builds a fixed-size combo box for choosing the operator.
			mOperatorCombobox = new BG_TComboBox<String>( operatorStrings );
			mOperatorCombobox.setRenderer( new OperatorListCellRenderer( mOperatorCombobox.getRenderer() ) );
			mOperatorCombobox.putClientProperty( "JComboBox.buttonType", "roundRect" );
			mOperatorCombobox.putClientProperty( "JComponent.sizeVariant", "small" );
			// Caps the combo at its preferred size so it does not stretch; the packed containers
			// take up the spare width instead.
			mOperatorCombobox.setMaximumSize( mOperatorCombobox.getPreferredSize() );
			mOperatorCombobox.setMaximumRowCount( 12 );

			mTextField1 = new SN_TTextField( mTemplateModel );
			mTextField1.setSmartNameEditor( mSmartNameEditor );
			mTextField1.putClientProperty( "JComponent.sizeVariant", "small" );
			mTextField1Container = new BG_TPackedContainer( mTextField1.GetScrollPane() );

			mAndLabel = BG_TPredicateEditor.createLabel( Loc.translate( "predicate.sentence.AND" ) );
			mAndLabel.setVisible( false );

			mTextField2 = new SN_TTextField( mTemplateModel );
			mTextField2.setSmartNameEditor( mSmartNameEditor );
			mTextField2.putClientProperty( "JComponent.sizeVariant", "small" );
			mTextField2Container = new BG_TPackedContainer( mTextField2.GetScrollPane() );
			mTextField2Container.setVisible( false );

			add( mOperatorCombobox, "None" );
			if (!BG_TSystem.MAC_OS_X) add( Box.createHorizontalStrut( 5 ), "None" );
			add( mTextField1Container );
			if (!BG_TSystem.MAC_OS_X) mAndLabel.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );
			add( mAndLabel, "None" );
			add( mTextField2Container );

			// If the rule's operator is not in mOperators, indexOf gives -1 and the combo starts
			// with nothing selected.
			mOperatorCombobox.setSelectedIndex( Arrays.asList( mOperators ).indexOf( rule.getOperator() ) );

			mTextField1.setText( rule.getString1() );
			mTextField2.setText( rule.getString2() );

			// Matches field visibility to the starting operator: EMPTY needs no text, BETWEEN
			// needs both bounds, and every other operator uses only the first field.
			switch( rule.getOperator() )
			{
				case EMPTY: mTextField1Container.setVisible( false ); break;
				case BETWEEN: { mAndLabel.setVisible( true ); mTextField2Container.setVisible( true ); } break;
				default: break;
			}

			mOperatorCombobox.addActionListener( new OperatorChangeHandler() );
			// Live mode listens to every document change. Otherwise each field's own change
			// notification drives the update, through the same handler classes.
			if (liveUpdating)
			{
				mTextField1.getDocument().addDocumentListener( new String1ChangedHandler() );
				mTextField2.getDocument().addDocumentListener( new String2ChangedHandler() );
			}
			else
			{
				mTextField1.AddChangeListener( new String1ChangedHandler() );
				mTextField2.AddChangeListener( new String2ChangedHandler() );
			}
		}

		//---------------------------------------------------------------------

		public BG_IRule getRule()
		{
			return mRule;
		}

		//---------------------------------------------------------------------

		private class OperatorChangeHandler implements ActionListener
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Maps the chosen row back to an operator. A negative index (no selection) or a
				// header or separator row gives null.
				int operatorIndex = mOperatorCombobox.getSelectedIndex();
				BG_TSmartNameRule.Operator operator = null;
				if (operatorIndex >= 0)
					operator = mOperators[ operatorIndex ];

				if (operator == null)
				{
					// Choosing a header or separator is refused: the combo is set back to the row
					// of the rule's current operator and the rule stays unchanged.
					mOperatorCombobox.setSelectedIndex( Arrays.asList( mOperators ).indexOf( mRule.getOperator() ) );
					return;
				}

				BG_TSmartNameRule oldRule = mRule;
				mRule = mRule.withOperator( operator );
				switch( operator )
				{
				case BETWEEN:
					mTextField1Container.setVisible( true );
					mAndLabel.setVisible( true );
					mTextField2Container.setVisible( true );
					break;
				case EMPTY:
					mTextField1Container.setVisible( false );
					mAndLabel.setVisible( false );
					mTextField2Container.setVisible( false );
					break;
				default:
					mTextField1Container.setVisible( true );
					mAndLabel.setVisible( false );
					mTextField2Container.setVisible( false );
					break;
				}
				// Visibility changes alter the layout, so the pane is laid out again and
				// repainted.
				revalidate();
				repaint();

				// Listeners receive the old and new rule objects. The rule is replaced rather than
				// changed in place, so old and new stay distinct.
				firePropertyChange( "rule", oldRule, mRule );
			}
		}
		//---------------------------------------------------------------------

		private class String1ChangedHandler implements DocumentListener, SN_ITextFieldListener
		{
			@Override
			public void insertUpdate( DocumentEvent e ) { update(); }

			@Override
			public void removeUpdate( DocumentEvent e ) { update(); }

			@Override
			public void changedUpdate( DocumentEvent e ) { update(); }

			@Override
			public void Change() { update(); }

			private void update()
			{
				// A null model string is stored as "", so the rule never receives a null first
				// string.
				String s = mTextField1.getModelString();
				if (s == null) s = "";

				BG_TSmartNameRule oldRule = mRule;
				mRule = mRule.withString1( s );
				firePropertyChange( "rule", oldRule, mRule );
			}
		}
		//---------------------------------------------------------------------

		private class String2ChangedHandler implements DocumentListener, SN_ITextFieldListener
		{
			@Override
			public void insertUpdate( DocumentEvent e ) { update(); }

			@Override
			public void removeUpdate( DocumentEvent e ) { update(); }

			@Override
			public void changedUpdate( DocumentEvent e ) { update(); }

			@Override
			public void Change() { update(); }

			private void update()
			{
				String s = mTextField2.getModelString();
				// Same as the first field: null becomes "" before it is stored as the second
				// string.
				if (s == null) s = "";

				BG_TSmartNameRule oldRule = mRule;
				mRule = mRule.withString2( s );
				firePropertyChange( "rule", oldRule, mRule );
			}
		}
		//---------------------------------------------------------------------

		private class OperatorListCellRenderer implements ListCellRenderer<String>
		{
			private ListCellRenderer<? super String> mDelegate;

			public OperatorListCellRenderer( ListCellRenderer<? super String> delegate )
			{
				mDelegate = delegate;
			}

			@Override
			public Component getListCellRendererComponent( JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus )
			{
				// Only row 6 has a null label, so it is drawn as a separator line.
				if (value == null) return new JSeparator();

				// Index -1 is the closed combo's own display, which is drawn as normal.
				if (index == -1)
					return mDelegate.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

				// Header rows (null operator, non-null label) are never drawn as selected, even
				// under the mouse.
				if (mOperators[ index ] == null) isSelected = false;

				Component component = mDelegate.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				// Enabled state is set in both branches, because the delegate may hand back the
				// same component for different rows.
				if (mOperators[ index ] == null)
					component.setEnabled( false );
				else
					component.setEnabled( true );
				return component;
			}
		}
		/**
		 * Filled in the pane's constructor and read by the operator handler and the cell renderer
		 * through the row index.
		 */
		private BG_TSmartNameRule.Operator[] mOperators;
	}
	//---------------------------------------------------------------------

	private static class BG_TPackedContainer extends JPanel
	{
		public BG_TPackedContainer( Component packedComponent )
		{
			setOpaque( false );
			setLayout( new BorderLayout() );
			add( packedComponent, BorderLayout.CENTER );
		}
		@Override
		public Dimension getMaximumSize()
		{
			Dimension p = getPreferredSize();
			// Only the width is unbounded, so the container fills spare horizontal space while its
			// height stays at the preferred value.
			p.width = Integer.MAX_VALUE;
			return p;
		}
	}
}
