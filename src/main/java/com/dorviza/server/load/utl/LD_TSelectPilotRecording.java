package com.dorviza.server.load.utl;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that picks a folder of pilot recordings (one subfolder per invocation, see
 * LD_TPilotStatPanel) and the call number whose durations are shown. The choices are kept in the
 * monitor's user properties for the next time. GetResult does not block.
 */
class LD_TSelectPilotRecording extends JDialog {
	private static final String sPropFolder = "PILOTSTAT.FOLDER";
	private static final String sPropCall = "PILOTSTAT.CALL";

	private JTextField		iFolder;
	private JTextField		iCallNbr;
	private Properties		iProperties;
	private Object[]		iResult;

	LD_TSelectPilotRecording(Frame owner, String infotitle, Properties props){
		super(owner, infotitle, true);
		iProperties = props;
		iFolder = new JTextField(props.getProperty(sPropFolder, ""), 30);
		iCallNbr = new JTextField(props.getProperty(sPropCall, ""), 10);
		JButton browse = new JButton("...");

		JPanel p1 = new JPanel(new GridBagLayout());
		GridBagConstraints constr = new GridBagConstraints();
		constr.gridx = 0; constr.anchor = GridBagConstraints.EAST;
		constr.gridy = 0;p1.add(new JLabel("Recordings folder:",JLabel.RIGHT),constr);
		constr.gridy = 1;p1.add(new JLabel("Call number:",JLabel.RIGHT),constr);
		constr.gridx = 1; constr.insets.left = constr.insets.left + 10;
		constr.anchor = GridBagConstraints.WEST;
		constr.gridy = 0;p1.add(iFolder,constr);
		constr.gridy = 1;p1.add(iCallNbr,constr);
		constr.gridx = 2;
		constr.gridy = 0;p1.add(browse,constr);

		JButton ok = new JButton("OK");
		JButton ca = new JButton("Cancel");
		ButtonActionListener listener = new ButtonActionListener();
		ok.addActionListener(listener);
		ok.setActionCommand("ok");
		ca.addActionListener(listener);
		ca.setActionCommand("ca");
		browse.addActionListener(listener);
		browse.setActionCommand("browse");

		JPanel okca = new JPanel(new GridLayout(1,2));
		okca.add(ok);okca.add(ca);

		JPanel cont = new JPanel(new GridBagLayout());
		cont.setBorder(new EmptyBorder(10,10,10,10));
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.WEST;
		constr.gridy = 0;cont.add(p1,constr);
		constr.insets.top += 15;
		constr.anchor = GridBagConstraints.EAST;
		constr.gridy = 1;cont.add(okca,constr);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add("Center",cont);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/**
	 * {recordings folder (File), call number (String)}; null after Cancel, when the folder is not
	 * a folder or no call number is given, or if the window is closed before OK.
	 */
	Object[] GetResult(){return iResult;}

	private class ButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			if("browse".equals(cmd)) {
				JFileChooser chooser = new JFileChooser(iFolder.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(chooser.showOpenDialog(LD_TSelectPilotRecording.this) == JFileChooser.APPROVE_OPTION)
					iFolder.setText(chooser.getSelectedFile().getPath());
				return;
			}
			iResult = null;
			if("ok".equals(cmd)) {
				File folder = new File(iFolder.getText().trim());
				String call = iCallNbr.getText().trim();
				// the dialog stays open until the choice is usable
				if(!folder.isDirectory() || call.length() == 0)
					return;
				iProperties.setProperty(sPropFolder, folder.getPath());
				iProperties.setProperty(sPropCall, call);
				iResult = new Object[] {folder, call};
			}
			setVisible(false);
		}
	}
}
