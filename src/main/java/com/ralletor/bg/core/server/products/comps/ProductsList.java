package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.base.ProductListRenderer;
import com.ralletor.bg.core.server.products.thumbs.P_Thumbnail;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailListener;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TList;

import java.awt.AWTEventMulticaster;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;
import javax.swing.text.Position;

/**
 * ProductsList ist ein JList f+r ImageViewer Applikationen. Die interface
 * Schnittstelle entspricht bis auf die Erstellung eines ListModels, die einer
 * JList. Intern wird jedoch eine ProductsTable zur Anzeige der Products
 * verwendet. F+r die verwaltung der Thumbnail's wird ein P_ThumbnailProxy
 * verwendet.
 */
public class ProductsList<E> extends BG_TList<E> implements BG_IFreeable {

	protected ListTable iListTable;

	private P_ThumbnailProxy iThumbnailProxy;

	/**
	 * One handler is kept so that BGFree can remove the same instance it registered.
	 */
	private ThumbnailHandler iListener = new ThumbnailHandler();

	/**
	 * Erstellt eine ProductsList mit den angegebenen Initialisierungsparametern.
	 */
	public ProductsList(ListModel<E> aModel, P_ThumbnailProxy aThumbnailProxy) {
		super();
		iThumbnailProxy = aThumbnailProxy;
		iThumbnailProxy.addThumbnailListener(iListener);
		setOpaque(true);
		setFocusable(true);
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setCellRenderer(new ProductListRenderer());
		// With HORIZONTAL_WRAP, a visible row count of 0 makes cells wrap at the viewport width.
		setVisibleRowCount(0);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setFixedCellWidth(getCellWidth());
		setFixedCellHeight(getCellHeight());
		// The listeners the UI installed are taken off and wrapped in MouseHandler, which decides
		// which presses they still receive.
		MouseListener[] mouseListeners = getMouseListeners();
		for (MouseListener x : mouseListeners) {
			removeMouseListener(x);
		}
		addMouseListener(new MouseHandler(mouseListeners));
		setModel(aModel);
	}

	public P_ThumbnailProxy getThumbnailProxy() {
		return iThumbnailProxy;
	}

	/**
	 * Returns the column settings.
	 * 
	 * @return the columns settings
	 */
	public Object getPreferences(){
		return iListTable.getPreferences();
	}

	/**
	 * Sets the columns settings.
	 * 
	 * @param aColumnSettings the columns settings; 
	 * 			must be the return value of a previous call of getPreferences().
	 */
	public void setPreferences(Object aColumnSettings){
		iListTable.setPreferences(aColumnSettings);
	}

	public void setModel(ListModel<E> aListModel) {
		super.setModel(aListModel);
		// The list model must also be a TableModel, or this cast throws; a new ListTable is built
		// on every model change.
		iListTable = new ListTable((TableModel) aListModel);
	}

