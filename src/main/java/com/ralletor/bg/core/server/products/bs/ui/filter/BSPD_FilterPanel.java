/*
 * Builds a one-row filter bar from a right-aligned title, a saved-filter combo and a quick-search
 * text field, and reports the combined filter Hashtable to registered ProductFilterListener
 * objects. Combo selections are forwarded at once through FISListener. Typing goes through
 * TextFilterChangeHandler to KeyHandler, which waits for a pause and then calls updateModel on the
 * Swing event thread. updateModel adds the search text under FILTER_QUICK_SEARCH and uses
 * iPreviousText to skip repeated text. BGFree detaches the listeners this panel added and drops
 * its references to them.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_IListener;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_TComboPanel;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_TEvent;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

public class BSPD_FilterPanel extends JPanel implements BG_IFreeable
{
    /**
     * Key under which updateModel stores non-empty quick-search text in the Hashtable sent to
     * listeners.
     */
    public static final String FILTER_QUICK_SEARCH = "QuickSearch";
    private JLabel iTitleLabel;
    private BG_TSearchField iTextField;
    /**
     * Last text passed to updateModel; it starts empty, so a field that stays empty never fires on
     * its own.
     */
    private String iPreviousText = "";
    private FIS_TComboPanel iFilterCombo;
    private EventListenerList iEventListeners;

    private FISListener iFISListener = new FISListener();
    private FilterActionListener iFilterActionListener = new FilterActionListener();
    private TextFilterChangeHandler iTextFilterChangedHandler = new TextFilterChangeHandler();
    /**
     * Built on the first getToolbarItems call and reused after that.
     */
    private Object[] iToolbarItems;

    public BSPD_FilterPanel(FE_TModel aModel)
    {
        this(aModel, null);
    }

    public BSPD_FilterPanel(FE_TModel aModel, String aTitle)
    {
        // Created before initialize and initValues run, because fireFilterSelected reads it
        // without a null check.
        iEventListeners = new EventListenerList();
        initialize(aModel);
        initValues(aTitle);
    }

    private void initialize(FE_TModel aModel)
    {
        setLayout(new GridBagLayout());

        iTitleLabel = new JLabel();
        iTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 4, 0, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(iTitleLabel, gbc);

        iFilterCombo = new FIS_TComboPanel(aModel);
        iFilterCombo.addFilterSelectionListener(iFISListener);
        iFilterCombo.addActionListener(iFilterActionListener);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.gridy = 0;
        // Extra width is split in proportion to weightx, .1 here against 1.0 for the text field,
        // so of 110 spare pixels about 10 go to the combo and 100 to the field.
        gbc.weightx = .1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(iFilterCombo, gbc);

        iTextField = new BG_TSearchField();
        iTextField.getDocument().addDocumentListener(iTextFilterChangedHandler);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 4, 0, 0);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(iTextField, gbc);
    }

    public void BGFree()
    {
        // The remove calls must come before the handler fields are nulled, because they need the
        // same instances that were added.
        iFilterCombo.removeFilterSelectionListener(iFISListener);
        iFilterCombo.removeActionListener(iFilterActionListener);
        iFilterCombo.BGFree();
        iTextField.getDocument().removeDocumentListener(iTextFilterChangedHandler);
        iTextField = null;
        iFISListener = null;
        iFilterActionListener = null;
        iTextFilterChangedHandler = null;
    }
    
    public void setEnabled(boolean aEnabled)
    {
        super.setEnabled(aEnabled);
        iTitleLabel.setEnabled(aEnabled);
        iTextField.setEnabled(aEnabled);
        iFilterCombo.setEnabled(aEnabled);
    }
    public void requestFocus()
    {
        iTextField.requestFocus();
    }

    public void refresh()
    {
        // The text is read before the combo refresh and written back afterwards; updateModel then
        // fires only if this text differs from the last text it handled.
        String lTmp = iTextField.getText();
        iFilterCombo.Refresh();

        if(lTmp != null && !lTmp.equals(""))
        {
            iTextField.setText(lTmp);
            updateModel(iTextField.getText());
        }
    }

    public void initValues(String aTitle)
    {
        iTitleLabel.setText(aTitle);
        iFilterCombo.Init();
    }

    public Hashtable getSelectedFilters()
    {
        return iFilterCombo.GetSelectedFilters();
    }

    public String getSelectedFilter()
    {
        return iFilterCombo.GetSelectedItem();
    }

    public String getQuickFilter()
    {
        return iTextField.getText();
    }

    public void setSelectedFilter(String aName)
    {
        iFilterCombo.SelectItem(aName);
    }

    public Object[] getToolbarItems()
    {
        if(iToolbarItems == null)
        {
            // The combo's own toolbar items come first, followed by the search field.
            java.util.ArrayList l = new java.util.ArrayList();
            Object[] lObjects = iFilterCombo.getToolbarItems();
            java.util.Collections.addAll(l, lObjects);
            l.add(iTextField);
            iToolbarItems = new Object[l.size()];
            l.toArray(iToolbarItems);
        }
        return iToolbarItems;
    }

    public void addSelectionListener(ProductFilterListener aListener)
    {
        iEventListeners.add(ProductFilterListener.class, aListener);
    }

    public void removeSelectionListener(ProductFilterListener aListener)
    {
        if(iEventListeners != null)
        {
            iEventListeners.remove(ProductFilterListener.class, aListener);
        }
    }

    protected void fireFilterSelected(Hashtable aFilters)
    {
        Object[] lListeners = iEventListeners.getListenerList();

        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the last pair and notifies the most recently added listener first.
        for(int i = lListeners.length - 2; i >= 0; i -= 2)
        {
            if(lListeners[i] == ProductFilterListener.class)
            {
                ((ProductFilterListener) lListeners[i + 1]).filterSelected(aFilters);
            }
        }
    }

	private void updateModel(String aText)
	{
		// Repeated text, such as a pause that ends on the same content, is dropped here without
		// firing.
		if(iPreviousText.equals(aText))
		{
			return;
		}

		iPreviousText = aText;

		Hashtable lSelectedFilter = getSelectedFilters();
		// When getSelectedFilters gives null, an empty table is used so the quick-search entry
		// still has a place to go.
		if(lSelectedFilter == null)
		{
			lSelectedFilter = new Hashtable();
		}

		// Null or empty text adds no entry, so clearing the field sends only the combo filters.
		if(aText != null && !aText.equals(""))
		{
			lSelectedFilter.put(FILTER_QUICK_SEARCH, aText);
		}

		fireFilterSelected(lSelectedFilter);
	}

    private class FilterActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// iPreviousText is reset before the field is cleared, so the later debounced
			// updateModel for the empty field matches it and fires nothing extra.
			iPreviousText = "";
			iTextField.setText(null);
		}
	}

    private class FISListener implements FIS_IListener
    {
        public void filterSelected(FIS_TEvent aEvent)
        {
            // Sends only the combo's filters; the quick-search text is not added here.
            fireFilterSelected(getSelectedFilters());
        }
    }

    private class TextFilterChangeHandler implements DocumentListener
    {
        private KeyHandler iHandler;

        public TextFilterChangeHandler()
        {
            iHandler = new KeyHandler();
        }

        public void insertUpdate(DocumentEvent aE)
        {
            update();
        }

        public void removeUpdate(DocumentEvent aE)
        {
            update();
        }

        /**
         * Every kind of document change, including attribute changes, restarts the same debounce.
         */
        public void changedUpdate(DocumentEvent aE)
        {
            update();
        }

        private void update()
        {
        	iHandler.HandleKeys();
        }
    }

	// Debounces typing: the model is updated only after 500 ms without further changes
	private class KeyHandler implements Runnable
	{
		Thread iThread;

		KeyHandler()
		{
		}

		void HandleKeys()
		{
			// Interrupting a still-sleeping earlier thread makes it return without updating. With
			// edits at 0, 200 and 400 ms, only the last thread survives, and it updates at about
			// 900 ms.
			if((iThread != null) && iThread.isAlive())
			{
				iThread.interrupt();
			}

			iThread = new Thread(this);
			// A daemon thread, so a pending wait does not keep the JVM running.
			iThread.setDaemon(true);
			iThread.start();
		}

		public void run()
		{
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
				// A newer edit has replaced this one, so this thread ends without updating.
				return;
			}
			// Handed to the Swing event thread, so updateModel and the listeners' filterSelected
			// run there.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					updateModel(iTextField.getText());
				}
			});
		}

	}

}
