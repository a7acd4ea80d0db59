/*
 * Shows plate wrappers as a wrapping grid of preview tiles whose rows are loaded page by page
 * through a scroll list model. For each page, the model asks ScrollDataProvider, which runs an
 * open, query, close sequence on a shared proxy under a lock. It then starts a background
 * MergedPlateFetcher that loads plates and preview images for every layout Id in the page, and the
 * fetcher repaints the list once anything was fetched. The renderer draws each tile from the row
 * value, the shared text-overlay flag and the selection state. Update and delete events from the
 * event broker restart a two-second delayed refresh, and dispose removes the listener the
 * constructor registers.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollListModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class D_TMergedPlateIconList extends BG_TList<PL_TFlexoPlateWrapper>
{
	private PL_IFrameContext mContext;
	private MergedPlateListModel mModel;
	/**
	 * Filter and sort order are read on each page query, and setting them does not reload
	 * anything, so the change shows only on pages fetched afterwards, for example after refresh.
	 */
	private DB_TFilterSet mFilterSet = new DB_TFilterSet();
	private short[] mSortOrder;

	private FlexoPlateRenderer mRenderer;

	private EventBrokerHandler mEventBrokerHandler;
	
	/**
	 * Read by the renderer for every cell it paints.
	 */
	private boolean mTextOverlay = false;

	public D_TMergedPlateIconList(PL_IFrameContext context)
	{
		mContext = context;

		mRenderer = new FlexoPlateRenderer();
		setCellRenderer(mRenderer);

		mModel = new MergedPlateListModel();
		setModel(mModel);
		// HORIZONTAL_WRAP combined with a visible row count of -1 fills the available width with
		// as many tiles per row as fit and wraps the rest onto further rows.
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// The handler registered here stays with the event broker until dispose is called.
		installEventBrokerHandler();
	}

	public void setFilterSet(DB_TFilterSet filterSet)
	{
		mFilterSet = filterSet;
	}

	public void setSortOrder(short[] sortOrder)
	{
		mSortOrder = sortOrder;
	}

	public void setTextOverlay(boolean value)
	{
		mTextOverlay = value;
		// updateUI makes the list recompute cell sizes and repaint, so every tile picks up the new
		// flag.
		updateUI();
	}
	
	/**
	 * Deregister event broker handler.
	 */
	public void dispose()
	{
		uninstallEventBrokerHandler();
	}

	/**
	 * Return the current {@code MergedPlateListModel}.
	 * @return {@code MergedPlateListModel}.
	 */
	@Override
	public MergedPlateListModel getModel()
	{
		return mModel;
	}

	public void selectMergedPlate(PL_TFlexoPlateWrapper mergedPlate)
	{
		// Only cached rows are read here, and the method returns early when that single plate is
		// already the sole selection, which avoids a redundant selection event and scroll.
		List<PL_TFlexoPlateWrapper> selectedMergedPlate = getSelectedMergedPlates(false);
		if (selectedMergedPlate.size() == 1 && mergedPlate.equals(selectedMergedPlate.get(0)))
		{
			// Already have selection.
			return;
		}

		// This is a linear search over cached rows; rows whose page is not cached give null and
		// are skipped, so a plate on an unloaded page is not selected and the selection stays as
		// it was.
		for(int i = 0; i < mModel.getSize(); i++)
		{
			PL_TFlexoPlateWrapper current = mModel.getCachedElementAt(i);
			if(current != null && current.equals(mergedPlate))
			{
				setSelectedIndex(i);
				ensureIndexIsVisible(i);
				break;
			}
		}
	}
	
	/**
	 * forceLoad chooses getElementAt instead of getCachedElementAt; null results from either are
	 * dropped, so the result can be shorter than getSelectedIndices().
	 */
	public List<PL_TFlexoPlateWrapper> getSelectedMergedPlates(boolean forceLoad)
	{		
		List<PL_TFlexoPlateWrapper> selectedMergedPlate = new ArrayList<>();

		for (int listIndex : getSelectedIndices())
		{
			PL_TFlexoPlateWrapper current = forceLoad ? mModel.getElementAt(listIndex) : mModel.getCachedElementAt(listIndex);
			if (current != null)
			{
				selectedMergedPlate.add(current);
			}
		}

		return selectedMergedPlate;
	}

	public void refresh()
	{
		mModel.refresh();
	}
	
	public void setMergedPlatePreviewSize(double size)
	{
		// The size is truncated to an int preview height, and updateUI recomputes cell sizes
		// because the renderer reports the preview pane's preferred size.
		mRenderer.setMergedPlatePreviewSize(size);
		updateUI();
	}
		
	public int getMergedPlatePreviewSize()
    {
        return mRenderer.getMergedPlatePreviewSize();
    }
	
	// <editor-fold defaultstate="collapsed" desc=" MergedPlateListModel class ">

	private class MergedPlateListModel extends BG_TScrollListModel<PL_TFlexoPlateWrapper>
	{
		public MergedPlateListModel()
		{
			setMaximumSize(10000);
			setMaximumFetchSize(100);
			setScrollDataProvider(new ScrollDataProvider());
		}
	}
	
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" ScrollDataProvider class ">

	private class ScrollDataProvider implements BG_IScrollDataProvider<PL_TFlexoPlateWrapper>
	{
		private PL_TProxy mProxy;
		/**
		 * Keeps the open, query and close calls of concurrent getPage calls from interleaving on
		 * the one proxy.
		 */
		private Object mQueryMutex = new Object();

		public ScrollDataProvider()
		{
		}

		/**
		 * The offset is zero based, while the proxy takes a one-based inclusive range, so offset 0
		 * with limit 100 asks for rows 1 to 100. The count returned by the open call is the total
		 * reported with the page. On any exception the proxy is dropped and an empty page with
		 * count 0 is returned.
		 */
		@Override
		public BG_TScrollPage<PL_TFlexoPlateWrapper> getPage(int offset, int limit)
		{	
		  	try
			{
				createProxy();
				
				int queryCount;
				PL_TFlexoPlateWrapper[] queryResults;

				if (offset == 0)
				{
					Thread.currentThread().dumpStack();
				}

				synchronized (mQueryMutex)
				{
					queryCount = mProxy.QueryFlexoPlatesOpen(mFilterSet,mSortOrder);
					queryResults = mProxy.QueryFlexoPlates(offset + 1, offset + limit);
					mProxy.QueryFlexoPlatesClose();
				}

				{
					// Gathers the "Id" of every entry in each result's layout description; results
					// without a layout add none. The fetcher is not awaited, so the page is
					// returned before its plates and previews are loaded.
					Vector<String> ids = new Vector<String>();
					for(PL_TFlexoPlateWrapper result: queryResults)
					{
						Vector layout = result.getLayoutDesc();
						if(layout != null)
						{
							for(Object plateDesc: layout)
							{
								@SuppressWarnings("unchecked")
								Hashtable<String, String> ht = (Hashtable<String, String>)plateDesc;
								ids.add(ht.get("Id"));
							}
						}
					}

					MergedPlateFetcher l_MergedPlateFetcher = new MergedPlateFetcher(mProxy, ids);
					l_MergedPlateFetcher.execute();
				}
				
				return new BG_TScrollPage<PL_TFlexoPlateWrapper>(
					queryCount,
					offset,
					new ArrayList<PL_TFlexoPlateWrapper>(Arrays.asList(queryResults))
				);				
			}
			catch(Exception ex)
			{
				// With the proxy nulled, createProxy builds a fresh one on the next page request.
				mProxy = null;
			}

			// Fallback: return an empty page
			return new BG_TScrollPage<>(
				0,
				0,
				new ArrayList<PL_TFlexoPlateWrapper>()
			);
		}

		/**
		 * synchronized so that two callers finding a null proxy do not both create one.
		 */
		private synchronized void createProxy() throws Exception
		{
			if(mProxy == null)
			{
				/* In case the proxy was invalidated by an error, create a new one so we can start again. */
				mProxy = mContext.GetProxyProvider().newResource(PL_TProxy.class);
			}
		}
	}
	
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" MergedPlateFetcher class ">
	class MergedPlateFetcher extends SwingWorker<Void, Void>
	{
		private PL_TProxy mProxy;
		private Vector<String> mPlateIDs;
		/**
		 * Set on the worker thread when either fetch reports a count above zero, then read by done
		 * on the event thread to decide whether to repaint.
		 */
		private Boolean mRepaintNeeded = false;

		MergedPlateFetcher(PL_TProxy proxy, Vector<String> plateIDs)
		{
			mProxy = proxy;
			mPlateIDs = plateIDs;
		}
		
        public Void doInBackground()
        {
			try
			{
				// Plates are fetched first and previews second, for the same Ids. If getPlates
				// throws, the preview fetch is skipped and no repaint follows.
				int fetchCount = D_TMergedPlateDataFetcher.getInstance().getPlates(mProxy, mPlateIDs);
				int fetchImageCount = D_TMergedPlateDataFetcher.getInstance().getPreviewImages(mProxy, mPlateIDs);
				if(fetchCount > 0 || fetchImageCount > 0)
				{
					mRepaintNeeded = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
        }

        // Can safely repaint UI from here.
        protected void done()
        {
	        if (mRepaintNeeded)
	        {
		        D_TMergedPlateIconList.this.repaint();
	        }
        }
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" FlexoPlateRenderer class ">
	
	private class FlexoPlateRenderer
			extends JPanel
			implements ListCellRenderer<PL_TFlexoPlateWrapper>
	{
		/**
		 * One renderer panel is reused for every cell, so each render call has to reset all the
		 * state it shows.
		 */
		private D_TMergedPlatePreviewPane mPreviewPanel;
		private JLabel mNameLabel;

		public FlexoPlateRenderer()
		{
			setOpaque(false);

			mPreviewPanel = new D_TMergedPlatePreviewPane();
			mPreviewPanel.setOpaque( true );
			mPreviewPanel.setBackground( UIManager.getColor( "Table.background" ) );

			mNameLabel = new JLabel();
			mNameLabel.setHorizontalAlignment( JLabel.CENTER );
			
			setLayout( new BorderLayout() );
			add( mPreviewPanel, BorderLayout.CENTER );
			add( mNameLabel, BorderLayout.SOUTH );
		}

		/**
		 * The cell size reported to the list is the preview pane's preferred size alone, without
		 * the name label.
		 */
		@Override
		public Dimension getPreferredSize()
		{			
			return mPreviewPanel.getPreferredSize();
		}

		public void setMergedPlatePreviewSize(double value)
		{
			mPreviewPanel.setMergedPlateHeight((int) value);
		}

		public int getMergedPlatePreviewSize()
		{
			return mPreviewPanel.getMergedPlateHeight();
		}

		/**
		 * From the outside in, the border is 6 px of padding, a 3 px rounded line in the given
		 * colour and a 1 px light-grey line. Unselected cells pass the list background, so the
		 * insets stay the same and tiles do not shift when selected.
		 */
		private Border createSelectionBorder( Color color )
		{
			final Border border1 = BorderFactory.createLineBorder( new Color(224, 224, 224), 1 );
			final Border selectionBorder = BorderFactory.createLineBorder( color, 3, true );
			final Border selectionPadding = BorderFactory.createEmptyBorder( 6, 6, 6, 6);
			return BorderFactory.createCompoundBorder( selectionPadding, BorderFactory.createCompoundBorder( selectionBorder, border1 ) );
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends PL_TFlexoPlateWrapper> list,
				PL_TFlexoPlateWrapper value,
				int index,
				boolean isSelected,
				boolean cellHasFocus)
		{
			// These are set before the null check, so a row whose page is not loaded clears the
			// preview, while the label, icon, tooltip and border keep the values of the previously
			// rendered cell.
			mPreviewPanel.setMergedPlate( value );
			mPreviewPanel.setTextOverlay(mTextOverlay);

			if (value == null)
			{
				return this;
			}
			
			// Only the part after the last dot is removed, so "plate.v2.tif" shows "plate.v2"; a
			// name with no dot is shown unchanged.
			String fname = value.getFlexoName();
			if( fname.contains("." ) )
				fname = fname.substring(0, fname.lastIndexOf('.') );
			mNameLabel.setText(fname);
            mNameLabel.setIcon( D_TCDIHistoryUtil.getMergedPlateStatusIcon( value.getExpState() ) );
            setToolTipText( D_TCDIHistoryUtil.getMergedPlateStatusToolTipText( value.getExpState() ) ); 

			// Determine border color based on selected state and focus.
			final Color borderColor;
			// When this list is enabled, the ring uses the selection background if the
			// "paintInactiveSelectionBackground" property is unset or false, or if the list counts
			// as active; otherwise it uses the inactive selection colour. A disabled list uses a
			// darker inactive colour.
			if (isSelected)
			{
				if (D_TMergedPlateIconList.this.isEnabled())
				{
					Boolean paintInactiveSelectionBackground =
							(Boolean)list.getClientProperty("paintInactiveSelectionBackground");
					if (paintInactiveSelectionBackground == null ||
							paintInactiveSelectionBackground == false || BG_TFocusColor.isActive(list))
					{
						borderColor = list.getSelectionBackground();
					}
					else
					{
						borderColor = BG_TFocusColor.getInactiveSelectionBackground();
					}
				}
				else
				{
					borderColor = BG_TFocusColor.getInactiveSelectionBackground().darker();
				}
			}
			else
			{
				borderColor = list.getBackground();
			}
			mPreviewPanel.setBorder( createSelectionBorder(borderColor) );

			return this;
		}
	}
	
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc=" EventBroker Handling ">
	
	private void installEventBrokerHandler()
	{
		// The filter on Type "PlPlugIn" and the handler registration sit in separate try blocks,
		// so a failed filter still lets the handler register; failures are only printed.
		Hashtable<String, String> eventDescription = new Hashtable<String, String>();
		eventDescription.put("Type","PlPlugIn");
	
		// Add listener filter.
		try 
		{
			BG_TEBListener.GetInstance().AddFilter(eventDescription);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		// Add listener handler
		try
		{
			mEventBrokerHandler = new EventBrokerHandler();
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void uninstallEventBrokerHandler()
	{
		try
		{
			BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	 
	private class EventBrokerHandler implements EB_IHandler 
	{
		/**
		 * Holds the most recently started refresher, so each update or delete can cancel the
		 * pending one before starting another.
		 */
		ModelRefresher mModelRefresher = null;
		private void RefreshModel()
		{
			// Cancel any model refresh operation that may have been started but waiting.
			if (mModelRefresher != null)
			{
				mModelRefresher.cancel(true);
			}
			// Start new model refresher.
			mModelRefresher = new ModelRefresher();
			mModelRefresher.execute();
		}

        public void HandleEvent(Hashtable<?, ?> event)
        {
            // Events of any other Type are ignored, and only FlexoPlateUpdated and
            // FlexoPlateDeleted schedule a refresh; FlexoPlateCreated and other operations leave
            // the list as it is.
            if (!"PlPlugIn".equals(event.get("Type")))
            {
                return;
            }

            Object operation = event.get("Operation");
            if ("FlexoPlateCreated".equals(operation))
            {
            }
            else if ("FlexoPlateUpdated".equals(operation))
            {
				System.out.println("EventBrokerHandler update");
				RefreshModel();
            }
            else if ("FlexoPlateDeleted".equals(operation))
            {
				System.out.println("EventBrokerHandler delete");
				RefreshModel();
            }
        }
	}
	
	private class ModelRefresher extends SwingWorker<Void, Void>
	{
		@Override
		protected Void doInBackground() throws Exception
		{
			// The sleep is the debounce delay, which cancel(true) interrupts. With events at 0 s
			// and 1.5 s, the first refresher is cancelled and the model refreshes at about 3.5 s.
			Thread.sleep(2000);
			return null;
		}
		
        protected void done() 
        {
        	// done runs on the event thread, so the model refresh and the repaint it causes happen
        	// there.
        	if (!isCancelled())
        	{
				System.out.println("ModelRefresher refresh model");
		        mModel.refresh();
        	}
        	else
        	{
				System.out.println("ModelRefresher refresh model cancelled");
        	}
        }		
	}
	

	// </editor-fold>
}
