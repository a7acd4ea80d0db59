/*
 * Lays out an SN_TTextField's scroll pane inside a baseline-aligned panel. Single-line fields fill
 * the panel; for multi-line fields the smart-name and edit buttons are taken out of the scroll
 * pane and set in a bar below the text, built as a segmented gradient box on macOS and as a
 * toolbar elsewhere. setEnabled passes its state to the field and to each edit button.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TBaselineAlignedPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ButtonUI;

public class SN_TTextFieldContainer extends BG_TBaselineAlignedPanel
{
  
  private SN_TTextField mTextField;
  
  public SN_TTextFieldContainer(SN_TTextField aTextField)
  {
    super();
    initialize(aTextField);
  }
  
  /**
   * {@inheritDoc}
   */
  public void setEnabled(boolean aEnabled)
  {
    super.setEnabled(aEnabled);
    
    mTextField.setEnabled(aEnabled);
    for ( JButton button : mTextField.getEditButtons())
    {
      button.setEnabled(aEnabled);
    }
  }

  private void initialize(SN_TTextField aTextField)
  {
    mTextField = aTextField;
    setOpaque(false);
    
    // The baseline comes from the scroll pane in both layouts, so the panel lines up with
    // neighbouring components on the text.
    setBaselineComponent(aTextField.getScrollPane());
    if (aTextField.isMultiline() == false)
    {
      setLayout(new BorderLayout());
      add(aTextField.getScrollPane(), BorderLayout.CENTER);
    }
    else
    {
      // Adds 2 pixels above and below and 3 at each side inside the field's existing border.
      mTextField.setBorder(new CompoundBorder(new EmptyBorder(2, 3, 2, 3), mTextField.getBorder()));
      
      BG_TTextPaneScrollPane scrollPane = mTextField.getScrollPane();
      // The buttons leave the scroll pane before createButtonContainer places them in the bar
      // below the text.
      scrollPane.removeButton(mTextField.GetSmartNameButton());
      for ( JButton button : mTextField.getEditButtons())
      {
        scrollPane.removeButton(button);
      }
      // With the scroll pane's border gone, the panel's own border frames the text and the button
      // bar together.
      scrollPane.setBorder(null);
      
      Component buttonContainer = createButtonContainer();
      
      if (BG_TSystem.MAC_OS_X)
      {
        setBorder(BG_TBorderFactory.createTableBorder());
      }
      else
      {
        setBorder(UIManager.getBorder("TextField.border"));
      }
      
      setLayout(new BorderLayout());
      add(mTextField.getScrollPane(), BorderLayout.CENTER);
      add(buttonContainer, BorderLayout.PAGE_END);
    }
  }

  private Component createButtonContainer()
  {
    // On macOS the buttons get the segmented gradient UI and sit at the left of a box; elsewhere
    // they return to the look-and-feel UI and sit in a non-floating toolbar.
    Component result;
    if (BG_TSystem.MAC_OS_X)
    {
      JButton smartNameButton = mTextField.GetSmartNameButton();
      smartNameButton.setUI(new BG_TSegmentedGradientButtonUI());
      smartNameButton.setIcon(BG_TImageIcon.LoadImageFor("insert_smartname_button"));
      for ( JButton button : mTextField.getEditButtons())
      {
        button.setUI(new BG_TSegmentedGradientButtonUI());
      }

      BG_TSegmentedGradientBox box = new BG_TSegmentedGradientBox();
      box.add(smartNameButton);
      for ( JButton button : mTextField.getEditButtons())
      {
        box.add(button);
      }
      box.add(BG_TSegmentedGradientBox.createHorizontalGlue());
      
      result = box;
    }
    else
    {
      JButton smartNameButton = mTextField.GetSmartNameButton();
      // The look-and-feel UI replaces whatever UI the button had, and the translated label is
      // added next to the icon.
      smartNameButton.setUI((ButtonUI)UIManager.getUI(smartNameButton));
      smartNameButton.setIcon(BG_TImageIcon.LoadImageFor("insert_smartname_button"));
      smartNameButton.setText(Loc.translate("applications.button.INSERT_SMARTNAME"));
      for ( JButton button : mTextField.getEditButtons())
      {
        button.setUI((ButtonUI)UIManager.getUI(button));
        button.setOpaque(false);
        button.setFocusable(false);
      }
      
      JToolBar toolBar = new JToolBar();
      toolBar.setBackground(mTextField.getBackground());
      Color color = UIManager.getColor("TextField.light");
      // A one-pixel top line in the TextField.light colour divides the toolbar from the text
      // above.
      toolBar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, color), new EmptyBorder(1, 1, 1, 1)));
      toolBar.setLayout(new GridBagLayout());
      toolBar.setFloatable(false);
      toolBar.setRollover(true);
      toolBar.setFocusable(false);

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      // Each button gets 9 extra pixels of width and 1 of height over its minimum size.
      gbc.ipadx = 9;
      gbc.ipady = 1;
      toolBar.add(smartNameButton, gbc);
      for ( JButton button : mTextField.getEditButtons())
      {
        toolBar.add(button, gbc);
      }
      // Set only after the buttons are added, so the glue alone takes spare width and the buttons
      // stay at the left at their own size.
      gbc.weightx = 1;
      toolBar.add(Box.createGlue(), gbc);
      
      result = toolBar;
    }
    return result;
  }

}
