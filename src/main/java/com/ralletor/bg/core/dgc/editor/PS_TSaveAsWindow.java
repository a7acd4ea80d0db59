/*
 * Save-as dialog for PressSync curve sets. The base class supplies the file-name and button
 * panels, which this subclass stacks vertically. It also supplies the curve-set extension and the
 * names of curve sets the parent window already holds.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * @brief Window to ask for a file name and save the data to the file.
 *
 */
public class PS_TSaveAsWindow extends ICPro_TAbstractSaveAsWindow
  {
  
  public PS_TSaveAsWindow( ICPro_TApplWindow pApplParent )
    {
    super( pApplParent, "Save PressSync CurveSet", true );
    
    // The panels are laid out before the fixed 450 by 120 size is applied.
    layoutOnPanel();
    setSize(450, 120);
    }

  @Override
  protected void layoutOnPanel()
    {
    // Program layout:
    GridBagConstraints gbc = new GridBagConstraints();
    // REMAINDER places each added panel on its own row; the 5-pixel bottom inset separates the
    // file-name panel from the buttons.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets=new Insets(0,0,5,0);
    gbc.weightx = 1.0;
    GridBagConstraints gbc1 = new GridBagConstraints();
    gbc1.gridwidth = GridBagConstraints.REMAINDER;
    gbc1.fill = GridBagConstraints.BOTH;
    gbc1.anchor = GridBagConstraints.WEST;
    gbc1.weightx = 1.0;      
    
    JPanel sp = new JPanel(new GridBagLayout());
    sp.setBorder( new EmptyBorder(8,8,8,8) );
    
    // file name label and edit-field
    makeFileNamePanel().setBackground( Color.blue );
    sp.add( makeFileNamePanel(), gbc );
    // buttons
    sp.add( makeButtonsPanel(), gbc1 );
    
    getContentPane().setLayout( new GridBagLayout() );
    getContentPane().add(sp, gbc1 );
    }

  @Override
  protected String getExtension()
    {
    return ICPro_TApplWindow.sPSCurveSetExtension;
    }

  @Override
  protected Vector<String> getListOfExistingFileNames()
    {
    // Names come from the parent application window held by the base class.
    return iApplParent.GetListOfPressSyncCurveSets();
    }

  } // End class PS_TSaveAsWindow
