/*
 * Builds a titled Swing group box of ten checkboxes, plus an info icon and a wrapped hint, that
 * mirror integer options stored in a psin_toptionsmodel. The constructor casts the given model,
 * registers a ModelListener on it and creates the shared CheckBoxListener before initialize lays
 * out the controls and attaches that listener to each box. A user click flows through
 * CheckBoxListener into a setOption call with a 0 or 1 BG_TUInt32. update copies the stored values
 * back into the boxes and then calls setOptionsEnabled. Which controls are enabled depends on the
 * input file type and on the LinkExternalImages and ForceFlatten options, and ModelListener
 * re-runs that check when either of those two options changes.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Panel for workaround groupbox.
 */
public class PSIn_TWorkaroundPanel extends javax.swing.JPanel
{
	
 /**
  * Shared by every checkbox row: 0 top, 5 left, 2 bottom and 1 right pixel. The icon and hint rows
  * use their own insets instead.
  */
 static final private Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);

	/**
	 * Assigned once in the constructor. The checkbox listener returns without writing while it is
	 * null.
	 */
	private psin_toptionsmodel iModel = null;

 private JCheckBox iCB_SkipImages = null;
 private JCheckBox iCB_PreserveQuarkTrapping = null;
 private JCheckBox iCB_DisableOptimizations = null;
 private JCheckBox iCB_ShowPSComments = null;
 private JCheckBox iCB_DisableOPI = null;
 private JCheckBox iCB_ShowImagesSearches = null;
 private JCheckBox iCB_AI5Patterns = null;
 private JCheckBox iCB_UsePSRules = null;
 private JCheckBox iCB_artscreen = null;
 private JCheckBox iCB_ObjColorConversion = null;
 private JLabel iL_ObjColorConversionIcon = null;
 private JTextArea iL_ObjColorConversionHint = null;

	
 /**
  * A single instance is attached to all ten checkboxes. It tells them apart by comparing the event
  * source against each field.
  */
 private CheckBoxListener iCB_listener = null;


 /**
  * Class CheckBoxListener listens to changes on the checkboxes of the
	* workaround group box to change the model.
  */
	class CheckBoxListener implements java.awt.event.ItemListener
	{
 /**
  * Method itemStateChanged
  *
  * @param aEvent the item event of the changed checkbox
  */
 public void itemStateChanged(java.awt.event.ItemEvent aEvent)
 {
  // Events that arrive without a model are dropped, so the click is not stored anywhere.
  if (iModel==null) return;
  // Reference comparison against the fields, so only the exact JCheckBox instances created in
  // initialize are recognised.
  ItemSelectable source = aEvent.getItemSelectable();

  if (source == iCB_SkipImages)
		{
   // Each branch stores 1 for checked and 0 for unchecked under its option key. The key strings
   // must match the ones read back in update, including their case, such as "ShowPsComments" and
   // "AI5PATTERNS".
   iModel.setOption("SkipImages", new  BG_TUInt32(iCB_SkipImages.isSelected() ? 1 : 0));
		}
  else if (source == iCB_PreserveQuarkTrapping)
		{
   iModel.setOption("PreserveQuarkTrapping", new  BG_TUInt32(iCB_PreserveQuarkTrapping.isSelected() ? 1 : 0));
		}
  else if (source == iCB_DisableOptimizations)
		{
   iModel.setOption("DisableOptimizations", new  BG_TUInt32(iCB_DisableOptimizations.isSelected() ? 1 : 0));
		}
  else if (source == iCB_ShowPSComments)
		{
   iModel.setOption("ShowPsComments", new  BG_TUInt32(iCB_ShowPSComments.isSelected() ? 1 : 0));
		}
  else if (source == iCB_DisableOPI)
		{
   iModel.setOption("DisableOPI", new  BG_TUInt32(iCB_DisableOPI.isSelected() ? 1 : 0));
		}
  else if (source == iCB_ShowImagesSearches)
		{
   iModel.setOption("ShowImagesSearches", new  BG_TUInt32(iCB_ShowImagesSearches.isSelected() ? 1 : 0));
		}
  else if (source == iCB_AI5Patterns)
		{
   iModel.setOption("AI5PATTERNS", new  BG_TUInt32(iCB_AI5Patterns.isSelected() ? 1 : 0));
		}
  else if (source == iCB_UsePSRules)
		{
   // PS processing is just the inverse of the color conversion option !
   iModel.setOption("ColorConversion", new  BG_TUInt32(iCB_UsePSRules.isSelected() ? 0 : 1));
		}
  else if (source == iCB_artscreen)
		{
   iModel.setOption("ARTSCREEN", new  BG_TUInt32(iCB_artscreen.isSelected() ? 1 : 0));
		}
  else if (source == iCB_ObjColorConversion)
		{
   // Last branch. An event from any other source falls through every test and changes nothing.
   iModel.setOption("ObjectBasedColorConversion", new  BG_TUInt32(iCB_ObjColorConversion.isSelected() ? 1 : 0));
		}
 }
  }

 // END class CheckBoxListener

 public PSIn_TWorkaroundPanel(TGF_TAbstractOptionsModel ot_model)
 {
  super();

  // add this panel as listener to the correct model.
  iModel = (psin_toptionsmodel) ot_model;
  // Registered before the checkboxes exist. It only reacts to LinkExternalImages and ForceFlatten,
  // which lead to setOptionsEnabled.
  ModelListener modellistener = new ModelListener();
  iModel.addPropertyChangeListener(modellistener);

  // Must exist before initialize runs, because initialize passes this field to addItemListener on
  // every checkbox.
  iCB_listener = new CheckBoxListener();

  initialize();
 }

 /**
  * This method initializes this panel
  */
 private void initialize()
 {
  // Caption text comes from the localization key, not a literal.
  setBorder(new TitledBorder(Loc.translate("psin.other.caption.Workaround")));
  setLayout(new GridBagLayout());

  // Next free grid row. Each checkbox takes one row (rows 0 to 9), the icon and hint share row 10,
  // and the filler panel goes in row 11.
  int ypos = 0;

  // CB_SkipImages
  iCB_SkipImages = new JCheckBox();
  iCB_SkipImages.setText(Loc.translate("psin.other.caption.CB_SkipImages"));
		iCB_SkipImages.addItemListener(iCB_listener);
	
  GridBagConstraints gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  // Spans both grid columns so the checkbox is as wide as the icon column and the hint column
  // beneath it.
  gridbagconstraints.gridwidth = 2;
  // Only this row sets a nonzero weightx. Without any horizontal weight, GridBagLayout keeps the
  // grid at its preferred width and centers it in the box.
  gridbagconstraints.weightx = 1;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_SkipImages, gridbagconstraints);
  ypos++;

  // CB_PreserveQuarkTrapping
  iCB_PreserveQuarkTrapping = new JCheckBox();
  iCB_PreserveQuarkTrapping.setText(Loc.translate("psin.other.caption.CB_PreserveQuarkTrapping"));
		iCB_PreserveQuarkTrapping.addItemListener(iCB_listener);
		
  // A fresh constraints object per component, so that settings such as weightx from a previous row
  // do not carry over.
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_PreserveQuarkTrapping, gridbagconstraints);
  ypos++;

  // CB_DisableOptimizations
  iCB_DisableOptimizations = new JCheckBox();
  iCB_DisableOptimizations.setText(Loc.translate("psin.other.caption.CB_DisableOptimizations"));
		iCB_DisableOptimizations.addItemListener(iCB_listener);
	
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_DisableOptimizations, gridbagconstraints);
  ypos++;
  
  // CB_ShowPSComments
  iCB_ShowPSComments = new JCheckBox();
  iCB_ShowPSComments.setText(Loc.translate("psin.other.caption.CB_ShowPsComments"));
		iCB_ShowPSComments.addItemListener(iCB_listener);
	
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_ShowPSComments, gridbagconstraints);
  ypos++;

  // CB_DisableOPI
  iCB_DisableOPI = new JCheckBox();
  iCB_DisableOPI.setText(Loc.translate("psin.other.caption.CB_DisableOPI"));
		iCB_DisableOPI.addItemListener(iCB_listener);
	
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_DisableOPI, gridbagconstraints);
  ypos++;

  // CB_ShowImagesSearches
  iCB_ShowImagesSearches = new JCheckBox();
  iCB_ShowImagesSearches.setText(Loc.translate("psin.other.caption.CB_ShowImagesSearches"));
		iCB_ShowImagesSearches.addItemListener(iCB_listener);
	
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_ShowImagesSearches, gridbagconstraints);
  ypos++;

  // CB_AI5Patterns
  iCB_AI5Patterns = new JCheckBox();
  iCB_AI5Patterns.setText(Loc.translate("psin.other.caption.CB_AI5Patterns"));
		iCB_AI5Patterns.addItemListener(iCB_listener);
	
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_AI5Patterns, gridbagconstraints);
  ypos++;

  // CB_UsePSRules
  iCB_UsePSRules = new JCheckBox();
  // This caption key does not follow the CB_ prefix pattern used by the other rows.
  iCB_UsePSRules.setText(Loc.translate("psin.other.caption.UsePostScriptRules"));
		iCB_UsePSRules.addItemListener(iCB_listener);
		
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_UsePSRules, gridbagconstraints);
  ypos++;


  // CB_artscreen
  iCB_artscreen = new JCheckBox();
  iCB_artscreen.setText(Loc.translate("psin.other.caption.artscreen"));
		iCB_artscreen.addItemListener(iCB_listener);
		
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_artscreen, gridbagconstraints);
  ypos++;

  // CB_ObjColorConversion
  iCB_ObjColorConversion = new JCheckBox();
  iCB_ObjColorConversion.setText(Loc.translate("psin.other.caption.CB_ObjColorConversion"));
		iCB_ObjColorConversion.addItemListener(iCB_listener);

  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = PSIn_TWorkaroundPanel.DEFAULT_INSETS;
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.gridwidth = 2;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iCB_ObjColorConversion, gridbagconstraints);
  ypos++;
  
  iL_ObjColorConversionIcon = new JLabel();
  // The icon is looked up by the name "get_info_small" through BG_TImageIcon.
  iL_ObjColorConversionIcon.setIcon(new BG_TImageIcon("get_info_small"));

  gridbagconstraints = new GridBagConstraints();
  // A left inset of 20 indents the icon beneath the checkbox text.
  gridbagconstraints.insets = new Insets(0, 20, 1, 1);
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iL_ObjColorConversionIcon, gridbagconstraints);

  // A read-only JTextArea is used instead of a JLabel so that a long hint can wrap onto several
  // lines.
  iL_ObjColorConversionHint = new JTextArea();
  iL_ObjColorConversionHint.setText(Loc.translate("psin.other.caption.CB_ObjColorConversion.Hint"));
  // A null background makes the component take its parent's background, so the text area blends
  // into the panel.
  iL_ObjColorConversionHint.setBackground(null);
  iL_ObjColorConversionHint.setLineWrap(true);
  // Wraps at word boundaries rather than mid-word.
  iL_ObjColorConversionHint.setWrapStyleWord(true);
  iL_ObjColorConversionHint.setEditable(false);
  
  gridbagconstraints = new GridBagConstraints();
  gridbagconstraints.insets = new Insets(0, 0, 1, 1);
  // Column 1, to the right of the icon in column 0. Its width comes from the spanning checkbox
  // rows above.
  gridbagconstraints.gridx = 1;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
  gridbagconstraints.anchor = GridBagConstraints.WEST;
  add(iL_ObjColorConversionHint, gridbagconstraints);
  ypos++;

  // EMPTY space below the checkbox
  // here we add a dummy panel to let the checkboxes be aligned to the top of the
  // group box. Otherwise they appear in the center !
  gridbagconstraints = new GridBagConstraints();
  // An empty panel with weighty 1 takes all spare vertical space. This pushes the rows to the top
  // instead of letting GridBagLayout center them vertically.
  gridbagconstraints.gridx = 0;
  gridbagconstraints.gridy = ypos;
  gridbagconstraints.weighty = 1;
  add(new JPanel(), gridbagconstraints);


 }

 /**
  * Method update copies the modeldata to the GUI elements
  */
 public void update()
 {
  // Most boxes are checked only when the option exists and equals exactly 1. For example, a stored
  // value of 2 leaves the box unchecked.
  BG_TUInt32 tuint32 = null;
	 tuint32 = (BG_TUInt32)iModel.getOption("SkipImages");
   // setSelected fires an item event when the state changes, so update also writes back through
   // CheckBoxListener. For example, SkipImages stored as 2 while the box was checked unchecks it,
   // and this stores 0.
   iCB_SkipImages.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("PreserveQuarkTrapping");
   iCB_PreserveQuarkTrapping.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("DisableOptimizations");
   iCB_DisableOptimizations.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("ShowPsComments");
   iCB_ShowPSComments.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("DisableOPI");
   iCB_DisableOPI.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("ShowImagesSearches");
   iCB_ShowImagesSearches.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));
  
	 // Unlike the other options, a missing value counts as on. For example, null gives checked, 1
	 // gives checked, and 0 or 3 give unchecked.
	 tuint32 = (BG_TUInt32)iModel.getOption("AI5PATTERNS");
   // default shall be on - so only switch off, when the value exists and is not 1
   iCB_AI5Patterns.setSelected((tuint32 == null)||(tuint32.intValue() == 1));

	 // ColorConversion is stored inverted. A value of 0 checks the PostScript-rules box, while a
	 // missing value or 1 leaves it unchecked.
	 tuint32 = (BG_TUInt32)iModel.getOption("ColorConversion");
   // Option for PS is inverse to Color conversion
   iCB_UsePSRules.setSelected((tuint32 != null)&&(tuint32.intValue() == 0));
  
	 tuint32 = (BG_TUInt32)iModel.getOption("ARTSCREEN");
   iCB_artscreen.setSelected((tuint32 != null)&&(tuint32.intValue() == 1));

	 tuint32 = (BG_TUInt32)iModel.getOption("ObjectBasedColorConversion");
	 iCB_ObjColorConversion.setSelected(
     (tuint32 != null)&&(tuint32.intValue() == 1));
  
  // Runs after the values are loaded, so the forced uncheck of the PostScript-rules box in
  // setOptionsEnabled takes effect last.
  setOptionsEnabled();
  
 }

 /**
  * Decides which controls are enabled from the model's input file type and two options. Called
  * from update and from ModelListener.
  */
 public void setOptionsEnabled()
 {
  // Only the value 5 is tested below.
  int inputFileType = iModel.getInputFileType();
  
  BG_TUInt32 tuint32 = null;
  tuint32 = (BG_TUInt32)iModel.getOption("LinkExternalImages");
  // A missing LinkExternalImages counts as on, the same default rule as AI5PATTERNS.
  boolean PSLinkExternalImages = (tuint32 == null) || (tuint32.intValue() == 1);
  
  tuint32 = (BG_TUInt32)iModel.getOption("ForceFlatten");
  // Any positive value turns this on, unlike the exact ==1 tests elsewhere. For example,
  // ForceFlatten 2 still counts as on.
  boolean force_flatten_enabled = 
   (tuint32 != null) && (tuint32.intValue() > 0);

  // the controls are disabled for input file type 5 unless force flatten is on
  boolean enable_controls = force_flatten_enabled | (inputFileType != 5);

  // With input type 5 and ForceFlatten 0 or missing, enable_controls is false and every control
  // below is greyed out. Any other type, or a positive ForceFlatten, enables them.
  iCB_SkipImages.setEnabled(enable_controls);
  iCB_PreserveQuarkTrapping.setEnabled(enable_controls);
  iCB_DisableOptimizations.setEnabled(enable_controls);
  iCB_ShowPSComments.setEnabled(enable_controls);
  // These two boxes additionally need LinkExternalImages on. For example, type 3 with
  // LinkExternalImages 0 disables only these two.
  iCB_DisableOPI.setEnabled(enable_controls & PSLinkExternalImages);
  iCB_ShowImagesSearches.setEnabled(enable_controls & PSLinkExternalImages);
  iCB_AI5Patterns.setEnabled(enable_controls);
  iCB_UsePSRules.setEnabled(enable_controls);
  iCB_artscreen.setEnabled(enable_controls);
  iCB_ObjColorConversion.setEnabled(enable_controls);
  // The icon and hint are greyed together with their checkbox.
  iL_ObjColorConversionIcon.setEnabled(enable_controls);
  iL_ObjColorConversionHint.setEnabled(enable_controls);

  // force PostScript rules unchecked if the controls are disabled
  if(!enable_controls)
  {
   // If the box was checked, this fires an item event and CheckBoxListener stores ColorConversion
   // 1. Disabling therefore changes the stored option, not just the display.
   iCB_UsePSRules.setSelected(false);
  }  
 }

 /**
  * Method launch allows extra initialisation when the option panel is loaded.
	* Nothing to do for this panel.
  */
 public void launch() {}

 /**
  * Class ModelListener : Listens to the model for changes so the GUI can
	* adjust itself when needed
  */
 public class ModelListener implements PropertyChangeListener
 {
  /**
   * Method propertyChange listens to the model and change GUI if needed.
   *
   * @param aEvt the property change event of the model
   */
  public void propertyChange(PropertyChangeEvent aEvt)
  {
   // The property name identifies which option changed. The new value in the event is not read.
   String optionvalue = aEvt.getPropertyName();

   // option external image or force flatten
   if (optionvalue.equals("LinkExternalImages") || optionvalue.equals("ForceFlatten"))
   {
    // Re-evaluates enabled states only. Checkbox values are not reloaded here, apart from the
    // forced uncheck inside setOptionsEnabled.
    setOptionsEnabled();
   }
  }
 }

} // END panel class
