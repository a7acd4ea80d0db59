/*
 * A Swing filter-editor panel that edits customer search criteria held by a filter model. Build
 * creates the labelled text fields and a browse button and lays them out in a grid. Refresh copies
 * values from the model's filter Hashtable into the fields, and Save writes the field text back
 * through setters on the model, which it casts to PL_TCUFilterModel. The browse button opens a
 * customer chooser and puts the chosen id into the ID field. Build must run before Refresh, Save
 * or the button, because the fields are created only there.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class PL_TCUFilter extends FE_IFilterPanel 
{
    /**
     * One text field per filter criterion. All are null until Build assigns them.
     */
    private JTextField  iTFID;
    private JTextField  iTFName;
    private JTextField  iTFRef;
    private JTextField  iTFContact;
    private JTextField  iTFCity;
    private JTextField  iTFInfo1;
    private JTextField  iTFInfo2;
    private JTextField  iTFInfo3;
    private JTextField  iTFInfo4;
    private JTextField  iTFInfo5;    
    private JTextField  iTFCSR;
    
    public PL_TCUFilter( FE_TFilterModel aModel, String aName )
    {
        super( aModel, aName );
    }
    
    /**
     * Builds a three-column grid. Column 0 holds the labels, column 1 the fields, and column 2 the
     * browse button, which appears on row 0 only. Rows 3, 5 and 8 hold separators, which split the
     * name and reference rows, the CSR row, the contact and city rows, and the five info rows into
     * groups.
     */
    public void Build()
    {
        JLabel lTLID  = new JLabel( Loc.translate( "p.lab.cusid" ) );
        JLabel lTLRef = new JLabel( Loc.translate( "p.lab.cusrefcontains" ) );
        JLabel lTLContact = new JLabel( Loc.translate( "p.lab.cuscontactcontains" ) );
        JLabel lTLCity = new JLabel( Loc.translate( "p.lab.cuscitycontains" ) );
        JLabel lTLName = new JLabel( Loc.translate( "p.lab.cusnamecontains" ) );
        JLabel lTLInfo1 = new JLabel( Loc.translate( "p.lab.cusinfo1contains" ) );
        JLabel lTLInfo2 = new JLabel( Loc.translate( "p.lab.cusinfo2contains" ) );
        JLabel lTLInfo3 = new JLabel( Loc.translate( "p.lab.cusinfo3contains" ) );
        JLabel lTLInfo4 = new JLabel( Loc.translate( "p.lab.cusinfo4contains" ) );        
        JLabel lTLInfo5 = new JLabel( Loc.translate( "p.lab.cusinfo5contains" ) );        
        JLabel lTLCSR = new JLabel( Loc.translate( "p.lab.csr" ) );
        
        JButton lTBC = new JButton( Loc.translate( "p.but.cust" ) );

        // AL looks for the "C" command to know the browse button was pressed.
        lTBC.setActionCommand( "C" );
        lTBC.addActionListener( new AL() );
                
        iTFID      = new JTextField();         
        iTFRef     = new JTextField();   
        iTFContact = new JTextField();        
        iTFCity    = new JTextField();  
        iTFName    = new JTextField();            
        iTFInfo1   = new JTextField();
        iTFInfo2   = new JTextField();
        iTFInfo3   = new JTextField();
        iTFInfo4   = new JTextField();        
        iTFInfo5   = new JTextField();        
        iTFCSR     = new JTextField();

        this.setLayout( new GridBagLayout() );
        
        // One constraints object is reused for every add. GridBagLayout keeps its own copy of the
        // constraints at each add, so changing GBC later does not move components already added.
        GridBagConstraints GBC = new GridBagConstraints();
        GBC.anchor = GridBagConstraints.WEST;
        GBC.gridx  = 0;
        GBC.insets.top = 6;
        GBC.gridy  = 1;
        this.add( lTLName, GBC );   
        GBC.gridy  = 2;
        this.add( lTLRef, GBC );        
        GBC.gridy  = 4;
        this.add( lTLCSR, GBC );
        GBC.gridy  = 6;
        this.add( lTLContact, GBC );                
        GBC.gridy  = 7;
        this.add( lTLCity, GBC );
        GBC.gridy  = 9;
        this.add( lTLInfo1, GBC );
        GBC.gridy  = 10;
        this.add( lTLInfo2, GBC );
        GBC.gridy  = 11;
        this.add( lTLInfo3, GBC );
        GBC.gridy  = 12;
        this.add( lTLInfo4, GBC );        
        // Giving only the last label row vertical weight, with a north anchor, makes that row take
        // all spare height. The rows above then stay packed at the top when the panel is taller
        // than needed.
        GBC.weighty = 1.0;
        GBC.anchor  = GridBagConstraints.NORTHWEST;
        GBC.gridy  = 13;
        this.add( lTLInfo5, GBC );        

        // Resets the anchor and weight changed for the Info5 row, and drops the top inset so the
        // ID row sits flush with the panel's top edge.
        GBC.anchor  = GridBagConstraints.WEST;
        GBC.weighty = 0.0;
        GBC.insets.top = 0;
        GBC.gridy  = 0;
        this.add( lTLID, GBC );           
        // The left inset keeps the browse button 6 pixels from the ID field in column 1.
        GBC.insets.left = 6;
        GBC.gridx = 2;
        this.add( lTBC, GBC );        
        
        GBC.insets.top = 6;
        GBC.gridx  = 1;
        // Fields stretch horizontally and take all extra width through weightx, so the label
        // column stays at its preferred size.
        GBC.fill   = GridBagConstraints.HORIZONTAL;
        GBC.anchor = GridBagConstraints.NORTHWEST;
        GBC.weightx = 1.0;
        GBC.insets.left = 6;
        GBC.gridy  = 0;     
        this.add( iTFID, GBC );
        // The ID field keeps a width of 1 so that column 2 stays free for the button. Every later
        // field spans columns 1 and 2, so its right edge lines up with the button's right edge.
        GBC.gridwidth = 2;
        GBC.gridy  = 1;     
        this.add( iTFName, GBC );                
        GBC.gridy  = 2;   
        this.add( iTFRef, GBC );                
        GBC.gridy  = 4;   
        this.add( iTFCSR, GBC );                        
        GBC.gridy  = 6;   
        this.add( iTFContact, GBC );                
        GBC.gridy  = 7;   
        this.add( iTFCity, GBC );                        
        GBC.gridy  = 9;     
        this.add( iTFInfo1, GBC );                
        GBC.gridy  = 10;    
        this.add( iTFInfo2, GBC );                
        GBC.gridy  = 11;    
        this.add( iTFInfo3, GBC );                        
        GBC.gridy  = 12;    
        this.add( iTFInfo4, GBC );                                
        // Same reason as for the Info5 label: the last field row takes the spare height so the
        // rows stay at the top.
        GBC.weighty = 1.0;
        GBC.gridy  = 13;    
        this.add( iTFInfo5, GBC );        
                
        GBC.fill   = GridBagConstraints.HORIZONTAL;
        // Separators span all three columns with no left inset, so each line runs the full width
        // of the panel.
        GBC.gridwidth = 3;
        GBC.weightx = 1.0;
        GBC.weighty = 0.0;
        GBC.insets.left = 0;
        GBC.gridx = 0;
        GBC.gridy = 3;
        this.add( new JSeparator(), GBC );
        GBC.gridy = 5;
        this.add( new JSeparator(), GBC );
        GBC.gridy = 8;
        this.add( new JSeparator(), GBC );                
    }

    public void Rebuild() 
    {    
    }

    /**
     * Loads the fields from the model's current filter. A null filter clears every field.
     * Otherwise each field shows the String stored under its key, and an absent key clears the
     * field. Any stored value that is not a String fails at the cast. Example: a filter holding
     * only "CID" mapped to "A1" and "NAME" mapped to "Smith" shows those two values and leaves the
     * other nine fields empty.
     */
    public void Refresh()
    {
        String lS;
        Hashtable lFil = (Hashtable) iModel.GetFilter();            
      
        if( lFil == null ) 
        {
            iTFRef.setText( "" );
            iTFID.setText( "" );
            iTFContact.setText( "" );
            iTFCity.setText( "" );
            iTFName.setText( "" );           
            iTFInfo1.setText( "" );       
            iTFInfo2.setText( "" );       
            iTFInfo3.setText( "" );       
            iTFInfo4.setText( "" );       
            iTFInfo5.setText( "" );      
            iTFCSR.setText( "" );            
        }
        else
        {        
            // Starting from "" means a filter without "CID" clears the ID field. This has the same
            // effect as the else branches used for the other keys.
            lS = "";
            if( lFil.containsKey( "CID" ) ) lS = ( String ) lFil.get( "CID" );                     
            iTFID.setText( lS );
            
            if( lFil.containsKey( "REF" ) )
            {
                String lS2 = ( String ) lFil.get( "REF" );       
                iTFRef.setText( lS2 );
            }
            else
            {
                iTFRef.setText( "" );
            }
            
            if( lFil.containsKey( "CONTACT" ) )
            {
                String lS2 = ( String ) lFil.get( "CONTACT" );       
                iTFContact.setText( lS2 );
            }
            else
            {
                iTFContact.setText( "" );
            }
            
            if( lFil.containsKey( "CITY" ) )
            {
                String lS2 = ( String ) lFil.get( "CITY" );       
                iTFCity.setText( lS2 );
            }
            else
            {
                iTFCity.setText( "" );
            }
            if( lFil.containsKey( "NAME" ) )
            {
                String lS2 = ( String ) lFil.get( "NAME" );       
                iTFName.setText( lS2 );
            }
            else
            {
                iTFName.setText( "" );
            }    
            if( lFil.containsKey( "INFO1" ) )
            {
                String lS2 = ( String ) lFil.get( "INFO1" );       
                iTFInfo1.setText( lS2 );
            }
            else
            {
                iTFInfo1.setText( "" );
            }    
            if( lFil.containsKey( "INFO2" ) )
            {
                String lS2 = ( String ) lFil.get( "INFO2" );       
                iTFInfo2.setText( lS2 );
            }
            else
            {
                iTFInfo2.setText( "" );
            }                 
            if( lFil.containsKey( "INFO3" ) )
            {
                String lS2 = ( String ) lFil.get( "INFO3" );       
                iTFInfo3.setText( lS2 );
            }
            else
            {
                iTFInfo3.setText( "" );
            }                 
            if( lFil.containsKey( "INFO4" ) )
            {
                String lS2 = ( String ) lFil.get( "INFO4" );       
                iTFInfo4.setText( lS2 );
            }
            else
            {
                iTFInfo4.setText( "" );
            }
            if( lFil.containsKey( "INFO5" ) )
            {
                String lS2 = ( String ) lFil.get( "INFO5" );       
                iTFInfo5.setText( lS2 );
            }
            else
            {
                iTFInfo5.setText( "" );
            }      

            if( lFil.containsKey( "CSR" ) )
            {
                String lS2 = ( String ) lFil.get( "CSR" );       
                iTFCSR.setText( lS2 );
            }
            else
            {
                iTFCSR.setText( "" );
            }      
        }        
    }

    public void SetEditable( boolean aB ) 
    {

    }

    /**
     * Pushes every field into the model. Only the ID is normalised: blank or whitespace-only text
     * becomes null, so "   " trims to length 0 and is passed to SetCustomerId as null. The other
     * fields pass their text as is, including empty strings. The model must be a
     * PL_TCUFilterModel, or the first cast throws ClassCastException.
     */
    public void Save() throws FE_ECouldNotSave
    {
        String lS;    
        
        lS = iTFID.getText();   
        if( lS != null )
        {
            if( lS.trim().length() == 0 ) lS = null;
        }            
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerId( lS ); 
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerRef( iTFRef.getText() );   
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerContactName( iTFContact.getText() );   
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerCity( iTFCity.getText() );             
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerName( iTFName.getText() );           
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerInfo1( iTFInfo1.getText() );   
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerInfo2( iTFInfo2.getText() );           
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerInfo3( iTFInfo3.getText() );   
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerInfo4( iTFInfo4.getText() );               
        ( ( PL_TCUFilterModel ) iModel ).SetCustomerInfo5( iTFInfo5.getText() );        
        ( ( PL_TCUFilterModel ) iModel ).SetCSR( iTFCSR.getText() );
    }


    /**
     * Releases the superclass's resources first, then drops this panel's reference to the CSR
     * field.
     */
    public void BGFree() 
    {
        super.BGFree();
        iTFCSR = null;
    }
    

    /**
     * Handles the browse button by checking its action command, so one listener type could serve
     * several buttons.
     */
    private class AL implements ActionListener
    {
        public void actionPerformed( ActionEvent aE )
        {
            String lE = aE.getActionCommand();                  
            // The window holding the clicked button becomes the owner of the customer chooser
            // dialog.
            Window lW = BGUtilities.WindowForComponent( ( Component ) aE.getSource() );

            // ensure the system does not respond to anything
            BGUtilities.setGlobalBusyOn( PL_TCUFilter.this );
            
            if( "C".equals( lE ) ) // browse customer
            {
                // A null result from the chooser leaves the ID field unchanged. Otherwise the
                // chosen customer's id replaces the text. It reaches the model only when Save runs
                // later.
                J_TCustomerWrapper lJCW = CU_TSelectionDialog.ChooseCustomer( lW );
                if( lJCW != null ) iTFID.setText( lJCW.getId() );
            }
            BGUtilities.setGlobalBusyOff( PL_TCUFilter.this );
            
        }
    }    
}
