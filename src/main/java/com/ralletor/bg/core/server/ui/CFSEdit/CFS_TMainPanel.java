/*
 * Builds an editor panel over a tree model backed by a CFS_TProxy, with the tree on the left of a
 * split pane and a text area above a Change button on the right. Selecting a leaf streams its
 * value into the text area in human-readable form, or shows a hex dump of its packed bytes when
 * that fails. Pressing Change parses the text back into an object and stores it on the selected
 * node. The constructor builds the New and Delete menu actions once, and GetJMenus hands them out
 * in a File menu. Key events from the text area and the button are passed to the tree.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamer;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class CFS_TMainPanel extends JPanel  implements TreeSelectionListener, ActionListener, BG_IFreeable{
	private JTextArea iText;
	private CFS_TTree    iTree;
	private JButton      iButton;

	/**
	 * Indexed by sMINew and sMIDel; each TAction stores the same index to choose its tree
	 * operation.
	 */
	private TAction []	   iCFSActions;
	private static final int sMINew = 0;
	private static final int sMIDel = 1;

	/**
	 * Hands the panel to BG_TFree first, then drops the references to its child components.
	 */
	public void BGFree(){
		BG_TFree.BGFree(this);
		iText=null;
		iTree=null;
		iButton=null;
	}

	CFS_TMainPanel(CFS_TProxy aCFSProxy) {
		iTree=new CFS_TTree(new CFS_TModel(aCFSProxy));
		iText=new JTextArea();
		iButton=new JButton("Change");

		// The tree also listens for keys on the text area and the button, so its key handling
		// still works while either of them has focus.
		iText.addKeyListener(iTree);
		iTree.addTreeSelectionListener(this);
		iButton.addKeyListener(iTree);
		iButton.addActionListener(this);

		JScrollPane leftComp = new JScrollPane(iTree);
		JScrollPane rightComp = new JScrollPane(iText);
		leftComp.setPreferredSize(new Dimension(250, 300));
		rightComp.setPreferredSize(new Dimension(400, 300));

		GridBagConstraints gbc=new GridBagConstraints();
		JPanel ctrlPanel=new JPanel(new GridBagLayout());

		gbc.insets=new Insets(5,5,5,5);
		// The button goes in row 1 with zero weights, so it keeps its own size below the text
		// area.
		gbc.gridy=1;
		ctrlPanel.add(iButton,gbc);

		// Row 0 takes all the spare space, fills it in both directions, and is padded 300 by 100
		// pixels beyond its minimum size.
		gbc.weighty=1.0;
		gbc.weightx=1.0;

		gbc.fill=GridBagConstraints.BOTH;
		gbc.ipadx=300;
		gbc.ipady=100;
		gbc.insets=new Insets(0,0,0,0);
		gbc.gridy=0;
		ctrlPanel.add(rightComp,gbc);

		final JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPane.setLeftComponent(leftComp);
		mainPane.setRightComponent(ctrlPanel);

		setLayout(new BorderLayout());
		add("Center", mainPane);
		// Matches the 250-pixel preferred width of the tree's scroll pane.
		mainPane.setDividerLocation(250);

		iCFSActions=new TAction[2];
		TAction tmpA=new TAction(sMINew,Loc.translate("cfsedt.menu.File.New") );
		// Insert is the accelerator for New, and Delete is the accelerator for Delete.
		tmpA.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke( KeyEvent.VK_INSERT ,0));
		iCFSActions[sMINew]=tmpA;
		tmpA=new TAction(sMIDel,Loc.translate("cfsedt.menu.File.Delete"));
		tmpA.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke( KeyEvent.VK_DELETE ,0));
		iCFSActions[sMIDel]=tmpA;
	}

	JMenu [] GetJMenus(){
		JMenu tmpArr[]=new JMenu[1];
		tmpArr[0]=BuildFileMenu();
		return tmpArr;
	}

	private JMenu BuildFileMenu(){
		JMenu rv=new JMenu(Loc.translate("cfsedt.menu.File"));
		rv.add(iCFSActions[sMINew]);
		rv.addSeparator();
		rv.add(iCFSActions[sMIDel]);
		return rv;
	}

	/**
	 * Any exception, including a path component that is not a CFS_TNode, leaves the text area
	 * empty; only leaves with a non-null value show text.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath tpNew=e.getNewLeadSelectionPath();
		String txt="";
		try{
			if(tpNew==null){
				txt="";
			}
			else{
				Object o=tpNew.getLastPathComponent();
				CFS_TNode node=(CFS_TNode)o;
				if(node!=null && node.isLeaf()){
					Object value=node.getValue();
					if(value==null){
						txt="";
					}
					else{
						try {
							ByteArrayOutputStream baos=new ByteArrayOutputStream(1024);
							BG_THumanReadableOutputStream streamer= new BG_THumanReadableOutputStream(baos);
							streamer.WriteObject(value);
							txt=baos.toString();
						} catch (Exception e1) {
							// not human readable: show a hex dump of the streamed bytes
							byte [] raw=BG_TStreamer.Stream(value);
							txt="BG_IPackable {\n";
							// Prints sixteen bytes per line: a newline goes in before index 16, 32
							// and so on, so 20 bytes give one line of 16 and one of 4.
							for(int i=0;i<raw.length;i++){
								if(i>0 && (i%16)==0){
									txt+="\n";
								}
								txt+=" "+Integer.toHexString((int)raw[i]);
							}
							txt+="\n}";
						}
					}
				}
				else{
					txt="";
				}
			}
		}catch(Exception exc){
			txt="";
		}
		iText.setText(txt);
	}

	public void actionPerformed(ActionEvent e) {
		// Only the Change button is handled here; events from other sources are ignored.
		if((Component)e.getSource()==iButton){
			CFS_TNode node=(CFS_TNode)iTree.getLastSelectedPathComponent();
			if(node!=null){
				try {
					String str=iText.getText();
					StringReader stringReader= new StringReader(str);
					BG_THumanReadableInputStream streamer= new BG_THumanReadableInputStream(stringReader);
					// If parsing fails, the stack trace is printed and the node keeps its old
					// value.
					Object rv=streamer.ReadObject();
					node.setValue(rv);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Menu action whose iMI, either sMINew or sMIDel, selects createBranch or deleteBranch on the
	 * tree.
	 */
	private class TAction extends AbstractAction{
		private int iMI;
		TAction(int aMI,String aTxt){
			super(aTxt);
			iMI=aMI;
		}
		public void actionPerformed(ActionEvent e) {
			switch(iMI){
			case sMINew: iTree.createBranch();	break;
			case sMIDel: iTree.deleteBranch();	break;
			}
		}
	}

}
