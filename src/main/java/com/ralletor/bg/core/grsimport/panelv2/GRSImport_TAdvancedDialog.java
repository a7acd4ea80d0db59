package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for editing one From/To pair of the model's CurrentSelection. Edits go through
 * model options and come back to the fields through property change events; a new entry starts
 * from an empty pair.
 */
public class GRSImport_TAdvancedDialog extends JDialog
{

  private Vector iSelection;
  private boolean iNewEntry;
  private boolean iIsReset;
  protected GRSImport_TModel iModel;
  protected JTextField iFromField;
  protected JTextField iToField;
  protected JButton iFromBrowse;
  protected JButton iToBrowse;
  protected JButton iReset;
  protected JButton iOK;
  protected JButton iCancel;

  //Construct the dialog
  public GRSImport_TAdvancedDialog(GRSImport_TModel aModel, String aTitle, Frame parentFrame, boolean aNewEntry)
  {
    super(parentFrame, aTitle);
  
    iModel = aModel;
    // The copy is taken before initfields, which replaces CurrentSelection with two empty strings
    // for a new entry. OK and Cancel fall back to this snapshot to restore the selection as it
    // stood when the dialog opened.
    iSelection = (Vector)UTL_TObjectCopier.Copy(iModel.getOption("CurrentSelection"));
    iNewEntry = aNewEntry;
    iIsReset = iModel.isReset();
    if(iNewEntry)
      iIsReset = false;         
        
    iFromField = new JTextField(30);
    // The From side can only be chosen through the selector, via its Browse button or a
    // double-click on the field.
    iFromField.setEditable(false);
    iToField = new JTextField(30);  
    iToField.setEditable(true);
    iToField.addActionListener(new ToFieldListener());
    iFromBrowse = new JButton(Loc.translate("grsimport.advanced.caption.Browse"));
    iToBrowse = new JButton(Loc.translate("grsimport.advanced.caption.Browse"));
    iReset = new JButton(Loc.translate("grsimport.advanced.caption.Reset"));
    iOK = new JButton(Loc.translate("grsimport.advanced.caption.OK"));
    iCancel = new JButton(Loc.translate("grsimport.advanced.caption.Cancel"));
    ButtonListener bl = new ButtonListener();    
    iFromBrowse.addActionListener(bl);
    iToBrowse.addActionListener(bl);
    iReset.addActionListener(bl);
    iOK.addActionListener(bl);
    iCancel.addActionListener(bl);
    PropertyListener propertyListener = new PropertyListener();
    iModel.addPropertyChangeListener("FromSelection",propertyListener);
    iModel.addPropertyChangeListener("ToSelection",propertyListener);
    iModel.addPropertyChangeListener("ResetSelection",propertyListener);
    FieldListener panelListener = new FieldListener();
    iFromField.addMouseListener(panelListener);
    iToField.addMouseListener(panelListener);
    
    setModal(true);
    layoutonpanel();
    initfields();
    // Runs after initfields because it reads the From field that initfields fills. A new entry
    // leaves that field empty, so its reset flag stays false.
    if(!iFromField.getText().equals("CTDIR:"))
      iIsReset = false;
    
    setSize(new Dimension(500,336));
  }    
  
