/*
 * Lets the user pick a hot-folder UI implementation type, then returns a loaded instance of it
 * that is kept for reuse. SelectUIImpl shows a modal dialog with one radio button for each child
 * name of the Tools/HotFolders config-server tree. It passes the chosen name to LoadUIImpl, which
 * reads the class name stored under Tools/HotFolders/<type> and loads it through HF_TUILoader.
 * SetProxyProvider must be called first, since both lookups go through the provider's
 * config-server proxy.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class HF_TUIImplSelector
{
	/**
	 * Child names of Tools/HotFolders, filled once by GetUIImplementations and reused by every
	 * later dialog.
	 */
	private ArrayList iUIImplementations;
	/**
	 * Loaded implementations keyed by type name, so each type is loaded and given the proxy
	 * provider only once.
	 */
	private Hashtable iRegisteredUITypes=new Hashtable(3);
	private PL_TProxyProvider iProxyProvider;

	HF_TUIImplSelector()
	{}

	void SetProxyProvider(PL_TProxyProvider aProvider)
	{
		iProxyProvider=aProvider;
	}

	/**
	 * Returns null when the dialog is cancelled; a chosen type goes to LoadUIImpl, which throws if
	 * it cannot be loaded.
	 */
	HF_IUIImpl SelectUIImpl(Window w) throws Exception
	{
		String type=null;
		if (w instanceof Frame)
		{
			type=new HF_TUIImplSelectorDlg((Frame)w).ShowDialog();
		}
		else
			if (w instanceof Dialog)
			{
				type=new HF_TUIImplSelectorDlg((Dialog)w).ShowDialog();
			}
			else
			{
				// Windows that are neither Frame nor Dialog are passed to
				// BGUtilities.FrameForComponent to get a Frame owner.
				type=new HF_TUIImplSelectorDlg(BGUtilities.FrameForComponent(w)).ShowDialog();
			}

		HF_IUIImpl ret=null;

		if (type!=null)
		{
			ret=LoadUIImpl(type);
		}

		return ret;
	}

	HF_IUIImpl LoadUIImpl(String aType) throws Exception
	{
		if (aType==null)
			throw new Exception(Loc.translate("hf.err.NO_REGISTERED_UIIMPL","null"));

		if (iRegisteredUITypes.containsKey(aType))
			return (HF_IUIImpl)iRegisteredUITypes.get(aType);


		CFS_TProxy proxy=iProxyProvider.GetConfigServerProxy();

		try
		{
			String clname=(String)proxy.Get("Tools/HotFolders/"+aType);

			if (clname==null)
				throw new Exception(Loc.translate("hf.err.NO_REGISTERED_UIIMPL",aType));

			HF_IUIImpl retclass = HF_TUILoader.LoadUI(clname);
			retclass.SetProxyProvider(iProxyProvider);
			iRegisteredUITypes.put(aType,retclass);

			return retclass;
		}
		catch (Exception ex)
		{
			// Any failure in the block, including the missing-class-name exception thrown above,
			// is caught here, printed, and replaced by the same message below, so callers see the
			// hf.err.NO_REGISTERED_UIIMPL text either way.
			ex.printStackTrace();
		}

		throw new Exception(Loc.translate("hf.err.NO_REGISTERED_UIIMPL",aType));
	}

	private ArrayList GetUIImplementations()
	{
		if (iUIImplementations==null)
		{
			CFS_TProxy proxy=iProxyProvider.GetConfigServerProxy();
			ArrayList ret=null;

			try
			{
				Object obj = proxy.Get("Tools/HotFolders");
				if (obj!=null && obj instanceof BG_TTree)
				{
					String[] list=((BG_TTree)obj).GetChildrenList();
					ret=new ArrayList(list.length+1);
					for (int i=0; i<list.length; i++)
						ret.add(list[i]);
				}
				else
					System.out.println("Obj : "+obj);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// If the tree is missing or the lookup fails, an empty list is kept; since the field
			// is then non-null, the config server is not asked again.
			if (ret==null)
				ret=new ArrayList(1);

			iUIImplementations=ret;
		}

		return iUIImplementations;
	}

	private class HF_TUIImplSelectorDlg extends BG_TOptionDialog
	{
		private String iSelectedImpl=null;

		private HF_TUIImplSelectorDlg(Frame f)
		{
			super(f);
			// Because the dialog is modal, setVisible in ShowDialog blocks until it closes, so the
			// field read afterwards holds the final choice.
			setModal(true);
			Build();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setMinimumSize(new Dimension(350,200));
			setLocationRelativeTo(null);
		}

		private HF_TUIImplSelectorDlg(Dialog d)
		{
			super(d);
			setModal(true);
			Build();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setMinimumSize(new Dimension(350,200));
			setLocationRelativeTo(null);
		}

		private void Build()
		{
			JPanel p=new JPanel(new GridBagLayout());

			ArrayList list=GetUIImplementations();

			JLabel lab=new JLabel(Loc.translate("hf.lab.selecttype"));

			GridBagConstraints c=new GridBagConstraints();
			c.insets=new Insets(0,0,0,0);
			c.gridy=0;
			c.anchor=GridBagConstraints.NORTHWEST;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.weightx=1;
			c.insets.bottom=6;

			p.add(lab,c);

			getYesButton().setVisible(true);
			getYesButton().setText(Loc.translate("applications.caption.OK"));
			getCancelButton().setVisible(true);

			ButtonGroup group=new ButtonGroup();
			Iterator it=list.iterator();

			while (it.hasNext())
			{
				HFRadio rbut=new HFRadio((String)it.next());
				// The last button gets all the extra vertical space, which keeps the rows packed
				// at the top under the NORTHWEST anchor.
				if (!it.hasNext())
					c.weighty=1;

				c.gridy++;

				p.add(rbut,c);
				group.add(rbut);
			}

			// The default is the "Task" entry if it is listed, otherwise the first button added.
			HFRadio topSelect = (HFRadio)group.getElements().nextElement();
			Enumeration enum1=group.getElements();
			while (enum1.hasMoreElements())
			{
				HFRadio radio=(HFRadio)enum1.nextElement();
				if (radio.getType().equals("Task"))
				{
					topSelect=radio;
					break;
				}
			}

			topSelect.setSelected(true);
			// Also set here because setSelected does not fire an action event, so pressing OK on
			// an untouched default would otherwise return null.
			iSelectedImpl = topSelect.getType();
			setContent(p);
			pack();
		}

		public String ShowDialog()
		{
			setVisible(true);
			return iSelectedImpl;
		}

		public void cancel()
		{
			// Clearing this before super.cancel makes ShowDialog return null, which SelectUIImpl
			// treats as no selection.
			iSelectedImpl=null;
			super.cancel();
		}

		class HFRadio extends JRadioButton implements ActionListener
		{
			String iType=null;
			HFRadio(String aType)
			{
				// The label comes from the localized hf.impl.<type> key, while the raw type name
				// is kept for lookups.
				super(Loc.translate("hf.impl."+aType));
				iType=aType;
				addActionListener(this);
				setFocusPainted(false);
			}

			public String getType()
			{
				return iType;
			}

			public void actionPerformed(ActionEvent e)
			{
				// Only the button that becomes selected records its type; the ButtonGroup keeps a
				// single button selected.
				if (isSelected())
					iSelectedImpl=iType;
			}
		}
	}
}
