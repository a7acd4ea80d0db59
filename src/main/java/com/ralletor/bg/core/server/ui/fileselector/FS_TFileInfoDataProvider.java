/*
 * Supplies file information to the file-info view by forwarding each request to the file server,
 * CMS, notification and NDL proxies. Every proxy failure is rethrown as FI_EDataException. The
 * notification and NDL connections are opened for a single call on the file server's host and are
 * cancelled in finally blocks, whether or not the call succeeds.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_EDataException;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IDataProvider;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.server.ndlserver.NDL_TProxy;

import java.awt.Image;
import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FS_TFileInfoDataProvider implements FI_IDataProvider
{
	private FS_TProxy  mFSProxy;
	private CMS_TProxy mCMSProxy;

	public FS_TFileInfoDataProvider(FS_TProxy fsProxy, CMS_TProxy cmsProxy)
	{
		mFSProxy = fsProxy;
		mCMSProxy = cmsProxy;
	}

	@Override
	public String fileType(URI pFileURI) throws FI_EDataException
	{
		try
		{
			BG_TURL url = BG_TURL.FromURI(pFileURI);
			// An empty type string is reported as null, the same as no type.
			String trueType = mFSProxy.TrueType(url);

			if ((trueType == null) || (trueType.length() == 0))
				return null;
			return trueType;
		}
		catch (Exception e)
		{
			throw new FI_EDataException(e);
		}
	}

	/**
	 * Returns true whenever the "Info" query completes; any failure, whatever its cause, is thrown
	 * rather than reported as false.
	 */
	@Override
	public boolean fileExists(URI pFileURI) throws FI_EDataException
	{
		try
		{
			BG_TURL url = BG_TURL.FromURI(pFileURI);
			Hashtable<String, Object> dictionary = new Hashtable<>();
			dictionary.put("Info", BG_TAnyNull.sInstance);
			mFSProxy.Query(url, dictionary);
			return true;

		}
		catch (Exception e)
		{
			throw new FI_EDataException(e);
		}
	}

	@Override
	public String[] getXMPBlocks(URI pFileURI) throws FI_EDataException
	{
		NTF_TProxy lNotify = null;
		String[] lAllXMPBlocks = null;
		try
		{
			// Opened for this call only and cancelled in finally even when GetXMPBlocks throws.
			lNotify = new NTF_TProxy(mFSProxy.getHost());
			BG_TURL lURL = BG_TURL.FromURI(pFileURI);
			lAllXMPBlocks = lNotify.GetXMPBlocks(lURL);
		}
		catch (Exception e)
		{
			throw new FI_EDataException("Exception while contacting Notification Server", e);
		}
		finally
		{
			if (lNotify != null)
			{
				lNotify.CancelConnection();
				lNotify = null;
			}
		}

		return lAllXMPBlocks;
	}

	/**
	 * info names the properties to fetch; the server's reply table is returned unchanged.
	 */
	@Override
	public Hashtable<String, Object> queryFile(URI file, Hashtable<String, Object> info) throws FI_EDataException
	{
		try
		{
			return mFSProxy.Query(BG_TURL.FromURI(file), info);
		}
		catch (Exception e)
		{
			throw new FI_EDataException("Exception while querying the File Server for properties of " + file.toString(), e);
		}
	}

	@Override
	public String translateInkBookName(String name) throws FI_EDataException
	{
		try
		{
			return mCMSProxy.BGNameToGUINameOfBook(name);
		}
		catch (Exception e)
		{
			throw new FI_EDataException("Exception while calling CMS to translate ink book name '" + name + "'", e);
		}
	}

	@Override
	public String translateInkName(String book, String name) throws FI_EDataException
	{
		try
		{
			return mCMSProxy.TIDB_BGNameToGUINameOfInk(book, name);
		}
		catch (Exception e)
		{
			throw new FI_EDataException("Exception while calling CMS to translate ink name '" + name + "' in book '" + book + "'", e);
		}
	}

	@Override
	public Integer getIconSize()
	{
		// The stored preference value is cast to Integer, so a value of another type throws
		// ClassCastException.
		return (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "FI_IconSize");
	}

	@Override
	public Icon createIcon(URI file, int size, int scaleFactor) throws FI_EDataException
	{
		// Asks for the icon at the given size, with the scale factor sent as Icon_Size, in the
		// same query that requests Pages.
		Hashtable<String, Object> info = new Hashtable<>();
		info.put("Icon", new BG_TUInt32(size));
		info.put("Pages", BG_TAnyNull.sInstance);
		info.put("Icon_Size", new BG_TUInt32(scaleFactor));

		Hashtable<String, Object> values = queryFile(file, info);
		return GetIcon(values.get("Icon"));
	}

	/**
	 * Accepts only a Vector whose first element is a Hashtable; any other shape gives null. Errors
	 * are printed and also give null, for example an empty Vector, where elementAt(0) throws.
	 */
	private Icon GetIcon(Object pIcon)
	{
		Icon icon = null;

		try
		{
			// The icon description is expected as a Hashtable inside a Vector
			if ((pIcon != null) && (pIcon instanceof Vector))
			{
				Vector<?> lInfo = (Vector<?>) pIcon;
				Object lIcon = lInfo.elementAt(0);

				if (lIcon instanceof Hashtable)
				{

					Image image = BGUtilities.MakeImage((Hashtable) lIcon);
					ImageIcon imageIcon = new ImageIcon(image);
					icon = imageIcon;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println("Error:" + e);
		}
		return icon;
	}

	@Override
	public boolean checkStamp(URI path, String CreationDate, String DocType, String Subtype) throws FI_EDataException
	{
		// The initial true is always overwritten by CheckStamps, unless an exception is thrown
		// instead.
		boolean lHasChanged = true;

		NDL_TProxy lNotify = null;

		try
		{
			lNotify = new NDL_TProxy(mFSProxy.getHost());
			BG_TURL lURL = BG_TURL.FromURI(path);
			lHasChanged = lNotify.CheckStamps(lURL, CreationDate, DocType, Subtype);
		}
		catch (Exception e)
		{
			throw new FI_EDataException("Exception while contacting NDL Server", e);
		}
		finally
		{
			if (lNotify != null)
			{
				// Cancelled in finally, so the NDL connection is closed even when CheckStamps
				// fails.
				lNotify.CancelConnection();
			}
		}

		return lHasChanged;
	}
}
