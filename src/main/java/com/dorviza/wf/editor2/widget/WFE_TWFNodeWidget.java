/*
 * Builds the widget for one workflow node and keeps it in step with that node. The widget is a
 * vertical column: a row of input pins, image and output pins, then the name label, then an info
 * line. setModel attaches it as a property listener and fills everything in. Later events redraw
 * the part they name. Channel events go back through the scene's updateNodePins, which in turn
 * uses updatePins to rebuild the pin widgets and attach the scene's pin actions. dispose detaches
 * the listener.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.WFE_TScene;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TChannel;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.Widget;

/**
 * Widget of a node: its image between a column of input pins and a column of output pins, its
 * name below, and an info line below the name. It follows the node's property changes (name,
 * image, channels, location) and shows selection with a border.
 */
public class WFE_TWFNodeWidget extends Widget implements PropertyChangeListener
{
	private static final Color SELECTED_COLOR = new Color(60, 120, 220);
	private static final int DEFAULT_IMAGE_SIZE = 40;

	private WFE_TWFNode iModel;
	private WFE_TScalableImageWidget iImageWidget;
	private LabelWidget iNameWidget;
	private InfoWidget iInfoWidget;
	private Widget iInputsWidget;
	private Widget iOutputsWidget;
	/**
	 * Maps each shown channel to its pin widget for getPinWidget. Insertion order is kept, inputs
	 * first and then outputs, which updatePins relies on in its second pass.
	 */
	private LinkedHashMap<WFE_IPin, PinWidget> iPinWidgets = new LinkedHashMap<WFE_IPin, PinWidget>();

