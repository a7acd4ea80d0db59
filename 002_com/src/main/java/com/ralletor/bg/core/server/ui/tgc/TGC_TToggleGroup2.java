/*
 * Builds a row of mutually exclusive toggle buttons, one per value, that edits a single option in
 * a TGF_IOptions model. A click stores the value of the selected button under the option name.
 * update() goes the other way, selecting the button whose value equals the stored option, or the
 * first button when none does. Values, icons, captions and tooltips are parallel arrays indexed
 * like the buttons; the captions are used only for the public-parameter popup type. The nested
 * Publishable and PublishableEditor give public-parameter support by editing a copy of the group
 * backed by its own simple options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class TGC_TToggleGroup2
  extends JPanel
  implements BG_IFreeable, BG_IInsetable
{
  private TGF_IOptions iModel;
  private String iOption;
  /**
   * Indexed like iButtons: iIcons, and iToolTips when it is non-null, need at least as many
   * entries as iValues; iCaptions pairs with iValues in getTypeInfo().
   */
  private Object[] iValues;
  private Icon[] iIcons;
  private String[] iCaptions;
  private String[] iToolTips;
  private Publishable iPublishable;
  private JToggleButton[] iButtons;

  public TGC_TToggleGroup2(TGF_IOptions aModel, String aOption, Object[] aValues, Icon[] aIcons, String[] aCaptions)
  {
    this(aModel, aOption, aValues, aIcons, aCaptions, null);
  }

  public TGC_TToggleGroup2(TGF_IOptions aModel, String aOption, Object[] aValues, Icon[] aIcons, String[] aCaptions, String[] aToolTips)
  {
    iModel = aModel;
    iOption = aOption;
    iValues = aValues;
    iIcons = aIcons;
    iCaptions = aCaptions;
    iToolTips = aToolTips;
    iPublishable = new Publishable(this);

    setOpaque(false);
    
    // The number of buttons comes from iValues alone.
    iButtons = new JToggleButton[iValues.length];
    for (int i = 0; i < iButtons.length; i++)
    {
      JToggleButton tButton = new BG_TToggleButton(iIcons[i]);
      tButton.setInheritsPopupMenu(true);
      tButton.setFocusPainted(false);
      tButton.setOpaque(false);
      tButton.setFocusable(false);
      if (iToolTips != null)
      {
        tButton.setToolTipText(iToolTips[i]);
      }
      if (BG_TSystem.MAC_OS_X)
      {
        tButton.putClientProperty("JButton.buttonType", "segmented");
        // With a single button, i == 0 is tested first, so it is marked "first".
        if (i == 0)
        {
          tButton.putClientProperty("JButton.segmentPosition", "first");
        }
        else if (i == iButtons.length - 1)
        {
          tButton.putClientProperty("JButton.segmentPosition", "last");
        }
        else
        {
          tButton.putClientProperty("JButton.segmentPosition", "middle");
        }
      }
      else
      {
        // The margin is zeroed first so the measured height excludes any margin; for example, a
        // 26-pixel text field and a 20-pixel bare button give (26 - 20 + 1) / 2 = 3, bringing the
        // button close to text-field height.
        tButton.setMargin(new Insets(0, 0, 0, 0));
        int tInset = (new JTextField().getPreferredSize().height-tButton.getPreferredSize().height+1)/2;
        tButton.setMargin(new Insets(tInset, tInset, tInset, tInset));
      }
      iButtons[i] = tButton;
    }
    JToolBar tToolBar = new JToolBar();
    tToolBar.setInheritsPopupMenu(true);
    tToolBar.setOpaque(false);
    tToolBar.setFloatable(false);
    tToolBar.setRollover(true);
    tToolBar.setFocusable(false);
    tToolBar.setBorder(BorderFactory.createEmptyBorder());
    for (int i = 0; i < iButtons.length; i++)
    {
      tToolBar.add(iButtons[i]);
    }
    if (BG_TSystem.MAC_OS_X)
    {
      tToolBar.setBorder(BorderFactory.createEmptyBorder(-2, -2, -2, 0));
    }
    // The group keeps at most one button selected, and one shared handler serves all of them.
    ButtonGroup tGroup = new ButtonGroup();
    ToggleButtonActionHandler tHandler = new ToggleButtonActionHandler();
    for (int i = 0; i < iButtons.length; i++)
    {
      JToggleButton tButton = iButtons[i];
      tGroup.add(tButton);
      tButton.addActionListener(tHandler);
    }
    // Registered before the popup menu is set, so the handler receives the componentPopupMenu
    // property change; the buttons and toolbar inherit this panel's menu.
    addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
    setComponentPopupMenu(new JPopupMenu());
    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    add(tToolBar);
    add(Box.createHorizontalGlue());
  }

  public void setDisplayName(String aDisplayName)
  {
    iPublishable.setDisplayName(aDisplayName);
  }

  public void setIconAt(Icon anIcon, int aIndex)
  {
    iButtons[aIndex].setIcon(anIcon);
  }

  /**
   * Enables or disables only the buttons; the panel's own enabled state is left unchanged.
   */
  public void setEnabled(boolean aFlag)
  {
    for (JToggleButton tButton : iButtons)
    {
      tButton.setEnabled(aFlag);
    }
  }

  public Insets getInsetableMarginInsets()
  {
    // Adds a 3-pixel left margin on macOS only; other platforms get null.
    if (BG_TSystem.MAC_OS_X)
    {
      return new Insets(0, 3, 0, 0);
    }
    else
    {
      return null;
    }
  }

  public void setAllowPublicParameterSupport(boolean aAllow)
  {
    iPublishable.setAllowPublicParameterSupport(aAllow);
  }

  public void update()
  {
    Object tOption = iModel.getOption(iOption);
    int tSelectionIndex = -1;
    // Values are matched with equals, so a null or unknown option finds no index; with values
    // ["a", "b"], option "b" selects index 1 and "x" falls back to index 0.
    for (int i = 0; i < iValues.length; i++)
    {
      if (iValues[i].equals(tOption))
      {
        tSelectionIndex = i;
        break;
      }
    }
    if (tSelectionIndex >= 0)
    {
      iButtons[tSelectionIndex].setSelected(true);
    }
    else
    {
      // setSelected fires no ActionEvent, so this fallback is not written back to the model.
      iButtons[0].setSelected(true);
    }
  }

  public void BGFree()
  {
    if (iPublishable != null)
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }

  private String getOptionName()
  {
    return iOption;
  }

  private TGF_IOptions getOptionsModel()
  {
    return iModel;
  }

  private AT_ITypeInfo getTypeInfo()
  {
    // Captions are the popup's display texts and iValues its stored values, in button order.
    Vector<String> tTexts = new Vector<String>(Arrays.asList(iCaptions));
    Vector<Object> tValues = new Vector<Object>(Arrays.asList(iValues));
    return new AT_TPopupType(tTexts, tValues);
  }

  private static class Publishable
    extends TGFS_TAbstractPublishable
  {
    public Publishable(TGC_TToggleGroup2 aComponent)
    {
      super(aComponent, true, false);
    }

    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
      return ((TGC_TToggleGroup2)getComponent()).getTypeInfo();
    }

    @Override
    public String getOptionName()
    {
      return ((TGC_TToggleGroup2)getComponent()).getOptionName();
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGC_TToggleGroup2 tComponent = (TGC_TToggleGroup2)getComponent();
      return (tComponent.getOptionsModel() == null) ? null : tComponent.getOptionsModel().getPublicParametersModel();
    }

    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TToggleGroup2 tComp = (TGC_TToggleGroup2)getComponent();
      TGF_IOptions tModel = new TGF_TSimpleOptionsModel();
      // The copy gets a new simple model seeded with the current value but shares the value, icon,
      // caption and tooltip arrays.
      tModel.setOption(this.getOptionName(), tComp.getOptionsModel().getOption(this.getOptionName()));
      TGC_TToggleGroup2 tCopy = new TGC_TToggleGroup2(tModel, this.getOptionName(),
                                                      tComp.iValues, tComp.iIcons, tComp.iCaptions, tComp.iToolTips);
      return new PublishableEditor(tCopy);
    }
  }

  private static class PublishableEditor
    extends TGFS_TAbstractPublishableEditor
  {

    public PublishableEditor(TGC_TToggleGroup2 aComponent)
    {
      super(aComponent);
    }

    @Override
    protected Object launch()
    {
      TGC_TToggleGroup2 tComp = (TGC_TToggleGroup2)getEditorComponent();
      // Returns the copy's stored value for the option.
      return tComp.getOptionsModel().getOption(tComp.getOptionName());
    }

    @Override
    protected void update(Object aResult)
    {
      TGC_TToggleGroup2 tComp = (TGC_TToggleGroup2)getEditorComponent();
      // Stores the result in the copy's model and reselects the matching button.
      tComp.getOptionsModel().setOption(tComp.getOptionName(), aResult);
      tComp.update();
    }
  }

  private class ToggleButtonActionHandler
    implements ActionListener
  {
    public void actionPerformed(ActionEvent aActionEvent)
    {
      // The ButtonGroup allows at most one selected button; when none is selected, nothing is
      // written.
      int tSelectionIndex = -1;
      for (int i = 0; i < iButtons.length; i++)
      {
        if (iButtons[i].isSelected())
        {
          tSelectionIndex = i;
          break;
        }
      }
      if (tSelectionIndex >= 0)
      {
        iModel.setOption(iOption, iValues[tSelectionIndex]);
      }
    }
  }
}
