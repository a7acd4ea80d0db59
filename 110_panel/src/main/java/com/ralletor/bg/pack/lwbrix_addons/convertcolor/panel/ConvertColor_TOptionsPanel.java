/*
 * Builds a Swing options panel for color conversion on top of a ConvertColor_TOptionsModel. The
 * constructor loads the localization database and fetches the color strategy list from the CMS
 * proxy, based on which licenses are granted. It then creates a strategy combo box, a
 * technical-ink checkbox and a three-way radio group, each given the model and an option name, and
 * stacks them in GridBag sections. update() refreshes the widgets and selects the radio button
 * that matches the stored images-or-linework value, falling back to images and linework. The
 * static strings are the option name and values that the model also uses for its default.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

//============================================================================================================================================================================//
public class ConvertColor_TOptionsPanel extends TGF_TAbstractOptionsPanel
{

  //========================================
  //Constructors:

  public ConvertColor_TOptionsPanel() throws Exception
  {
    super(new ConvertColor_TOptionsModel());

    //pick up localized strings
    Loc.addDatabase("convertcolor");

    //init fields
    iModel = (ConvertColor_TOptionsModel)getModel();
    iModel.addPropertyChangeListener(new ModelListener());
    // Must run before the combo box is built, since it fills ivColorStrategies and
    // sColorStrategies, which the combo box constructor receives.
    GetCMSData();

    iCob_ColorStrategy = new TGC_TComboBox(iModel,"ColorStrategy",ivColorStrategies,sColorStrategies);
    lColorStrategy = new JLabel(Loc.translate("ConvertColor.panel.caption.ColorStrategy") + ":");
    iChB_HideTechnicalInks = new TGC_TCheckBox(iModel,Loc.translate("ConvertColor.panel.caption.HideTechnicalInks"), "HideTechnicalInks", false);
    iSep = new JSeparator(JSeparator.HORIZONTAL);

    // Option values and caption keys pair up by index; the keys are passed untranslated.
    Object[] anOptions = {sTicketValueImagesAndLinework, sTicketValueLineworkOnly, sTicketValueImagesOnly};
    String[] aCaptions = {"ConvertColor.panel.caption.ImagesAndLinework",
                          "ConvertColor.panel.caption.LineworkOnly",
                          "ConvertColor.panel.caption.ImagesOnly"};

    lImagesOrLinework = new JLabel(Loc.translate("ConvertColor.panel.caption.Convert") + ":");
    iRoG_ConvertImagesOrLinework = new TGC_TRadioGroup2(iModel, sTicketOptionNameImagesOrLinework,
                                                        anOptions, aCaptions);
                                                      

    // Indices 0, 1 and 2 are taken as the buttons for anOptions in the same order, and update()
    // selects buttons by that mapping.
    JRadioButton [] aRadioButtonArray = iRoG_ConvertImagesOrLinework.GetRadioButtons();

    iImagesAndLinework = aRadioButtonArray[0];
    iLineworkOnly      = aRadioButtonArray[1];
    iImagesOnly        = aRadioButtonArray[2];

    //do the layout
    DoTheLayout();

    // Raised bevel with a 10-pixel inner margin on every side.
    this.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED) , new EmptyBorder (new Insets(10,10,10,10))));

  }

  /**
   * Picks the strategy type from the two license flags: both licenses give type 0, proof alone
   * gives 1, and equinox alone gives 2. It asks the CMS proxy for that list, sorts it
   * case-insensitively and copies it into a String array for the combo box. With neither license,
   * aType keeps its initial value. An exception is printed and leaves the fields as far as they
   * had been set.
   */
  private void GetCMSData(){
    try{

      //types: 0 = all, 1= proof strats, 2 = equinox strats
      BG_TUInt32 aType = new BG_TUInt32(-1);
      boolean aStrategy= BG_TPerm.FlexInfo("flcolorconvertstrat"); //proof color conversion strategies
      boolean aEquinoxStrategy = BG_TPerm.FlexInfo("flequistrat");  //get equinox conversion strategy

      System.out.println("Proof license = " + aStrategy);
      System.out.println("Equinox license = " + aEquinoxStrategy);

      ivColorStrategies=new SortVector(new StringCompareCaseInsensitive());

      if (aStrategy && aEquinoxStrategy)
        aType = new BG_TUInt32(0);
      else if (aStrategy)
        aType = new BG_TUInt32(1);
      else if (aEquinoxStrategy)
        aType = new BG_TUInt32(2);

      System.out.println("Loading strategies of type " + aType.intValue());

      //Only get the strategies if an type is valid (proof and/or equinox license is available)
      if (aType.intValue() >= 0)
      {
        iCMS = new CMS_TProxy(Finder.getHost());
        // The returned strings are added to the vector and then sorted with the case-insensitive
        // comparator given when it was created.
        Vector aNewVector = iCMS.ColorStrategiesForType(aType);
        ivColorStrategies.addAll(aNewVector);
        ivColorStrategies.Sort();
      }

      // Rebuilt from the sorted vector, so the array and the vector list the names in the same
      // order; each element is cast to String.
      sColorStrategies = new String[ivColorStrategies.size()];
      for(int i=0;i<ivColorStrategies.size();i++)
        sColorStrategies[i] = (String)ivColorStrategies.elementAt(i);
    }
    catch(Exception e){e.printStackTrace();}
  }

  //========================================

  private void AddComponent(JPanel aContainer, GridBagLayout aGbl, GridBagConstraints aGbc,
                            Component aComponent, int aRow, int aColumn, int aWidth)
  {
    // Only gridx, gridy and gridwidth are set here, so anchor, fill, insets and weights carry over
    // from whatever the caller set last. GridBagLayout copies the constraints, so later changes to
    // aGbc do not move this component.
    aGbc.gridx = aColumn;
    aGbc.gridy = aRow;
    aGbc.gridwidth = aWidth;

    aGbl.addLayoutComponent(aComponent,aGbc);
    aContainer.add(aComponent);
  }
