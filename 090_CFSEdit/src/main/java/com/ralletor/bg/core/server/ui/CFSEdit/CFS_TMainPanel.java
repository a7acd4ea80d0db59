/*
 * Builds the editor's working area: a tree of configuration-server keys on the left, and a text
 * area with a "Change" button on the right. Selecting a leaf reads its value and shows it as
 * human-readable text, or as a hex listing of its packed bytes when that fails. Pressing Change
 * parses the text back into an object and stores it on the selected node. Two menu actions, New
 * and Delete, are bound to the Insert and Delete keys and forward to the tree's createBranch and
 * deleteBranch. GetJMenus relies on the constructor having filled the action array.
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

class CFS_TMainPanel extends JPanel implements TreeSelectionListener, ActionListener, BG_IFreeable
{
    /**
     * Shared by the listeners, the menu actions and BGFree; it is null after BGFree.
     */
    private CFS_TTree   iTree;
    private JTextArea   iText;
    private JButton     iButton;

 
    /**
     *  iCFSTool allows to browsing a tree of the server
     */ 
     CFS_TMainPanel(CFS_TProxy iCFSTool)
    {
        // browser
        iTree = new CFS_TTree(new CFS_TModel(iCFSTool));
        iText  = new JTextArea();
        iButton = new JButton("Change");
        
        // Key events typed in the text area or on the button are also delivered to the tree.
        iText.addKeyListener( iTree);
        iTree.addTreeSelectionListener(this);
        iButton.addKeyListener(iTree);
        iButton.addActionListener(this);   
        
        // view in the middle
        JScrollPane treeView = new JScrollPane(iTree);
        JScrollPane textView = new JScrollPane(iText);
        
        treeView.setPreferredSize(new Dimension(250, 300));
        textView.setPreferredSize(new Dimension(400, 300));
        
        // One constraints object is reused for both cells, so any value not reset below carries
        // over from the button to the text view.
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel center = new JPanel( new GridBagLayout());
               
        gbc.insets = new Insets(5,5,5,5);
        // The button goes in row 1 with zero weights, so it keeps its natural size below the text
        // area.
        gbc.gridy = 1;
        center.add(iButton, gbc);

        gbc.weighty = 1.0; //should stretch upon resize.
        gbc.weightx = 1.0; //will take unused space
        gbc.fill = GridBagConstraints.BOTH;
        // Internal padding makes the text view at least 300 pixels wider and 100 taller than its
        // own minimum.
        gbc.ipadx = 300;
        gbc.ipady = 100;
        // The insets are reset so the text view is not inset by the 5 pixels given to the button.
        gbc.insets = new Insets(0,0,0,0);
        gbc.gridy = 0;
        center.add(textView, gbc);

        //split pane to show tree and center at the same time
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setLeftComponent(treeView);
        split.setRightComponent(center);
       
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, split);
        // Matches the tree view's preferred width of 250.
        split.setDividerLocation(250);
        
        // cfs Actions
        iCFSActions = new TAction[2];
       
        TAction action = new TAction(sMINew, Loc.translate("cfsedt.menu.File.New"));
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        iCFSActions[sMINew] = action;
        
        action = new TAction(sMIDel, Loc.translate("cfsedt.menu.File.Delete"));
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        iCFSActions[sMIDel] = action;
    }
    
    public void BGFree(){
        BG_TFree.BGFree(this);
        iTree = null;
        iText = null;
        iButton = null;
    }
   
    /**
     * Each call builds a new File menu, but it holds the same two action instances.
     */
    JMenu[] GetJMenus()
    {
        JMenu[] miscMenu = new JMenu[1];
        miscMenu[0] = BuildFileMenu();
         
        return miscMenu;
    }    
    
    // menu actions
    static private final int sMINew = 0;
    static private final int sMIDel = 1;
    
    private TAction[] iCFSActions;
    
    private JMenu BuildFileMenu()
    {
        JMenu  menu = new JMenu(Loc.translate("cfsedt.menu.File"));
        menu.add( iCFSActions[sMINew]);
        menu.addSeparator();
        menu.add( iCFSActions[sMIDel]);
        return menu;
    }
    

    /**
     * One class serves both menu items; the stored id picks the tree operation, and any other id
     * does nothing.
     */
    private class TAction extends AbstractAction
    {
        private int iMI;
        TAction( int mi, String name){
            super(name);
            iMI = mi;
        }
        public void actionPerformed( ActionEvent e)
        {
         switch( iMI)
           {
            case sMINew: iTree.createBranch();  break;
            case sMIDel: iTree.deleteBranch();  break;
           }
        }
    }
  
    /**
     * The text is replaced on every selection change. It is empty when nothing is selected, when a
     * branch is selected, when the value is null, or when anything fails.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        TreePath path = e.getNewLeadSelectionPath();
        String value = "";
        
        try{
            if( path == null ) // nothing selected
            {
                value = "";
            }
            else
            {
            CFS_TNode node = (CFS_TNode) path.getLastPathComponent();
            if( node != null && node.isLeaf() )     // if leaf?
            {
                // getValue returns null when the server read throws, so the text then stays empty.
                Object obj = node.getValue();
                if( obj != null ) try{
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(buffer);
                    stream.WriteObject( obj);
                    value = buffer.toString();
                    
                }catch( Exception exc){
                    
                    // This fallback lists the packed bytes in hex, 16 per line: with 20 bytes, the
                    // first line has 16 values and the second has 4, between "BG_IPackable {" and
                    // "}".
                    byte[] bytes = BG_TStreamer.Stream( obj);
                    value = "BG_IPackable {\n";
                    for( int i = 0; i < bytes.length; i++)
                    {
                        if( i > 0 && i % 16 == 0)
                            value += "\n";
                     
                        value += " " + Integer.toHexString(bytes[i]);
                    }
                    value += "\n}";
                }
            }
            }
        }catch( Exception exc){
            // Errors in the fallback path, or in the cast to CFS_TNode, also end here.
            value = "";
        }
         iText.setText( value);
    }
    

    public void actionPerformed(ActionEvent e) 
    {
        // Only the Change button is handled here; the menu actions use TAction.
        if( (Component) e.getSource() == iButton)
        {
           // The target is the tree's current selection, which valueChanged also used to fill the
           // text.
           CFS_TNode node = (CFS_TNode) iTree.getLastSelectedPathComponent();
           
           if( node != null) try{
               
               String s = iText.getText();
               StringReader reader = new StringReader(s);
               BG_THumanReadableInputStream input = new BG_THumanReadableInputStream( reader);
               
               // The whole text is parsed as one object; a parse or write error is only printed,
               // and the node's value stays as it was.
               Object obj = input.ReadObject();
               node.setValue( obj);
               
           }catch( Exception exc){
               exc.printStackTrace();
           }
        }
    }
}
