package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * JComboBox-based ComboBox which loads a list of values
 * of the given hotfolder type from the central hotfolder.
 * <p>
 * Contains the selected dgc/iccp/prsync from the central proofing manager depending on the ResourceType.
 */
public class TGC_TAutomaticDGCComboBox extends JComboBox implements BG_IFreeable {
   /**
    * The resource type passed to the DGC server's List call.
    */
   private static short sDGCResourceType = 7;
   
   private final TGF_IOptions iOptionsModel;
   private final String       iOptionName;
   private boolean            iGroupCMYK = false;
   private Publishable        iPublishable;
   
   /**
    * Returns the options model which also holds the selected
    * dgc profile
    * @return IOptions options model which also holds the selected dgc profile.
    */
   public TGF_IOptions getOptionsModel() {
      return iOptionsModel;
   }
   
   /**
    * Returns the name/access name of the options
    * @return the name/access name of the options.
    */
   public String getOptionName() {
      return iOptionName;
   }
   
   /**
    * Constructor with options model and option name
    * The created combobox contains the list of dgc profiles which are available from the Central Hotfolder.
    * @param optionsModel the model which also holds the selected dgc profile.
    * @param optionName the name of the option in the options model.
    */
   public TGC_TAutomaticDGCComboBox(TGF_IOptions optionsModel, String optionName) {
      iOptionsModel = optionsModel;
      iOptionName = optionName;
      setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onSelection();
         }
      });
      // The list is loaded from the server during construction, before the Publishable exists, so
      // update() can check saved names against it.
      recall();
      iPublishable = new Publishable(this);
   }
   
   /**
    * After this, the public-parameter getters and setters must not be called, since iPublishable
    * is null.
    */
   public void BGFree() {
      if (iPublishable != null) {
         iPublishable.deactivate(false);
         iPublishable = null;
      }
   }
   
   /**
    * Called when the selection of the combo box changed.
    * Updates the model.
    */
   private void onSelection() {
      if (iOptionsModel == null) {
         return;
      }
      Object selectedItem = getSelectedItem();
      // The model built by rpc() always starts with "", so an empty selection stores the empty
      // entry.
      if (selectedItem == null) {
         selectedItem = getModel().getElementAt(0);
      }
      iOptionsModel.setOption(iOptionName, selectedItem);
   }
   
   /**
    * Constructs the editor component
    * <p><b>Attention! If your implementation uses a overwritten class of TGC_TAutomaticDGCComboBox,
    * you are required to override this method. Otherwise, you will have a wrong
    * TGC_TAutomaticDGCComboBox in the public dialog!</b>
    * @return a new editor component for editing the option.
    */
   protected TGC_TAutomaticDGCComboBox createEditorComponent(String optionName, TGF_IOptions options) {
      // Subclasses must override this method. Otherwise the public-parameter editor would silently
      // use the base class.
      if (!getClass().equals(TGC_TAutomaticDGCComboBox.class)) {
         throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". " +
               "Please override createEditorComponent() " +
               "for " + getClass().getSimpleName());
      }
      return new TGC_TAutomaticDGCComboBox(options, optionName);
   }

   /**
    * Returns true if all DGC profile containing the word CMYK will be grouped
    * at the bottom of the drop down menu
    * @return true if word CMYK will be grouped, false if not.
    */
   public boolean isGroupCMYK() {
      return iGroupCMYK;
   }

   /**
    * Set the flag to group all DGC profile containing the word CMYK at the bottom
    * of the combobox.
    * <p><b>Attention! This call will also engage a reloading of all DGC profiles
    * from the Central Hotfolder.</b>
    * @param groupCMYK set true to group the name of a dgc containing CMYK at the bottom of the dropdown menu.
    */
   public void setGroupCMYK(boolean groupCMYK) {
      // Only an actual change reloads the list, because the grouping flag is sent to the server's
      // List call.
      if (iGroupCMYK != groupCMYK) {
         iGroupCMYK = groupCMYK;
         recall();
         // The new model starts on its first entry, so the option is shown again.
         update();
      }
   }
   
   /**
    * This combobox variant can expose its value to Public Parameters.
    */
   public boolean getAllowPublicParameterSupport() {
      return iPublishable.getAllowPublicParameterSupport();
   }

   /**
    * Provide a displayname, displayed in the combobox inside the publicparameters dialog.
    */
   public String getDisplayName() {
      return iPublishable.getDisplayName();
   }

   /**
    * Support for Public Parameters.<br>
    * Enables or disables exposing this value as a public parameter.
    */
   public void setAllowPublicParameterSupport(boolean allow) {
      iPublishable.setAllowPublicParameterSupport(allow);
   }
   
   /**
    * Set a displayname which is shown in a combobox inside the
    * publicparameters dialog.
    */
   public void setDisplayName(String displayName) {
      iPublishable.setDisplayName(displayName);
   }

   /**
    * Refresh the combo box model from a given options model
    * <p>
    * Called when the combo box should take over a new value from the base options (model).
    */
   public void update() {
      Object value = iOptionsModel.getOption(iOptionName);
      // Null and BG_TAnyNull are normalized to "" and written back. The cast below assumes any
      // other value is a String.
      if (value == null || (value instanceof BG_TAnyNull)) {
         value = "";
         iOptionsModel.setOption(iOptionName, value);
      }

      String currentDGC = (String)value;
      // currentDGC can be an empty string
      // or the name of a DGC profile e.g. "test" (in which case ".scrdgc" is appended if no known suffix is present)
      // or a system switch containing "<" and "/>" like: "<InputResolution:TopLevel/>"
      if (0 > currentDGC.indexOf("<") || currentDGC.indexOf("<") > currentDGC.indexOf("/>")) {
         if (currentDGC.length() > 0
               && !currentDGC.endsWith(".scrdgc")
               && !currentDGC.endsWith(".icpro")
               && !currentDGC.endsWith(".prsync")) {
            currentDGC += ".scrdgc";
         }
         // Names not in the loaded list trigger a warning and are reset to "". System switches
         // skip this check and are selected even though the list does not contain them.
         if (((DefaultComboBoxModel)getModel()).getIndexOf(currentDGC) < 0) {
            Msg.warning(this, "tgc.msg.DGC_NONEXISTING", new Object[] { currentDGC });
            currentDGC = "";
            getOptionsModel().setOption(getOptionName(), currentDGC);
         }
      }
      // Selecting through the model makes the combo box fire an action event, which runs
      // onSelection() and writes the value back.
      getModel().setSelectedItem(currentDGC);
   }
   
   /**
    * Recall the values from the Central proofing manager
    */
   public void recall() {
      // The previous selection is lost. Only update() restores it from the option.
      setModel(new DefaultComboBoxModel<String>(rpc()));
   }
   
   /**
    * Call the Central Hotfolder to get the list of resources.
    * @return the sorted resource names, preceded by an empty entry
    */
   private Vector<String> rpc() {
      Vector<String> result;
      try {
         String[] list = DGC_TBGMProxy.GetDGCProxy(Finder.getHost())
            .List(sDGCResourceType, true, isGroupCMYK());
         // Sorted without regard to case. The leading "" is the "none" entry that onSelection()
         // falls back to.
         Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
         result = new Vector<String>(list.length + 1);
         result.add("");
         Collections.addAll(result, list);
      }
      catch (Exception e) {
         e.printStackTrace();
         Msg.error(this, null, e);
         result = new Vector<String>(1);
         result.add("");
      }
      return result;
   }
   
   /**
    * Implementation of Public Parameters.
    * @see TGFS_TAbstractPublishable
    */
   private static class Publishable extends TGFS_TAbstractPublishable {
      public Publishable(TGC_TAutomaticDGCComboBox component) {
         super(component);
      }
      
      protected AT_ITypeInfo createTypeInfo() {
         TGC_TAutomaticDGCComboBox component = (TGC_TAutomaticDGCComboBox)getComponent();
         Hashtable psh = new Hashtable();
         // P1 to P3 mirror the arguments of the List call in rpc(), so the public-parameter list
         // matches this combo box. setAddNone matches the leading "".
         psh.put("P1", sDGCResourceType);
         psh.put("P2", Boolean.TRUE);
         psh.put("P3", component.isGroupCMYK());
         AT_TRPCType info = new AT_TRPCType("DGCServer", "List", psh);
         info.setAddNone(true);
         return info;
      }

      public String getOptionName() {
         return ((TGC_TAutomaticDGCComboBox)getComponent()).getOptionName();
      }

      public TGFS_TPublicParametersModel getPublicParametersModel() {
         TGC_TAutomaticDGCComboBox component = (TGC_TAutomaticDGCComboBox)getComponent();
         return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
      }

      protected void addPublicParameterMouseListener(MouseListener l) {
         super.addPublicParameterMouseListener(l);
         // Clicks on child components such as the arrow button do not reach the combo box's own
         // listeners, so the listener is added to each child as well.
         Component[] components = ((TGC_TAutomaticDGCComboBox)getComponent()).getComponents();
         for (Component component : components) {
            component.addMouseListener(l);
         }
      }

      protected void removePublicParameterMouseListener(MouseListener l) {
         Component[] components = ((TGC_TAutomaticDGCComboBox)getComponent()).getComponents();
         for (Component component : components) {
            component.removeMouseListener(l);
         }
         // The reverse of the add order above.
         super.removePublicParameterMouseListener(l);
      }
      
      protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
         TGC_TAutomaticDGCComboBox component = (TGC_TAutomaticDGCComboBox)getComponent();
         // The editor works on a copy held in a separate options model, so edits there do not
         // touch this component's options.
         TGF_IOptions options = new TGF_TSimpleOptionsModel();
         options.setOption(getOptionName(), component.getOptionsModel().getOption(getOptionName()));
         TGC_TAutomaticDGCComboBox newComponent = component.createEditorComponent(component.getOptionName(), options);
         // Normalizes the copied value and may warn if the profile no longer exists.
         newComponent.update();
         return new Editor(newComponent);
      }
   }

   /**
    * A component editor for configuring a TGC_TAutomaticDGCComboBox.
    */
   private static class Editor extends TGFS_TAbstractPublishableEditor {
      public Editor(TGC_TAutomaticDGCComboBox editorComponent) {
         super(editorComponent);
      }
      
      protected Object launch() {
         TGC_TAutomaticDGCComboBox component = (TGC_TAutomaticDGCComboBox)getEditorComponent();
         return component.getOptionsModel().getOption(component.getOptionName());
      }
      
      protected void update(Object value) {
         TGC_TAutomaticDGCComboBox component = (TGC_TAutomaticDGCComboBox)getEditorComponent();
         component.getOptionsModel().setOption(component.getOptionName(), value);
         component.update();
      }
   }
}
