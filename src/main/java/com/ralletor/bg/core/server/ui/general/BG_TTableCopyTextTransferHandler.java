/*
 * Copies the selected rows of a JTable to the clipboard as plain text, one line per row. Each line
 * comes from formatting that row's column-0 model value, and copy is the only action offered.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * {@link TransferHandler} used to copy selected rows in a table on the
 * clipboard using a {@link BG_IFormatter}.
 *
 * @param <E> Type of object in the selected rows.
 */
public class BG_TTableCopyTextTransferHandler<E> extends TransferHandler {

	private BG_IFormatter<? super E> mFormatter;
	private String mNullDefault;

	public BG_TTableCopyTextTransferHandler(BG_IFormatter<? super E> formatter) {
		// The one-argument form writes null values as the empty string.
		this(formatter, "");
	}

	public BG_TTableCopyTextTransferHandler(BG_IFormatter<? super E> formatter, String nullDefault) {
		mFormatter = Objects.requireNonNull(formatter);
		mNullDefault = nullDefault;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTable table = (JTable) c;
		int[] selectedRows = table.getSelectedRows();
		// Returning null when nothing is selected means no transfer is offered.
		if (selectedRows.length == 0) {
			return null;
		} else {
			TableModel model = table.getModel();
			StringBuilder b = new StringBuilder();
			boolean first = true;
			for (int row : selectedRows) {
				if (!first) {
					b.append("\n");
				}
				final Object value = model.getValueAt(row, 0);
				// A null value is written as mNullDefault, but if that default is itself null the
				// null goes to the formatter. For example, selected values that format as A and B
				// with a null between them, and default "", give A, an empty line, then B.
				b.append((value == null && mNullDefault != null) ? mNullDefault : mFormatter.getString((E) value));
				if (first) {
					first = false;
				}
			}
			return (new StringSelection(b.toString()));
		}
	}
}