  private void layoutonpanel()
  {
    JPanel myPanel = (JPanel) getContentPane();
    myPanel.setPreferredSize(new Dimension(488,300));
    GridBagLayout myGbl = new GridBagLayout();
    myPanel.setLayout(myGbl);
    GridBagConstraints myGbc = new GridBagConstraints();
    
    JPanel from = new JPanel();
    JPanel to = new JPanel();
    JPanel buttons = new JPanel();
    
    GridBagLayout fromGBL = new GridBagLayout();
    from.setLayout(fromGBL);
    GridBagConstraints fromGBC = new GridBagConstraints();
    
    GridBagLayout toGBL = new GridBagLayout();
    to.setLayout(toGBL);
    GridBagConstraints toGBC = new GridBagConstraints();
    
    buttons.setLayout(new GridLayout(1,3,4,0));
    
    //add the 3 sub-panels to the dialog
    
    myGbc.gridx = 0;
    myGbc.gridy = 0;
    myGbc.fill = GridBagConstraints.BOTH;
    myGbc.anchor = GridBagConstraints.NORTHWEST;
    myGbc.weighty = 10.0;
    myGbc.weightx = 10.0;
    myGbc.insets = new Insets(6,6,6,6);
    // GridBagLayout copies the constraints here, so the same constraints object can be changed for
    // the next component. The plain add calls below pass null constraints, which leave these
    // registered ones in place.
    myGbl.addLayoutComponent(from,myGbc);
    
    myGbc.gridy = 1;   
    myGbl.addLayoutComponent(to,myGbc);
    
    // The buttons row takes little vertical weight and no fill. From and To therefore share the
    // extra height, and the buttons sit at the top right.
    myGbc.gridy = 2;
    myGbc.weighty = 0.2;
    myGbc.weightx = 0.0;
    myGbc.fill = GridBagConstraints.NONE;
    myGbc.anchor = GridBagConstraints.NORTHEAST;
    myGbl.addLayoutComponent(buttons,myGbc);
    
    
    myPanel.add(from);
    myPanel.add(to);
    myPanel.add(buttons);
    
    //add textfield and browse button in from zone, breath weight for textfield
    
    fromGBC.gridx = 0;
    fromGBC.weightx = 10.0;
    fromGBC.fill = GridBagConstraints.HORIZONTAL; 
    fromGBC.anchor=GridBagConstraints.NORTHWEST;
    fromGBC.insets = new Insets(4,4,4,4);
    fromGBL.addLayoutComponent(iFromField,fromGBC);
    
    fromGBC.gridy = 1;   
    fromGBC.weightx = 0.0;
    fromGBC.weightx = 0.0;
    fromGBC.fill = GridBagConstraints.NONE;
    fromGBC.anchor=GridBagConstraints.NORTHEAST;
    fromGBL.addLayoutComponent(iFromBrowse,fromGBC);
    
    from.add(iFromField);
    from.add(iFromBrowse);
    
    //make the button and central label part of a sub-panel, add the result to the to zone
    
    JPanel bPanel = new JPanel();      
    JLabel label = new JLabel();
    GridBagLayout buttonGBL = new GridBagLayout();
    bPanel.setLayout(buttonGBL);
    GridBagConstraints buttonGBC = new GridBagConstraints();
    
    //butpanel1
    buttonGBC.gridx = 0;
    buttonGBC.gridy = 0;
    buttonGBC.weightx = 0.25;
    buttonGBC.fill = GridBagConstraints.NONE;
    buttonGBC.anchor = GridBagConstraints.NORTHWEST;
    buttonGBL.addLayoutComponent(iReset,buttonGBC);
    
    //empty label
    buttonGBC.gridx = 1;
    buttonGBC.weightx = 0.50;
    buttonGBC.fill = GridBagConstraints.HORIZONTAL;
    //None fill, no label ; Horizontal fill, label!
    buttonGBL.addLayoutComponent(label,buttonGBC);
    
    //butpanel3
    buttonGBC.gridx = 2;
    buttonGBC.weightx = 0.25;
    buttonGBC.fill = GridBagConstraints.NONE;
    buttonGBC.anchor = GridBagConstraints.NORTHEAST;
    buttonGBL.addLayoutComponent(iToBrowse,buttonGBC);
    
    bPanel.add(iReset);
    bPanel.add(label);
    bPanel.add(iToBrowse);
    
    //textfield and sub-panel are added to the to layout
    toGBC.gridx = 0;
    toGBC.weightx = 10.0;
    toGBC.fill = GridBagConstraints.HORIZONTAL;
    toGBC.insets = new Insets(4,4,4,4);
    toGBC.anchor=GridBagConstraints.NORTHWEST;
    toGBL.addLayoutComponent(iToField,toGBC);
    
    toGBC.gridy = 1;
    toGBC.weightx = 0.0;    
    toGBL.addLayoutComponent(bPanel,toGBC);
    
    to.add(iToField); 
    to.add(bPanel);    
    
    //buttons are added to the buttons layout ; a blank label fills the first cell before OK and Cancel
    buttons.add(new JLabel("       "));
    buttons.add(iOK);
    buttons.add(iCancel);
    
    //Add the titled borders to the From and To panels
    from.setBorder(BorderFactory.createTitledBorder(Loc.translate("grsimport.inputdialog.caption.From")));
    to.setBorder(BorderFactory.createTitledBorder(Loc.translate("grsimport.inputdialog.caption.To")));
    
  }
  
