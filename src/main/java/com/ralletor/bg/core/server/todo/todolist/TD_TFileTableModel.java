/*
 * Presents a list of TD_TFile objects as a read-only, three-column Swing table and fills in their
 * file details in the background. setFiles replaces the list, cancels any earlier FileInfoWorker
 * and starts a new one over a copy of the URLs. The worker queries the file server proxy from
 * mProxyProvider, then asks the viewer handler for a view state for each URL, and publishes every
 * result as a Hashtable. process applies those chunks on the Swing event thread: it matches each
 * one to a row by URL, updates the TD_TFile in place and repaints all rows. setViewerHandler must
 * be called before setFiles is given a non-empty list, because the worker calls the handler
 * without checking it for null.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

public class TD_TFileTableModel extends AbstractTableModel
{

	/**
	 * Column indexes used by getColumnName; sColumnCount must stay equal to the number of these
	 * indexes.
	 */
	public static final short sFileCol	 = 0;
	public static final short sViewCol	 = 1;
	public static final short sFolderCol = 2;

	public static final int sColumnCount = 3;



	/** Liste des fichiers à afficher. */
	private List<TD_TFile>		 mFiles;

	// pointer vers l'objet qui vérifie si
	// un fichier peut être visualisé
	private FS_IViewerHandler	 mViewerHandler;

	private PL_TProxyProvider	 mProxyProvider;

	/**
	 * Worker for the current list only; each setFiles call with a non-empty list replaces it.
	 */
	private FileInfoWorker		 mFileInfoWorker;



	public TD_TFileTableModel(PL_TProxyProvider pProxyProvider){
		mProxyProvider = pProxyProvider;
		mFiles		   = new ArrayList<>();
	}

	public void setViewerHandler(FS_IViewerHandler pViewerHandler){
		mViewerHandler = pViewerHandler;
	}

	/**
	 * A null list throws NullPointerException. The list is kept by reference, so later changes the
	 * caller makes to it show up in the rows without any table event.
	 */
	public void setFiles(List<TD_TFile> pFiles){
		mFiles = Objects.requireNonNull(pFiles);


		// cancel(true) interrupts the old worker's thread, so its Thread.interrupted checks can
		// end doInBackground early. Any chunk that still reaches process is matched against the
		// new list through getRowOf, so URLs that are no longer listed are skipped.
		if (mFileInfoWorker != null)
			mFileInfoWorker.cancel(true); // interrompre job d'une tache
											// précédente


		fireTableDataChanged();

		// An empty list starts no worker, so no lookup runs.
		if (mFiles.isEmpty() == false){
			// Aller chercher informations (in other thread)

			List<BG_TURL> tempurls = new ArrayList<>(mFiles.size());
			for (TD_TFile eachtdfile : mFiles)
				tempurls.add(eachtdfile.getUrl());

			mFileInfoWorker = new FileInfoWorker(tempurls);
			mFileInfoWorker.execute();
		}
	}

	@Override
	public int getColumnCount(){
		return sColumnCount;
	}

	@Override
	public int getRowCount(){
		return mFiles.size();
	}


	@Override
	public Object getValueAt(int rowIndex,int columnIndex){
		// Every column of a row returns the same TD_TFile; columnIndex is not used.
		return mFiles.get(rowIndex);
	}

	@Override
	public boolean isCellEditable(int pRowIndex,int pColumnIndex){
		return false;
	}

	@Override
	public String getColumnName(int pColumnIndex){
		String tempColumnName = null;

		switch (pColumnIndex){
			case sFileCol:
				tempColumnName = Loc.translate("todo.column.file");
				break;

			case sViewCol:
				tempColumnName = Loc.translate("todo.column.view");
				break;

			case sFolderCol:
				// The folder column has an empty header.
				tempColumnName = "";
				break;

			default:
				// Indexes outside 0 to 2 fall back to AbstractTableModel's letter names (A, B, C,
				// and so on).
				tempColumnName = super.getColumnName(pColumnIndex);
				break;
		}

		return tempColumnName;
	}

	public TD_TFile getFile(int pRowIndex){
		return mFiles.get(pRowIndex);
	}


	/**
	 * Retourne l'index de la ligne du fichier ayant cet URL, ou -1.
	 */
	private int getRowOf(BG_TURL pURL){
		// Linear scan using equals, so pURL must be non-null. When a URL appears twice, only its
		// first row is returned, so the later duplicates never receive updates.
		int tempLength = mFiles.size();
		for (int i = 0; i < tempLength; i++){
			TD_TFile temptdfile = mFiles.get(i);
			if (pURL.equals(temptdfile.getUrl()))
				return i;
		}

		return -1;
	}




	/**
	 * Va chercher en arrière-plan les informations et l'état de visualisation
	 * des fichiers.
	 */
	private class FileInfoWorker extends SwingWorker<Void,Hashtable<String,Object>>
	{

		private List<BG_TURL> mUrls;


		public FileInfoWorker(List<BG_TURL> pUrls){
			// Copied so that later changes to the caller's list cannot affect the background
			// query.
			mUrls = new ArrayList<>(pUrls);
		}

		@Override
		protected Void doInBackground() throws Exception{
			Hashtable<BG_TURL,BG_TFileInfo> temptfileinfos = new Hashtable<>();
			try
				{
					// Returns before any server call if cancel(true) has already interrupted this
					// thread; the check also clears the interrupt flag.
					if (Thread.interrupted())
						return null;

					// 1. Aller chercher les FileInfo
					Hashtable<String,Object> temphtargs = new Hashtable<>(1);
					temphtargs.put("Info",
							   BG_TAnyNull.sInstance);
					Hashtable<BG_TURL,Hashtable<String,Object>> temphtjobpublishtemplatestomakegroup = mProxyProvider.GetFileServerProxy()
										        .Query(mUrls,temphtargs,
												       false);

					for (Map.Entry<BG_TURL,Hashtable<String,Object>> temprow : temphtjobpublishtemplatestomakegroup
							.entrySet()){
						BG_TURL tempurl			 = temprow.getKey();
						Hashtable<String,Object> temphtargs2 = temprow
								.getValue();
						// URLs with no Info value are left out, because Hashtable rejects null
						// values; the second phase then skips them.
						BG_TFileInfo tempfileinfo = (BG_TFileInfo) temphtargs2
								.get("Info");
						if (tempfileinfo != null)
							temptfileinfos.put(tempurl,tempfileinfo);
					}


					// The whole query result is published as one chunk under "Info", and process
					// reads the nested per-URL maps back under the same key.
					Hashtable<String,Object> temphtargs3 = new Hashtable<>();
					temphtargs3.put("Info",
						      temphtjobpublishtemplatestomakegroup);

					publish(temphtargs3);
				}
			catch (Exception e)
				{
					// On failure the trace is printed and temptfileinfos may be partly or fully
					// empty, so the loop below publishes nothing for the URLs that are missing.
					e.printStackTrace();
				}

			// 2 "à jour" pour chaque ligne, oui, on boucle sur l'ensemble!
			for (BG_TURL tempfileurl : mUrls){
				BG_TFileInfo tempfileinfo = temptfileinfos.get(tempfileurl);


				// pas d'information sur le fichier, on ne peut pas faire grand chose
				if (tempfileinfo == null)
					continue;

				Hashtable<String,Object> temphtargs = new Hashtable<>();


				// Non-viewable files get state 0 without a call to VerifyViewFiles, while viewable
				// ones get the handler's byte. Each URL is published as its own chunk: three files
				// with info give three ViewState chunks after the Info chunk.
				if (mViewerHandler.IsViewable(tempfileinfo)){
					// 1. vérifier si viewable
					if (Thread.interrupted())
						return null;

					byte tempvalue = mViewerHandler.VerifyViewFiles(tempfileurl);


					Hashtable<BG_TURL,Byte> temphtstates = new Hashtable<>();
					temphtstates.put(tempfileurl,Byte.valueOf(tempvalue));
					temphtargs.put("ViewState",
						       temphtstates);
				}
				// 2. sinon le fichier n'est pas visualisable
				else {
					Hashtable<BG_TURL,Byte> temphtstates = new Hashtable<>();
					temphtstates.put(tempfileurl,
						 Byte.valueOf((byte) 0));
					temphtargs.put("ViewState",
						       temphtstates);
				}

				publish(temphtargs);
			}

			return null;
		}


		@Override
		protected void process(List<Hashtable<String,Object>> pHtargs){
			// Runs on the event thread, and SwingWorker may merge several chunks into one call. A
			// chunk can carry "Info", "ViewState" or both, and each part is applied on its own.
			for (Hashtable<String,Object> htargs : pHtargs){
				// debut mise à jour des infos
				Hashtable<BG_TURL,Hashtable<String,Object>> temphtjobpublishtemplatestomakegroup = (Hashtable<BG_TURL,Hashtable<String,Object>>) htargs
						.get("Info");
				if (temphtjobpublishtemplatestomakegroup != null){
					for (Map.Entry<BG_TURL,Hashtable<String,Object>> temprow : temphtjobpublishtemplatestomakegroup
							.entrySet()){
						BG_TURL tempurl			 = temprow.getKey();
						Hashtable<String,Object> temphtargs2 = temprow
								.getValue();
						if (temphtargs2 != null){
							BG_TFileInfo tempfileinfo = (BG_TFileInfo) temphtargs2
									.get("Info");
							if (tempfileinfo != null){
								int i = getRowOf(tempurl);
								if (i >= 0){
									TD_TFile temptdfile = mFiles
											.get(i);

									temptdfile.setFileInfo(tempfileinfo);


									// A non-viewable file is set to 0 as soon as its info arrives,
									// before its own ViewState chunk comes in.
									if (mViewerHandler != null){
										if (mViewerHandler.IsViewable(
											      tempfileinfo) == false)
											temptdfile.setViewState((byte) 0);
									}
								}
							}
						}
					}
				}
				// fin mise à jour
				
				
				// debut mise à jour état
				Hashtable<BG_TURL,Byte> temphtstates = (Hashtable<BG_TURL,Byte>) htargs
						.get("ViewState");
				if (temphtstates != null){
					for (Map.Entry<BG_TURL,Byte> temprow : temphtstates
							.entrySet()){
						BG_TURL tempurl = temprow.getKey();
						Byte tempystate = temprow.getValue();
						int i		= getRowOf(tempurl);
						if (i >= 0){
							TD_TFile temptdfile = mFiles.get(i);
							temptdfile.setViewState(
								       tempystate.byteValue());
						}
					}
				}
				// fin mise à jour
			}

			// One event covers every row, because chunks do not record which rows changed; five
			// files give rows 0 to 4. An empty list fires no event.
			int tempLength = getRowCount();
			if (tempLength > 0)
				fireTableRowsUpdated(0,tempLength - 1);
		}
	}

}
