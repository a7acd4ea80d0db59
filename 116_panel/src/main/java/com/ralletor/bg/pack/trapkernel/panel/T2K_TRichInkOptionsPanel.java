package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Options panel.
 * Defines a tabbed panel for editing the rich ink options.
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkOptionsModel
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkGeneralPanel
 */
public class T2K_TRichInkOptionsPanel
    extends TGF_TAbstractOptionsPanel
{

  //
  //  M E M B E R S
  //

  T2K_TRichInkOptionsModel iModel;
  T2K_TRichInkGeneralPanel iGeneralPanel;
  T2K_TScanPanel iScanPanel;
  protected JTabbedPane iTabGroup;

  //
  //
  // INSTANCE CONSTRUCTION (class thread options panel) ---------------------
  //
  //


  public T2K_TRichInkOptionsPanel()
      throws Exception
  {
    // The model is created here and handed to the base class. getModel below returns the same
    // object.
    super( new T2K_TRichInkOptionsModel() );
    System.out.println("constructing T2K_TRichInkOptionsPanel");

    // the model that was passed to the base class
     iModel = ( T2K_TRichInkOptionsModel ) getModel();

	iModel.addPropertyChangeListener( new ModelListener() );
    Build();
  }

  //
  //
  // BUILD THE GUI (class thread options panel) -----------------------------
  //
  //

  public void Build()
      throws Exception
  {
    iTabGroup = new JTabbedPane();

    // Both tabs share one model, so edits on either tab land in the same option table.
    iGeneralPanel = new T2K_TRichInkGeneralPanel( iModel );

 iScanPanel = new T2K_TScanPanel( iModel );

    //General tab
    JPanel tab = new JPanel( new BorderLayout() );
    tab.setBorder( new EmptyBorder( 8, 4, 4, 4 ) );
    tab.add( iGeneralPanel, BorderLayout.CENTER );
    iTabGroup.addTab( T2K_TRichInkGeneralPanel.TabCaption(), tab );

    //Scan options tab
    JPanel scanTab = new JPanel( new BorderLayout() );
    scanTab.setBorder( new EmptyBorder( 8, 4, 4, 4 ) );
    scanTab.add( iScanPanel, BorderLayout.CENTER );
    iTabGroup.addTab( T2K_TScanPanel.TabCaption(), scanTab );

    setLayout( new BorderLayout() );
    add( iTabGroup, BorderLayout.CENTER );
  } // Build


  //
  // UPDATE THE TICKET ------------------------------------------------------
  //__________________________________________________________________________

  public void update()
  {
    try
    {
      // The general tab updates first. An exception there skips the scan tab's update.
      iGeneralPanel.update();
      iScanPanel.update();

    } //try
    catch( Exception exc )
    {
      exc.printStackTrace();
    }
  } // update

  public void launch()
  {
   }

   //
  // DETECT MODEL CHANGES ---------------------------------------------------
  //__________________________________________________________________________

  public class ModelListener
      implements PropertyChangeListener
  {
    public ModelListener()
    { ; }

    public void propertyChange( PropertyChangeEvent event )
    {
      String lOptionName = event.getPropertyName();
    }
  } // class ModelListener

}
