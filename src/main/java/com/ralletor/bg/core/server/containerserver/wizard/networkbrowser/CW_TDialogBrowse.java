/*
 * A single-instance modal dialog that lets the user pick a computer from the network tree and
 * returns its text from showDialog. Building the dialog creates the model and tree and starts the
 * first neighborhood fetch straight away. F5 (Shift+F5 on Mac) stops every running Expander thread
 * and rebuilds the tree. The model's threads call setStatus, RecallActions and setCanceled to
 * drive the busy indicator and the select button. dispose removes the key binding, frees the
 * content and clears the instance, so the next GetInstance builds a new dialog.
 */
package com.ralletor.bg.core.server.containerserver.wizard.networkbrowser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

public class CW_TDialogBrowse extends BG_TOptionDialog
{
	private static Dimension sStartUpSize							 = new Dimension (590,490);
	private static KeyStroke[] sKeyStrokes;
	
	/**
	 * Set on the first GetInstance and cleared in dispose.
	 */
	private static CW_TDialogBrowse sInstance					= null;
	
	private JPanel iContentPane										= new JPanel();
	private CW_TBrowseTree iTree;
	private CW_TBrowseTreeModel iTreeModel;
	
	protected String iSelectedItemText 								= "";
	
	/**
	 * pCaller matters only when no instance exists; later calls return the existing dialog
	 * whatever window they pass.
	 */
	static public CW_TDialogBrowse GetInstance (Window pCaller) throws Exception
	{
		if (sInstance==null)
			sInstance = new CW_TDialogBrowse (pCaller);
		return sInstance;
	}
	
	static public CW_TDialogBrowse _GetInstance ()
	{
		return sInstance;
	}
	
	public String showDialog ()
	{
		// Reset first so that closing the dialog any way other than yes returns null. Because the
		// dialog is modal, setVisible blocks until it is hidden, and only then is the field read.
		iSelectedItemText = null;
		try
		{
			setVisible (true);
			return iSelectedItemText;
		} catch (Exception e) 
		{
			e.printStackTrace();
			Msg.error(CW_TDialogBrowse.this, Loc.translate("containserver.error.couldnotbrowse", e.getMessage()), new Object[0]);
			return null;
		}
	}
	
	public Dimension getPreferredSize () 
	{
	    return sStartUpSize;
	}

	public void yes () 
	{
		// Takes the tree's latest selection text, which is "" when the selection holds no node
		// info.
		iSelectedItemText = iTree.getSelectedItem();
		super.yes();
	}

	public void cancel()
	{
		iSelectedItemText = null;
		super.cancel();
	}

	public void dispose ()
	{
		System.out.println ("CW_TDialogBrowse - dispose()");
		long lWhen = System.currentTimeMillis ();
		// A synthetic mouse-exit and focus-lost event are dispatched to the dialog before its
		// content is freed.
		dispatchEvent (new MouseEvent (this, MouseEvent.MOUSE_EXITED, lWhen, 0, 0, 0, 0, false));
		dispatchEvent (new FocusEvent (this, FocusEvent.FOCUS_LOST));
		// Uses the same cached KeyStroke objects that the constructor registered, so the binding
		// is actually removed.
		KeyStroke[] lSt = GetKeyStrokes ();
		for (int i=0;i<lSt.length;i++)
			iContentPane.unregisterKeyboardAction (lSt[i]);
		BG_TFree.BGFree (iContentPane);
		iTreeModel = null;
		iTree = null;
		sInstance = null;
		super.dispose ();
	}
	
	/**
	 * Runs on the event thread after a stopped thread has reset its node. It scans the live
	 * threads for any other name starting with "Expander"; for example, if Expander3 was cancelled
	 * while Expander4 is still alive, the busy state stays on. enumerate may fill fewer slots than
	 * activeCount returned, hence the null checks.
	 */
	protected void setCanceled (String pNameThread)
	{
		boolean l_Still = false;
		int c = Thread.activeCount();
		Thread [] l_ThreadArray = new Thread[c];
		Thread.enumerate(l_ThreadArray);
		for (int i=0;i<c;i++)
		{
			if (l_ThreadArray[i]!=null)
			{
				String l_Name = l_ThreadArray[i].getName();
				System.out.println ("CW_TDialogBrowse - setCanceled : thread name = " + l_Name);
				if ((l_Name!=null) && (l_Name.startsWith ("Expander")) && !l_Name.equals (pNameThread))
					l_Still = true;
			}
		}
		if (!l_Still)
		{
			BGUtilities.setGlobalBusyOff (iTree);
			setStatus (false);			
		}
	}
	