	/**
	 * Returning -1 turns off the JList type-ahead prefix search.
	 */
	public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
		return -1;
	}

	/**
	 * Liefert die TextBlock-Information der angegebenen Zeile.
	 */
	public String[] getTextBlock(int index) {

		// Sized to the visible column count; skipped columns leave trailing null entries, and vis
		// counts the slots filled.
		String[] trago = new String[getBlockSize()];
		int vis = 0;
		CachedTableModel itm = (CachedTableModel) iListTable.getModel();

		for (int c = 0; c < trago.length; c++) {
			// View index to model index, so reordered or hidden columns read the right data.
			int column = iListTable.convertColumnIndexToModel(c);
			// isValidColumn receives the model index plus the data offset, not the view index.
			if (!isValidColumn(column + itm.getDataOffset())) {
				continue;
			}

			Object o = getValueAt(itm, index, column);

			if (o instanceof JLabel) {
				trago[vis++] = ((JLabel) o).getText();
			} else if (o instanceof BG_TURL) {
				trago[vis++] = ((BG_TURL) o).toString2();
			} else if (o instanceof Number) {
				trago[vis++] = String.valueOf(o);
			} else if (o instanceof MS_TNameWrapper) {
				MS_TNameWrapper nameW = (MS_TNameWrapper) o;
				trago[vis++] = nameW.getDisplayName();
			} else  if (o instanceof Date) {		
				SimpleDateFormat f = new SimpleDateFormat();		
				trago[vis++] = f.format((Date) o);
		    } else {
				// Any other type is cast to String; null stays null and a non-String throws
				// ClassCastException.
				trago[vis++] = (String) o;
			}

		}
		return trago;
	}

	/**
	 * Zeigt einen ProductsColumnSelector Dialog an.
	 */
	public void showColumnSelectionDialog() {
		iListTable.showColumnSelectionDialog();
	}

	/**
	 * Makes the current selection visible by scolling it to the viewport.
	 */
	public void visibleSelection() {
		int idxmin = getMinSelectionIndex();
		int idxmax = getMaxSelectionIndex();
		if (idxmin < 0 || idxmax < 0) {
			return;
		}
		// The rectangle spans every cell from min to max, including unselected ones in between.
		Rectangle select = getCellBounds(idxmin, idxmax);
		scrollRectToVisible(select);
	}

	public void BGFree() {
		iThumbnailProxy.removeThumbnailListener(iListener);
		if (iListTable != null) {
			iListTable.BGFree();
			iListTable = null;
		}
	}

	/**
	 * Signalisiert ein Thumbnail Refresh.
	 */
	protected void thumbnailChanged(BG_TURL aFileUrl) {
	}

	/**
	 * Gibt true zur+ck wenn die Column angezeigt werden darf.
	 */
	protected boolean isValidColumn(int aColumn) {
		return true;
	}

	/**
	 * Gibt die BlockGr%e zur+ck. Entspricht standardm%ssig der Anzahl der
	 * sichtbaren Column des JTables.
	 * 
	 * @return die BlockGr+sse
	 */
	protected int getBlockSize() {
		return iListTable.getColumnCount();
	}

	protected Object getValueAt(CachedTableModel aTableModel, int aRowIndex,
			int aColumnIndex) {
		return aTableModel.getValueAt(aRowIndex, aColumnIndex);
	}

	/**
	 * Gibt ein array von f+r die Sicht eines ProductsViewers ben+tigten
	 * JMenuItem's zur+ck.
	 * 
	 * @return ein JMenuItem Array, oder null
	 */
	protected JMenuItem[] getPopupMenuItems() {
		return null;
	}

	/**
	 * Example: unscaled 5 + 260 + 5 = 270; with Desktop.scale 1.5, 5 + 390 + 5 = 400.
	 */
	private int getCellWidth() {

		int imageW = 260;
		int gapW = 5;

		Number number = (Number) UIManager.get("Desktop.scale");
		if (number != null) {
			double value = number.doubleValue();
			imageW = ((int) (value * imageW));
		}

		return gapW + imageW + gapW;
	}

	private int getCellHeight() {

		int labelH = 17;
		int gapH = 2;
		int imageH = 100;

		Number number = (Number) UIManager.get("Desktop.scale");
		if (number != null) {
			double value = number.doubleValue();
			labelH = ((int) (value * labelH));
			imageH = ((int) (value * imageH));
		}

		// 50 / 16 is integer division, giving 3; unscaled 2 + 17 + 3 + 100 + 3 + 1 + 2 = 128, and
		// at scale 2 it is 245.
		return gapH + labelH + 50 / 16 + imageH + 50 / 16 + 1 + gapH;
	}

	private class ThumbnailHandler implements P_ThumbnailListener {

		public void thumbnailArrived(P_Thumbnail aThumb) {
			if (aThumb == null) {
				return;
			}
			thumbnailChanged(aThumb.getFileUrl());
		}

		public void thumbnailRemoved(BG_TURL aFileUrl) {
			thumbnailChanged(aFileUrl);
		}

	}

	private class MouseHandler extends MouseAdapter {

		/**
		 * Set when a popup trigger presses an already-selected cell, so the matching release is
		 * not forwarded and the multiple selection stays.
		 */
		private boolean iTrigger = false;

		private MouseListener iMouseListener;

		/**
		 * Erstellt einen MouseHandler f+r aListeners.
		 * 
		 * @param aListeners
		 *            die Listener f+r die der Handler erstellt werden soll.
		 */
		public MouseHandler(MouseListener aListeners[]) {
			for (MouseListener ml : aListeners) {
				// Stays null when there were no listeners; the null checks below rely on that.
				iMouseListener = AWTEventMulticaster.add(iMouseListener, ml);
			}
		}

		/**
		 * Der Mouse wird in der zuge+hrigen ProductsList gedr+ckt.
		 * 
		 * @see java.awt.event.MouseAdapter#mousePressed(MouseEvent e)
		 */
		public void mousePressed(MouseEvent anEvent) {
			JList table = (JList) anEvent.getSource();
			// only if clicked outside of the cell
			if (isOutside(anEvent)) {
				table.clearSelection();
				anEvent.consume();
				// only if right button clicked
			} else if (isRightMouseButton(anEvent) || anEvent.isPopupTrigger()) {
				int row = table.locationToIndex(anEvent.getPoint());
				// A right press on an unselected cell selects only that cell and is not forwarded.
				if (!table.isSelectedIndex(row)) {
					table.setSelectionInterval(row, row);
				} else {
					if (anEvent.isPopupTrigger()) {
						iTrigger = true;
					} else {
						// Call super-class method to preserver normal
						// multiple selection.
						if (iMouseListener != null) {
							iMouseListener.mousePressed(anEvent);
						}
					}
				}
			} else {
				// Call super-class method to preserver normal
				// multiple selection.
				if (iMouseListener != null) {
					iMouseListener.mousePressed(anEvent);
				}
			}
		}

		/**
		 * Siehe mousePressed.
		 * 
		 * @see java.awt.event.MouseAdapter#mouseReleased(MouseEvent e)
		 */
		public void mouseReleased(MouseEvent anEvent) {
			if (iMouseListener != null && !iTrigger) {
				iMouseListener.mouseReleased(anEvent);
			}
			iTrigger = false;
		}

		/**
		 * true wenn nicht in der JList platziert sondern ausserhalb
		 * 
		 * @param anEvent
		 *            Event
		 * @return wahr oder falsch
		 */
		private boolean isOutside(MouseEvent anEvent) {

			JList list = (JList) anEvent.getSource();
			Point point = new Point(anEvent.getX(), anEvent.getY());
			// locationToIndex returns the nearest cell, so the bounds check below is needed; -1
			// (empty list) counts as inside.
			int row = list.locationToIndex(point);

			if (row == -1) {
				return false;
			}
			Rectangle rectangle = list.getCellBounds(row, row);

			point.x -= rectangle.x;
			point.y -= rectangle.y;

			// Edges count as inside: x equal to the width is not outside.
			if ((point.x < 0 || point.x > rectangle.width)
					|| (point.y < 0 || point.y > rectangle.height)) {
				return true;
			}
			return false;
		}

		private boolean isRightMouseButton(MouseEvent anEvent) {
			return (anEvent.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK;
		}

	}

	protected class ListTable extends ProductsTable {

		public ListTable(TableModel aModel) {
			super(aModel);

			// Must be adapted for a JList: all columns hidable
			BG_TDefaultColumnSelector sel = getColumnSelector();
			TableModel model = sel.getTable().getModel();
			for (int i = 0; i < model.getColumnCount(); i++) {
				sel.setColumnHidable(i, true);
			}

		}
	}

}