//========================================

  private void DoTheLayout()
  {
    // Local Variables
    JPanel py;
    GridBagLayout gb;

    // Add the fields to a container to get the spacing right
    py=new JPanel();
    gb=new GridBagLayout();
    py.setLayout(gb);

    // One constraints object serves every component below, and each section changes only the
    // fields it needs, so the order of assignments matters.
    GridBagConstraints gc=new GridBagConstraints();

    gc.anchor=gc.WEST;
    gc.weighty=1.0;
    gc.weightx=1.0;
    gc.insets=new Insets(2,0,2,0);
    gc.fill=gc.HORIZONTAL;

    // Row 0 holds the strategy label and combo box side by side; row 1 holds the checkbox in
    // column 0.
    AddComponent(py, gb, gc, lColorStrategy, 0, 0, 1);
    AddComponent(py, gb, gc, iCob_ColorStrategy, 0, 1, 1);
    AddComponent(py, gb, gc, iChB_HideTechnicalInks, 1, 0, 1);

    // Add to GUI
    GridBagLayout gb2 = new GridBagLayout();
    setLayout(gb2);

    // Each inner panel goes into column 0 of the outer layout, and RELATIVE puts it in the row
    // after the previously added one, stacking the sections top to bottom.
    gc.fill=gc.NONE;
    gc.gridx = 0;
    gc.gridy = GridBagConstraints.RELATIVE;

    gb2.addLayoutComponent(py, gc);
    add(py);

    // The Separator
    JPanel aSeparatorContainer = new JPanel();
    GridBagLayout aSeparatorLayout=new GridBagLayout();
    aSeparatorContainer.setLayout(aSeparatorLayout);

    // The anchor stays NORTHWEST for the options block and the filler label added later.
    gc.anchor=gc.NORTHWEST;
    gc.fill=gc.HORIZONTAL;
    // With fill HORIZONTAL and weightx 1.0, the separator stretches across its container, and the
    // container stretches across the panel.
    AddComponent(aSeparatorContainer, aSeparatorLayout, gc, iSep, 0, 0 , 1);

    
    gc.fill=gc.HORIZONTAL;    
    gc.gridx = 0;
    gc.gridy = GridBagConstraints.RELATIVE;
    gb2.addLayoutComponent(aSeparatorContainer, gc);
    add(aSeparatorContainer);

    
    // The ImagesOrLinework option
    JPanel aOptionsContainer = new JPanel();
    GridBagLayout aOptionsLayout= new GridBagLayout();
    aOptionsContainer.setLayout(aOptionsLayout);

    
    // A 5-pixel gap goes below the caption, then the three radio buttons in rows 1 to 3 get a
    // 5-pixel left indent.
    gc.insets= new Insets(0,0,5,0);
    AddComponent(aOptionsContainer, aOptionsLayout, gc, lImagesOrLinework,     0 ,0 ,1);
    gc.insets= new Insets(0,5,0,0);          
    AddComponent(aOptionsContainer, aOptionsLayout, gc, iImagesAndLinework , 1 ,0 ,1);
    AddComponent(aOptionsContainer, aOptionsLayout, gc, iLineworkOnly      , 2 ,0 ,1);
    AddComponent(aOptionsContainer, aOptionsLayout, gc, iImagesOnly        , 3 ,0 ,1);

    
    gc.fill=gc.NONE;
    gc.gridx = 0;
    gc.gridy = GridBagConstraints.RELATIVE;
    gb2.addLayoutComponent(aOptionsContainer, gc);
    add(aOptionsContainer);
    
    // Let's fill the rest of the panel with nothing
    JLabel kicker=new JLabel();
    // The three sections each carry weighty 1.0, so spare height is split 99 of 102 parts to this
    // empty label, which keeps the sections packed at the top.
    gc.weighty=99.0;
    gb2.addLayoutComponent(kicker, gc);
    add(kicker);
  }

  //========================================================================================//

  public void update()
  {

    System.out.println("***** 1");
    try
    {
      // The strategy list was fixed in the constructor; each update hands the same vector and
      // array to the combo box again before calling its update().
      iCob_ColorStrategy.setEnabled(true);

      //Update the combo box with the strategies.
      iCob_ColorStrategy.SetChoices(ivColorStrategies,sColorStrategies);
      iCob_ColorStrategy.update();

      iChB_HideTechnicalInks.update();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    System.out.println("***** 2");

    String aStage = null;
    try
    {
      // A missing option is written back as images and linework so the model and the selected
      // button agree; because setOption is used, listeners get a change event if firing is on.
      aStage = (String)iModel.getOption(sTicketOptionNameImagesOrLinework);
      if (aStage == null)
       {
        aStage = new String(sTicketValueImagesAndLinework);
        iModel.setOption(sTicketOptionNameImagesOrLinework,
                         new java.lang.String(ConvertColor_TOptionsPanel.sTicketValueImagesAndLinework)
                         );
       }

    }
    catch (Exception e)
    {
      // A failed read, such as a stored value that is not a String, falls back to images and
      // linework without changing the model.
      aStage = new String(sTicketValueImagesAndLinework);
    }

    // An unrecognized stored string also selects images and linework.
    if (aStage.equals(sTicketValueImagesAndLinework))
      iImagesAndLinework.setSelected(true);
    else if (aStage.equals(sTicketValueLineworkOnly))
      iLineworkOnly.setSelected(true);
    else if (aStage.equals(sTicketValueImagesOnly))
      iImagesOnly.setSelected(true);
    else
      iImagesAndLinework.setSelected(true);

    System.out.println("***** 3");
  }

  public void launch()
  {
  }


  //========================================

  public class ModelListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent p)
    {

    }
  }


  private ConvertColor_TOptionsModel iModel;

  private JLabel lColorStrategy;
  private TGC_TComboBox iCob_ColorStrategy;
  private TGC_TCheckBox iChB_HideTechnicalInks;

  private JSeparator iSep;  
  private JLabel            lImagesOrLinework;
  
  protected TGC_TRadioGroup2 iRoG_ConvertImagesOrLinework;
  private JRadioButton      iImagesAndLinework;
  private JRadioButton      iLineworkOnly;
  private JRadioButton      iImagesOnly;
  
  /**
   * Sorted strategy names, filled alongside sColorStrategies in GetCMSData and reused by every
   * update().
   */
  private SortVector       ivColorStrategies;
  private String[]         sColorStrategies;

  /**
   * The model seeds this option with sTicketValueImagesAndLinework when the ticket lacks it.
   */
  public static String   sTicketOptionNameImagesOrLinework = "ImagesOrLinework";
  public static String   sTicketValueImagesAndLinework     = "ImagesAndLinework";
  public static String   sTicketValueLineworkOnly          = "LineworkOnly";
  public static String   sTicketValueImagesOnly            = "ImagesOnly";
  
  private CMS_TProxy       iCMS;

}
