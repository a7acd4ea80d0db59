package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.productsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Product CFSEditor Setup Component Plugin to manage
 * product custom fields.
 */
public class ProductSetupCFSEdit extends CFS_TDefaultDummyPlugIn
{
	/**
	 * Each key is the prefix of the stored setting names and of the localization keys, and it is
	 * also the lock for its cache. Field i (0-based) is stored as key + (i+1), so for example
	 * "PrC1" to "PrC3".
	 */
	private static final String	PRODUCT_CATEGORY_KEY			= "PrC";
	private static final String	PRODUCTPART_CATEGORY_KEY		= "PaC";

	private static final int		PRODUCT_CATEGORY_COUNT			= 3;
	private static final int		PRODUCTPART_CATEGORY_COUNT		= 3;
	
	public static final String	STORE_KEY						= "ProductSetup";
	public static final String LOC_CATEGORY					= "BSProducts.CFSEdit.Setup.CustField.";
	public static final String	LOC_PRODUCT_CATEGORY			= LOC_CATEGORY + PRODUCT_CATEGORY_KEY;
	public static final String	LOC_PRODUCTPART_CATEGORY		= LOC_CATEGORY + PRODUCTPART_CATEGORY_KEY;
	private JPanel					iCfsPanel;
	private CustomFieldsPanel		iPanelProduct;
	private CustomFieldsPanel		iPanelProductPart;
	/**
	 * Static name caches, filled lazily by the getters. Null means the names are read again on the
	 * next call. Each cache is read and written only while holding its category key.
	 */
	private static String []	sProductCustNames;
	private static String []	sProductPartCustNames;


	static
	{
		Loc.addDatabase("products_cfsedt");
	}


	/**
	 * This is a static method intended to be used to get the custom field
	 * names from anywhere in the client.
	 * It retrieves the custom field names from the database
	 * and always returns an array of PRODUCT_CATEGORY_COUNT names.
	 * Missing names are filled with default names.
	 */
	public static String [] getProductCustFields()
	{
		// Locks on a string literal, so any other code that synchronizes on the same interned
		// literal shares this lock.
		synchronized (PRODUCT_CATEGORY_KEY)
		{
			if (sProductCustNames == null)
			{
				sProductCustNames = new String[PRODUCT_CATEGORY_COUNT];
				
				ELM_TProxy proxy = Finder.getJobServer();
				
				for (int i = 0; i < sProductCustNames.length; ++i)
				{
					sProductCustNames[i] = null;
					
					try
					{
						// For i = 0 this reads setting "PrC1" under store key "ProductSetup".
						byte[] data = proxy.RetrieveMiscSetting(STORE_KEY, PRODUCT_CATEGORY_KEY + (i+1));
						if (data != null)
						{
							sProductCustNames[i] = (String) proxy.Bytes2Object(data);
						}
					}
					catch (Exception e)
					{
						// A failure for one field leaves that entry null, so the default name
						// below is used and the other fields are still read.
						e.printStackTrace();
					}
					
					// A missing, null or blank stored name falls back to the localized default,
					// for example LOC_PRODUCT_CATEGORY + "1".
					if (sProductCustNames[i] == null || sProductCustNames[i].trim().length() == 0)
					{
						sProductCustNames[i] = Loc.translate(LOC_PRODUCT_CATEGORY + (i+1));
					}
				}
			}
			// Returns a copy so callers cannot alter the shared cache.
			return sProductCustNames.clone();
		}
	}