  private void initfields()
  {               
    try
    {
      //If a new entry is requested, the iModel option from and to are empty,
      //otherwise we take the iSelection on which the dialog is initiated
      
      if(!iNewEntry)
      {
        //watch for CTDIR: entry
        if(((Vector)iModel.getOption("CurrentSelection")).elementAt(0).getClass().toString().equals("class java.lang.String"))
        {
          iFromField.setText(((Vector)iModel.getOption("CurrentSelection")).elementAt(0).toString());
          //the second element may be a String or a BG_TURL
          if(((Vector)iModel.getOption("CurrentSelection")).elementAt(1).getClass().toString().equals("class java.lang.String"))
            iToField.setText(((Vector)iModel.getOption("CurrentSelection")).elementAt(1).toString());
          else
            iToField.setText(((BG_TURL)((Vector)iModel.getOption("CurrentSelection")).elementAt(1)).LocalName());
        }
        else
        //try{} catches errors from casting a shortcut String to BG_TURL
        {
          // If the first element is not a BG_TURL the cast fails before the From field is set.
          // Only the To field is then filled, with the second element's toString.
          try{
            iFromField.setText(((BG_TURL)((Vector)iModel.getOption("CurrentSelection")).elementAt(0)).LocalName());
            iToField.setText(((BG_TURL)((Vector)iModel.getOption("CurrentSelection")).elementAt(1)).LocalName());
          }
          catch(Exception e){
            iToField.setText(((Vector)iModel.getOption("CurrentSelection")).elementAt(1).toString());
          }         
        }                        
      }         
      //The Reset button is shown only when the column header is CTDIR:
      if(((Vector)iModel.getOption("CurrentSelection")).elementAt(0).toString().equals("CTDIR:"))
      {
        iReset.setVisible(true);
      }
      else
      {
        iReset.setVisible(false);
      }
      // an empty entry does not get a reset option
      if(iNewEntry)
      {
        iReset.setVisible(false);
        Vector emptyentry = new Vector();
        emptyentry.addElement("");
        emptyentry.addElement("");
        iModel.setOption("CurrentSelection",emptyentry);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }             
  }
  
  private Boolean isABS(Vector view)
  {
    //it could be that the column to is not CTDIR: but some local mapping!!!!
    if((view.elementAt(1).toString().indexOf('.') != 0)&&(!iToField.getText().equals("(local directory)")))
      return new Boolean(true);
    else
      return new Boolean(false);
  }
  //With the ToFieldListener a To path typed in the field
  // changes the iModel option ToSelection
  class ToFieldListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Pressing Enter is the only way typed text reaches the model. OK reads ToSelection from the
      // model, so text that was never confirmed is not used.
      iModel.setOption("ToSelection",iToField.getText());
      // Typing "(local directory)" with From "CTDIR:" turns reset on; this listener never turns it
      // off.
      if(iModel.getOption("FromSelection").toString().equals("CTDIR:") && 
      iModel.getOption("ToSelection").toString().equals("(local directory)"))
        iModel.setReset(true);
    }
  }
  //Create an inner class for the adminstration of the action listener
  class ButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      GRSImport_TDirSelector browse;
      if(e.getSource() == iOK)
      {
        Vector aSelection = new Vector();
        aSelection.addElement(iModel.getOption("FromSelection"));
        aSelection.addElement(iModel.getOption("ToSelection"));
        // The flag is appended to a copy so that aSelection stays a two-element From/To pair when
        // it becomes CurrentSelection. JobFolders gets From, To and the flag.
        Vector aFolders = (Vector)UTL_TObjectCopier.Copy(aSelection);
        aFolders.addElement(isABS(aSelection));
        //check for empty field transference, or local reset properties
        System.out.println(iModel.getOption("ToSelection").getClass().toString());
        // If either side is empty, as for a new entry where nothing was browsed, the opening
        // snapshot is restored and JobFolders is left as it was.
        if((aSelection.elementAt(0).toString().equals(""))||
        (aSelection.elementAt(1).toString().equals("")))
          iModel.setOption("CurrentSelection",iSelection);
        else
        {
          iModel.setOption("JobFolders",aFolders);
          iModel.setOption("CurrentSelection",aSelection);
        }
        // Reset is only changed when FromSelection is "CTDIR:"; for any other From the model's
        // reset state is left untouched.
        if(iModel.getOption("ToSelection").getClass().toString().equals("class java.lang.String"))
        {
          if((aSelection.elementAt(1).toString().equals("(local directory)"))&&(iModel.getOption("FromSelection").toString().equals("CTDIR:")))
            iModel.setReset(true);
          else if((!iModel.getOption("ToSelection").toString().equals("(local directory)"))&&(iModel.getOption("FromSelection").toString().equals("CTDIR:")))
            iModel.setReset(false);
        }
        else if((!iModel.getOption("ToSelection").toString().equals("(local directory)"))&&(iModel.getOption("FromSelection").toString().equals("CTDIR:")))
          iModel.setReset(false);
        
        dispose();
      }
      else if (e.getSource() == iCancel)
      {
        iModel.setOption("CurrentSelection",iSelection);
        // a reset option must stay when the initial column is the local dir
        if(iSelection.elementAt(0).toString().equals("CTDIR:")&&(iSelection.elementAt(1).toString().equals("(local directory)")))
            iModel.setReset(true);
        else if(iSelection.elementAt(0).toString().equals("CTDIR:"))
            iModel.setReset(false);
        dispose();
      }
      else if(e.getSource() == iReset)
      {
        //We set the reset state and point the To selection at the local directory
        iModel.setReset(true);
        iIsReset = iModel.isReset();
        // Changing the snapshot makes a later Cancel keep the reset. With From "CTDIR:" and To
        // "(local directory)", the Cancel branch sets reset to true instead of false.
        iSelection.setElementAt("(local directory)",1);
        // PropertyListener handles ResetSelection by rewriting the To field from the model's
        // ToSelection with toString.
        iModel.setOption("ResetSelection","");
        
      }
      else if(e.getSource() == iFromBrowse)
      {
        //The selector co-operates with the model to set the FromSelection property to whatever you select
        browse = new GRSImport_TDirSelector(iModel, "FromSelection", null , "FromSelector", null ,false );
        //Anonyme class is build up for te parameter type WindowListener in addWindowListener
        final GRSImport_TDirSelector brows = browse;
        // Disposes the selector when its window is closed from the title bar.
        browse.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            brows.dispose();
          }
        });
        browse.setVisible(true);
      }
      else if(e.getSource() == iToBrowse)
      {
        //The selector co-operates with the model to set the ToSelection property to whatever you select
        final GRSImport_TDirSelector selector = new GRSImport_TDirSelector(iModel, "ToSelection", null , "ToSelector", null );
        selector.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            selector.dispose();
          }
        });
        selector.setVisible(true);
      }
    }
  }
  //Add a FieldListener, deals with double clicks on the Fields of the dialog, to brows
  class FieldListener implements MouseListener
  {
    public void mouseClicked(MouseEvent e)
    {
      GRSImport_TDirSelector browse;
      // A double-click opens the same selectors as the Browse buttons, with the same arguments.
      if(e.getClickCount() == 2)
      {
        if(e.getSource() == iToField)
        {
          browse = new GRSImport_TDirSelector(iModel, "ToSelection", null , "ToSelector", null );
          final GRSImport_TDirSelector brows = browse;
          browse.addWindowListener(new WindowAdapter()
          {
            public void windowClosing(WindowEvent ev)
            {
              brows.dispose();
            }
          });
          browse.setVisible(true);
        }
        else if(e.getSource() == iFromField)
        {
          final GRSImport_TDirSelector brows2 = new GRSImport_TDirSelector(iModel, "FromSelection", null , "FromSelector", null ,false );
          //Anonyme class is build up for te parameter type WindowListener in addWindowListener
          brows2.addWindowListener(new WindowAdapter()
          {
            public void windowClosing(WindowEvent e)
            {
              brows2.dispose();
            }
          });
          brows2.setVisible(true);
        }
      }
    }
    public void mousePressed(MouseEvent e)
    {
      
    }
    public void mouseReleased(MouseEvent e)
    {
      
    }
    public void mouseEntered(MouseEvent e)
    {
      
    }
    public void mouseExited(MouseEvent e)
    {
      
    }
  }
  //Add a Property Listener to listen to changes in the selection of the To or From fields
  //and update the fields of this dialog
  class PropertyListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      try
      {
        if (aEvent.getPropertyName().equals("FromSelection"))
        {
          // Plain Strings such as "CTDIR:" are shown as they are, and BG_TURL values by their
          // LocalName. Any other type throws here, is printed, and leaves the field unchanged.
          if(iModel.getOption("FromSelection").getClass().toString().equals("class java.lang.String"))
          iFromField.setText(iModel.getOption("FromSelection").toString());
          else
          iFromField.setText(((BG_TURL)iModel.getOption("FromSelection")).LocalName());
        }
        if (aEvent.getPropertyName().equals("ToSelection"))
        {
          if(iModel.getOption("ToSelection").getClass().toString().equals("class java.lang.String"))
          iToField.setText(iModel.getOption("ToSelection").toString());
          else
          iToField.setText(((BG_TURL)iModel.getOption("ToSelection")).LocalName());
        }
        if (aEvent.getPropertyName().equals("ResetSelection"))
        {
          // Unlike the ToSelection branch, this uses toString even when ToSelection is a BG_TURL.
          iToField.setText(iModel.getOption("ToSelection").toString());
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