	public WFE_TWFNodeWidget(WFE_TScene aScene)
	{
		super(aScene);
		setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 2));
		setBorder(BorderFactory.createEmptyBorder(2));
		setOpaque(false);

		// The row places the inputs column, the image and the outputs column side by side, each
		// centred vertically.
		Widget row = new Widget(aScene);
		row.setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.CENTER, 2));
		iInputsWidget = new Widget(aScene);
		iInputsWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.LEFT_TOP, 4));
		iOutputsWidget = new Widget(aScene);
		iOutputsWidget.setLayout(LayoutFactory.createVerticalFlowLayout(LayoutFactory.SerialAlignment.LEFT_TOP, 4));
		iImageWidget = new WFE_TScalableImageWidget(aScene);
		row.addChild(iInputsWidget);
		row.addChild(iImageWidget);
		row.addChild(iOutputsWidget);
		addChild(row);

		iNameWidget = new LabelWidget(aScene);
		addChild(iNameWidget);
		iInfoWidget = new InfoWidget(aScene);
		addChild(iInfoWidget);
	}

	/**
	 * Shows the given node and follows its changes.
	 */
	public void setModel(WFE_IElement aNode)
	{
		// Detaches from the previous node, so a reused widget does not follow two nodes at once.
		if (iModel != null)
			iModel.removePropertyChangeListener(this);
		// The cast throws a ClassCastException for an element that is not a WFE_TWFNode.
		iModel = (WFE_TWFNode) aNode;
		iModel.addPropertyChangeListener(this);
		updateImage();
		iNameWidget.setLabel(iModel.getName());
		// The name turns red when the node is disabled or broken; propertyChange repeats this same
		// rule.
		iNameWidget.setForeground(iModel.isEnabled() && !iModel.isBroken() ? Color.BLACK : Color.RED);
		setToolTipText(iModel.getToolTipText());
		updatePins();
		// Only a location stored in the node is applied; without one, the widget keeps its current
		// place.
		if (iModel.getPreferredLocation() != null)
			setPreferredLocation(iModel.getPreferredLocation());
	}

	public WFE_IElement getModel()
	{
		return iModel;
	}

	public WFE_TScalableImageWidget getImageWidget()
	{
		return iImageWidget;
	}

	public LabelWidget getNameWidget()
	{
		return iNameWidget;
	}

	public InfoWidget getInfoWidget()
	{
		return iInfoWidget;
	}

	/**
	 * @return the widget of one of the node's pins, or null
	 */
	public Widget getPinWidget(WFE_IPin aPin)
	{
		return iPinWidgets.get(aPin);
	}

	/**
	 * Rebuilds the pin widgets from the node's visible channels.
	 */
	public void updatePins()
	{
		// Everything is cleared before rebuilding. With no model the node shows no pins at all.
		iInputsWidget.removeChildren();
		iOutputsWidget.removeChildren();
		iPinWidgets.clear();
		if (iModel == null)
			return;
		for (WFE_TInputChannel channel : iModel.getInputChannels())
		{
			// Invisible channels get no widget, so getPinWidget returns null for them.
			if (!channel.isVisible())
				continue;
			PinWidget pin = new PinWidget(getScene(), channel);
			iInputsWidget.addChild(pin);
			iPinWidgets.put(channel, pin);
		}
		for (WFE_TOutputChannel channel : iModel.getOutputChannels())
		{
			if (!channel.isVisible())
				continue;
			PinWidget pin = new PinWidget(getScene(), channel);
			iOutputsWidget.addChild(pin);
			iPinWidgets.put(channel, pin);
			((WFE_TScene) getScene()).attachPinActions(pin, channel);
		}
		// Output pins got their actions as they were created. Input pins get theirs here, in a
		// second pass over the map after all outputs exist.
		for (Map.Entry<WFE_IPin, PinWidget> entry : iPinWidgets.entrySet())
		{
			if (entry.getKey() instanceof WFE_TInputChannel)
				((WFE_TScene) getScene()).attachPinActions(entry.getValue(), entry.getKey());
		}
		revalidate();
	}

	/**
	 * Places the node at the given location and lays out what depends on it (pins, info line,
	 * and the connections at its pins).
	 */
	public void layoutDependentWidgets(Point aLocation)
	{
		// A null location keeps the current place. validate() lays the scene out at once, not at
		// the next repaint.
		if (aLocation != null)
			setPreferredLocation(aLocation);
		revalidate();
		getScene().validate();
	}

	private void updateImage()
	{
		Image image = iModel.getImage();
		// A node without an image shows the placeholder. Either image is drawn at 40×40, whatever
		// its own size.
		iImageWidget.setImage(image != null ? image : createPlaceholderImage());
		iImageWidget.setImageSize(DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE);
	}

	private static Image createPlaceholderImage()
	{
		// The placeholder is a transparent 40×40 ARGB image holding a white rounded square, inset
		// 4 px on each side (32×32), with a grey outline.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE,
			java.awt.image.BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRoundRect(4, 4, DEFAULT_IMAGE_SIZE - 8, DEFAULT_IMAGE_SIZE - 8, 6, 6);
		g.setColor(Color.GRAY);
		g.drawRoundRect(4, 4, DEFAULT_IMAGE_SIZE - 8, DEFAULT_IMAGE_SIZE - 8, 6, 6);
		g.dispose();
		return image;
	}

	/**
	 * Follows the node: name, image, tool tip, channels and location.
	 */
	public void propertyChange(PropertyChangeEvent aEvent)
	{
		// Every event, including names not handled below, refreshes the tool tip and validates the
		// scene.
		String name = aEvent.getPropertyName();
		if (WFE_TWFNode.PROPNAME_NAME.equals(name))
		{
			iNameWidget.setLabel(iModel.getName());
		}
		else if (WFE_TWFNode.PROPNAME_IMAGE.equals(name))
		{
			updateImage();
		}
		else if (WFE_TWFNode.PROPNAME_OUTPUT_CHANNELS.equals(name) || WFE_TWFNode.PROPNAME_INPUT_CHANNELS.equals(name))
		{
			((WFE_TScene) getScene()).updateNodePins(iModel);
		}
		else if (WFE_TWFNode.PROPNAME_PREFERRED_LOCATION.equals(name))
		{
			// A location event whose new value is not a Point, null included, leaves the widget
			// where it is.
			if (aEvent.getNewValue() instanceof Point)
				setPreferredLocation((Point) aEvent.getNewValue());
		}
		else if (WFE_TWFNode.PROPNAME_ENABLED.equals(name) || WFE_TWFNode.PROPNAME_BROKEN.equals(name))
		{
			iNameWidget.setForeground(iModel.isEnabled() && !iModel.isBroken() ? Color.BLACK : Color.RED);
		}
		setToolTipText(iModel.getToolTipText());
		getScene().validate();
	}

	/**
	 * Stops following the node; the widget is not used afterwards.
	 */
	public void dispose()
	{
		if (iModel != null)
			iModel.removePropertyChangeListener(this);
	}

	@Override
	protected void notifyStateChanged(ObjectState aOldState, ObjectState aNewState)
	{
		super.notifyStateChanged(aOldState, aNewState);
		// Both borders are 2 px thick, so selecting a node changes only its look and never its
		// size or position.
		if (aNewState.isSelected())
			setBorder(BorderFactory.createLineBorder(2, SELECTED_COLOR));
		else
			setBorder(BorderFactory.createEmptyBorder(2));
	}

	/**
	 * The info line of a node: an optional image left of a text.
	 */
	public static class InfoWidget extends LabelWidget
	{
		private Image iImage;

		public InfoWidget(org.netbeans.api.visual.widget.Scene aScene)
		{
			super(aScene);
			// Info text uses the scene's default font at 10 pt plain, smaller than the name.
			setFont(aScene.getDefaultFont().deriveFont(Font.PLAIN, 10.0f));
		}

		public Image getImage()
		{
			return iImage;
		}

		public void setImage(Image aImage)
		{
			iImage = aImage;
			// A new image changes the client area, so the layout must be recalculated before
			// repainting.
			revalidate();
			repaint();
		}

		public void setFontColor(Color aColor)
		{
			setForeground(aColor);
		}

		@Override
		protected Rectangle calculateClientArea()
		{
			Rectangle area = super.calculateClientArea();
			// Image.getWidth(null) returns -1 while the size is not yet known. Such an image is
			// ignored here and in paintWidget.
			if (iImage != null && iImage.getWidth(null) > 0)
			{
				// The text area grows to the left by the image width. Text at x = 0, w = 50 with a
				// 16 px image gives x = -16, w = 66, and the height becomes the larger of the two.
				area.x -= iImage.getWidth(null);
				area.width += iImage.getWidth(null);
				area.height = Math.max(area.height, iImage.getHeight(null));
			}
			return area;
		}

		@Override
		protected void paintWidget()
		{
			if (iImage != null && iImage.getWidth(null) > 0)
			{
				Rectangle area = getClientArea();
				// The image sits at the left edge, centred vertically. An area 16 high with a 12
				// px image gives a y offset of 2.
				getGraphics().drawImage(iImage, area.x, area.y + (area.height - iImage.getHeight(null)) / 2, null);
			}
			super.paintWidget();
		}
	}

	/**
	 * A pin: a small circle, with the channel's name right of it for an output.
	 */
	public static class PinWidget extends Widget
	{
		private static final int SIZE = 8;
		private WFE_TChannel iChannel;

		public PinWidget(org.netbeans.api.visual.widget.Scene aScene, WFE_TChannel aChannel)
		{
			super(aScene);
			iChannel = aChannel;
			setToolTipText(aChannel.getName());
		}

		public WFE_TChannel getChannel()
		{
			return iChannel;
		}

		@Override
		protected Rectangle calculateClientArea()
		{
			// The width is the 8 px circle, a 3 px gap and the text. Without a Graphics, 6 px per
			// character is assumed: "abc" gives 8 + 3 + 18 = 29.
			int width = SIZE;
			String text = label();
			if (text.length() > 0)
			{
				FontMetrics fm = getGraphics() != null ? getGraphics().getFontMetrics(getFont()) : null;
				width += 3 + (fm != null ? fm.stringWidth(text) : text.length() * 6);
			}
			return new Rectangle(0, 0, width, Math.max(SIZE, 12));
		}

		private String label()
		{
			// The label is empty when the channel is a potential edge target or has no name.
			return iChannel.isPotentialEdgeTarget() || iChannel.getName() == null ? "" : iChannel.getName();
		}

		@Override
		protected void paintWidget()
		{
			Graphics2D g = getGraphics();
			Color fill;
			// The fill colour follows the channel type: red for ERROR, amber for WARNING, green
			// for any other type.
			switch (iChannel.getType())
			{
				case ERROR:
					fill = new Color(220, 60, 60);
					break;
				case WARNING:
					fill = new Color(240, 180, 40);
					break;
				default:
					fill = new Color(80, 170, 80);
			}
			// Offset (12 - 8) / 2 = 2 centres the 8 px circle in the 12 px height.
			int y = (Math.max(SIZE, 12) - SIZE) / 2;
			g.setColor(iChannel.isPotentialEdgeTarget() ? Color.LIGHT_GRAY : fill);
			g.fillOval(0, y, SIZE, SIZE);
			g.setColor(Color.DARK_GRAY);
			g.setStroke(new BasicStroke(1f));
			g.drawOval(0, y, SIZE, SIZE);
			String text = label();
			if (text.length() > 0)
			{
				g.setFont(getFont());
				// The text baseline is at y + SIZE = 10, level with the circle's bottom.
				g.drawString(text, SIZE + 3, y + SIZE);
			}
		}
	}
}
