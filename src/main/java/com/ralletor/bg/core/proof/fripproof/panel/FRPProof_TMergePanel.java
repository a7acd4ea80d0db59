/*
 * A merge options panel that offers a combo box of merge devices and writes the choice into the
 * model's "MergeDevice" option. getQueues scans the config server's device instances and keeps
 * those of class Image-DownLoader whose merge algorithm is not the file to file one. Both the
 * constructor and update call getQueues and share iQueueInfo with the combo box. update clears the
 * list when the scan fails, and otherwise selects the first device, replacing any earlier choice.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FRPProof_TMergePanel extends TGC_TMergePanel{

  private TGC_TComboBox iQueuesCombo;
  FRPProof_TExpOptionsModel iModel;
  Vector iQueueInfo;

  
  public FRPProof_TMergePanel(FRPProof_TExpOptionsModel a){
  	super(a);
    iModel = a;

    iQueueInfo = new Vector();
    try{
      // A failure leaves an empty list, so the combo starts with no devices.
      getQueues();
    }catch (Exception e){
      e.printStackTrace();
      iQueueInfo = new Vector();
    }

    String str[] = new String[iQueueInfo.size()];
    for (int i = 0; i < iQueueInfo.size(); i++){
      str[i] = iQueueInfo.elementAt(i).toString();
    }

    // The combo receives iQueueInfo and a name array copied from it at this point.
    iQueuesCombo = new TGC_TComboBox(iModel,"MergeDevice",iQueueInfo,str);

    layoutonpanel();

  }

  private void layoutonpanel(){
    GridBagLayout gbl = (GridBagLayout)getLayout();
    
    GridBagConstraints gbc = new GridBagConstraints();
	  // remove the last component added by the superclass
	  remove(getComponents()[getComponentCount()-1]);
    
    JLabel label1 = new JLabel(Loc.translate("frpproof.mergpanel.caption.mergedev"));
    // Rows are counted from the components present now, so the label and combo share a new row
    // below the superclass's rows.
    gbc.gridy = getComponentCount();
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(label1,gbc);
    add(label1);
    gbc.gridx = 1;
    gbc.weightx = 0.5;
    gbl.setConstraints(iQueuesCombo,gbc);
    add(iQueuesCombo);

    JPanel p1 = new JPanel();
    gbc.gridx = 2;
    gbc.gridy = getComponentCount();
    gbc.weightx = 1.0;
    gbl.setConstraints(p1,gbc);
    add(p1);

    JPanel p2 = new JPanel();
    gbc.gridx = 0;
    // The +1 puts this filler below the last row; its weighty of 1.0 takes the leftover height and
    // pushes the rows to the top.
    gbc.gridy = getComponentCount()+1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbl.setConstraints(p2,gbc);
    add(p2);

  }

  @Override
  public void launch(){
    //Nothing to do here
  }

  @Override
  public void update(){
    super.update();

    try{
      getQueues();
    }catch (Exception e){
      e.printStackTrace();
      iQueueInfo.removeAllElements();
    }
    // Makes sure the option is not null before the combo updates from the model.
    if (iModel.getOption("MergeDevice") == null) {
	    iModel.setOption("MergeDevice","");
    }
    iQueuesCombo.update();

    // When at least one device exists, the first one is selected and written to the model,
    // replacing any earlier choice.
    if (iQueueInfo.size() > 0){
      iQueuesCombo.setSelectedItem(iQueuesCombo.getItemAt(0));
      iModel.setOption("MergeDevice",iQueuesCombo.getItemAt(0).toString());
    }

  }
  
  /**
   * Fills the iQueueInfo Vector with all image downloader devices whose merge
   * algorithm is not the file to file merge algorithm.
   */
	private void getQueues() throws Exception{

    if (iQueueInfo == null){
      iQueueInfo = new Vector();
    }
    iQueueInfo.removeAllElements();

    String path = new String("Devices/Instances");
    String pathToAlgorithm1 = new String ("Algorithm");
    String classname = new String("Image-DownLoader");
    String fromMergeAlgorithm = new String("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");

    CFS_TProxy configproxy = Finder.getConfigServer();
    BG_TTree tree = (BG_TTree)configproxy.Get(path);
    String[] strings = tree.GetChildrenList();
    for (int i = 0 ; i < strings.length ; i++ ) {
          // Reads each instance's Class and, for Image-DownLoader devices, its MergeParameters
          // Algorithm. An exception from either read ends the scan, and the callers then clear or
          // replace the list.
          BG_TTree lTree = tree.GetChild(strings[i],47);
          String deviceClass = lTree.GetDataOfChild("Class",47).toString();
          if (deviceClass.equals(classname)) {

            BG_TTree mergeParameters = lTree.GetChild("MergeParameters",47);
            String alg = mergeParameters.GetDataOfChild(pathToAlgorithm1,47).toString();
            if (alg.equals(fromMergeAlgorithm)) {
              //leave it out
            } else {
              iQueueInfo.addElement(strings[i]);
            }
          }
      }
  }
}