	/**
	 * This is a static method intended to be used to get the custom field
	 * names from anywhere in the client.
	 * It retrieves the custom field names from the database
	 * and always returns an array of PRODUCTPART_CATEGORY_COUNT names.
	 * Missing names are filled with default names.
	 */
	public static String [] getProductPartCustFields()
	{
		synchronized (PRODUCTPART_CATEGORY_KEY)
		{
			if (sProductPartCustNames == null)
			{
				sProductPartCustNames = new String[PRODUCTPART_CATEGORY_COUNT];
				
				ELM_TProxy proxy = Finder.getJobServer();

				for (int i = 0; i < sProductPartCustNames.length; ++i)
				{
					sProductPartCustNames[i] = null;
					try
					{
						// For i = 0 this reads setting "PaC1".
						byte[] data = proxy.RetrieveMiscSetting(STORE_KEY, PRODUCTPART_CATEGORY_KEY + (i+1));
						if (data != null)
						{
							sProductPartCustNames[i] = (String) proxy.Bytes2Object(data);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					if (sProductPartCustNames[i] == null || sProductPartCustNames[i].trim().length() == 0)
					{
						sProductPartCustNames[i] = Loc.translate(LOC_PRODUCTPART_CATEGORY + (i+1));
					}
				}
			}
			// Returns a copy so callers cannot alter the shared cache.
			return sProductPartCustNames.clone();
		}
	}


	/**
	 * The Constructor.
	 */
	public ProductSetupCFSEdit()
	{
		super(Loc.translate("BSProducts.CFSEdit.Setup"),
				new BG_TImageIcon("Config_Products"));
	}


	public String GetLicense()
	{
		return "bsproducts";
	}


	public JPanel GetConfigPanel()
	{
		// The panel is built once and reused. The custom field panels exist only after this has
		// run.
		if (iCfsPanel == null)
			iCfsPanel = createCfsPanel();
		return iCfsPanel;
	}


	/**
	 * The panels must already exist, because every field is stored as typed, including empty ones.
	 * An empty name reads back as the localized default.
	 */
	public String Consolidate() throws Exception
	{
		ELM_TProxy proxy = Finder.getJobServer();
		
		// store the user changed names
		for (int i = 0; i < PRODUCT_CATEGORY_COUNT; ++i)
		{
			proxy.StoreMiscSetting(STORE_KEY,
					PRODUCT_CATEGORY_KEY + (i + 1), proxy.Object2Bytes(iPanelProduct.getCustField(i)));
		}
		for (int i = 0; i < PRODUCTPART_CATEGORY_COUNT; ++i)
		{
			proxy.StoreMiscSetting(STORE_KEY,
					PRODUCTPART_CATEGORY_KEY + (i + 1), proxy.Object2Bytes(iPanelProductPart.getCustField(i)));
		}
		
		// clear the cached names
		synchronized (PRODUCT_CATEGORY_KEY)
		{
			sProductCustNames = null;
		}
		synchronized (PRODUCTPART_CATEGORY_KEY)
		{
			sProductPartCustNames = null;
		}
		
		return null;
	}


	/**
	 * Shows the raw stored names, not the defaults, so a field left empty means the default is
	 * used. The first failure skips all the remaining fields.
	 */
	public void RecallConfigPanel(JPanel aConfigPanel)
	{
		try
		{
			ELM_TProxy proxy = Finder.getJobServer();
			
			for (int i = 0; i < PRODUCT_CATEGORY_COUNT; ++i)
			{
				byte[] data = proxy.RetrieveMiscSetting(STORE_KEY,
						PRODUCT_CATEGORY_KEY + (i + 1));
				String name = data == null ? null
						: (String) proxy.Bytes2Object(data);

				iPanelProduct.setCustField(i, name);
			}
			for (int i = 0; i < PRODUCTPART_CATEGORY_COUNT; ++i)
			{
				byte[] data = proxy.RetrieveMiscSetting(STORE_KEY,
						PRODUCTPART_CATEGORY_KEY + (i + 1));
				String name = data == null ? null
						: (String) proxy.Bytes2Object(data);

				iPanelProductPart.setCustField(i, name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(aConfigPanel, Loc.translate("spl.err.recall"), e);
		}
	}


	/**
	 * create the super panel
	 * 
	 * @return The new super panel
	 */
	private JPanel createCfsPanel()
	{
		iPanelProduct = new CustomFieldsPanel(PRODUCT_CATEGORY_KEY,
				PRODUCT_CATEGORY_COUNT);
		iPanelProductPart = new CustomFieldsPanel(PRODUCTPART_CATEGORY_KEY,
				PRODUCTPART_CATEGORY_COUNT);

		BG_TPageBox panel = new BG_TPageBox();
		panel.add(iPanelProduct, "Horizontal");
		panel.add(Box.createVerticalStrut(23));
		panel.add(iPanelProductPart, "Horizontal");

		return panel;
	}


	/**
	 * A little Panel to manage the custom field names.
	 */
	private class CustomFieldsPanel extends BG_TPageBox
	{
		private BG_TTextField[]		iTextFields;
		private String					iKey;


		/**
		 * The Constructor.
		 * 
		 * @param aKey
		 *            The category key
		 * @param aLimit
		 *            The number of fields
		 */
		public CustomFieldsPanel(String aKey, int aLimit)
		{
			setOpaque(false);
			iKey = aKey;
			iTextFields = new BG_TTextField[aLimit];
			
			initialize();
		}


		/**
		 * Do window initialization stuff.
		 */
		private void initialize()
		{
			setBorder(BG_TBorderFactory.createDefaultTitledBorder(Loc
					.translate(LOC_CATEGORY + iKey)));

			BG_TTextArea hint = new BG_TTextArea();
			
			hint.setOpaque(false);
			// The hint text receives the number of fields as an argument.
			hint.setText(Loc.translate(LOC_CATEGORY + iKey + ".Hint", iTextFields.length));
			hint.setEditable(false);
			hint.setBorder(null);
			hint.setWrapStyleWord(true);
			hint.setLineWrap(true);

			for (int i = 0; i < iTextFields.length; ++i)
			{
				iTextFields[i] = new BG_TTextField();
			}

			String colon = Loc.translate("applications.colon");

			BG_TParameterGroup parGroup = new BG_TParameterGroup(true);

			add(hint, "Horizontal");
			add(Box.createVerticalStrut(5));

			for (int i = 0; i < iTextFields.length; ++i)
			{
				// The label key is the category key plus the 1-based index, for example
				// LOC_CATEGORY + "PrC1".
				JLabel label = new JLabel(Loc.translate(LOC_CATEGORY + iKey + (i + 1))
						+ colon);
				BG_TTextField field = iTextFields[i];

				add(new BG_TParameterContainer(parGroup, field, label,
						1));
			}
		}


		/**
		 * Sets the text of a custom field.
		 * 
		 * @param aIndex The field index
		 * @param aValue The new text
		 */
		public void setCustField(int aIndex, String aValue)
		{
			// aIndex must lie between 0 and aLimit - 1.
			iTextFields[aIndex].setText(aValue);
		}


		/**
		 * Gets the text of a custom field.
		 * 
		 * @param aIndex The field index
		 * @return The field text
		 */
		public String getCustField(int aIndex)
		{
			return iTextFields[aIndex].getText();
		}
	}
}
