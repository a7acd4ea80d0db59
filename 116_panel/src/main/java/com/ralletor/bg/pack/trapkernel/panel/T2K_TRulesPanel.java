/*
 * Shows an ordered list of rules in a Swing panel, with buttons to add, edit, remove and reorder
 * them and a styled description of the selected rule. The rule list model T2K_TRules is built over
 * the shared T2K_TScanOptionsModel; the JList shows it directly and every button action goes
 * through it. The selected row drives the panel: RuleListSelectionListener enables the buttons for
 * that index and rewrites the description, and ButtonListener acts on the selected index and then
 * selects the index the model returns. The code treats row 0 as the default rule, which can be
 * edited but never removed or moved. update() reloads the rules from the model and launch() writes
 * them back.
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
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
     * Runs when the class is first loaded, so the "t2k" strings are registered before TabCaption
     * or the constructor call Loc.translate.
     */
    static
    {
        Loc.addDatabase("t2k");                 
    }
    
    /**
     * One icon object is shared by every cell renderer and is drawn between the left and right
     * color labels.
     */
    static final BG_TImageIcon sArrowIcon = new BG_TImageIcon("trap_arrow");    
        
    /**
     * Serves as the JList's data model and also as the target of each add, remove, move and lookup
     * by row index.
     */
    private T2K_TRules                  iRules;

    private T2K_TScanOptionsModel       iModel;

    private JList                       iCTRL_RuleList;

    private JButton                     iCTRL_NewButton;
    private JButton                     iCTRL_ModifyButton;
    private JButton                     iCTRL_RemoveButton;

    private JButton                     iCTRL_MoveUpButton;
    private JButton                     iCTRL_MoveDownButton;

    private JTextPane                   iCTRL_Description;

    /**
     * The constructor creates both dialogs, and ButtonListener creates them again if either is
     * still null.
     */
    private T2K_TModifyDialog           iCTRL_ModifyDialog          = null;
    private T2K_TNewRuleDialog          iCTRL_NewRuleDialog         = null;




    //----------------------------------------------------------------------------------
    
    public T2K_TRulesPanel( T2K_TScanOptionsModel aModel )
        throws Exception
    {
        iModel = aModel;
        // Set before T2K_TRules is built from the same model.
        iModel.setAllowPublicParameters( true );
        iRules = new T2K_TRules(iModel);

        iModel.addPropertyChangeListener( new ModelListener() );    

        // Must run before the selection below, because Build creates iCTRL_RuleList; selecting row
        // 0 fires RuleListSelectionListener, which enables the matching buttons and fills the
        // description.
        Build();
        
        // select the default rule
        iCTRL_RuleList.setSelectedIndex( 0 );
    
        iCTRL_ModifyDialog = new T2K_TModifyDialog( iModel );
        iCTRL_NewRuleDialog = new T2K_TNewRuleDialog( iModel );
    }


    
    //----------------------------------------------------------------------------------

    public static String TabCaption()
    {
        return Loc.translate("t2k.caption.rulestab");
    }




    //------------------------------------------------------------------------------
    
    public void update()
    {
        // Any exception is only printed, so the list and description keep whatever state they
        // reached.
        try
        {
            iRules.update();
            // If row 0 was already selected, no selection event fires, so the description is also
            // set explicitly on the next line.
            iCTRL_RuleList.setSelectedIndex(0);
            setRuleDescription( iRules.getDefaultRule() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }    
    }



    //----------------------------------------------------------------------------------

    public void launch()
    {
        try 
        {
            // Pushes the edited rules back into iModel; failures are printed and otherwise
            // ignored.
            iRules.updateModel();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }    
    }



    //----------------------------------------------------------------------------------
    
    public class ModelListener implements PropertyChangeListener
    {
        public void propertyChange( PropertyChangeEvent evt )
        {
            String propname = evt.getPropertyName();                
        }    
    }




    //----------------------------------------------------------------------------------
    
    public void Build()
    {
        // layout 
        {    
            setLayout( new GridBagLayout() );
        }

        // create the list
        {
            // The list reads its rows straight from iRules, so calls such as fireRuleChanged or
            // removeRule on iRules are what refresh the visible rows.
            iCTRL_RuleList = new JList(iRules);
   
            iCTRL_RuleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            iCTRL_RuleList.addListSelectionListener( new RuleListSelectionListener() );
            iCTRL_RuleList.setCellRenderer( new T2K_TRuleCellRenderer() );
        
        }
        JScrollPane RuleListScrollPane = new JScrollPane(iCTRL_RuleList);
        // The scroll bar stays visible even when all rules fit.
        RuleListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        // buttons and listener 
        {
            // A single listener serves all five buttons and tells them apart by action command, so
            // each string set here must match a branch in ButtonListener.actionPerformed.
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

            // default: everything but the new button is greyed out
            iCTRL_ModifyButton.setEnabled( false );
            // These stay disabled until RuleListSelectionListener enables them for a selected row.
            iCTRL_RemoveButton.setEnabled( false );

            iCTRL_MoveUpButton.setEnabled( false );
            iCTRL_MoveDownButton.setEnabled( false );
        }
                
        // description text area
        {
            iCTRL_Description = new JTextPane();
        	initStylesForTextPane( iCTRL_Description );
        	// With a null background the pane takes its parent's background instead of the usual
        	// white text area.
        	iCTRL_Description.setBackground( null );
        }        
        
        // create layout for all 
        {
            // The New, Modify and Remove buttons stack in one column and stretch to the panel's
            // width; New has no top inset so it lines up with the top of the list.
            JPanel InsertRemoveButtonPanel = new JPanel(new GridBagLayout());
            {
                GridBagConstraints c = new GridBagConstraints();
                
                c.insets  = new Insets(0, 2, 2, 2);
                c.gridy = 0;
        	    c.gridx = 0;
                c.fill = GridBagConstraints.HORIZONTAL;                
                c.weightx = 1.0;
                InsertRemoveButtonPanel.add( iCTRL_NewButton, c );
                
                c.insets  = new Insets(2, 2, 2, 2);
                c.gridy = 1;
                InsertRemoveButtonPanel.add( iCTRL_ModifyButton, c );
                
                c.gridy = 2;
                InsertRemoveButtonPanel.add( iCTRL_RemoveButton, c );            
            }

            // The move buttons sit in their own panel so they can be anchored to the bottom of
            // column 1, away from the edit buttons.
            JPanel MoveButtonPanel = new JPanel(new GridBagLayout());
            {
                GridBagConstraints c = new GridBagConstraints();
                c.insets  = new Insets(2, 2, 2, 2);
                c.gridy = 0;
        	    c.gridx = 0;
                c.fill = GridBagConstraints.HORIZONTAL;                
                c.weightx = 1.0;
                MoveButtonPanel.add( iCTRL_MoveUpButton, c );

                c.gridy = 1;
                c.insets  = new Insets(2, 2, 0, 2);
                MoveButtonPanel.add( iCTRL_MoveDownButton, c );            
            }

            JPanel TextAreaPanel = new JPanel(new GridBagLayout());            
            {
                TextAreaPanel.setBorder( new TitledBorder( Loc.translate("t2k.caption.ruletab.description") ));
                GridBagConstraints c = new GridBagConstraints();
                c.insets  = new Insets(2, 2, 2, 2);
                c.gridy = 0;
        	    c.gridx = 0;
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0;
                c.weightx = 1.0;
                TextAreaPanel.add( iCTRL_Description, c );
            }

            {
                // The main grid puts the list in column 0 across rows 0 and 1, the edit panel at
                // the top and the move panel at the bottom of column 1, and the description across
                // both columns in row 2; column 1 has weightx 0 so it keeps its preferred width,
                // and the list and description each have weighty 1 and share the extra height.
                GridBagConstraints c = new GridBagConstraints();
                c.insets  = new Insets(2, 2, 2, 2);
        	    c.gridy = 0;
        	    c.gridx = 0;
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1.0;
                c.weightx = 1.0;
                
                c.gridheight = 2;
                c.anchor = GridBagConstraints.NORTHWEST;
                add( RuleListScrollPane, c );

                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.NORTH;
                c.gridheight = 1;
                c.weightx = 0.0;
                c.gridx = 1;
                add( InsertRemoveButtonPanel, c );
                
                c.anchor = GridBagConstraints.SOUTH;
                c.gridy = 1;
                add( MoveButtonPanel, c );
                
                c.gridx = 0;
                c.gridy = 2;
                
                c.gridwidth = 2;
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                c.weighty = 1.0;
                c.anchor = GridBagConstraints.NORTH;
                add( TextAreaPanel, c );            
            }
        }
    }



    //----------------------------------------------------------------------------------
    
    public class ButtonListener implements ActionListener
    {
        public void actionPerformed( ActionEvent evt )
        {
            // getSelectedIndex gives -1 when nothing is selected, and each branch below checks the
            // index before using it.
            int i = iCTRL_RuleList.getSelectedIndex();
            
        	String cmd = evt.getActionCommand();
        	if ( cmd.equals("new") )
        	{
        	    if ( iCTRL_NewRuleDialog == null )
        	         iCTRL_NewRuleDialog  = new T2K_TNewRuleDialog( iModel );            
            	
        		// The size is set again on every use, so a resized dialog opens at 520 by 509 the
        		// next time.
        		iCTRL_NewRuleDialog.setSize( new Dimension(520, 509) );
        		// When newRule returns null, no dialog is shown and nothing is added.
        		T2K_TRule r = iRules.newRule();
        	    if (r != null)
        	    {
        	        // Passes false here, whereas Modify passes true only for row 0.
        	        iCTRL_NewRuleDialog.setRule( r, false );
            		iCTRL_NewRuleDialog.setVisible( true );
            		// The result is read as soon as setVisible returns; a null result skips the
            		// insertion.
            		r = iCTRL_NewRuleDialog.getRule();
            		if (r != null)
            		{
            		    // Inserts relative to the current selection, which may be -1; only a
            		    // non-negative returned index is described and selected.
            		    int ni = iRules.addRule(r, i); 
            		    if (ni >= 0)
            		    {
            		        setRuleDescription(r);
            		        iCTRL_RuleList.setSelectedIndex(ni);
            		    }
            		}                
        	    }
        	}
        	else if ( cmd.equals("modify") )
        	{
        	    if ( iCTRL_ModifyDialog == null )
        	         iCTRL_ModifyDialog  = new T2K_TModifyDialog( iModel );            
        	    
        		if (i >= 0)
        		{
        		    T2K_TRule r = iRules.getRule(i);
        		    // The flag is true only for row 0.
        		    iCTRL_ModifyDialog.setRule( r, (i == 0) );
        			iCTRL_ModifyDialog.setVisible( true );
        			// The same rule object is described again after the dialog, and
        			// fireRuleChanged lets the list repaint row i.
        			setRuleDescription(r);
        			iRules.fireRuleChanged(i);
        		}
        	}
        	else if ( cmd.equals("remove") )
        	{
        		// Row 0 is never removed; after removing row 3, for example, row 2 becomes
        		// selected.
        		if (i >= 1)
        		{
        		    iRules.removeRule(i);
        		    iCTRL_RuleList.setSelectedIndex(i-1);
        		}
        	}
        	else if ( cmd.equals("moveup") )
        	{
        		// moveUp returns the rule's new index, and the selection follows the rule; the
        		// button itself is enabled only from row 2 on, so row 1 is never swapped with row
        		// 0 through the UI.
        		if (i >= 1)
        		    iCTRL_RuleList.setSelectedIndex(iRules.moveUp(i));
        	}
        	else if ( cmd.equals("movedown") )
        	{
        		// The selection follows the index returned by moveDown.
        		if (i >= 0)
        		    iCTRL_RuleList.setSelectedIndex(iRules.moveDown(i));
        	}
        }
    }
    
    
    
    //----------------------------------------------------------------------------------
    
    public class T2K_TRuleCellRenderer extends JPanel implements ListCellRenderer
    {
        /**
         * One renderer panel is reused for every row, so each call must reset the text, visibility
         * and border left over from the previous row.
         */
        private JLabel iCTRL_LeftColorType;
        private JLabel iCTRL_ArrowLabel;    
        private JLabel iCTRL_RightColorType;

        public T2K_TRuleCellRenderer()
        {
            setLayout( new GridBagLayout() );
            setBorder( new EmptyBorder(0, 0, 0, 0) );
            
            iCTRL_LeftColorType = new JLabel( "leftcolor" );
            iCTRL_ArrowLabel    = new JLabel( sArrowIcon );
            iCTRL_RightColorType= new JLabel( "color1" );
            
            //
            // building the layout 
            //
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridy = 0;
        	    c.gridx = 0;
                c.insets  = new Insets(0, 2, 0, 2);
                c.anchor  = GridBagConstraints.WEST;
                add( iCTRL_LeftColorType, c );

                c.gridx = 1;
                add( iCTRL_ArrowLabel, c );
            
                c.gridx = 2;
                add( iCTRL_RightColorType, c );
                
                c.gridx = 3;
                c.weightx = 1.0;
                c.fill = GridBagConstraints.HORIZONTAL;
                add( new JLabel(), c );
            }
        }
        
        /**
         * The default rule shows only the translated "defaults" caption; any other rule shows left
         * color, arrow and right color, indented 12 pixels per row index, so row 3 gets a 36 pixel
         * left inset. A negative index keeps the previous border, and a null value keeps the
         * previous labels.
         */
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            if (value != null)
            {
                T2K_TRule r = (T2K_TRule)value;
                if ( r.isDefault() )
                {
                    setBorder( new EmptyBorder( new Insets( 0, 0, 0, 0 ) ) );
                    iCTRL_LeftColorType.setText( Loc.translate("t2k.caption.ruletab.defaults") );
                    iCTRL_ArrowLabel.setVisible( false );
                    iCTRL_RightColorType.setVisible( false );                    
                }
                else
                {
                	if (index >= 0)
                		setBorder( new EmptyBorder( new Insets( 0, 12*index, 0, 0 ) ) );
                	
                    iCTRL_LeftColorType.setText( r.getLeftColorString() );
                    iCTRL_RightColorType.setText( r.getRightColorString() );
                    iCTRL_ArrowLabel.setVisible( true );
                    iCTRL_RightColorType.setVisible( true );
                }
            }
            
            // The panel and all three labels take the list's selection colors or normal colors, so
            // the row matches the list's look.
            if (isSelected)
            {
                setBackground( list.getSelectionBackground() );
                setForeground( list.getSelectionForeground() );

                iCTRL_LeftColorType.setForeground( list.getSelectionForeground() );
                iCTRL_ArrowLabel.setForeground( list.getSelectionForeground() );
                iCTRL_RightColorType.setForeground( list.getSelectionForeground() );
            }
            else
            {
                setBackground( list.getBackground() );
                setForeground( list.getForeground() );

                iCTRL_LeftColorType.setForeground( list.getForeground() );
                iCTRL_ArrowLabel.setForeground( list.getForeground() );
                iCTRL_RightColorType.setForeground( list.getForeground() );
            }
            
            return this;
        }
    }
         

    
    //----------------------------------------------------------------------------------
    
    public class RuleListSelectionListener implements ListSelectionListener
    {
        public void valueChanged( ListSelectionEvent evt )
        {
            // Waits until the selection settles, so buttons and description are updated once per
            // change.
            if ( evt.getValueIsAdjusting() )
                return;
            
            JList list = (JList)evt.getSource();
            if ( list.isSelectionEmpty() )
            {
                iCTRL_ModifyButton.setEnabled( false );
                iCTRL_RemoveButton.setEnabled( false );

                iCTRL_MoveUpButton.setEnabled( false );
                iCTRL_MoveDownButton.setEnabled( false );
                
                setRuleDescription(null);
            }
            else
            {
                int selectedIndex = list.getSelectedIndex();

                // Modify works on any row, Remove and Move Down need a row after 0, and Move Up
                // needs a row after 1; with four rows, selecting row 3 enables Move Up and the
                // check below turns Move Down off.
                iCTRL_ModifyButton.setEnabled( (selectedIndex >= 0) );
                iCTRL_RemoveButton.setEnabled( (selectedIndex > 0) );

                iCTRL_MoveUpButton.setEnabled( (selectedIndex > 1) );
                iCTRL_MoveDownButton.setEnabled( (selectedIndex > 0) );
                
                if (selectedIndex >= 0)
                {
                    T2K_TRule r = iRules.getRule(selectedIndex);
                    
                    // The last row cannot move down.
                    if (selectedIndex == iRules.getSize()-1)
                        iCTRL_MoveDownButton.setEnabled( false );
                    setRuleDescription(r);
                }
            }
        }
    }
         

    
    //----------------------------------------------------------------------------------
    
    protected void initStylesForTextPane( JTextPane aTextPane )
    {
        // Initialize some styles.
        Style def = StyleContext.getDefaultStyleContext().getStyle( StyleContext.DEFAULT_STYLE );

        // "marked" inherits from "default", which inherits from the context's default style, and
        // only adds a blue foreground; setRuleDescription looks both styles up by these names.
        Style colored = aTextPane.addStyle( "marked", aTextPane.addStyle("default", def) );
        StyleConstants.setForeground( colored, new Color( 0, 0, 255 ) );
        
        // A new JLabel supplies the look-and-feel label font, so the description matches the other
        // captions.
        JLabel label = new JLabel();
		aTextPane.setFont( label.getFont() );
	}
	

	
    //----------------------------------------------------------------------------------
    
    private void setRuleDescription( T2K_TRule aRule )
    {
        // Clears the document, then writes one entry per option of the rule; a null rule leaves
        // the pane empty.
        Document doc = iCTRL_Description.getDocument();
        
        try 
        {
            int l = doc.getLength();
            if (l != 0) 
                doc.remove(0, l); 
    
            if (aRule != null)
            {
                boolean isFirst = true;
                // The default rule is passed in, and each returned entry reports through
                // isDefaultOption whether it keeps the default value.
                Vector info = aRule.getOptionInfo( iRules.getDefaultRule() );
                
                Style defstyle = iCTRL_Description.getStyle("default");
                Style markstyle = iCTRL_Description.getStyle("marked");

                for(int i = 0; i < info.size(); i++)
                {
                	T2K_TRuleOptionInfo roi = (T2K_TRuleOptionInfo)info.elementAt(i);
                    String istr = roi.getInfoString();
                    
                    // Entries are joined with a comma and two spaces, but none is added before or
                    // right after a newline entry; entries "a", "b", "\n", "c" give "a,  b" on one
                    // line and "c" on the next.
                    if (!isFirst && !istr.equals("\n"))
                        doc.insertString(doc.getLength(), ",  ", defstyle);

        			// Entries that differ from the default are shown in the blue "marked" style.
        			Style style = roi.isDefaultOption() ? defstyle : markstyle;

                    doc.insertString(doc.getLength(), istr, style);
                    isFirst = istr.equals("\n");
                }
            }
        } 
        catch ( BadLocationException e ) 
        {
        }
        
    }
}
