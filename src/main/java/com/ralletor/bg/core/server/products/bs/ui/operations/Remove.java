/*
 * Deletes the selected products or product parts, or removes the selected data-zone nodes when the
 * data zone has focus. update() sets the enabled state and label from the focused area and the
 * first selected element. actionPerformedImpl asks for confirmation, removes parts at once, and
 * starts a background thread for products. That thread hands this Observer to the selection source
 * and then reads iSelection, which only the update(Observable, Object) callback fills. It then
 * sends the ids in bunches and lists any products that remain.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Remove operation.
 */
public class Remove extends BaseOperation implements Observer {

	/**
	 * Selection-type codes chosen from the first selected element; UNKNOWN falls to the switch
	 * default, so nothing is removed.
	 */
	private static final int UNKNOWN = -1;
	private static final int PRODUCTS = 0;
	private static final int PRODUCT_PARTS = 1;

	/**
	 * Product ids filled by the Observer callback and consumed, then cleared, by the deletion
	 * thread; the field is shared between that callback and the thread.
	 */
	private Vector<String> iSelection = new Vector<String>();
	/**
	 * Last started deletion thread; update() keeps the action disabled while it is alive.
	 */
	private Thread iDeleteThread;

	/**
	 * Constructor.
	 */
	public Remove(final BSOperationManager pManager) {
		super(pManager);
		setName(Loc.translate("BSProducts.Operation.Remove"));
		setActionCommand("delete");
		// The plain Delete key, with no modifiers, triggers this action.
		setShortKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

	}

	/** {@inheritDoc} */
	@Override
	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	/** {@inheritDoc} */
	@Override
	public int getMenuPosition() {
		return 11;
	}

	@Override
	public void update() {
		// The label key grows by suffixes, e.g. a product selected inside a job gives
		// "BSProducts.Operation.Remove.Product.UnLink".
		String key = "BSProducts.Operation.Remove";
		boolean enabled = true;
		BSMainPanel parentPanel = (BSMainPanel) getManager().getParentPanel();

		if (parentPanel.isTableFocused()) {
			Vector selectedElems = getSelectedElems();
			// Requires a selection and no running deletion thread, so a second run cannot start
			// while iSelection is still in use.
			enabled = selectedElems != null && (iDeleteThread == null || !iDeleteThread.isAlive());
			if (selectedElems != null) {
				// Only the first element picks the label, so a mixed selection is labelled by
				// whichever type comes first.
				Object element = selectedElems.elementAt(0);
				if (element instanceof IProduct) {
					key += ".Product";
					if (getJobId() != null) {
						key += ".UnLink";
					}
				} else if (element instanceof IProductPart) {
					key += ".ProductPart";
				}
			}
		} else if (parentPanel.isDataZoneFocused()) {
			BG_TFileInfo[] infos = parentPanel.getDataZoneSelection();
			// Data-zone removal needs at least one selected file info; when neither area is
			// focused, enabled stays true.
			enabled = infos != null && infos.length > 0;
		}
		setEnabled(enabled);

		setName(Loc.translate(key));
	}

