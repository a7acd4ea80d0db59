/*
 * Shows one option of a TGF_IOptions model as a row of mutually exclusive toggle buttons, one per
 * entry of the value array. A click makes RListener write the matching value back with setOption,
 * and update reads the option back to select a button, mark it with the source's overlay icon and
 * enable the buttons only for the TICKET source. A nested Publishable, created after Build because
 * it reads the first button, publishes the choices as a popup type. It also builds an editor
 * around a fresh group bound to a one-option copy of the model. BGFree deactivates that
 * publishable and drops it.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class TGC_TToggleGroup
implements BG_IFreeable
{
  private final TGF_IOptions iModel;
  private final String iOptionName;
  /**
   * Index-aligned with iButtons, iCaps, iIcons and iPublicCaps; its length sets the button count,
   * so any non-null caption or icon array must be at least as long.
   */
  private final Object[] iValues;

  private final String[] iCaps;
  private final Icon[] iIcons;
  /**
   * Decides which overlay icon marks the selected button and whether the buttons are enabled, but
   * only when update next runs.
   */
  private TGC_TOptionSource iSource = TGC_TOptionSource.TICKET;

  private OverlayableButton[] iButtons;
  private final String[] iPublicCaps;

  private Publishable iPublishable;
  
  /**
   * Constructor using text captions for the Toggle Buttons; the captions
   * are also used as public captions
   * @param aModel
   * @param aOptionName
   * @param aValues
   * @param aCaps
   */
  public TGC_TToggleGroup( TGF_IOptions aModel, String aOptionName, Object[] aValues, String[] aCaps )
  {
    // The captions double as public captions, so the published popup shows the same text as the
    // buttons.
    this( aModel, aOptionName, aValues, aCaps, null, aCaps );
  }
  
  /**
   * Constructor Using Icons for the Toggle Buttons
   * @param aModel
   * @param aOptionName
   * @param aValues
   * @param aIcons
   */
  public TGC_TToggleGroup( TGF_IOptions aModel, String aOptionName, Object[] aValues, Icon[] aIcons )
  {
    // With no public captions, createTypeInfo labels the choices by index instead.
    this( aModel, aOptionName, aValues, null, aIcons, null );
  }
  
  /**
   * Constructor Using Icons for the Toggle Buttons and public captions
   * @param aModel
   * @param aOptionName
   * @param aValues
   * @param aIcons
   * @param aPublicCaps
   */
  public TGC_TToggleGroup( TGF_IOptions aModel, String aOptionName, Object[] aValues, Icon[] aIcons, String []aPublicCaps )
  {
    this( aModel, aOptionName, aValues, null, aIcons, aPublicCaps );
  }
  
  public TGC_TToggleGroup( TGF_IOptions aModel, String aOptionName, Object[] aValues, String[] aCaps, Icon[] aIcons, String[] aPublicCaps )
  {
    iModel = aModel;
    iOptionName = aOptionName;
    iValues = aValues;
    iCaps = aCaps;
    iIcons = aIcons;
    iPublicCaps = aPublicCaps;
    // Build has to run first because the Publishable constructor reads iButtons[0]; an empty value
    // array makes that access throw.
    Build();
    
    
    iPublishable = new Publishable( this );
  }

  public void BGFree()
  {
    // The null check lets BGFree be called more than once; the delegating accessors below need
    // iPublishable and so are not for use afterwards.
    if( iPublishable != null )
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }
  
  /**
   * The source whose icon is painted on top of the currently selected
   * button. By default, this is TGC_TOptionSource.TICKET.
   * @param aSource
   */
  public void setSource( TGC_TOptionSource aSource )
  {
    iSource = aSource;
  }
  
  public TGC_TOptionSource getSource()
  {
    return iSource;
  }

  protected TGC_TToggleGroup createEditorComponent( TGF_IOptions aOptions, String aOptionName )
  {
    // The exact-class check makes every subclass throw here unless it overrides this, since the
    // copy built below is always a plain TGC_TToggleGroup.
    if( !this.getClass().equals( TGC_TToggleGroup.class ) )
      throw new RuntimeException( "Wrong editor component for " + 
          this.getClass().getSimpleName() + 
          ". Please override createEditorComponent() for " + 
          this.getClass().getSimpleName() );
    
    return new TGC_TToggleGroup( aOptions, aOptionName, iValues, iCaps, iIcons, iPublicCaps );
  }
  
  public JToggleButton[] getToggleButtons()
  {
    return iButtons;
  }
  
  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }

  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }
  
  public void setAllowPublicParameterSupport( boolean aValue )
  {
    iPublishable.setAllowPublicParameterSupport(aValue);
  }
  
  public void setDisplayName( String aValue )
  {
    iPublishable.setDisplayName(aValue);
  }
  
  private void Build()
  {
    iButtons = new OverlayableButton[iValues.length];
    // The ButtonGroup keeps at most one button selected; it is not stored, the buttons themselves
    // hold on to it.
    ButtonGroup bg = new ButtonGroup();
    
    RListener l = new RListener();
    for( int i = 0; i < iButtons.length; ++i )
    {
      // A null caption or icon array gives buttons without that part.
      iButtons[i] = new OverlayableButton( iCaps != null ? iCaps[i] : null, iIcons != null ? iIcons[i] : null );
      iButtons[i].setFocusPainted(false);
      iButtons[i].addActionListener(l);
      bg.add(iButtons[i]); 
    }
  }
  
  public String getOptionName()
  {
    return iOptionName;
  }
  
  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }
  
  public void update()
  {
    // For example, with values {"A","B"} and option "C", no match is found and button 0 gets
    // selected.
    Object value = iModel.getOption(iOptionName);
    // falls back to the first button when the value is not found
    int selected = 0;
    for( int i = 0; i < iValues.length; ++i )
    {
      if( iValues[i].equals(value) )
      {
        selected = i;
        break;
      }
    }
    // Selecting through the ButtonGroup clears the others, so the loop below sees one selected
    // button; setSelected fires no action event, so RListener does not write the value back here.
    iButtons[selected].setSelected(true);
    for( int i = 0; i < iButtons.length; ++i )
    {
      // An empty name clears the overlay on every unselected button.
      iButtons[i].setOverlayIconName(iButtons[i].isSelected() ? iSource.getIconName() : "");
      // Buttons stay clickable only while the option comes from the ticket.
      iButtons[i].setEnabled( iSource == TGC_TOptionSource.TICKET );
    }
      
 
  }
  
  private class RListener
  implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Index 0 is the fallback if no button reports itself selected.
      int selected = 0;
      for( int i = 0; i < iButtons.length; ++i )
      {
        if( iButtons[i].isSelected() )
        {
          selected = i;
          break;
        }
      }
      // The selected index maps straight to the value at the same position in iValues.
      iModel.setOption(iOptionName, iValues[selected]);
    }  
  }
  
  //***************************************************************************
  private static class OverlayableButton
  extends JToggleButton
  {
    private String iIconName = "";
    
    public OverlayableButton( String aText, Icon aIcon )
    {
      super( aText, aIcon );
    }
    
    
    public void setOverlayIconName( String aIconName )
    {
      // Repaints only when the name really changes, because every paint reloads the image.
      if( !eq( iIconName, aIconName ) )
      {
        // this is slightly wasteful...
        // let's hope it doesn't happen too often...
        iIconName = aIconName;
        repaint();
      }
    }
    
    private boolean eq( Object aValue1, Object aValue2 )
    {
      // Null-safe comparison: two nulls count as equal, and one null against a value does not.
      if( aValue1 == null && aValue2 == null )
        return true;
      if( aValue1 == null || aValue2 == null )
        return false;
      
      return aValue1.equals( aValue2); 
    }

    public void paint( Graphics g )
    {
      super.paint(g);
      
      Dimension d = getSize();
      BG_TImageIcon ii = BG_TImageIcon.LoadImageFor(iIconName);
     
      int w = ii.getIconWidth();
      int h = ii.getIconHeight();
      
      
      // The overlay sits in the lower right corner with a 2 pixel margin; for a 60x30 button and a
      // 16x16 icon it is drawn at x=42, y=12.
      int x = d.width - w - 2;
      int y = d.height - h - 2;
      g.drawImage( ii.getImage(), x, y, 
                   null );
    }
  }
  //***************************************************************************
  private static class Publishable
  extends TGFS_TAbstractPublishable
  {
    private TGC_TToggleGroup iGroup;

    public Publishable( TGC_TToggleGroup aComponent )
    {
      // Only the first button goes to the superclass.
      super( aComponent.iButtons[0], false );
      iGroup = aComponent;
      activate();
    }
    
    protected AT_ITypeInfo createTypeInfo()
    {
      Vector aC = new Vector();
      Vector aV = new Vector();
      
      for( int i = 0; i < iGroup.iButtons.length; ++i )
      {
        // With no public captions and three buttons the popup shows "0", "1", "2", each paired
        // with the value at that index.
        aC.add(iGroup.iPublicCaps == null ? String.valueOf(i) : iGroup.iPublicCaps[i]);
        aV.add(iGroup.iValues[i]);
      }
      
      return new AT_TPopupType(aC, aV);
    }

    protected void addPublicParameterMouseListener( MouseListener aListener )
    {
      super.addPublicParameterMouseListener( aListener );
      // Index 0 is left out; that button is the one passed to the superclass constructor.
      for( int i = 1; i < iGroup.iButtons.length; ++i )
      {
        iGroup.iButtons[i].addMouseListener( aListener );
      }
    }

    protected void removePublicParameterMouseListener( MouseListener aListener )
    {
      // Removal mirrors the order of adding: the extra buttons go first, then the superclass call.
      for( int i = 1; i < iGroup.iButtons.length; ++i )
      {
        iGroup.iButtons[i].removeMouseListener( aListener );
      }
      super.removePublicParameterMouseListener( aListener );
    }
    
    public String getOptionName()
    {
      return iGroup.getOptionName();
    }

    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      // A group without an options model has no public parameters model.
      return iGroup.getOptionsModel() == null ? null : iGroup.getOptionsModel().getPublicParametersModel();
    }

    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      // The editor works on a separate one-option model seeded with the current value, so its
      // buttons change only that copy.
      TGF_TSimpleOptionsModel aModel = new TGF_TSimpleOptionsModel();
      aModel.setOption(getOptionName(), iGroup.getOptionsModel().getOption(getOptionName()));
      
      // Subclasses that do not override createEditorComponent throw here.
      TGC_TToggleGroup aComp = iGroup.createEditorComponent(aModel, getOptionName() );
      
      
      // Selects the current value in the copy before the panel is shown.
      aComp.update();
      PublicParamPanel aPanel = new PublicParamPanel( aComp );
      
      return new Editor( aPanel );
    }
    
  }
  //***************************************************************************
  private static class Editor
  extends TGFS_TAbstractPublishableEditor
  {
    public Editor( PublicParamPanel aPanel )
    {
      super( aPanel );
    }

    protected Object launch()
    {
      PublicParamPanel aPanel = (PublicParamPanel)getEditorComponent();
      // Returns whatever value the copy model holds at launch time.
      return aPanel.iGroup.getOptionsModel().getOption( aPanel.iGroup.getOptionName() );      
    }

    protected void update( Object aData )
    {
      PublicParamPanel aPanel = (PublicParamPanel)getEditorComponent();
      aPanel.iGroup.getOptionsModel().setOption( aPanel.iGroup.getOptionName(), aData );
      // After writing the new value into the copy, update reselects the matching button.
      aPanel.iGroup.update();
    }
    
    
  }
  //***************************************************************************
  private static class PublicParamPanel extends JPanel
  {
    private TGC_TToggleGroup iGroup;
    
    private PublicParamPanel( TGC_TToggleGroup aGroup )
    {
      // One row per button, with 2 pixel gaps.
      super( new GridLayout( aGroup.getToggleButtons().length, 1, 2, 2 ) );
      iGroup = aGroup;
      for( int i = 0; i < iGroup.iButtons.length; ++i )
      {
        add( iGroup.iButtons[i] );
      }
    }    
    
    public void setBackground( Color aColor )
    {
      super.setBackground(aColor);
      // The JPanel constructor can set colours before iGroup is assigned, so the button loop is
      // skipped then.
      if( iGroup == null )
        return;
      
      for( int i = 0; i < iGroup.iButtons.length; ++i )
      {
        // Passes the panel colour on to every button so they match it.
        iGroup.iButtons[i].setBackground( aColor );
      }
    }

    public void setForeground( Color aColor )
    {
      super.setForeground(aColor);
      if( iGroup == null )
        return;
      
      for( int i = 0; i < iGroup.iButtons.length; ++i )
      {
        iGroup.iButtons[i].setForeground( aColor );
      }
    }    
    
    
  }
  
  
}
