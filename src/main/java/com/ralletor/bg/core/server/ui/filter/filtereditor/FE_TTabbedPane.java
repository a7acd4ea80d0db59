package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Tab pane of the filter editor with one filter panel per tab, built from the model's tab
 * definitions. It can snapshot the filters for Cancel, and F5 refreshes the selection data.
 */
public class FE_TTabbedPane extends JTabbedPane implements BG_IFreeable {
	// Diese Hastable enthät für jede moegliche Filter-Tab einen Filter
	// Panel, der dann im entsprechenden Tab angezeigt wird
	public Hashtable iTabs = new Hashtable();

	// Das Model enthält die Daten für die Filter und Tabstruktur, so wie
	// sie von der Applikation definiert wurden
	public FE_TModel iModel;

	/**
	 * Snapshot written back by Cancel. It is null until Init runs, and null again if copying
	 * failed; Cancel then hands that null to SetFilters.
	 */
	private Hashtable iDataCopyForCancel;

    public FE_TTabbedPane(FE_TModel aModel) {
    	iDataCopyForCancel = null;
		iModel = aModel;
		BuildTabs();
		
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets F5 fire while focus is inside any tab's panel,
		// not only on the pane itself.
		registerKeyboardAction(new Refresher(), stroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		addFocusListener(new FL());
    }
    
	/**
	 * Diese Methode baut die Tabs auf und fuegt
	 * diese der TabbedPane bei. Sie erzeugt die
	 * Panels mit einem Filter-Model und gibt
	 * diese dann der AddTab-Methode.
	 */
	private void BuildTabs() {
		// A tab whose panel class cannot be loaded or constructed is reported and skipped; the
		// loop goes on with the next entry.
		for (int i = 0; i < iModel.getNumberOfTabs(); i++) {
			String filterClassName = iModel.getFilterClass(i); 
			String title = iModel.getFilterName(i);
			String localizationUnitName = iModel.getFilterLocalization(i);
			FE_TFilterModel filterMdl = iModel.getFilterModel(i);
			String localizationItemName = iModel.getItemLocalization(i);

			Object object = null;
			try {

				Object[] parameters = null;
				Class[] signature = null;
				// The unit name falls back to "filter". The panel class needs a public
				// (FE_TFilterModel, String, String) constructor when an item localization is set,
				// otherwise (FE_TFilterModel, String).
				if (localizationUnitName == null) {
					localizationUnitName = "filter";
				}
				if (localizationItemName != null) {
					signature = new Class[] { FE_TFilterModel.class, String.class, String.class };
					parameters = new Object[] { filterMdl, localizationItemName, localizationUnitName };
				} else {
					signature = new Class[] { FE_TFilterModel.class, String.class };
					parameters = new Object[] { filterMdl, localizationUnitName };
				}
				System.out.println("Construct " + filterClassName + " with params " + filterMdl.getClass() + " - "
						+ (localizationItemName == null ? "" : localizationItemName + " - ") + localizationUnitName);
				
				// Panel classes are loaded through the filter model's class loader so classes
				// visible only to that loader are found. Without a loader, Class.forName is used.
				ClassLoader cl = filterMdl != null ? filterMdl.getClass().getClassLoader() : null;
				Class filterClass;
				if (cl != null) {
					filterClass = cl.loadClass(filterClassName);
				} else {
					filterClass = Class.forName(filterClassName);
				}
				Constructor constructor = filterClass.getConstructor(signature);
				object = constructor.newInstance(parameters);
				AddTab(filterMdl, (FE_IFilterPanel) object, title);

			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(this, e.getMessage());
			}
		}
	}

	/**
	 * Initialisiert die Filter-TabbedPane. Es wird eine Kopie der zu 
	 * editierenden Filterinhalte gemacht, so dass auf jeden Fall wieder
	 * auf die Originalwerte zurueckgegriffen werden kann.
	 *
	 */
	void Init() {
		try {
			// Es wird eine Kopie der zu editierenden Filterobjekte gemacht.
			iDataCopyForCancel = (Hashtable)UTL_TObjectCopier.Copy(iModel.GetFilters());
		} catch (Exception e) {
			e.printStackTrace();
			iDataCopyForCancel = null;
		}

		// Alle View / UI Elemente mit den Model-Inhalten aktualisieren
		Enumeration enumeration = iTabs.elements();
		while (enumeration.hasMoreElements()) {
			FE_IFilterPanel filterPanel = (FE_IFilterPanel)enumeration.nextElement();
			filterPanel.Refresh();
		}
	}
	
	
	/**
	 * Setzt alle Filterobjekte wieder auf den Stand
	 * zum Zeitpunkt des Aufrufes von Init zurueck.
	 *
	 */
	void Cancel() {
		// Auf jeden Fall werden immer die Originalwerte geschrieben
		try{
			iModel.SetFilters(iDataCopyForCancel);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * AddTab wird aus BuildTabs
	 * aufgerufen, d.h. alle Tabs werden dabei zu der
	 * TabbedPane hinzugefuegt.
	 */
	private void AddTab(FE_TFilterModel aModel, FE_IFilterPanel filterPanel, String title) {
		// A tab whose model fails the license check is neither shown nor put in iTabs.
		if (!aModel.CheckLicense())
			return;

		// Panels are keyed by GetName(). A second panel with the same name replaces the first in
		// iTabs, while both stay in the pane.
		iTabs.put(filterPanel.GetName(), filterPanel);
		
		addTab(title, filterPanel);
		// Broadcast title
		filterPanel.SetTitle(title);
	}

	public FE_IFilterPanel GetTab(String filterPanelName) {
		return (FE_IFilterPanel)iTabs.get(filterPanelName);
	}

	public void RemoveFilter(String filterPanelName) {
		FE_IFilterPanel filterPanel = (FE_IFilterPanel)iTabs.get(filterPanelName);
		iTabs.remove(filterPanelName);
		remove(filterPanel);

		iModel.RemoveFilterModel(filterPanelName);
	}


	public void SetEditable(boolean aBool) {
		Enumeration e = iTabs.elements();
		while (e.hasMoreElements()) {
			FE_IFilterPanel filterPanel = (FE_IFilterPanel)e.nextElement();
			filterPanel.SetEditable(aBool);
		}
	}
	
	/**
	 * Stops at the first failing panel: that tab is selected and focused, the exception is
	 * rethrown, and panels not yet visited stay unsaved. The order is Hashtable order, not tab
	 * order.
	 */
	public void SaveFilters() throws FE_ECouldNotSave {
		Enumeration e = iTabs.elements();
		while (e.hasMoreElements()) {
			FE_IFilterPanel filterPanel = (FE_IFilterPanel)e.nextElement();
			try {
				filterPanel.Save();
			} catch (FE_ECouldNotSave ex) {
				setSelectedComponent(filterPanel);
				filterPanel.grabFocus();
				throw ex;
			}
		}
	}

	class Refresher implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			BGUtilities.setGlobalBusyOn(FE_TTabbedPane.this);
			try {
				iModel.RefreshSelectionData(null);
			} catch (Exception ex) {
				ex.printStackTrace();
				Msg.error(FE_TTabbedPane.this, Loc.translate("filter.error.couldnotrefreshdata", ex.getMessage()));
			}
			BGUtilities.setGlobalBusyOff(FE_TTabbedPane.this);
		}
	}
	
	/**
	 * Afterwards iTabs and iModel are null, so other methods of this pane must not be called.
	 */
	@Override
	public void BGFree() {
		super.removeAll();
		if (iTabs != null) {
			iTabs.clear();
			iTabs = null;
		}
		iModel = null;
		if (iDataCopyForCancel != null) {
			iDataCopyForCancel.clear();
			iDataCopyForCancel = null;
		}
	}
	
	
	class FL implements FocusListener {
		
		public void focusGained(FocusEvent e) {
			// Focus on the pane is passed on to the selected panel. The cast requires every tab
			// component to be an FE_IFilterPanel.
			FE_IFilterPanel panel = (FE_IFilterPanel)getSelectedComponent();
			if (panel != null) {
				panel.grabFocus();
			}
		}
	
		public void focusLost(FocusEvent e) {}
		
	}
}