	@Override
	public void actionPerformedImpl(final ActionEvent pEvent) {
		int selectionType = UNKNOWN;

		BSMainPanel parentPanel = (BSMainPanel) getManager().getParentPanel();

		// Data-zone focus wins over the table, and those nodes are removed without any
		// confirmation dialog.
		if (parentPanel.isDataZoneFocused()) {
			parentPanel.removeSelectedNodes();
			return;
		}

		Vector selectedElems = getSelectedElems();

		// Reached when the table is not focused or nothing is selected; the selection is traced
		// before the error is shown.
		if (!parentPanel.isTableFocused() || selectedElems == null) {
			ProductLog.trace(String.valueOf(getSelection()));
			Msg.error(getFrame(), Loc.translate("BSProducts.Operation.Remove.Empty"));
			return;
		}

		// Type is read from element 0 only; later casts treat every element as that type.
		if (selectedElems.elementAt(0) instanceof IProduct) {
			selectionType = PRODUCTS;
		} else if (selectedElems.elementAt(0) instanceof IProductPart) {
			selectionType = PRODUCT_PARTS;
		}

		// Any exception thrown in the switch, including from the dialogs and casts, ends up logged
		// in the outer catch.
		try {
			final ProductManager manager = ((BSProducts) getProducts()).getProductManager();

			BG_TAlertDialog dialog;
			StringBuffer msg = new StringBuffer();
			switch (selectionType) {
			case PRODUCT_PARTS:
				// A single part is named in the message; several parts get a generic message.
				if (selectedElems.size() == 1) {
					IProductPart part = (IProductPart) selectedElems.get(0);
					msg.append(Loc.translate("bsproducts.dialog.removepart.MESSAGE", part.getPart().getName()));
				} else {
					msg.append(Loc.translate("bsproducts.dialog.removeparts.MESSAGE"));
				}

				dialog = new BG_TAlertDialog(getFrame());
				dialog.setMessage(msg.toString());
				dialog.getYesButton().setVisible(true);
				dialog.getCancelButton().setVisible(true);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

				// Only YES proceeds; part removal runs in the calling thread, unlike product
				// removal.
				if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
					Vector ids = new Vector();
					for (Object obj : selectedElems) {
						ProductPart part = (ProductPart) obj;
						ids.add(part.getId());
					}

					try {
						manager.removeProductParts(ids);
					} catch (final ProductException exception) {
						// A failure is handed to the shared handler, and no list of leftover parts
						// is shown.
						handleProductsExceptions(exception);
					}
				}

				break;
			case PRODUCTS:
				// A non-null job id selects the job wording (unlink) and is passed to
				// removeProducts; null selects the container wording.
				final String jobId = getJobId();
				BG_TCheckBox chkBox = null;
				Component chkBoxPanel = null;
				String msgInfo = null;
				if (jobId != null) {
					if (selectedElems.size() == 1) {
						// Remove job product link (check if we are deleting a global product)
						Product product = (Product) selectedElems.get(0);

						// A product with a parent job is a job product; only global products (no
						// parent job) get the forced-removal checkbox.
						if (product.getParentJob() != null) {
							msg.append(Loc.translate("bsproducts.dialog.job.removejobproduct.MESSAGE", product.getName()));
							msgInfo = Loc.translate("bsproducts.dialog.job.removejobproduct.INFO");
						} else {
							msg.append(Loc.translate("bsproducts.dialog.job.unlinkproduct.MESSAGE", product.getName()));
							msgInfo = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");
							chkBox = new BG_TCheckBox(Loc.translate("bsproducts.dialog.job.unlinkproduct.checkbox.TITLE"));
							chkBoxPanel = new BG_TInfoPane(chkBox, Loc.translate("bsproducts.dialog.job.unlinkproduct.checkbox.INFO"));
						}

					} else {
						// Remove job products selection
						// Remove job products link and global products selection
						boolean hasGlobalProd = false;
						boolean hasJobProd = false;
						// Stops once both kinds are seen, e.g. [job, global, job] breaks at index
						// 1.
						for (int i = 0; i < selectedElems.size(); i++) {
							Product product = (Product) selectedElems.get(i);
							if (product.getParentJob() != null) {
								hasJobProd = true;
							} else {
								hasGlobalProd = true;
							}

							if (hasGlobalProd && hasJobProd) {
								break;
							}
						}

						msg.append(Loc.translate("bsproducts.dialog.job.unlinkproducts.MESSAGE"));
						// The job-product info has priority; the cannot-be-undone notice is used
						// only when every selected product is global.
						if (hasJobProd) {
							msgInfo = Loc.translate("bsproducts.dialog.job.unlinkproducts.INFO");
						}
						if (hasGlobalProd) {
							//append label
							if (msgInfo == null) {
								msgInfo = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");
							}
							//checkbox
							chkBox = new BG_TCheckBox(Loc.translate("bsproducts.dialog.job.unlinkproducts.checkbox.TITLE"));
							chkBoxPanel = new BG_TInfoPane(chkBox, Loc.translate("bsproducts.dialog.job.unlinkproducts.checkbox.INFO"));
						}
					}
				} else {
					if (selectedElems.size() == 1) {
						// Remove global product (check if we are deleting a global product)
						Product product = (Product) selectedElems.get(0);
						if (product.getParentJob() != null) {
							msg.append(Loc.translate("bsproducts.dialog.container.removejobproduct.MESSAGE", product.getName()));
							msgInfo = Loc.translate("bsproducts.dialog.container.removejobproduct.INFO");
						} else {
							msg.append(Loc.translate("bsproducts.dialog.container.removeglobalproduct.MESSAGE", product.getName()));
							msgInfo = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");
							chkBox = new BG_TCheckBox(Loc.translate("bsproducts.dialog.container.removeglobalproduct.checkbox.TITLE"));
							// In the container context the checkbox sits in a plain line box
							// instead of an info pane.
							chkBoxPanel = new BG_TLineBox();
							((BG_TLineBox) chkBoxPanel).add(chkBox);
						}
					} else {
						// Remove global products selection
						// Remove job products (delete) and global products selection
						boolean hasGlobalProd = false;
						boolean hasJobProd = false;
						for (int i = 0; i < selectedElems.size(); i++) {
							Product product = (Product) selectedElems.get(i);
							if (product.getParentJob() != null) {
								hasJobProd = true;
							} else {
								hasGlobalProd = true;
							}

							if (hasGlobalProd && hasJobProd) {
								break;
							}
						}

						msg.append(Loc.translate("bsproducts.dialog.container.removeproducts.MESSAGE"));
						if (hasJobProd) {
							msgInfo = Loc.translate("bsproducts.dialog.container.removeproducts.INFO");
						}
						if (hasGlobalProd) {
							//append label
							if (msgInfo == null) {
								msgInfo = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");
							}
							//checkbox
							chkBox = new BG_TCheckBox(Loc.translate("bsproducts.dialog.container.removeproducts.checkbox.TITLE"));
							chkBoxPanel = new BG_TLineBox();
							((BG_TLineBox) chkBoxPanel).add(chkBox);
						}
					}
				}

				// The same confirmation dialog serves all four product cases; the optional content
				// is only added when a checkbox was built.
				dialog = new BG_TAlertDialog(getFrame());
				dialog.setTitle(Loc.translate("applications.title.CONFIRM"));
				dialog.setMessage(msg.toString());
				dialog.setInfo(msgInfo);
				if (chkBoxPanel != null) {
					dialog.setOptionalContent(chkBoxPanel);
				}

				dialog.getYesButton().setText(Loc.translate("applications.caption.REMOVE"));
				dialog.getYesButton().requestFocus();
				dialog.getYesButton().setVisible(true);
				dialog.getCancelButton().setVisible(true);
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

				// Any answer other than YES aborts, with nothing removed.
				if (!dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
					return;
				}

				// Forced removal needs a checkbox, meaning at least one global product, that was
				// ticked before the dialog closed.
				final boolean isForcedRemove = chkBox != null && chkBox.isSelected();

				// Product deletion runs off the calling thread and captures manager, jobId and
				// isForcedRemove as final values.
				iDeleteThread = new Thread(new Runnable() {

					/**
					 * {@inheritDoc}
					 */
					public void run() {
						// The selection is processed with this Observer and then cleared, so
						// iSelection must be filled before the loop below reads it.
						getSelectionSource().processSelection(Remove.this);
						getSelectionSource().clearSelection();

						// Delete by group of products
						int size = getBunchLimit();
						// Collects what removeProducts returns for each bunch; these products are
						// reported as not deleted.
						Vector results = new Vector();

						// Sends ids in slices of getBunchLimit(), e.g. 25 ids with a limit of 10
						// give [0,10), [10,20), [20,25).
						for (int i = 0; i < iSelection.size(); i += size) {
							// Copies the slice into a new Vector, so the request does not hold a
							// view of iSelection.
							Vector selection = new Vector(iSelection.subList(i, Math.min(i + size, iSelection.size())));

							try {
								// Delete products from a group of products
								results.addAll(manager.removeProducts(selection, jobId, isForcedRemove));
							} catch (final ProductException exception) {
								// A failed bunch is handled and the loop moves on to the next one;
								// its products add nothing to results.
								handleProductsExceptions(exception);
							}
						}

						// Check if all products are really deleted
						if (!results.isEmpty()) {
							// If there are existing products
							BG_TAlertDialog resultsDialog = null;
							StringBuilder resultsMsg = new StringBuilder();
							String resultTitle = null;

							if (jobId != null) {
								// Display 'Job' message
								resultTitle = Loc.translate("bsproducts.dialog.job.couldnotremoveproduct.MESSAGE");
								resultsMsg.append(Loc.translate("bsproducts.dialog.job.couldnotremoveproduct.INFO"));
							} else {
								// Display 'Container' message
								resultTitle = Loc.translate("bsproducts.dialog.container.couldnotremoveproduct.MESSAGE");
								resultsMsg.append(Loc.translate("bsproducts.dialog.container.couldnotremoveproduct.INFO"));
							}

							// Append failed deletion products
							for (Iterator iterator = results.iterator(); iterator.hasNext();) {
								Product product = (Product) iterator.next();
								resultsMsg.append("\n");
								resultsMsg.append("    ");
								resultsMsg.append(product.getName());
							}

							resultsDialog = new BG_TAlertDialog(getFrame());
							resultsDialog.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
							resultsDialog.setMessage(resultTitle);
							resultsDialog.setInfo(resultsMsg.toString());
							resultsDialog.getYesButton().setVisible(true);
							resultsDialog.pack();
							resultsDialog.setLocationRelativeTo(null);
							resultsDialog.setVisible(true);
						}

						// Cleared after the results dialog so the next run starts with an empty
						// list.
						iSelection.clear();

						// The repaint is posted to the Swing event thread, because this code runs
						// on the deletion thread.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								getManager().getParentPanel().repaint();
								return;
							}
						});
					}
				});
				iDeleteThread.start();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			ProductLog.error(e);
		}
	}

	/**
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(final Observable pO, final Object pArg) {
		if (!(pArg instanceof IProduct)) {
			ProductLog.error(new RuntimeException("Selection is not over Products!!!!"));
		}

		// Each call appends one id, so a product reported twice is sent twice.
		iSelection.add(((IProduct) pArg).getId());
	}
}
