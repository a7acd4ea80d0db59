/*
 * Shows a modal dialog that lists notification templates stored on the server and lets the user
 * add, copy, modify, rename and delete them. Every change is first sent through an NTF_TProxy
 * created lazily for the dialog's host. The change is then mirrored in the local name list
 * iTemplates and in the sorted list model that feeds the on-screen list. Before each change, the
 * class-wide cached name list shared through GetTemplatesList is cleared, so the next caller
 * fetches fresh names from the server. Closing the dialog cancels the proxy connection.
 */
package com.ralletor.bg.core.server.notify.rules.templateeditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//==============================================================================================
/**	Simple dialog for selecting templates to be used by the notification entity.
 *<br>
 */
//==============================================================================================
public class TE_TDialog extends BG_TOptionDialog
{		
	static {Loc.addDatabase("te");Loc.addDatabase("ntrulesed");} //to enable the use of translations (is method called by being statically initialized)
	/**
	 * Returned unchanged by getPreferredSize, so pack() sizes the dialog to 300x350 whatever its
	 * content needs.
	 */
	public static final Dimension sPrefSize = new Dimension(300,350);
	public static final Dimension sFPrefSize = new Dimension(500,350);
	
	private final static String sAcAdd="Add";
	private final static String sAcMod="Modify";
	private final static String sAcRename="Rename";
	private final static String sAcDel="Delete";
	private final static String sAcCop="Copy";
	
	private BG_TList iList;
	private TemplatesListModel iListModel;
	/**
	 * Names known to exist on the server; it decides whether a save is an add or a modify, and
	 * when an overwrite prompt appears.
	 */
	private ArrayList<String> iTemplates=null;
	private FAction iAcAdd,iAcDel,iAcRename,iAcMod,iAcCop;

	private BG_TButton iBAdd,iBMod;
	private NTF_TProxy iNTFProxy;
	/**
	 * Passed to every TE_TEditor the dialog opens; set once from the constructor argument.
	 */
	private boolean iShowAtt=true; 
	//----------------------------------------------------------------------------------------------
	/**	Class constructor.
	Takes a parent window.
	*/
  public TE_TDialog(Window owner,boolean aAttachments) 
	{
		// The dialog is modal, so showing it blocks the caller until it closes; afterwards
		// GetSelectedTemplate can read the chosen name.
		super(owner,Loc.translate(
			"te.dlg.title"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		iShowAtt=aAttachments;
		// build also loads the list from the server, so construction already makes a network call.
		build();
		setLocationRelativeTo(null);
	}
	//----------------------------------------------------------------------------------------------
	public void dispose()
	{
		// Releasing the UI and nulling the references is guarded so that a failure there is only
		// printed and never stops the proxy cancel and super.dispose below.
		try
		{
			BG_TFree.BGFree(getContentPane());
			iList=null;
			iListModel=null;
			iTemplates=null;

			iAcAdd=null;
			iAcDel=null;
			iAcRename=null;
			iAcMod=null;
			iAcCop=null;
		}
		catch (Throwable t) {t.printStackTrace();};
		if (iNTFProxy!=null)
			iNTFProxy.CancelConnection();
		iNTFProxy=null;
		// Modality is dropped before the window is disposed.
		setModal(false);
		super.dispose();
	}
	//----------------------------------------------------------------------------------------------
	
	private void build()
	{
		// The model has to exist before Initialize runs at the end of build, because Initialize
		// pushes the fetched names into it.
		iListModel=new TemplatesListModel();
		iList=new BG_TList(iListModel);

		//set selection listener
		iList.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					// Waiting until adjusting is false means the buttons are updated once per
					// finished selection change, not on every drag step.
					if (!e.getValueIsAdjusting())
					{
						Object values[]=((JList)e.getSource()).getSelectedValues();
						// Exactly one selection enables every per-item action and makes Modify the
						// Enter-key default; no selection disables them all; several selected
						// leave only Delete enabled. Add is never touched here.
						if (values.length==1)
						{
							getRootPane().setDefaultButton(iBMod);
							iAcMod.setEnabled(true);
							iAcDel.setEnabled(true);
							iAcCop.setEnabled(true);
							iAcRename.setEnabled(true);
						}
						else if (values.length==0)
						{
							iAcMod.setEnabled(false);
							iAcDel.setEnabled(false);
							iAcCop.setEnabled(false);
							iAcRename.setEnabled(false);
						}
						else //>1
						{
							iAcRename.setEnabled(false);
							iAcMod.setEnabled(false);
							iAcDel.setEnabled(true);
							iAcCop.setEnabled(false);
						}
					}
				}
			}
		);
		
