/*
 * Builds a single row of mutually exclusive toggle buttons, each bound to one boolean option of a
 * TGF_IOptions model. The constructor reads the button definitions in groups of three and wires
 * every button to one shared listener, which writes the clicked button's option. update pulls the
 * option values back into the buttons. update(int) then can disable the unselected buttons and
 * mark the selected one with a corner image, which each button paints over its normal look.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class TGC_THorTogglePanel extends JPanel
{

  /**
   * @param aOptions       the options model
   * @param aButtonParams  triples of icon, option name and reverse flag, one per button
   */
  public TGC_THorTogglePanel( TGF_IOptions aOptions, Object[] aButtonParams )
  {
    // One column per complete triple. Integer division drops leftover entries, so 7 parameters
    // give 2 buttons.
    super( new GridLayout( 1, aButtonParams.length / 3 ));

    iModel = aOptions;

    iButtons = new ExtButton[ aButtonParams.length / 3 ];
    iOptionNames = new String[ iButtons.length ];
    iReverseOption = new Boolean[ iButtons.length ];
    ToggleListener listener = new ToggleListener();
    ButtonGroup group = new ButtonGroup();
    for (int index = 0; index < iButtons.length; index++)
    {
      // Each triple must hold an Icon, a String and a Boolean in that order, or the casts throw
      // ClassCastException.
      iButtons[ index ] = new ExtButton( (Icon)aButtonParams[ index * 3 ]);
      iOptionNames[ index ] = (String )aButtonParams[ index * 3 + 1 ];
      iReverseOption[ index ] = (Boolean)aButtonParams[ index * 3 + 2 ];
      // The shared ButtonGroup lets only one button be selected at a time.
      group.add( iButtons[ index ]);
      iButtons[ index ].setMargin( sToggleMargins );
      iButtons[ index ].setFocusPainted( false );
      iButtons[ index ].addActionListener( listener );
      add( iButtons[ index ]);
    }
  }

  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }

  public String[] getOptionNames()
  {
    return iOptionNames;
  }

  public void update()
  {
    for (int index = 0; index < iButtons.length; index++)
    {
      // A missing option reads as false. With the reverse flag the button shows the opposite, so a
      // reversed button is selected when its option is false.
      Boolean on = (Boolean)iModel.getOption( iOptionNames[ index ]);
      if ( on == null )
      {
        on = Boolean.FALSE;
      }
      if ( iReverseOption[ index ])
      {
        on = on.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
      }
      // In the button group, selecting a button deselects the one chosen before it. If several
      // options are on, the last such button stays selected.
      iButtons[ index ].setSelected( on );
      // Each pass re-enables all buttons and clears the overlay name, which undoes an earlier
      // update(int) before its mode handling applies again.
      iButtons[ index ].setEnabled( true );
      iButtons[ index ].update( "" );
    }
    
  }

  public void update(int mode)
  {
    update();
    // Modes 1 and 2 differ only in the overlay image name given to the selected button. Any other
    // mode leaves the plain update result.
    if (mode == 1)
    {
      for (int index = 0; index < iButtons.length; index++)
      {
        if (iButtons[index].isSelected())
        {
          iButtons[ index ].update( "dispatcher_parameter_13x13" );
        }
        else
        {
          iButtons[ index ].setEnabled( false );
          iButtons[ index ].update( "" );
        }
      }

    }
    if (mode == 2)
    {
      for (int index = 0; index < iButtons.length; index++)
      {
        if (iButtons[index].isSelected())
        {
          iButtons[ index ].update( "job_parameter_9x8" );
        }
        else
        {
          iButtons[ index ].setEnabled( false );
          iButtons[ index ].update( "" );
        }
      }

    }

  }

  public void launch()
  {
  }

  /**
   * Changes only the button states, not the options model. An index outside the array passes false
   * to every button.
   */
  public void selectButton(int aIndex)
   {
     for (int index = 0; index < iButtons.length; index++)
     {
      if (index == aIndex)
      {
       iButtons[ index ].setSelected( true );
      } else
      {
      iButtons[ index ].setSelected( false );
      } 
     }

   }
  
 public void enableButtons(boolean aEnable)
{
    for (int index = 0; index < iButtons.length; index++)
    {
     iButtons[ index ].setEnabled( aEnable );
    }
  
}


  /**************************************************************************
   ** icon button class                                                    **
   **************************************************************************/
  private static class ExtButton extends JToggleButton
  {
    ExtButton(Icon aIcon)
    {
      super( aIcon );
    }

    /**
     * Only stores the image name, so the new image shows on the next repaint.
     */
    public void update(String aWhich)
    {
      iIcon = aWhich;
    }

    public void paint(Graphics g)
    {
      super.paint( g );
      Dimension size = getSize();
      // The image is looked up by name on every paint and drawn flush with the bottom-right
      // corner. For example, a 24x20 button and a 9x8 image give x = 15 and y = 12.
      BG_TImageIcon icon = BG_TImageIcon.LoadImageFor( iIcon );

      int w = icon.getIconWidth();
      int h = icon.getIconHeight();

      int x = size.width - w;
      int y = size.height - h;
      g.drawImage( icon.getImage(), x, y, null );
    }

    private String iIcon = "";
  }

  /**************************************************************************
   ** Button listener class                                                **
   **************************************************************************/
  private class ToggleListener implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
      Object object = evt.getSource();
      JToggleButton button = ( JToggleButton )object;
      for (int index = 0; index < iButtons.length; index++)
      {
        // Buttons are matched by identity. A click writes true to that button's option, or false
        // when its reverse flag is set, and the other buttons' options are not touched.
        if (button == iButtons[ index ])
        {
          iModel.setOption( iOptionNames[ index ], iReverseOption[ index ].booleanValue() ? Boolean.FALSE : Boolean.TRUE );
          return;
        }
      }
    }
  }

  private TGF_IOptions iModel;
  private ExtButton[] iButtons;
  private String[] iOptionNames;
  private Boolean[] iReverseOption;
  private static Insets sToggleMargins = new Insets( 2, 2, 2, 2 );
}
