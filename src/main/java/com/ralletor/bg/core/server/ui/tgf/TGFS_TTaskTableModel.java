/*
 * Supplies a one-column Swing table in which each row holds a task proxy built from a task name
 * string. setTasks appends to the existing list instead of replacing it, and it skips deprecated
 * tasks. getValueAt returns the proxy object itself whatever the column, leaving the renderer to
 * decide how it is displayed.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * TGF タスクテーブルモデル.
 * 
 */
class TGFS_TTaskTableModel extends AbstractTableModel {
	
	/** シリアル ID. */
	private static final long serialVersionUID = 1L;

	/** タスク一覧. */
	private ArrayList<TGFS_TTaskProxy> mTasks = new ArrayList<TGFS_TTaskProxy>();
	
	/**
	 * コンストラクタ.
	 */
	public TGFS_TTaskTableModel() {
		super();
	}
	
	/**
	 * タスクを設定します.
	 * <p>
	 * 非推奨でないタスクだけを追加します.
	 * </p>
	 * @param aTasks タスク
	 */
	public void setTasks(Vector<String> aTasks) {
		Iterator<String> i = aTasks.iterator();
		while (i.hasNext()) {
			// Each name becomes a proxy first, so that deprecation can be checked. As a result,
			// the row count can be smaller than the size of aTasks.
			TGFS_TTaskProxy proxy = new TGFS_TTaskProxy(i.next());
			if (!proxy.isDeprecated()) {
				mTasks.add(proxy);
			}
		}
		// Notifies the table once after all rows have been appended.
		fireTableDataChanged();
	}

	/**
	 * {@inheritDoc}
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return mTasks.size();
	}

	/**
	 * {@inheritDoc}
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int aRow, int aColumn) {
		return mTasks.get(aRow);
	}
}