		//add mouse listener to fire modify action upon double-click on item
		iList.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// The action is invoked directly with the Modify command so that FAction's
					// dispatch on the command string picks the modify branch.
					if (e.getButton()==MouseEvent.BUTTON1
					  &&e.getClickCount()==2)
						iAcMod.actionPerformed(new ActionEvent(this,1,sAcMod));
				}
			}
		);
		
		BG_TScrollPane jsp=new BG_TScrollPane(iList);
		// Every action except Add starts disabled until the selection listener sees a selected
		// item.
		iAcAdd=new FAction(Loc.translate(
			"te.ac.ADD"),sAcAdd);
		iAcMod=new FAction(Loc.translate(
			"te.ac.MOD"),sAcMod);
		iAcMod.setEnabled(false);
		iAcRename=new FAction(Loc.translate(
			"te.ac.RENAME"),sAcRename);
		iAcRename.setEnabled(false);
		iAcDel=new FAction(Loc.translate(
			"te.ac.DEL"),sAcDel);
		iAcDel.setEnabled(false);
		iAcCop=new FAction(Loc.translate(
			"te.ac.COP"),sAcCop);
		iAcCop.setEnabled(false);
		
		iBAdd=new BG_TButton(iAcAdd);
		iBMod=new BG_TButton(iAcMod);
		BG_TButton bRename=new BG_TButton(iAcRename);
		BG_TButton bDel=new BG_TButton(iAcDel);
		BG_TButton bCop=new BG_TButton(iAcCop);
		
		// A fixed 5x1 grid with 6-pixel gaps gives all buttons the same size; the add order sets
		// their top-to-bottom order.
		JPanel buttons=new JPanel(new GridLayout(5,1,6,6));
		buttons.add(iBAdd); 
		buttons.add(bCop); 
		buttons.add(iBMod); 
		buttons.add(bRename); 
		buttons.add(bDel);
		
		// The list in column 0 takes all extra space (weight 1, fill BOTH).
		JPanel p=new JPanel(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.anchor=GridBagConstraints.WEST;
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.fill=GridBagConstraints.BOTH;
		p.add(jsp,gbc);
		
		// The button column keeps its natural size, sits at the top and is 10 pixels from the
		// list; gbc is reused, so every changed field is set again here.
		gbc.gridx=1;
		gbc.anchor=GridBagConstraints.NORTH;
		gbc.weightx=0;
		gbc.weighty=0;
		gbc.fill=GridBagConstraints.NONE;
		gbc.insets.left=10;
		p.add(buttons,gbc);
		
		//implement shortcuts
		iList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"refresh");
		// F5 pressed while the list has focus reloads the names from the server through Refresher.
		iList.getActionMap().put("refresh",new Refresher());
		
		setContent(p);
		
		getYesButton().setText(Loc.translate(
			"applications.caption.CLOSE"));
		getYesButton().setVisible(true);
		pack();
		// The layout is packed before the first load, so the size comes from getPreferredSize and
		// not from how many names are loaded.
		Initialize();
	}
	
	//----------------------------------------------------------------------------------------------
	/**	Preferred size.
	*/
	public Dimension getPreferredSize()
	{
		return sPrefSize;
	}
	
	/**
	 * Runs Initialize again; this reloads the server list and also refreshes the shared static
	 * cache.
	 */
	class Refresher extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			Initialize();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	/**	Initialize the list. Will retrieve templates from server.
	*/
	private void Initialize()
	{
		try
		{
			// The instance RetrieveTemplates both fetches and stores the result in the static
			// cache. Any exception in this block is reported through the te.err.init message, and
			// the list stays as it was.
			String templates[]=RetrieveTemplates();
			iTemplates=new ArrayList<String>();
			for (int i=0;i<templates.length;i++)
				iTemplates.add(templates[i]);
			iListModel.SetData(iTemplates);
		}
		catch (Throwable mex)
		{
			mex.printStackTrace();
			String msg=mex.getMessage();
			// An exception with no message text falls back to toString so that the error dialog is
			// never blank.
			if (msg==null||msg.equals(""))
				msg=mex.toString();
			Msg.error(this,Loc.translate(
				"te.err.init",msg));
		}
	}
	
	private NTF_TProxy GetNTFProxy()
	{
		// The proxy is created once and reused. If creation fails, the error is shown and null is
		// returned, and the next call tries again. Callers skip server work when they get null.
		if (iNTFProxy==null)
		{
			try
			{
				iNTFProxy=new NTF_TProxy(Finder.getHost());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				String msg=t.getMessage();
				if (msg==null||msg.equals(""))
					msg=t.toString();
				Msg.error(this,Loc.translate(
					"te.err.proxy",msg));
			}
		}
		return iNTFProxy;
	}
	
	/** Saves a template.
	*/
	private void SaveTemplate(String name,String value) throws Exception
	{
		NTF_TProxy np=GetNTFProxy();
		if (np!=null)
		{
			// An existing name is overwritten on the server. A new name is added and recorded
			// locally; the list model is updated by the caller.
			if (iTemplates.contains(name))
				np.ModifyTemplate(name,value);
			else
			{
				np.AddTemplate(name,value);
				iTemplates.add(name);
			}
		}
	}
	
	/** Delete a bunch of template.
	*/
	private void DeleteTemplates(Object[] names)
	{
		// Each selected name is confirmed on its own. A failure on one name shows an error and the
		// loop goes on with the next.
		if (names.length==0)return;
		for (int i=0;i<names.length;i++)
		{
			String name=(String)names[i];
			int ans=Msg.yesno(this,Loc.translate(
				"te.suredelete",name));
			if (ans==JOptionPane.YES_OPTION)
			{
				if (iTemplates.contains(name))
				{
					try
					{
						// Clearing the shared cache before the server call means other users of
						// GetTemplatesList refetch even if the delete then fails.
						SetTemplatesList((String[])null);
						NTF_TProxy np=GetNTFProxy();
						if (np!=null)
							np.DeleteTemplate(name);
						iTemplates.remove(name);
						iListModel.RemoveTemplate(name);
					}
					catch (Throwable mex)
					{
						mex.printStackTrace();
						String msg=mex.getMessage();
						if (msg==null||msg.equals(""))
							msg=mex.toString();
						Msg.error(this,Loc.translate(
							"te.err.delete",name,msg));
					}
				}
			}
		}
	}
	
	/** Fetch the specified template's content.
	*/
	public String GetTemplateContent(String name) throws Exception
	{
		String content=null;
		NTF_TProxy np=GetNTFProxy();
		if (np!=null)
			content=np.FetchTemplate(name);
		return content;
	}
	
	/** Rename a template.
	*/
	private void RenameTemplate(String oldName,String newName) throws Exception
	{
		// An unchanged name does nothing. A name that already exists needs the user's consent, and
		// is then overwritten with the old template's content instead of added.
		if (newName.equals(oldName))
			return;
		boolean append=false;
		if (iTemplates.contains(newName))
		{
			int ans=Msg.yesno(this,Loc.translate(
				"te.info.alreadyexists",newName));
			if (ans==JOptionPane.NO_OPTION)
				return;
			append=true;
		}
		// The order is copy to the new name, then delete the old one, so the content is already on
		// the server under the new name before the old entry goes away.
		SetTemplatesList((String[])null);
		NTF_TProxy np=GetNTFProxy();
		if (np!=null)
		{
			String content=GetTemplateContent(oldName);
			if (append)
				np.ModifyTemplate(newName,content);
			else
				np.AddTemplate(newName,content);
			np.DeleteTemplate(oldName);
			iTemplates.remove(oldName);
			iTemplates.add(newName);
			
			// The list model ignores a name that is already present, so an overwrite just selects
			// the existing entry.
			iListModel.RemoveTemplate(oldName);
			int idx=iListModel.AddTemplate(newName);
			iList.setSelectedIndex(idx);
		}
	}
	
	/** Copies a template.
	*/
	private void CopyTemplate(String oldName,String newName) throws Exception
	{
		boolean append=false;
		// Copying onto an existing name asks first and then overwrites it on the server. The list
		// is left as it is because the name is already shown.
		if (iTemplates.contains(newName))
		{
			int ans=Msg.yesno(this,Loc.translate(
				"te.info.alreadyexists",newName));
			if (ans==JOptionPane.NO_OPTION)
				return;
			append=true;
		}
		SetTemplatesList((String[])null);
		NTF_TProxy np=GetNTFProxy();
		if (np!=null)
		{
			String content=GetTemplateContent(oldName);
			if (append)
			{
				np.ModifyTemplate(newName,content);
			}
			else
			{
				np.AddTemplate(newName,content);
				int idx=iListModel.AddTemplate(newName);
				iList.setSelectedIndex(idx);
				iTemplates.add(newName);
			}
		}
	}
	
	/** Add a new template.
	*@param value The template's string content.
	*/
	private void AddTemplate(String name,String value) throws Exception
	{
		// Only a NO answer aborts. Any other answer goes on, and SaveTemplate then turns the save
		// into a modify because the name is known.
		if (iTemplates.contains(name))
		{
			int ans=Msg.yesno(this,Loc.translate(
				"te.info.alreadyexists",name));
			if (ans==JOptionPane.NO_OPTION)
			{
				return;
			}
		}
		SetTemplatesList((String[])null);
		SaveTemplate(name,value);
		int idx=iListModel.AddTemplate(name);
		iList.setSelectedIndex(idx);
	}
	
	
	/**
	 * A single Action class serves all five buttons and dispatches on the action command key set
	 * in the constructor.
	 */
	private class FAction extends AbstractAction
	{
		FAction(String name,String code)
		{
			super(name);
			putValue(Action.ACTION_COMMAND_KEY,code);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String action=e.getActionCommand();
			// The Add branch asks for a validated name, opens the editor, and saves only if the
			// editor returns non-empty text. The busy cursor is always cleared in finally.
			if (action.equals(sAcAdd))
			{
				String value=AskTemplateName("te.cap.name",Loc.translate(
					"te.title.ADD"),"");
				if (value!=null)
				{
					//value is valid
					BGUtilities.setGlobalBusyOn(getContentPane());
					try
					{
						TE_TEditor ted=new TE_TEditor(TE_TDialog.this,value,iShowAtt);
						// A new template starts from the server content of the template named
						// default_mail.
						String content=ted.Edit(GetTemplateContent("default_mail"));
						if (content!=null&&!content.equals(""))
							AddTemplate(value,content);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(TE_TDialog.this,Loc.translate(
							"te.err.ADD_TEMPLATE",ex.getMessage()));
					}
					finally
					{
						BGUtilities.setGlobalBusyOff(getContentPane());
					}
				}
			}
			else if (action.equals(sAcMod))
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				// The Modify branch works on the first selected name, matching the one-item state
				// in which the selection listener enables it.
				String value=(String)iList.getSelectedValue();
				try
				{
					String content=GetTemplateContent(value);
					TE_TEditor ted=new TE_TEditor(TE_TDialog.this,value,iShowAtt);
					content=ted.Edit(content);
					// A null result from the editor means no save; unlike Add, an empty string is
					// still saved.
					if (content!=null)
					{
						SaveTemplate(value,content);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(TE_TDialog.this,Loc.translate(
						"te.err.MODIFY_TEMPLATE",value,ex.getMessage()));
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
			else if (action.equals(sAcDel))
			{
				DeleteTemplates(iList.getSelectedValues());
			}
			else if (action.equals(sAcRename))
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				String value=(String)iList.getSelectedValue();
				try
				{
					String newName=AskTemplateName("te.cap.newname",Loc.translate(
						"te.title.RENAME",value),value);
					if (newName!=null)
					{
						RenameTemplate(value,newName);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(TE_TDialog.this,Loc.translate(
						"te.err.RENAME_TEMPL",value,ex.getMessage()));					
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
			else if (action.equals(sAcCop))
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				String value=(String)iList.getSelectedValue();
				try
				{
					String newName=AskTemplateName("te.cap.name",Loc.translate(
						"te.tit.COP",value),value);
					if (newName!=null)
					{
						CopyTemplate(value,newName);
						// Focus moves to the Modify button only after the current event has
						// finished, through invokeLater.
						SwingUtilities.invokeLater(new BG_TFocusGrabber(iBMod));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(TE_TDialog.this,Loc.translate(
						"te.err.COP_TEMPL",value,ex.getMessage()));					
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
		}
		
		/** Ask user for template name.
		*@param caption Caption for the input dialog ID.
		*@param title Title for input dialog.
		*@param init Initial name.
		*/
		private String AskTemplateName(String caption,String title,String init)
		{
			// The loop repeats until a name passes the checks or the user cancels. For example,
			// entering " a/b " trims to "a/b", fails the character check, shows an error and
			// prompts again with "a/b" pre-filled.
			String value=null;
			while (value==null)
			{
				value=(String)JOptionPane.showInputDialog(getContentPane(),
					Loc.translate(caption),title,JOptionPane.PLAIN_MESSAGE,
					null,null,init);
				// Cancel returns null, and every caller treats null as "do nothing".
				if (value==null) //cancel
					break;
				else
				if (value.length()==0) //bad name!
				{
					value=null;
				}
				else
				{
					value=value.trim();
					init=value;
					value=CheckIllegalCharacters(value);
				}
			}
			return value;
		}
		
		/** Checks value to see if it contains the following illegal characters: / \ * " ?
							< > | :
			Returns null if check fails, non-null if check okay.
		*/
		private String CheckIllegalCharacters(String value)
		{
			// A rejected name shows the ntf.err.illegalchars message before null is returned, so
			// the loop in AskTemplateName prompts again.
			boolean err=(value.indexOf('/')!=-1
			  ||value.indexOf('\\')!=-1
				||value.indexOf(':')!=-1
			  ||value.indexOf('*')!=-1
			  ||value.indexOf('?')!=-1
			  ||value.indexOf('"')!=-1
				||value.indexOf('<')!=-1
			  ||value.indexOf('>')!=-1
				||value.indexOf('|')!=-1);
			if (err)
			{
				Msg.error(TE_TDialog.this,Loc.translate(
					"ntf.err.illegalchars",value));
				value=null;
			}
			return value;
		}
	
	}
	
	/**
	 * The model keeps its own Vector and overrides getElementAt and getSize, so the list reads
	 * only iData and never DefaultListModel's own storage.
	 */
	class TemplatesListModel extends DefaultListModel
	{
		/**
		 * Kept sorted case-insensitively after every insert; lookups use exact, case-sensitive
		 * equality.
		 */
		private Vector<String> iData=new Vector<String>();
		
		public void SetData(ArrayList<String> data)
		{
			iData.clear();
			iData.addAll(data);
			Collections.sort(iData,String.CASE_INSENSITIVE_ORDER);
			// Replaces all content and sends a single contents-changed event for the whole range.
			fireContentsChanged(this,0,iData.size());
		}
		
		/** Add a template name.
		@return Index where the name was (appended, or appears because it already existed).
		*/
		public int AddTemplate(String value)
		{
			// The new name is appended, the vector is re-sorted, and the name is looked up again
			// to find its place. For example, with [alpha, Gamma], adding beta gives [alpha, beta,
			// Gamma] and index 1, which is both the event range and the return value.
			int idx=iData.indexOf(value);
			if (idx==-1)
			{
				iData.add(value);
				Collections.sort(iData,String.CASE_INSENSITIVE_ORDER);
				idx=iData.indexOf(value);
				fireIntervalAdded(this,idx,idx);
			} //else: do nothing if already exists, return idx of already existent name
			return idx;
		}
		
		public void RemoveTemplate(String value)
		{
			// The index is taken before removal because the removal event must report where the
			// item used to be.
			int idx=iData.indexOf(value);
			if (idx!=-1)
			{
				iData.remove(value);
				fireIntervalRemoved(this,idx,idx);
			} //else: do nothing if does not exist
		}
		
		public Object getElementAt(int idx)
		{
			return iData.elementAt(idx);
		}
		
		public int getSize()
		{
			return iData.size();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	/**	Returns selected template when dialog was shown.
	*/
	public String GetSelectedTemplate()
	{
		// Returns the first selected name, or null if nothing is selected.
		return (String)iList.getSelectedValue();
	}
	
//----------------------------------------------------------------------------------------------
	
	private static String[] sTemplates=null;
	
	/**
	 * Writes to the class-wide cache are serialized on the class lock, the same lock
	 * GetTemplatesList uses for its refill.
	 */
	private static synchronized void SetTemplatesList(String[] list)
	{
		sTemplates=list;
	}
	
	//----------------------------------------------------------------------------------------------
	private String[] RetrieveTemplates() throws Exception
	{
		String[] list=RetrieveTemplates(GetNTFProxy());
		SetTemplatesList(list);
		return list;
	}
	
	/**
	 * Returns null when there is no proxy or the server returns null; otherwise the array is
	 * sorted in place before it is returned.
	 */
	private static String[] RetrieveTemplates(NTF_TProxy np) throws Exception
	{
		String list[]=null;
		if (np!=null)
		{
			list=np.ListTemplates();
			if (list!=null)
			{
				SortArray.SortArrayAscending(list);
			}
		}
		return list;
	}
	
	/**
	 * Returns the cached server list, shared by all dialogs. forceUpdate, or any dialog change
	 * since the last fetch, causes a refetch with a new proxy of its own; if that fetch fails it
	 * is only printed and null comes back.
	 */
	public static String[] GetTemplatesList(boolean forceUpdate)
	{
		if (forceUpdate)
		{
			SetTemplatesList((String[])null);
		}
		if (sTemplates==null)
		{
			synchronized (TE_TDialog.class)
			{
				// The second check inside the lock lets only one thread do the refetch when
				// several threads find the cache empty at the same time.
				if (sTemplates==null)
				{
					try
					{
						SetTemplatesList(RetrieveTemplates(
							new NTF_TProxy(Finder.getHost())));
					}
					catch (Throwable t) {t.printStackTrace();}
				} //else already done
			}
		}
		return sTemplates; 
	}
}
//==============================================================================================
// END TE_TDialog
//==============================================================================================
