package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TLogListModel;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Panel showing either a 'no data' message, the standard output or the server log.
 */
class BGM_TLogViewPanel extends JPanel implements BG_IFreeable, PropertyChangeListener
{
	private BGM_TMain iMain;

	private BGM_TLogReader iLogReader;

	private BG_TLogListModel iLogListModel;

	BGM_TLogViewPanel(BGM_TMain pMain)
	{
		iMain = pMain;

		// N (none)
		JPanel aNoneP = new JPanel();
		aNoneP.add(new JLabel("No data available"));

		// The standard out widget:
		BGM_TTailList aTailList = new BGM_TTailList(iMain.getStdOutputModel(), true);
		JScrollPane aLJSP = new JScrollPane();
		aLJSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		aLJSP.getViewport().setView(aTailList);
		JPanel aTailP = new JPanel(new BorderLayout());
		aTailP.add(BorderLayout.CENTER, aLJSP);

		// S (single)
		iLogReader = new BGM_TLogReader(pMain.getHost());
		iLogListModel = new BG_TLogListModel(iLogReader);
		JList aJList = new JList(iLogListModel);
		StringBuffer s = new StringBuffer(255);
		// A prototype of 255 'M' characters fixes each cell's size from that string, so the list
		// does not measure every log line.
		for (int i = 0; i < 255; ++i)
		{
			s.append("M");
		}
		aJList.setPrototypeCellValue(s.toString());

		JScrollPane aJSP = new JScrollPane();
		aJSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		aJSP.getViewport().setView(aJList);
		JPanel aSingleP = new JPanel(new BorderLayout());
		aSingleP.add(BorderLayout.CENTER, aJSP);

		// Add the 'open location with...' menu:
		try
		{
			BG_TOpenWithMenu aOpWithM = BG_TOpenWithMenu.GetOpenWithMenu(new OpenWithMenuFileSelector());

			JPopupMenu aJPM = new JPopupMenu();
			aJPM.add(aOpWithM);
			aJList.setComponentPopupMenu(aJPM);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// Layout
		setLayout(new CardLayout());
		add(aNoneP, "N");
		add(aTailP, "D");
		add(aSingleP, "S");

	}

	public void propertyChange(PropertyChangeEvent pE)
	{
		String aName = pE.getPropertyName();
		if ("LVP".equals(aName))
		{
			// LogViewPanel change event: switch between the components:
			Recall();
		}
		else if ("C".equals(aName))
		{
			// C(onnected): refresh the shown component:
			Recall();
		}
	}

	private synchronized void Recall()
	{
		CardLayout aCL = (CardLayout) getLayout();
		if (iMain.isConnected() == false)
		{
			// Log display panel has been opened on disconnected client:
			if ("S".equals(iMain.getLogViewMode()))
			{
				// While disconnected the model gets the freeze sentinel, so the reader returns its
				// last size and no blocks, without any RPC.
				iLogListModel.Recall(BGM_TLogReader.sFreeze, false);
				aCL.show(this, iMain.getLogViewMode());
			}
			else
			{
				// show 'No data available' message:
				aCL.show(this, "N");
			}
		}
		else
		{
			if ("S".equals(iMain.getLogViewMode()))
			{
				// Updates the log file cache:
				iLogListModel.Recall(null, true);
			}
			aCL.show(this, iMain.getLogViewMode());
		}
	}

	public void BGFree()
	{
		if (iLogListModel != null)
		{
			iLogListModel.BGFree();
		}
		if (iLogReader != null)
		{
			// The model is freed before the reader's connection is cancelled.
			iLogReader.close();
		}
	}

	private class OpenWithMenuFileSelector implements BG_TOpenWithMenu.BG_IFileSelector
	{
		public BG_TURL[] GetFiles()
		{
			BGM_TClient aClient = null;

			try
			{
				// Open a connection to the server:
				aClient = new BGM_TClient();
				aClient.SetHostPort(iMain.getHost(), 8088);
				// Each call opens its own short-lived connection, which the finally block cancels
				// whether or not the RPC succeeds.
				aClient.Reconnect();

				// Obtain the URL of the log file:
				BG_TURL aURL = (BG_TURL) aClient.RPC(5000, // 5secs
						"GetLogFile");
				return new BG_TURL[] { aURL };

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			finally
			{
				// Discard client connection:
				if (aClient != null)
				{
					aClient.CancelConnection();
				}
			}
			// Any failure to get the URL yields null.
			return null;
		}

	}

}
