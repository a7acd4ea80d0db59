/*
 * A modal Swing dialog edits where the client configuration points: a local directory stored as
 * dgc.dir, or a server stored as bg.server, in a properties file. If the bg.properties system
 * property names a file, main only applies the look and feel and says the server decides the
 * directory. Otherwise it finds the classes directory, loads dat/custom/bg.properties, fills the
 * dialog's text field, shows the dialog and writes the chosen key back. The dialog and main share
 * static fields: classesDir must be set before construction, iText exists only after it, and
 * retval carries the OK result back once show returns.
 */
package com.ralletor.bg.core.server.ui.clientconfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CLT_TCfgDgcEditor extends JDialog {

  /**
   * Set by main from the class path before the dialog is built; the constructor and
   * AutoDetectDGCDir resolve dat/icons and com_win under its parent, so it must not be null by
   * then.
   */
  static File classesDir;
  static JTextField iText;
  /**
   * Holds the initial field text before the dialog opens, then is reset to null so that it stays
   * null unless OK stores the field text; main reads null as a cancel.
   */
  static String retval;
  /**
   * Hidden owner frame created in the super call, so the window icon can be set on it.
   */
  static Frame dialogFrame;
  
  public CLT_TCfgDgcEditor() {
    // Modal, so show() in main blocks until CloseDialog hides the dialog.
    super(dialogFrame = new Frame(), "Configure IntelliCurve", true);
    this.setResizable(true);
    
    // With classesDir at /opt/bg/lib the icon is read from
    // /opt/bg/dat/icons/dgc_configure_small.gif.
    File iconFile = new File(new File(new File(classesDir.getParent(),"dat"),"icons"),"dgc_configure_small.gif");
    ImageIcon icon = new ImageIcon(iconFile.toString());
    // set the icon on the owner frame
    dialogFrame.setIconImage(icon.getImage());            

    Container container = getContentPane();

    // Panel "Address"
    JPanel aPanel = new JPanel(new GridBagLayout());
    
    File infIconFile = new File(new File(new File(classesDir.getParent(),"dat"),"icons"),"inform.gif");
    JLabel infLabel = new JLabel(new ImageIcon(infIconFile.toString()), SwingConstants.CENTER);
    JLabel addrLabel = new JLabel("DGC Directory:", SwingConstants.LEFT);
    addrLabel.setForeground(Color.black);
    iText = new JTextField();

    // The info icon spans two rows on the left, the label and text field stack in the second
    // column, and the separator runs across both columns on row 2.
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.BOTH;
    cons.ipadx = 5;
    cons.ipady = 5;
    cons.insets = new Insets(15,30,15,30);
    cons.gridwidth = 1;
    cons.gridheight = 2;
    cons.weightx = 0.0;

    aPanel.add(infLabel,cons);

    cons.insets = new Insets(5,5,5,5);
    cons.anchor = GridBagConstraints.WEST;

    cons.gridheight = 1;
    cons.gridx = 1; cons.gridy = 0; cons.weightx = 1.0; cons.weighty = 1;
    aPanel.add(addrLabel,cons);
    cons.gridy = 1;
    aPanel.add(iText,cons);

    cons.gridx = 0; cons.gridy = 2; cons.gridwidth = 2; 
    cons.fill = GridBagConstraints.HORIZONTAL;
    JSeparator lsepstb = new JSeparator();
    aPanel.add(lsepstb,cons);

    // Panel Buttons
    JPanel bPanel = new JPanel(new GridBagLayout());
    GridBagConstraints bcons = new GridBagConstraints();
    bcons.fill = GridBagConstraints.BOTH;
    bcons.ipadx = 5;
    bcons.ipady = 5;
    bcons.insets = new Insets(5,5,5,5);
    bcons.weightx = 1;

    // AutoDetect runs a .bat script, so the button is added only when os.name starts with "Win";
    // it then comes first, before OK, Cancel and Browse.
    if(System.getProperty("os.name").startsWith ("Win")) {
      JButton btnAutoDetect = new JButton("AutoDetect");
      btnAutoDetect.addActionListener(new ActionHandler (3));
      bPanel.add(btnAutoDetect, bcons);
      }  
      
    JButton btnOk = new JButton("OK");
    btnOk.addActionListener(new ActionHandler (1));
    bPanel.add(btnOk, bcons);    

    JButton btnCancel = new JButton("Cancel");
    btnCancel.addActionListener (new ActionHandler (2));
    bPanel.add(btnCancel, bcons);

    JButton btnBrowse = new JButton("Browse");
    btnBrowse.addActionListener(new ActionHandler (4));
    bPanel.add(btnBrowse, bcons);

    // Panel Main
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(aPanel, BorderLayout.NORTH);
    mainPanel.add(bPanel, BorderLayout.SOUTH);

    // Minimum and preferred size are both 400x130, so pack() produces that size.
    mainPanel.setMinimumSize(new java.awt.Dimension(400, 130));
    mainPanel.setPreferredSize(new java.awt.Dimension(400, 130));
    container.add(mainPanel);
    pack();
    
    }

  /**
   * Each button gets its own instance whose command selects the action: 1 OK, 2 Cancel, 3
   * AutoDetect, 4 Browse.
   */
  class ActionHandler implements ActionListener {
    int command;

    ActionHandler(int command) {
      this.command = command;
      }

    public void actionPerformed(ActionEvent e) {
      switch (command) {
        case 1:
          /* OK : take the entered directory */
          retval = iText.getText();
          CloseDialog(); 
           break;

        case 2:
          /* Cancel : close dialog */
          CloseDialog(); 
          break;

        case 3:
          /* AutoDetect : Windows only */
          String adRet = AutoDetectDGCDir();
          // Both helpers return the literal "null" as their failure marker, and on failure the
          // field keeps its current text.
          if(adRet != "null")
            iText.setText(adRet);
          else
            JOptionPane.showMessageDialog(null,"AutoDetect Failed", "AutoDetect Failed", JOptionPane.ERROR_MESSAGE);
          break;
                  
        case 4:
          /* Browse : select dir */
          String bRet = BrowseDGCDir();
          if(bRet != "null")
            iText.setText(bRet);
          
          break;
                  
      }
    }
  }

  /**
   * Runs com_win/detectdgcdir.bat under the parent of classesDir and collects its output bytes
   * until read returns 0 or less, then drops the last byte. For example, output "C:\DGC\n" gives
   * cnt=7 and the result "C:\DGC". A missing script, output over 256 bytes, or empty output
   * (length -1) throws, and every exception maps to "null".
   */
  String AutoDetectDGCDir() {
    String ret = null;
    try {
      Process proc = Runtime.getRuntime().exec(new File(new File(classesDir.getParent(),"com_win"), "detectdgcdir.bat").toString());
    
      int b;
      int cnt=0;
      InputStream is = proc.getInputStream();
    
      byte chain[] = new byte[256];
                      
      while ((b=is.read()) > 0) {
        chain[cnt++] = (byte)b;
        }
              
      ret = new String(chain,0,cnt-1);
      }
    catch(Exception e) {
      ret = "null";
      }
      
    return (ret); 
    }
                          
  /**
   * Opens a directories-only chooser at the path currently in the text field and returns the
   * chosen path, or "null" if nothing is chosen.
   */
  String BrowseDGCDir() {
    String ret = "null";
    
    // Create a file chooser
    final JFileChooser fc = new JFileChooser(iText.getText());
    
    // directories only
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.setMultiSelectionEnabled(false);
    
    int returnVal = fc.showDialog(this, "Select");
    // Only an explicit cancel is excluded; any other result still needs a non-null selection to
    // replace the marker.
    if (returnVal != JFileChooser.CANCEL_OPTION) {
        File selectedFile = fc.getSelectedFile();
        if (selectedFile != null)
          ret = selectedFile.toString();
    }
    System.out.println("Selected : "+ret);
    
    fc.setVisible(false);
    return ret;
    }

  /**
   * Hiding the dialog rather than disposing it is enough to return control from the modal show()
   * call in main.
   */
  void CloseDialog() {
    this.setVisible(false);
    }

  public static void main(String args[]) {
    String 
      adrSYS = null,
      adrPROP = null,
      addr = null;

    boolean propertiesGiven = false;
    
    // check for bg.properties passed as java system property

    String sProperties = System.getProperty("bg.properties");

    System.out.println("Properties file: "+sProperties);
    
    // In this branch the editor is not shown and nothing is saved; only the look and feel and an
    // information message apply.
    if(sProperties != null && sProperties.length() > 0) {
      try {
        propertiesGiven = true;
        File bgProp = new File(sProperties);
        System.out.println("bgProp: "+bgProp);
        Properties props = new Properties();    // will contain UI parameters.
        CLT_TUtl.LoadPropertiesFromFile(props, bgProp);
        System.out.println("Properties from file: "+props);
        String l_and_f = null;
        if(props != null) {
          l_and_f = props.getProperty("bg.laf");
          if (l_and_f !=null) {
            System.out.println("Using for l&f : " + l_and_f);
          }
        }
      // If laf is not available, use the system's default
      if (l_and_f == null) {
        l_and_f = UIManager.getSystemLookAndFeelClassName();
      }
      // try to switch l&f
      try {
        UIManager.setLookAndFeel(l_and_f);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      JOptionPane.showMessageDialog(null,"DGC directory determined by Server.", "Configure IntelliCurve", JOptionPane.INFORMATION_MESSAGE);
      }      
      catch(Exception wrt) {
        System.out.println("BG properties NOT loaded; (Tried "+retval+")");
        System.out.println(wrt.toString());
      }
    }
    
    // The editor path runs only when no bg.properties system property was given.
    if(!propertiesGiven) {
      try {
        addr = null;
        File propFile;          // handle to properties file
        Properties props;       // will contain UI parameters.
        adrPROP = null;
        // Must run before the dialog is constructed, because the constructor builds icon paths
        // from classesDir.
        classesDir = CLT_TUtl.LocateClassesDir("clientconfig.jar");
        propFile = CLT_TUtl.LocatePropertiesFile( classesDir );
        props = new Properties();
        CLT_TUtl.LoadPropertiesFromFile(props, propFile);

        String l_and_f = null;
        if(props != null) {
          l_and_f = props.getProperty("bg.laf");
          if (l_and_f !=null) {
            System.out.println("Using for l&f : " + l_and_f);
          }
        }
        // If laf is not available, use the system's default
        if (l_and_f == null) {
          l_and_f = UIManager.getSystemLookAndFeelClassName();
        }
        // try to switch l&f
        try {
          UIManager.setLookAndFeel(l_and_f);
        }
        catch (Exception e) {
          e.printStackTrace();
        }


        // The initial field text comes from dgc.dir if present, otherwise "bg.server=" plus the
        // server value, otherwise empty. For example, bg.server=host:1234 shows
        // "bg.server=host:1234". adrPROP keeps the raw server value to choose the save branch
        // later.
        addr = (String)props.get("dgc.dir");
        if(addr == null) {
          adrSYS = (String)props.get("bg.server");
          adrPROP = adrSYS; 
                    
          adrSYS =  (adrSYS == null) ? "" : "bg.server="+adrSYS;
          }
        else
          adrSYS = addr;
    
            
        retval = adrSYS;
        // With neither key set the field defaults to <parent>/dat/dgc.
        if(retval.length() == 0)
          retval = new File(new File(classesDir.getParent(),"dat"),"dgc").toString();

        // iText is created by the constructor, so the field can only be filled after this line.
        CLT_TCfgDgcEditor comm_dialog = new CLT_TCfgDgcEditor();            // show dialog...
        iText.setText(retval);
        // Cleared so that closing with Cancel or the window button leaves retval null.
        retval = null;
        
        comm_dialog.show();
        comm_dialog.setSize(comm_dialog.getSize());
        System.out.println("Return value : "+retval);
        
        // A plain path such as "/data/dgc" becomes "dgc.dir=/data/dgc", while text starting with
        // bg.server passes through as-is, which lets the user switch to server mode by typing
        // "bg.server=...".
        if(retval != null && !retval.startsWith("bg.server"))
          retval = "dgc.dir"+"="+retval;

        System.out.println("Return value : "+retval);
        
        if (retval == null)                                                 // canceled...
          { System.out.println("Canceled"); System.exit(0); }
         
        // Splits at the first '='; text "bg.server" with no '=' throws and is reported in the
        // error dialog.
        String res[] = CLT_TUtl.ParseProperty(retval);

        // The branch follows which key was read. Switching to the other key removes the one read;
        // with neither key present the chosen key is only added.
        if(addr != null) {
          if (res[0].compareTo("dgc.dir") == 0)
            props.put("dgc.dir", res[1]);
          else if (res[0].compareTo("bg.server") == 0){
              props.remove("dgc.dir"); 
              props.put("bg.server", res[1]);
          }
          else 
            throw new Exception(res[0]+":not supported");
          }
          
        else {
          if(adrPROP != null) {
            if (res[0].compareTo("bg.server") == 0)
              props.put("bg.server", res[1]);
            else if (res[0].compareTo("dgc.dir") == 0){
              props.remove("bg.server");
              props.put("dgc.dir", res[1]);
              }
            else 
              throw new Exception(res[0]+":not supported");
            }
          else {
              if (res[0].compareTo("bg.server") == 0) {
                props.put("bg.server", res[1]);
                }
              else   
                if (res[0].compareTo("dgc.dir") == 0) {
                  props.put("dgc.dir", res[1]);
                }  
                else throw new Exception(res[0]+":not supported");
            }
          }
          
        // Overwrites dat/custom/bg.properties with "bg.properties" as the header comment.
        CLT_TUtl.SavePropertiesToFile(props, propFile, "bg.properties");    // save properties
      }
      catch(Exception wrt) {
        // Failures in locating directories, parsing, unsupported keys and saving all end up in
        // this dialog.
        JOptionPane.showMessageDialog(null,wrt.getMessage(), "Configuration Failed", JOptionPane.ERROR_MESSAGE);
      }
    }  
    // Explicit exit ends the JVM even though the hidden owner Frame is never disposed.
    System.exit(0);           
    }
  }
