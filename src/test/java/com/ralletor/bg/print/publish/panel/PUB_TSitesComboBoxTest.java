package com.ralletor.bg.print.publish.panel;

import static org.junit.Assert.assertEquals;

import javax.swing.ComboBoxModel;

import org.junit.After;
import org.junit.Test;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

public class PUB_TSitesComboBoxTest {

	@After
	public void clearSites() {
		PUB_TSitesComboBox.sInstances = null;
	}

	@Test
	public void aSiteWithoutClassDoesNotHideTheSitesOfTheFilteredClass() {
		// the sites tree as the config server keeps it under sSiteInstKey
		BG_TTree wc = new BG_TTree();
		wc.Add(PUB_TSitesComboBox.sClass, new BG_TTree(PUB_TSitesComboBox.sWebCenterClass));
		BG_TTree rti = new BG_TTree();
		rti.Add(PUB_TSitesComboBox.sClass, new BG_TTree(PUB_TSitesComboBox.sRealTimeImageClass));
		BG_TTree sites = new BG_TTree();
		sites.Add("Alpha", wc);
		sites.Add("Beta", new BG_TTree()); // configured without a class
		sites.Add("Gamma", rti);
		PUB_TSitesComboBox.sInstances = sites;

		ComboBoxModel webCenter = new PUB_TSitesComboBox(null, PUB_TSitesComboBox.sWebCenterClass).getModel();
		assertEquals(1, webCenter.getSize());
		assertEquals("Alpha", webCenter.getElementAt(0));

		ComboBoxModel all = new PUB_TSitesComboBox(null).getModel();
		assertEquals(3, all.getSize());
	}
}
