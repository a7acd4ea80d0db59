/*
 * Modal dialog that edits one alternative-path pair: a typed From value and a To URL that the user
 * cannot type but picks through a directory selector. The caller passes a Vector that is either
 * empty, for a new entry, or holds [from text, BG_TURL], and the dialog fills its fields from it.
 * While open, the dialog listens on the model for "Alturl" property changes and keeps the latest
 * URL in cur_url. On OK it writes the edits into the caller's Vector, hands the model a fresh
 * [from, cur_url] pair under "changed_curselection" and closes.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GRSImport_TAltPathDialog extends JDialog
{
  GRSImport_TModel iModel;
  JButton iOk, iCancel, iBrowse;
  JTextField iFrom, iTo;
  JLabel iFromLabel, iToLabel;
  /**
   * The caller's pair vector: element 0 is the From value and element 1 a BG_TURL; OK edits it in
   * place, or fills it when it arrives empty.
   */
  Vector iSelection;
  /**
   * Latest To URL, taken from the initial selection or from each "Alturl" change; OK publishes
   * this value, not the text shown in iTo.
   */
  BG_TURL cur_url;

   public GRSImport_TAltPathDialog( GRSImport_TModel amodel, Vector aselection )
   {
    super( (Frame)null, "Alternative Path Editor" );
    iOk = new JButton( "OK" );
    iCancel = new JButton( "Cancel" );
    iBrowse = new JButton( "Browse" );
    iModel = amodel;
    iFrom = new JTextField( 30 );
    iFrom.setEditable( true );
    iTo = new JTextField( 30 );
    // To is read-only; it changes only when propListener receives a new URL.
    iTo.setEditable( false );
    iFromLabel = new JLabel( "From" );
    iToLabel = new JLabel( "To" );
        
    buttonListener buttons = new buttonListener();
    iOk.addActionListener( buttons );
    iCancel.addActionListener( buttons );
    iBrowse.addActionListener( buttons );
    iFrom.addActionListener( new fieldListener() );
    if( aselection.size() > 0 )
    {
        iFrom.setText( aselection.elementAt( 0 ).toString() );
        try
        {
            // LocalName() is tried first for display; if it throws, the full toString() form is
            // shown instead.
            iTo.setText(((BG_TURL)aselection.elementAt(1)).LocalName() );
        }
        catch (Exception iEx)
        {
            iTo.setText(((BG_TURL)aselection.elementAt(1)).toString() );
        }
        cur_url = (BG_TURL)aselection.elementAt( 1 );
    }
    iSelection = aselection;
    // Registered before the dialog is shown so that a URL chosen through Browse reaches cur_url
    // and iTo while this dialog is still open.
    iModel.addPropertyChangeListener("Alturl",new propListener());
    layoutonpanel();
    setSize( new Dimension( 400, 130 ) );
    // Being modal, the caller's setVisible(true) returns only after OK, Cancel or the window is
    // closed.
    setModal( true );
   }
  
  /**
   * Builds three GridBag rows: From, then To with Browse, then OK and Cancel. The one gbc object
   * is reused, so each block sets only what it changes and inherits the rest, e.g. OK and Cancel
   * keep gridwidth 1 from Browse.
   */
  private void layoutonpanel()
  {
    JPanel cp;
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    cp = (JPanel)getContentPane();
    getContentPane().setLayout( gb );
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gb.addLayoutComponent( iFromLabel,gbc );
    cp.add( iFromLabel );
        
    gbc.gridx = 1;
    gbc.gridwidth = 4;
    gbc.weightx = 10;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gb.addLayoutComponent( iFrom,gbc );
    cp.add( iFrom );
        
    // Empty label with weightx 1 that takes part of the spare width to the right of the From
    // field.
    JLabel fromrightspacer = new JLabel();
    
    gbc.gridx = 5;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gb.addLayoutComponent( fromrightspacer,gbc );
    cp.add( fromrightspacer );
    
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gb.addLayoutComponent( iToLabel,gbc );
    cp.add( iToLabel );
        
    gbc.gridx = 1;
    gbc.gridwidth = 4;
    gbc.weightx = 10;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gb.addLayoutComponent( iTo,gbc );
    cp.add( iTo );
    
    gbc.gridx = 5;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gb.addLayoutComponent( iBrowse,gbc );
    cp.add( iBrowse );
    
    gbc.gridx = 0;
    gbc.gridy = 2;
    gb.addLayoutComponent( iOk,gbc );
    cp.add( iOk );
    
    gbc.gridx = 1;
    gb.addLayoutComponent( iCancel,gbc );
    cp.add( iCancel );
    
    // Empty spacer that fills the rest of the button row so OK and Cancel stay at the left.
    JLabel toleftspacer = new JLabel();
    
    gbc.gridx = 3;
    gbc.gridwidth = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gb.addLayoutComponent( toleftspacer,gbc );
    cp.add( toleftspacer );
  }
  
  class buttonListener implements ActionListener
  {
    public void actionPerformed( ActionEvent evt )
    {
    if( evt.getSource() == iOk )
    {
      // Both fields must be non-empty; otherwise an error is shown and the dialog stays open.
      if( iTo.getText().equals("") || iFrom.getText().equals(""))
      {
		  Msg.error(GRSImport_TAltPathDialog.this, "One of the field is empty!");
      }
      else
      {
       try
       {
        // A null or empty selection means a new entry: the From text is appended, the vector then
        // holds one element, so elementAt(1) throws and the catch appends cur_url as element 1.
        if( iSelection == null || iSelection.size() == 0 )
        {
         if( iSelection == null )
           iSelection = new Vector();
         iSelection.addElement( iFrom.getText() );
         
         try
         {
           if( !iTo.getText().equals( ((BG_TURL)iSelection.elementAt( 1 ) ).toString2() ) )
              iSelection.addElement( new BG_TURL( iTo.getText() ) );
         }
         catch (Exception iEx)
         {
             //it's not a url yet!
             iSelection.addElement(cur_url);
         }
         
        }
        else
        {
      
         // For an existing entry nothing is written when both the From text and cur_url match the
         // vector; otherwise each differing element is replaced on its own.
         if( new String(iFrom.getText()).equals( iSelection.elementAt( 0 ).toString() ) &&
            cur_url.toString().equals( ((BG_TURL)iSelection.elementAt( 1 ) ).toString()) )
         {
         }
         else
         {
          if( !iFrom.getText().equals( iSelection.elementAt( 0 ).toString() ) )
           iSelection.setElementAt( iFrom.getText(), 0 );

          try
          {
            // A changed URL is rebuilt from the iTo text; if building the BG_TURL throws, cur_url
            // itself is stored.
            if( !cur_url.toString().equals( ((BG_TURL)iSelection.elementAt( 1 )).toString() ))
                iSelection.setElementAt( new BG_TURL( iTo.getText() ), 1 );
          }
          catch (Exception iEx1)
          {
             //not a proper url yet!
             iSelection.setElementAt(cur_url,1);
          }
         }
        }
       }  
       catch (Exception iEx)
       {
		 System.out.println("severe error");
		 iEx.printStackTrace();
       }
       
       // The model gets a new two-element vector [From, cur_url], not the caller's vector;
       // GRSImport_TAlternativePanel listens under this same name.
       Vector v_seldata = new Vector();
       v_seldata.addElement(iSelection.elementAt(0));
       v_seldata.addElement(cur_url);
       iModel.setOption("changed_curselection",v_seldata);
       GRSImport_TAltPathDialog.this.dispose();
      }
    }
    else if( evt.getSource() == iCancel )
    {
      GRSImport_TAltPathDialog.this.dispose();
    }
    else if(evt.getSource() == iBrowse )
    {
	     // The selector is given the model and the same "Alturl" name that propListener watches.
	     final GRSImport_TDirSelector brows = new GRSImport_TDirSelector( iModel, "Alturl",null,"Alternative Path Selector",null, false);
	     brows.addWindowListener(new WindowAdapter()
	        {
	          public void windowClosing(WindowEvent e)
	          {
	            // Disposing on close frees the selector window instead of leaving it hidden.
	            brows.dispose();
	          }
	        }
	     );
	     brows.setVisible(true);
    }
   }
  }
  class fieldListener implements ActionListener
  {
    public void actionPerformed(ActionEvent evt )
    {
     if( evt.getSource() == iFrom )
     {
     
     }
    }
  }
  class propListener implements PropertyChangeListener
  {
     /**
      * Keeps cur_url and the read-only To field in step with each "Alturl" change, again
      * preferring LocalName() and falling back to toString().
      */
     public void propertyChange( PropertyChangeEvent evt )
     {
       if( evt.getPropertyName().equals("Alturl"))
       {
        cur_url = (BG_TURL)evt.getNewValue();
        try
        {
           iTo.setText(cur_url.LocalName());
        }
        catch (Exception iEx)
        {
            iTo.setText(cur_url.toString());
        }
       }
     }
  }
}
