package com.dorviza.server.buc.cfsedt;

import com.dorviza.server.buc.clt.BUC_TAppAuth;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Config editor plug-in "Mail Accounts", which the plug-in tree always shows (CFS_TTreeModel):
 * lists the mail accounts known to the access point server (the active application
 * authorizations of the mail protocols, as the mail access points of Pilot pick them).
 */
public class CFS_TMailAccounts extends CFS_TDefaultDummyPlugIn
{
	/** The protocols of the mail accounts (office and google mail). */
	private static final String[] sMailProtocols = { "M365", "GMAIL" };

	private static final int sPageSize = 100;

	public CFS_TMailAccounts()
	{
		super(Loc.translate("cfsedt.caption.MailAccounts"));
	}

	@Override
	public JPanel GetConfigPanel()
	{
		JPanel lPanel = new JPanel(new BorderLayout());
		lPanel.add(new JLabel(Loc.translate("cfsedt.caption.MailAccounts")), BorderLayout.NORTH);
		DefaultListModel<String> lModel = new DefaultListModel<String>();
		try
		{
			for (String lName : GetMailAccountNames())
			{
				lModel.addElement(lName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			lPanel.add(new JLabel(Loc.translate("cfsedt.message.ERR_MAILACCOUNTS", e.getMessage()))
					, BorderLayout.SOUTH);
		}
		lPanel.add(new JScrollPane(new JList<String>(lModel)), BorderLayout.CENTER);
		return lPanel;
	}

	/** The names of the active mail accounts, read page by page from the access point server. */
	private static List<String> GetMailAccountNames() throws Exception
	{
		List<String> lNames = new ArrayList<String>();
		BUC_TProxy lProxy = new BUC_TProxy(Finder.getHost());
		try
		{
			for (String lProtocol : sMailProtocols)
			{
				DB_TFilterSet lWhere = new DB_TFilterSet();
				lWhere.Add(new DB_TFilter(BUC_TProxy.AppAuthsColumnName((short) 2), " = ", lProtocol));
				lWhere.Add(new DB_TFilter(BUC_TProxy.AppAuthsColumnName((short) 10), " = ", "A"));
				lWhere.AddAnd();
				short[] lSortOrder = { 0 };
				int lFirst = 1;
				int lLast = sPageSize;
				List<BUC_TAppAuth> lAuths = new ArrayList<BUC_TAppAuth>();
				int lTotal = lProxy.listAppAuths(lAuths, lWhere, lSortOrder, lFirst, lLast);
				while (lLast < lTotal)
				{
					lFirst += sPageSize;
					lLast += sPageSize;
					List<BUC_TAppAuth> lPage = new ArrayList<BUC_TAppAuth>();
					lProxy.listAppAuths(lPage, lWhere, lSortOrder, lFirst, lLast);
					lAuths.addAll(lPage);
				}
				for (BUC_TAppAuth lAuth : lAuths)
				{
					lNames.add(lAuth.getName());
				}
			}
		}
		finally
		{
			lProxy.CancelConnection();
		}
		return lNames;
	}
}
