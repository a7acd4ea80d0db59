/*
 * Shows favorite tickets as a horizontal row of task icons that the user can pick, remove, drag
 * out and drop into. The bar's content is the ordered mTickets list, and mSelectedTickets holds
 * the ticket under the last mouse press or popup trigger. Drags out copy the selection, while
 * Alt-drags reorder it inside the bar; mTicketsBeforeDrag holds a snapshot that is put back unless
 * a drop succeeds. While a drag hovers, the Animator widens the gap before the ticket under the
 * pointer by writing widths into mGaps, which paintComponent reads. Change listeners are told when
 * a removal, an inner drag or an outside drop edits the list.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TGFS_TTicketFavoritesBar extends JPanel {
	
	/**
	 * Drags over the bar and drops are accepted only with this flavor, and the drop reads its data
	 * as an array of ticket ID strings.
	 */
	private static final DataFlavor TICKET_FLAVOR = new DataFlavor(AT_TTicket.class, null);
	
	private TGFS_TTicketMonitor mTicketMonitor;
	
	private TicketHandler mTicketHandler = new TicketHandler();
	
	private int mItemWidth;
	private int mItemHeight;
	private int mHorizontalItemGap;
	
	private ChangeEvent mChangeEvent;
	
	private ArrayList<TGFS_ITicketProxy> mTickets = new ArrayList<TGFS_ITicketProxy>();
	private ArrayList<TGFS_ITicketProxy> mSelectedTickets = new ArrayList<TGFS_ITicketProxy>();
	
	/**
	 * Holds the whole gap drawn before a ticket, default gap included, for tickets the Animator is
	 * widening; tickets absent from it use mHorizontalItemGap.
	 */
	private HashMap<TGFS_ITicketProxy, Integer> mGaps = new HashMap<TGFS_ITicketProxy, Integer>();
	
	private RemoveTicketAction mRemoveTicketAction = new RemoveTicketAction();
	
	private Animator mAnimator = new Animator();
	
	/**
	 * Set while a drag started in this bar is in progress, and cleared in exportDone;
	 * mReordeningAllowed records whether Alt was held when it began.
	 */
	private boolean mInnerDragAndDrop = false;
	private boolean mReordeningAllowed = false;
	/**
	 * Holds the order before an Alt-drag removed the dragged tickets; it is non-null only while
	 * such a drag is unresolved.
	 */
	private ArrayList<TGFS_ITicketProxy> mTicketsBeforeDrag = null;
	
	
	public TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor ticketMonitor) {
		mTicketMonitor = ticketMonitor;
		
		if (BG_TSystem.MAC_OS_X) {
			setBackground(new Color(218, 225, 231));
		} else
			setBackground(new Color(233, 239, 251));
		
		setTransferHandler(new DragSourceHandler());
		// Drops go through DropTargetHandler instead of the transfer handler, so the bar itself
		// decides the insertion index and runs the gap animation.
		new DropTarget(this, new DropTargetHandler());
		
		setComponentPopupMenu(new ContextualMenu());
		
		// Every slot is sized from the icon of the "end-state" ticket proxy, and the layout and
		// hit testing treat every ticket icon as that size.
		ImageIcon imageIcon = mTicketMonitor.getTicketProxy("end-state").getTask().getIcon();
		mItemWidth = imageIcon.getIconWidth();
		mItemHeight = imageIcon.getIconHeight();
		mHorizontalItemGap = mItemWidth / 8;
		
		// With a 32-pixel icon the gap is 32/8 = 4, so the bar asks for 4 + 32 + 4 = 40 pixels of
		// width.
		setPreferredSize(new Dimension(mHorizontalItemGap + mItemWidth + mHorizontalItemGap, mItemHeight));
		setMinimumSize(new Dimension(mHorizontalItemGap + mItemWidth + mHorizontalItemGap, mItemHeight));
		
		// A non-null tooltip text registers the bar with Swing's tooltip manager, which then asks
		// getToolTipText(MouseEvent) for the task name under the pointer.
		setToolTipText("");
		
		addMouseMotionListener(new DragStartHandler());
		addMouseListener(new SelectionHandler());
		
		mTicketMonitor.addTicketListener(mTicketHandler);
	}
	
	/**
	 * Keys the monitor cannot resolve are skipped; no change event is fired and the result is
	 * always true.
	 */
	public boolean setTickets(Vector<String> tickets) {
		mTickets.clear();;
		for (String key: tickets) {
			TGFS_ITicketProxy ticket = mTicketMonitor.getTicketProxy(key);
			if (ticket != null)
				mTickets.add(ticket);
		}
		
		repaint();
		
		return true;
	}
	
	public Vector<String> getTickets() {
		Vector<String> tickets = new Vector<String>(mTickets.size());
		
		for (TGFS_ITicketProxy ticket: mTickets)
			tickets.add(ticket.getID());
		
		return tickets;
	}
	
	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}
	
	@Override
	public String getToolTipText(MouseEvent event) {
		TGFS_ITicketProxy ticket = getTicket(event.getPoint());
		if (ticket != null)
			return ticket.getTask().getName();
		
		return null;
	}
	
	@Override
	public Point getPopupLocation(MouseEvent event) {
		// Swing asks for this location before showing the component popup menu, so the ticket
		// under the pointer becomes the selection that ContextualMenu and RemoveTicketAction work
		// on.
		if (event != null && event.isPopupTrigger()) {
			if (event.getSource() == this) {
				mSelectedTickets.clear();
				
				TGFS_ITicketProxy ticket = getTicket(event.getPoint());
				if (ticket != null)
					mSelectedTickets.add(ticket);
			}
		}
		
		return super.getPopupLocation(event);
	}
	
	public void dispose() {
		mTicketMonitor.removeTicketListener(mTicketHandler);
	}
	
	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		
		// Each ticket's own gap comes before its icon, so a widened gap in mGaps pushes that
		// ticket and every later one to the right.
		int x = 0;
		int y = 0;
		for (TGFS_ITicketProxy ticket: mTickets) {
			ImageIcon ticketIcon = ticket.getTask().getIcon();
			
			x += getHorizontalGap(ticket);
			graphics.drawImage(ticketIcon.getImage(), x, y, null);
			
			x += mItemWidth;
		}
	}
	
	protected void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// Walks the listener pairs from last to first, and a single ChangeEvent is created lazily
		// and reused for every notification.
		for (int i = listeners.length-2; i >= 0; i-=2) {
			if (listeners[i] == ChangeListener.class) {
				if (mChangeEvent == null)
					mChangeEvent = new ChangeEvent(this);
				
				((ChangeListener)listeners[i+1]).stateChanged(mChangeEvent);
			}
		}
	}
	
	private ArrayList<TGFS_ITicketProxy> getSelectedTickets() {
		return mSelectedTickets;
	}
	
	private TGFS_ITicketProxy getTicket(Point location) {
		// Slots are width plus default gap wide; with 32 and 4 a point at x = 70 gives 70 / 36 =
		// 1, the second ticket, and past the end it gives null.
		int index = location.x / (mItemWidth + mHorizontalItemGap);
		if (index >= 0 && index < mTickets.size())
			return mTickets.get(index);
		
		return null;
	}
	
	private int getHorizontalGap(TGFS_ITicketProxy ticket) {
		if (mGaps.containsKey(ticket))
			return mGaps.get(ticket);
		
		return mHorizontalItemGap;
	}
	
	private class ContextualMenu extends JPopupMenu {
		@Override
		public void show(Component invoker, int x, int y) {
			removeAll();
			
			// The menu is rebuilt on each show and stays hidden when no ticket is selected, so
			// right-clicking empty space shows nothing.
			if (!getSelectedTickets().isEmpty()) { 
				add(mRemoveTicketAction);
				
				super.show(invoker, x, y);
			}
		}
	}
	
	private class RemoveTicketAction extends AbstractAction {
		
		public RemoveTicketAction() {
			putValue(NAME, Loc.translate("tgf.favoritesbar.remove"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// This edits the bar and fires a change event.
			mTickets.removeAll(getSelectedTickets());
			
			fireStateChanged();
			
			repaint();
		}
		
	}
	
	private class TicketHandler implements TGFS_TTicketMonitor.TicketListener {
		
		public void ticketAdded(TGFS_TTicketMonitor.TicketEvent ticketEvent) {
		}
		
		public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent ticketEvent) {
			// The bar and selection drop a ticket the monitor has removed; no change event is
			// fired for this.
			if (mTickets.remove(ticketEvent.getTicket())) {
				mSelectedTickets.remove(ticketEvent.getTicket());
				
				repaint();
			}
		}
		
		public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent ticketEvent) {
		}
		
	}
	
	
	private class SelectionHandler extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent mouseEvent) {
			// Every press replaces the selection, so a press on empty space leaves it empty and a
			// later drag exports nothing.
			mSelectedTickets.clear();
			
			TGFS_ITicketProxy ticket = getTicket(mouseEvent.getPoint());
			if (ticket != null)
				mSelectedTickets.add(ticket);
		}
		
	}
	
	private class DragStartHandler extends MouseMotionAdapter {
		
		@Override
		public void mouseDragged(MouseEvent mouseEvent) {
			if (!mSelectedTickets.isEmpty()) {
				JComponent source = (JComponent)mouseEvent.getSource();
				TransferHandler th = source.getTransferHandler();
				
				mInnerDragAndDrop = true;
				// Alt turns the drag into an in-bar move; a plain drag can only copy out, and
				// dragOver rejects dropping it back on this bar.
				mReordeningAllowed = mouseEvent.isAltDown();
				
				if (mouseEvent.isAltDown()) {
					// The dragged tickets are taken out of the row so the drop can insert them
					// elsewhere; exportDone puts this snapshot back if no drop clears it.
					mTicketsBeforeDrag = new ArrayList<TGFS_ITicketProxy>(mTickets);
					mTickets.removeAll(getSelectedTickets());
					
					mAnimator.setGapWidth(mItemWidth + mHorizontalItemGap);
					// The ticket now under the pointer is the one after the removed ones, and its
					// gap opens at full width at once so the row keeps its place.
					mAnimator.setInitialGapLocation(getTicket(mouseEvent.getPoint()));
					
					th.exportAsDrag(source, mouseEvent, TransferHandler.MOVE);
				} else {
					th.exportAsDrag(source, mouseEvent, TransferHandler.COPY);
				}
			}
		}
		
	}
	
	
	private class DragSourceHandler extends BG_TTransferHandler { 
		
		private static final long serialVersionUID = 1L;
		
		public int getSourceActions(JComponent c) {
			// Reordering offers only MOVE; otherwise copy, move and link are offered to external
			// targets.
			return (mReordeningAllowed)
				? TransferHandler.MOVE
				: TransferHandler.COPY_OR_MOVE | TransferHandler.LINK;
		}
		
		@Override
		protected Transferable createTransferable(JComponent component) {
			return new TGFS_TTicketTransferable(getSelectedTickets());
		}
		
		@Override
		public Icon getVisualRepresentation(Transferable t) {
			// The drag image is the first dragged ticket's icon, or none when the transfer is
			// empty.
			TGFS_TTicketTransferable ticketTransferable = (TGFS_TTicketTransferable)t;
			
			if (!ticketTransferable.getTickets().isEmpty()) {
				TGFS_ITicketProxy ticketProxy = ticketTransferable.getTickets().get(0);
				
				return ticketProxy.getTask().getIcon();
			}
			
			return null;
		}
		
		@Override
		protected void exportDone(JComponent component, Transferable transferable, int action) {
			// A drop that succeeded has already cleared the snapshot, so this restore only runs
			// for cancelled, rejected or failed Alt-drags.
			if (mTicketsBeforeDrag != null) {
				mTickets.clear();
				mTickets.addAll(mTicketsBeforeDrag);
				mTicketsBeforeDrag = null;
				repaint();
			}
			
			// Outside drops fire their own change in drop, so this covers drags that began here.
			if (mInnerDragAndDrop)
				fireStateChanged();
			
			mInnerDragAndDrop = false;
			mReordeningAllowed = false;
		}
		
	}
	
	
	private class DropTargetHandler extends DropTargetAdapter {
		
		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			// Tickets dragged from this bar without Alt are rejected, which stops a plain drag
			// from duplicating them in place.
			if (!dtde.isDataFlavorSupported(TICKET_FLAVOR))
				dtde.rejectDrag();
			else if (mInnerDragAndDrop && !mReordeningAllowed)
				dtde.rejectDrag();
			else {
				// The gap is one slot wide and moves to the ticket under the pointer, or starts
				// closing when the pointer is past the last ticket.
				mAnimator.setGapWidth(mItemWidth + mHorizontalItemGap);
				
				TGFS_ITicketProxy ticket = getTicket(dtde.getLocation());
				mAnimator.setGapLocation(ticket);
				
				if (mReordeningAllowed)
					dtde.acceptDrag(TransferHandler.MOVE);
				else
					dtde.acceptDrag(TransferHandler.COPY);
			}
		}
		
		@Override
		public void dragExit(DropTargetEvent dte) {
			mAnimator.setGapLocation(null);
		}
		
		@Override
		public void drop(DropTargetDropEvent dtde) {
			// Gaps are cleared before the list changes, so the repaint after insertion uses only
			// the default spacing.
			mAnimator.removeGaps();
			
			if (!dtde.isDataFlavorSupported(TICKET_FLAVOR))
				dtde.rejectDrop();
			else if (mInnerDragAndDrop && !mReordeningAllowed)
				dtde.rejectDrop();
			else {
				if (mReordeningAllowed)
					dtde.acceptDrop(TransferHandler.MOVE);
				else
					dtde.acceptDrop(TransferHandler.COPY);
				
				String[] tickets = null;
				try {
					tickets = (String[])dtde.getTransferable().getTransferData(TICKET_FLAVOR);
					
					// A drop past the last icon appends; otherwise the tickets go in before the
					// ticket under the pointer.
					int index = mTickets.size();
					
					TGFS_ITicketProxy invalidIndexTicket = getTicket(dtde.getLocation());
					if (invalidIndexTicket != null)
						index = mTickets.indexOf(invalidIndexTicket);
					
					for (String key: tickets) {
						TGFS_ITicketProxy ticket = mTicketMonitor.getTicketProxy(key);
						
						if (ticket != null) {
							mTickets.add(index, ticket);
						}
					}
				} catch (Exception e) {
					// On failure the drop is reported as not completed and the snapshot is kept,
					// so exportDone restores an Alt-dragged row.
					dtde.dropComplete(false);
					return;
				}
				
				dtde.dropComplete(true);
				// Clearing the snapshot tells exportDone to keep the new order instead of
				// restoring the old one.
				mTicketsBeforeDrag = null;
				
				// Inner drags are reported once in exportDone, so only drops from elsewhere fire
				// here.
				if (!mInnerDragAndDrop)
					fireStateChanged();
				
				repaint();
			}
		}
		
	}
	
	
	/**
	 * Animates drop gaps: a global target width grows to one slot while a drag hovers and shrinks
	 * to zero when it leaves, while the gap under the pointer grows and the other opened gaps give
	 * back width so the total follows that target.
	 */
	private class Animator {
		
		/**
		 * The timer fires every 1000 / 60 = 16 milliseconds, and each gap change lasts at most 150
		 * milliseconds.
		 */
		private static final int FRAME_RATE = 60;
		private static final long DURATION = 150;
		
		private Timer mTimer = null;
		
		private int mGlobalGapWidth;
		
		private long mCurrentTime;
		
		private AnimatorParameters mGlobalGapParameters;
		
		private TGFS_ITicketProxy mGrowingGap;
		private AnimatorParameters mGrowingGapParameters;
		
		private GapComparator mGapComparator = new GapComparator();
		private ArrayList<TGFS_ITicketProxy> mAnimatedGaps = new ArrayList<TGFS_ITicketProxy>();
		
		public void setGapWidth(int width) {
			mGlobalGapWidth = width;
		}
		
		public void setInitialGapLocation(TGFS_ITicketProxy ticket) {
			if (ticket == null)
				repaint();
			else {
				mCurrentTime = System.currentTimeMillis();
				// A zero duration makes progress 1 at once, so this gap is already full width on
				// the first tick.
				mGlobalGapParameters = new AnimatorParameters(0.0, mGlobalGapWidth, 0.0, mCurrentTime);
				start();
				
				mGrowingGap = ticket;
				mGrowingGapParameters = new AnimatorParameters(0.0, mGlobalGapWidth, 0.0, mCurrentTime);
				
				mAnimatedGaps.clear();
				mAnimatedGaps.add(ticket);
				
				mGaps.clear();
			}
		}
		
		public void setGapLocation(TGFS_ITicketProxy ticket) {
			// The first hover over a ticket with no gaps open starts the global width growing from
			// zero over the full duration.
			if (ticket != null && mAnimatedGaps.isEmpty()) {
				mCurrentTime = System.currentTimeMillis();
				mGlobalGapParameters = new AnimatorParameters(0.0, mGlobalGapWidth, DURATION, mCurrentTime);
				start();
			}
			
			if (ticket == mGrowingGap)
				return;
			
			if (mAnimatedGaps.contains(ticket)) {
				// Only the missing part is animated so speed stays constant: with a 36-pixel slot
				// and a gap 18 pixels open, 150 * (36 - 18) / 36 = 75 milliseconds.
				long duration = DURATION*(mGlobalGapWidth-(getHorizontalGap(ticket)-mHorizontalItemGap))/mGlobalGapWidth;
				
				mGrowingGap = ticket;
				mGrowingGapParameters = new AnimatorParameters(getHorizontalGap(ticket)-mHorizontalItemGap, mGlobalGapWidth, duration, mCurrentTime);
			} else if (ticket != null) {
				mGrowingGap = ticket;
				mGrowingGapParameters = new AnimatorParameters(0.0, mGlobalGapWidth, DURATION, mCurrentTime);
				
				mAnimatedGaps.add(ticket);
				
				Collections.sort(mAnimatedGaps, mGapComparator);
			} else {
				mGrowingGap = null;
				mGrowingGapParameters = null;
			}
			
			// Leaving the tickets reverses a growing global width into a shrink to zero, and
			// returning reverses a shrink, each from the current width over a proportional time.
			if (ticket == null) {
				if (mGlobalGapParameters.getFinalGap() > mGlobalGapParameters.getInitialGap()) {
					long duration = (long)(DURATION*mGlobalGapParameters.getGap()/mGlobalGapWidth);
					
					mGlobalGapParameters = new AnimatorParameters(mGlobalGapParameters.getGap(), 0, duration, mCurrentTime);
				}
			} else {
				if (mGlobalGapParameters.getFinalGap() < mGlobalGapParameters.getInitialGap()) {
					long duration = (long)(DURATION*(mGlobalGapWidth-mGlobalGapParameters.getGap())/mGlobalGapWidth);
					
					mGlobalGapParameters = new AnimatorParameters(mGlobalGapParameters.getGap(), mGlobalGapWidth, duration, mCurrentTime);
				}
			}
		}
		
		public void removeGaps() {
			stop();
			
			mGrowingGap = null;
			mGrowingGapParameters = null;
			
			mAnimatedGaps.clear();
			
			mGaps.clear();
			
			repaint();
		}
		
		private void tick() {
			boolean repaint = true;
			
			// The growing gap is written first, so the sums below include its latest width.
			if (mGrowingGap != null)
				mGaps.put(mGrowingGap, ((int)mGrowingGapParameters.getGap())+mHorizontalItemGap);
			
			int requiredWidth = (int)mGlobalGapParameters.getGap();
			int availableWidth = 0;
			
			for (TGFS_ITicketProxy ticket: mAnimatedGaps)
				availableWidth += getHorizontalGap(ticket)-mHorizontalItemGap;
			
			// Positive means the open gaps exceed the global target and must shrink; negative
			// means the growing gap must take the shortfall.
			int outerWidth = availableWidth-requiredWidth;
			
			if (outerWidth < 0 && mGrowingGap != null) {
				mGaps.put(mGrowingGap, getHorizontalGap(mGrowingGap)-outerWidth);
			}
			
			// Takes the excess from non-growing gaps one at a time until none is left: with 12
			// pixels too many and a neighbor gap 30 pixels open, it shrinks to 18; gaps reaching
			// zero are dropped.
			while (outerWidth > 0 && (mAnimatedGaps.size() > 1 || (mGrowingGap == null && mAnimatedGaps.size() == 1))) {
				TGFS_ITicketProxy closest = null;
				
				// The list is kept in bar order, so this takes the outermost gap, from the far end
				// when the first one is the growing gap.
				if (mAnimatedGaps.get(0) == mGrowingGap) {
					closest = mAnimatedGaps.get(mAnimatedGaps.size()-1);
				} else {
					closest = mAnimatedGaps.get(0);
				}
				
				int deltaWidth = getHorizontalGap(closest)-mHorizontalItemGap;
				int newWidth = Math.max(0, deltaWidth-outerWidth);
				outerWidth -= deltaWidth-newWidth;
				
				mGaps.put(closest, newWidth+mHorizontalItemGap);
				
				if (newWidth == 0) {
					mAnimatedGaps.remove(closest);
					
					if (mGaps.containsKey(closest)) {
						mGaps.remove(closest);
					}
				}
			}
			
			// Non-growing gaps already back at the default width stop animating, and the timer
			// stops once none remain.
			for (Iterator<TGFS_ITicketProxy> i = mAnimatedGaps.listIterator(); i.hasNext();) {
				TGFS_ITicketProxy ticket = i.next();
				
				if (ticket != mGrowingGap && getHorizontalGap(ticket) == mHorizontalItemGap) {
					i.remove();
					
					if (mGaps.containsKey(ticket)) {
						mGaps.remove(ticket);
					}
				}
			}
			
			if (mAnimatedGaps.isEmpty()) {
				stop();
			}
			
			if (repaint) {
				repaint();
			}
		}
		
		private void start() {
			disposeTimer();
			
			// 1000 / 60 gives a 16-millisecond repeating tick, and any earlier timer is disposed
			// first so only one drives the animation.
			mTimer = new Timer(1000 / FRAME_RATE, new TimerHandler());
			mTimer.setRepeats(true);
			mTimer.start();
		}
		
		private void stop() {
			disposeTimer();
		}
		
		/**
		 * Removing the listeners as well as stopping keeps a discarded timer from ever calling
		 * tick again.
		 */
		private void disposeTimer() {
			if (mTimer != null) {
				if (mTimer.isRunning())
					mTimer.stop();
				
				for (ActionListener listener: mTimer.getActionListeners())
					mTimer.removeActionListener(listener);
				
				mTimer = null;
			}
		}
		
		private class TimerHandler implements ActionListener {
			
			public void actionPerformed(ActionEvent actionEvent) {
				mCurrentTime = System.currentTimeMillis();
				
				if (mGrowingGap != null) {
					mGrowingGapParameters.updateElapsedTime(mCurrentTime);
				}
				mGlobalGapParameters.updateElapsedTime(mCurrentTime);
				
				tick();
			}
			
		}
		
		/**
		 * Orders gaps by their ticket's position in the bar; tickets no longer in the list get
		 * index -1 and sort first.
		 */
		class GapComparator implements Comparator<TGFS_ITicketProxy> {
			
			public int compare(TGFS_ITicketProxy obj1, TGFS_ITicketProxy obj2) {
				int index1 = mTickets.indexOf(obj1);
				int index2 = mTickets.indexOf(obj2);
				
				if (index1 < index2)
					return -1;
				else if (index1 > index2)
					return 1;
				
				return 0;
			}
			
		}
		
	}
	
	/**
	 * Linearly moves a gap width from mFrom to mTo over mDuration milliseconds, measured from
	 * mStartTime.
	 */
	private static class AnimatorParameters {
		
		private double mFrom;
		private double mTo;
		private double mDuration;
		
		private long mStartTime;
		private long mElapsedTime;
		
		public AnimatorParameters(double from, double to, double duration, long startTime) {
			mFrom = from;
			mTo = to;
			mDuration = duration;
			
			mStartTime = startTime;
			mElapsedTime = 0;
		}
		
		public double getGap() {
			return mFrom + (mTo-mFrom)*getProgress();
		}
		
		public double getInitialGap() {
			return mFrom;
		}
		
		public double getFinalGap() {
			return mTo;
		}
		
		/**
		 * A zero duration jumps straight to the end; otherwise going from 0 to 36 over 150
		 * milliseconds gives 18 at 75 milliseconds elapsed, capped at full.
		 */
		public double getProgress() {
			if (mDuration == 0)
				return 1.;
			else
				return Math.min(1., ((double)mElapsedTime)/mDuration);
		}
		
		/**
		 * Until this is called the elapsed time is zero, so getGap returns the starting width.
		 */
		public void updateElapsedTime(long currentTime) {
			mElapsedTime = currentTime-mStartTime;
		}
		
	}
	
}
