/*
 * Modal dialog that shows a device's name, an editable description, its table settings and
 * read-only table attributes fetched in the background. The constructor builds the layout, starts
 * PropertiesLoader and waits up to 100 ms for it. If the loader finishes in time the labels are
 * filled at once; otherwise its done method fills them later. setProperties accepts only the first
 * result, so both paths can call it. yes builds a new device from the settings panel, saves it
 * through the proxy and lets edit return it, while cancel makes edit return null.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class D_TKongsbergInfoDialog extends BG_TOptionDialog
{
	private DEV_TDevice mDevice;
	private DEV_TProxy mDeviceProxy;
	private JLabel mDeviceIcon;
	private BG_TTextArea mDescription;
	private D_TKongsbergTableSettingsPanel mKongsbergTableSettingsPanel;
	private Vector<PropertyController> mPropertyControllers;
	private Hashtable<String, Object> mProperties;
	private PropertiesLoader mPropertiesLoader;

	public static DEV_TDevice edit(Window owner, DEV_TDevice device, DEV_TProxy proxy)
	{
		D_TKongsbergInfoDialog dialog = new D_TKongsbergInfoDialog(owner, device, proxy);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so this call returns only after the dialog closes, and getDevice
		// then reports what yes or cancel left behind.
		dialog.setVisible(true);
		return dialog.getDevice();
	}

	private D_TKongsbergInfoDialog(Window owner, DEV_TDevice device, DEV_TProxy proxy)
	{
		super(owner);

		this.setModal(true);
		
		mDevice = device;
		mDeviceProxy = proxy;
		setTitle(Loc.translate("device.title.DEVICE_INFO", mDevice.getName()));

		String distUnit = (String) PL_TPreferenceModel.getInstance().GetPreference("DIST_UNIT");
		Number distPrec = (Number) PL_TPreferenceModel.getInstance().GetPreference("DIST_PREC");
		// Table lengths arrive in millimetres and are shown in the user's preferred unit, with at
		// most DIST_PREC fraction digits. A missing DIST_PREC preference makes intValue throw
		// here.
		UnitFormatter lengthFormatter = new UnitFormatter(Unit.getMillimeterUnit(), BG_TMeasureFormatAdapter.toUnit(distUnit), distPrec.intValue());

		JLabel deviceName = BG_TLabel.createValueLabel();
		deviceName.setText("");
		deviceName.setFont(deviceName.getFont().deriveFont(Font.BOLD));
		BG_TLineBox nameLine = new BG_TLineBox();
		nameLine.add(deviceName);
		nameLine.add(Box.createHorizontalGlue());

		mDescription = new BG_TTextArea(4, 25);
		mDescription.setLineWrap(true);
		mDescription.setWrapStyleWord(true);

		mPropertyControllers = new Vector<PropertyController>();

		BG_TParameterGroup preview = new BG_TParameterGroup(true);
		
		// The settings panel receives the Yes button and the shared preview group, so it can act
		// on that button and line up with the rows added below.
		mKongsbergTableSettingsPanel = new D_TKongsbergTableSettingsPanel(mDevice, mDeviceProxy, getYesButton(), preview);

		BG_TPageBox pb = new BG_TPageBox();
		pb.add(nameLine, "Horizontal");
		pb.add(new BG_TTextAreaScrollPane(mDescription), "Horizontal");
		final BG_TPageBox nameAndDescriptionWithIcon = pb;

		// The placeholder icon is 100 by 100, the same size setPreviewIcon scales to, so the
		// layout stays put when the preview arrives.
		mDeviceIcon = new JLabel(BG_TImageIcon.GetEmptyIcon(100, 100))
		{
			public int getBaseline(int width, int height)
			{
				// Reports the baseline of the name and description box, so a layout that aligns by
				// baseline lines the icon up with that box.
				return(nameAndDescriptionWithIcon.getBaseline(width, height));
			}
		};
		mDeviceIcon.setBorder(new EmptyBorder(0, 0, 0, 13));

		BG_TParameterContainer parameterContainer = new BG_TParameterContainer(preview, pb, mDeviceIcon, 1);
		
		BG_TPageBox settingsPage = new BG_TPageBox();
		settingsPage.add(parameterContainer);
		settingsPage.add(mKongsbergTableSettingsPanel);
		settingsPage.add(BG_TParameterSeparator.createGradientSeparator());
		addAttribute(settingsPage, preview, "Model", Loc.translate("devices.label.MODEL"), null);
		addAttribute(settingsPage, preview, "WorkAreaWidth", Loc.translate("devices.label.WORK_AREA_WIDTH"), lengthFormatter);
		addAttribute(settingsPage, preview, "WorkAreaLength", Loc.translate("devices.label.WORK_AREA_LENGTH"), lengthFormatter);
		addAttribute(settingsPage, preview, "ToolHead", Loc.translate("devices.label.TOOL_HEAD"), null);
		addAttribute(settingsPage, preview, "iPCVersion", Loc.translate("devices.label.IPC_VERSION"), null);

		BG_TScrollablePanel content = new BG_TScrollablePanel();
		// One scroll step equals the preferred height of the first row, the name, description and
		// icon block.
		content.setVerticalUnitIncrement(settingsPage.getComponent(0).getPreferredSize().height);
		content.setLayout(new BorderLayout());
		content.add(settingsPage, BorderLayout.CENTER);
		deviceName.setText(mDevice.getName());
		mDescription.setText(mDevice.getDescription());

		content.setOpaque(false);
		// The dialog's own content insets are read first and moved onto the scrolled content, then
		// zeroed below, so the scroll pane reaches the dialog edges and the padding scrolls with
		// the content.
		content.setBorder(new EmptyBorder(getContentInsets()));
		JScrollPane scrollPane = new BG_TBottomBorderScrollPane(content);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setContentInsets(new Insets(0, 0, 0, 0));
		setContent(scrollPane);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		getThrobber().setVisible(true);

		mPropertiesLoader = new PropertiesLoader();
		mPropertiesLoader.execute();
		try
		{
			Hashtable<String, Object> properties;
			// A fast reply fills the labels before the dialog is shown. On timeout the exception
			// is swallowed and the loader's done method applies the result instead.
			properties = mPropertiesLoader.get(100, TimeUnit.MILLISECONDS);
			setProperties(properties);
		}
		catch (InterruptedException|TimeoutException e)
		{
			// The loader sets the properties itself when it finishes.
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Dimension getPreferredSize()
	{
		Dimension prefSize = super.getPreferredSize();
		// Widens the computed size by a fixed 30 pixels, for example 400 becomes 430.
		prefSize.width = prefSize.width + 30;
		return prefSize;
	}

	public void yes()
	{
		mDevice = mKongsbergTableSettingsPanel.createDevice();
		String description = mDescription.getText();
		mDevice.setDescription(description);
		try
		{
			// Cancelling first makes the loader's done method return early, so a late result does
			// not touch a dialog that is closing.
			mPropertiesLoader.cancel(true);
			mDeviceProxy.updateDevice(mDevice);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.exerr(
					this,
					Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"),
					e.getLocalizedMessage(),
					e
			);
            // Leaves the dialog open after a failed save, so super.yes is skipped and the user can
            // retry or cancel.
            return;
		}

		super.yes();
	}

	public void cancel()
	{
		// A null device tells edit that nothing was saved.
		mDevice = null;
		super.cancel();
	}
	
	public void dispose()
	{
		try
		{
			// Any exception from cancelling is only printed, so super.dispose still runs.
			mPropertiesLoader.cancel(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.dispose();
	}
	
	private DEV_TDevice getDevice()
	{
		return mDevice;
	}
	
	private void addAttribute(Container container, BG_TParameterGroup preview, String attribute, String title, BG_IFormatter<Object> formatter)
	{
		JLabel titleLabel = new JLabel(title);
		JLabel valueLabel = BG_TLabel.createValueLabel();
		// Shows "--" until the background properties arrive; the controller later looks up the
		// attribute key in that map.
		valueLabel.setText("--");
		valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD));
		container.add(new BG_TParameterContainer(preview, valueLabel, titleLabel));
		mPropertyControllers.add(new PropertyController(attribute, valueLabel, formatter));
	}

	private void setProperties(Hashtable<String, Object> newProperties)
	{
		// The constructor's timed wait and the loader's done method can both deliver the same
		// result, and this guard keeps the first one.
		if (mProperties != null)
		{
			// Properties are only set once.
			return;
		}
		else
		{
			mProperties = newProperties;
		}
		
		// Update property labels.
		for (PropertyController controller : mPropertyControllers)
		{
			controller.update(newProperties);
		}

		// Hide busy icon.
		getThrobber().setVisible(false);
	}

	private void setPreviewIcon(Icon previewIcon)
	{
        Image image = ((ImageIcon)previewIcon).getImage();
        // Scales to exactly 100 by 100 to match the placeholder, stretching images that are not
        // square; the cast assumes the ImageIcon that the loader stores.
        Image scaledImage = image.getScaledInstance(100, 100, Image.SCALE_AREA_AVERAGING);
        ImageIcon scaledIcon = new ImageIcon(scaledImage);
        mDeviceIcon.setIcon(scaledIcon);
	}

	private class PropertiesLoader extends SwingWorker<Hashtable<String, Object>, Hashtable<String, Object>>
	{
		protected Hashtable<String, Object> doInBackground() throws Exception
		{
			Map<String, Object> properties;
			Hashtable<String, Object> result = new Hashtable<String, Object>();

			// Cancellation is checked only once, before the requests; a cancel during the blocking
			// calls is seen by done, not here.
			if (!isCancelled())
				try
				{
					String id2 = mDevice.getId2();
					properties = mDeviceProxy.getTablePropertiesAsync(id2).get();
					// If the properties request fails, the empty result from above is returned, so
					// every label ends up showing "--".
					result = new Hashtable<String, Object>(properties);
					try
					{
						BG_TDataBlock data = mDeviceProxy.getTablePreviewAsync(id2).get();
						byte[] previewData = data.GetData();
						Image image = Toolkit.getDefaultToolkit().createImage(previewData);
						// Stored under an extra key in the same map; no attribute row uses that
						// key, so it does not show as a label.
						result.put("PreviewIcon", new ImageIcon(image));
					}
					catch (Exception e)
					{
						// Just leave the preview blank when something goes
						// wrong here.
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			return result;
		}

		protected void done()
		{
			if (isCancelled())
				// The device info dialog might be closed at this point, make sure we
				// don't interfere.
				return;

			try
			{
				// Errors from get or from updating the labels are only printed, so the labels keep
				// "--" and the busy icon stays visible.
				Hashtable<String, Object> result = get();
				setProperties(result);
				Icon previewIcon = (Icon)result.get("PreviewIcon");
				if (previewIcon != null)
				{
					setPreviewIcon(previewIcon);
				}
			}
			catch (Exception e)
			{
				// No error message is shown here.
				e.printStackTrace();
			}
		}
	}

	private static class PropertyController
	{
		private String mAttribute;
		private JLabel mValueComponent;
		private BG_IFormatter<Object> mFormatter;
		
		public PropertyController(String attribute, JLabel valueComponent, BG_IFormatter<Object> formatter)
		{
			mAttribute = attribute;
			mValueComponent = valueComponent;
			mFormatter = formatter;
		}	
		
		public void update(Hashtable<String, Object> properties)
		{
			// Without a formatter, both null and BG_TAnyNull show as "--"; a formatter handles
			// null and BG_TAnyNull itself.
			Object value = properties.get(mAttribute);
			String text;
			if (mFormatter != null)
			{
				// A missing attribute passes null to the formatter; UnitFormatter turns that into
				// "--" as well.
				text = mFormatter.getString(value);
			}
			else
			{
				if (value == null || value instanceof BG_TAnyNull)
				{
					text = "--";
				}
				else
				{
					text = value.toString();
				}
			}
			mValueComponent.setText(text);
		}
	}

	private class UnitFormatter implements BG_IFormatter<Object>
	{
		private Unit mInternalUnit;
		private BG_TMeasureFormat mFormat;

		public UnitFormatter(Unit internalUnit, Unit dialogUnit, int precision)
		{
			mInternalUnit = internalUnit;
			mFormat = BG_TMeasureFormat.getInstance(dialogUnit);
			mFormat.getNumberFormat().setMaximumFractionDigits(precision);
		}

		public String getString(Object object)
		{
			if (object == null || object instanceof BG_TAnyNull)
			{
				return "--";
			}
			else
			{
				// Parses the value's text, so an Integer 2500 becomes 2500.0 millimetres before it
				// is converted to the display unit. Text that is not a number throws
				// NumberFormatException to the caller.
				Double value = Double.valueOf(object.toString());
				Measure measure = new Measure(value, mInternalUnit);
				return mFormat.format(measure);
			}
		}
	}
}