	protected void setStatus (boolean pRunning)
	{
		if (pRunning)
			getThrobber().setVisible (true);
		else
			getThrobber().setVisible (false);
	}
	
	/**
	 * Called on each selection change (true only for a SERVER node) and after a failed fetch
	 * (true).
	 */
	protected void RecallActions (boolean pState)
	{
		getYesButton().setEnabled (pState);
	}

	private CW_TDialogBrowse (Window pCaller) throws Exception
	{
		super (pCaller);
		setTitle(Loc.translate("containerserver.title.browseforcomputer"));
		setModal (true);
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		build ();
		setContent (iContentPane);
		KeyStroke[] lSt = GetKeyStrokes ();
		// Only one keystroke is defined, refresh, and it fires while focus is anywhere inside the
		// content pane.
		iContentPane.registerKeyboardAction(new Refresher(), lSt[0], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	private void build () throws Exception
	{
		DefaultMutableTreeNode l_Node = new DefaultMutableTreeNode(Loc.translate("containerserver.networkneighborhood"));
		l_Node.add (new DefaultMutableTreeNode(Boolean.TRUE));
		iTreeModel = new CW_TBrowseTreeModel (this, l_Node);
		iTree = new CW_TBrowseTree (iTreeModel);
		// Called after the tree is attached to the model, so reload events from the first fetch
		// reach the tree; the fetch runs while the dialog is still being built.
		iTreeModel.BuildTree ();
		
		BG_TScrollPane l_Scrolling = new BG_TScrollPane (iTree);

		JLabel l_SelectACL = new JLabel(Loc.translate("containerserver.label.selectacomputer"));

		JPanel l_SelectAPan = new JPanel (new GridBagLayout ());
		GridBagConstraints l_GridBag = new GridBagConstraints();
		l_GridBag.insets = new Insets (0,0,0,0);
		l_GridBag.anchor=GridBagConstraints.NORTHWEST;
		l_GridBag.gridx=0;
		l_GridBag.gridy=0;
		l_SelectAPan.add (l_SelectACL, l_GridBag);
		l_GridBag.gridy=1;
		l_GridBag.weighty=1;
		l_GridBag.weightx=1;
		l_GridBag.fill=GridBagConstraints.BOTH;
		l_GridBag.insets.top=5;
		l_SelectAPan.add (l_Scrolling, l_GridBag);

		iContentPane.setLayout (new BorderLayout());
		iContentPane.add (l_SelectAPan, BorderLayout.CENTER);
		
		getYesButton().setText(Loc.translate("cw.but.select"));
		// Stays disabled until the selection listener sees a server node.
		getYesButton().setEnabled (false);
		getYesButton().setVisible (true);
		getCancelButton().setVisible (true);
		pack ();
		setLocationRelativeTo(null);  //centers the dialog
		
		iTree.addMouseListener(new DoubleClickHandler());			
	}

	private static KeyStroke[] GetKeyStrokes()
	{
		// Built once and shared by every dialog, so registration and removal use identical
		// KeyStroke instances.
		if (sKeyStrokes == null)
		{
			sKeyStrokes = new KeyStroke[1];
			if (BG_TUtils.RunningOnMac ())
				sKeyStrokes[0]	= KeyStroke.getKeyStroke (KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK);
			else
				sKeyStrokes[0]	= KeyStroke.getKeyStroke (KeyEvent.VK_F5, 0);
		}
		return sKeyStrokes;
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			// A left double-click acts as Select only while the button is enabled, so
			// double-clicking a container just expands it.
			if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
			{
				if (getYesButton().isEnabled())
					yes();
			}
		}
	}	

	private class Refresher implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Stops every live thread whose name starts with "Expander", whichever dialog
				// started it. Each stopped thread then resets its own node and calls setCanceled
				// before the tree is rebuilt.
				int c = Thread.activeCount();
				Thread [] l_ThreadArray = new Thread[c];
				Thread.enumerate(l_ThreadArray);
				for (int i=0;i<c;i++)
				{
					if (l_ThreadArray[i]!=null)
					{
						String l_Name = l_ThreadArray[i].getName();
						if ((l_Name!=null) && (l_Name.startsWith ("Expander"))) // then still running, stop it!
							if (l_ThreadArray[i].isAlive ())
								l_ThreadArray[i].stop (); 
					}
				}
				iSelectedItemText = null;
				// Discards all loaded nodes and starts a fresh first-time fetch under a newly
				// numbered Expander thread.
				iTreeModel.RefreshAll ();
			} catch (Exception exc) {
				exc.printStackTrace();
				Msg.error(CW_TDialogBrowse.this, Loc.translate("containerserver.error.couldnotrefresh", exc.getMessage()), new Object[0]);			

			}
		}
	}
	
}
