package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.editor2.WFE_TScene;
import com.dorviza.wf.editor2.animator.WFE_TImageFader;
import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;
import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.netbeans.api.visual.model.ObjectState;

/**
 * Node widget for a task node that shows the node's ticket spec as a label and a small icon in the
 * info widget, and updates both from model events.
 */
public class TGFS_TBSTaskNodeWidget extends WFE_TWFNodeWidget
{
	/**
	 * Cache of smart ticket info images, keyed by foreground color
	 */
	private static Hashtable<Paint, Image> sSmartTicketImageCache = new Hashtable<Paint, Image>(2);


	/**
	 * Constructor
	 * @param scene
	 */
	public TGFS_TBSTaskNodeWidget(WFE_TScene scene)
	{
		super(scene);
		// The widget listens to the scene's "active" property; dispose() removes this listener, so
		// every widget must be disposed to stop receiving it.
		scene.addPropertyChangeListener("active", this);
	}

	public void setModel(WFE_IElement node)
	{
		// The model must be a TGFS_TBSTaskNode; any other element fails this cast.
		TGFS_TBSTaskNode tgfsNode = (TGFS_TBSTaskNode) node;


		//
		// Update the label of the info widget
		//

		updateInfoWidgetLabel(tgfsNode);
		
		/**
		 * Do the base functionality
		 */
		super.setModel(node);
		


		//
		// Init the tool tip
		//
		if (tgfsNode.hasReferencedTicketSpec() || tgfsNode.hasSmartTicketSpec())
		{
			// The tooltip is only set here. When the node is not broken, any earlier tooltip is
			// left unchanged.
			if (tgfsNode.isBroken() && tgfsNode.getBrokenReferenceSpec() != null)
			{
				setToolTipText(Loc.translate("tgf.bswfedit.tooltip.brokenref", TGFS_TTicket.ShortTicketName(tgfsNode.getBrokenReferenceSpec())));
			}

			Font font = getInfoWidget().getFont();
			getInfoWidget().setFont(font.deriveFont(Font.ITALIC, 10.0f));
			getInfoWidget().setFontColor(Color.GRAY);

			//
			// Update the background image of the info widget
			//

			updateInfoWidgetImage();

			//
			// Relayout dependent widgets
			//

			layoutDependentWidgets(tgfsNode.getPreferredLocation());
		}
	}



	/**
	 * Notification mechanism for model changes
	 *
	 * @param evt the event
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		/**
		 * Do the base functionality
		 */
		super.propertyChange(evt);



		//
		// Do the specialized functionality
		//

		if ("ticketSpecContext".equals(evt.getPropertyName()))
		{
			/**
			 * Update the label of the info widget
			 */
			TGFS_TBSTaskNode node = (TGFS_TBSTaskNode) evt.getSource();

			updateInfoWidgetLabel(node);

			/*
			 * Update the font of the info widget
			 */

			Font font = getInfoWidget().getFont();

			// The new value must be an Integer. Contexts 1 and 2 get italic text and all others
			// plain; the color is gray either way.
			int context = ((Integer) evt.getNewValue()).intValue();
			if (context == 1 || context == 2)
			{
				getInfoWidget().setFont(font.deriveFont(Font.ITALIC, 10.0f));
				getInfoWidget().setFontColor(Color.GRAY);
			}
			else
			{
				getInfoWidget().setFont(font.deriveFont(Font.PLAIN, 10.0f));
				getInfoWidget().setFontColor(Color.GRAY);
			}

			//
			// Update the background image of the info widget
			//

			updateInfoWidgetImage();

			//
			// Relayout dependent widgets
			//

			layoutDependentWidgets(node.getPreferredLocation());
		}
		else if ("ticketSpec".equals(evt.getPropertyName()))
		{
			/**
			 * Update the label of the info widget
			 */
			TGFS_TBSTaskNode node = (TGFS_TBSTaskNode) evt.getSource();

			updateInfoWidgetLabel(node);

			//
			// Relayout dependent widgets
			//

			layoutDependentWidgets(node.getPreferredLocation());
		}
		else if (evt.getPropertyName().equals("ticket"))
		{
			TGFS_TBSTaskNode node = (TGFS_TBSTaskNode) evt.getSource();

			// The event's new ticket is passed on. If it is null, the label falls back to
			// node.getTicket().
			updateInfoWidgetLabel(node, (AT_TTicket) evt.getNewValue());

			//
			// Relayout dependent widgets
			//

			layoutDependentWidgets(node.getPreferredLocation());		
		}
		else if (evt.getPropertyName().equals("broken"))
		{
			TGFS_TBSTaskNode node = (TGFS_TBSTaskNode) evt.getSource();

			updateInfoWidgetLabel(node);

			// The tooltip is cleared when the node is not broken or has no broken reference spec.
			if (((Boolean) evt.getNewValue()).booleanValue() && node.getBrokenReferenceSpec() != null)
			{
				setToolTipText(Loc.translate("tgf.bswfedit.tooltip.brokenref", TGFS_TTicket.ShortTicketName(node.getBrokenReferenceSpec())));
			}
			else
				setToolTipText(null);

			//
			// Relayout dependant widgets
			//
			
			layoutDependentWidgets(node.getPreferredLocation());
		}
		else if (evt.getPropertyName().equals("active"))
		{
			updateInfoWidgetImage();
		}
	}
	
	/**
	 * Dispose all resources
	 */
	public void dispose()
	{
		/**
		 * Do base functionality
		 */
		super.dispose();



		//
		// Do the specialized functionality
		//

		((WFE_IGraphPinScene) getScene()).removePropertyChangeListener("active", this);
		
		
		// An excluded node keeps its image on screen after disposal. A red-tinted copy is moved to
		// layer 5, held for 3 s, faded out over 1 s, and then removed.
		if (((TGFS_TBSTaskNode) getModel()).isSWFTExcluded())
		{
			final WFE_TScalableImageWidget imageWidget = getImageWidget();
			Image img = imageWidget.getImage();

			if (img != null)
			{
				img = createIncompatibleImage(img);
				imageWidget.setImage(img);
			}

			/**
			 * Move the image widget to layer 5 at the widget's location
			 */
			imageWidget.setPreferredLocation(getLocation());
			((WFE_TScene) getScene()).getLayer(5).addChild(imageWidget);

			/**
			 * Fade out the image 
			 */
			final WFE_TImageFader imageFader = new WFE_TImageFader(imageWidget);
			imageFader.setParams(1.0f, 0.0f);

			/**
			 * Task that delays the fading-out
			 */
			Thread delayFadeOut = new Thread()
			{
				public void run()
				{
					// An interrupt is only printed, so the fade still starts.
					try {Thread.sleep(3000);}
					catch (InterruptedException e) {e.printStackTrace();}

					imageFader.start(1000);
				}
			};

			delayFadeOut.start();


			/**
			 * Task that waits for all the fadings to finish
			 */
			new Thread()
			{
				public void run()
				{
					//
					// Wait for the thread that delays the fading-out to finish
					//
					
					try {delayFadeOut.join();}
					catch (InterruptedException e) {e.printStackTrace();}

					
					//
					// Wait for the fading-out to finish
					//
					
					while (imageFader.isRunning())
					{
						// The fader is polled once a second, so removal can lag the end of the
						// fade by up to 1 s.
						try {Thread.sleep(1000);}
						catch (InterruptedException e) {e.printStackTrace();}
					}

					// Widget tree changes are made on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							imageWidget.removeFromParent();
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Handle state changes
	 */
	protected void notifyStateChanged(ObjectState oldState, ObjectState newState)
	{
		/**
		 * Do the base functionality
		 */
		super.notifyStateChanged(oldState, newState);


		//
		// Do the specialized functionality
		//

		getInfoWidget().setImage(getInfoWidgetImage());
	}
	
	/**
	 * Updates the label of the info widget
	 * @param node
	 */
	private void updateInfoWidgetLabel(TGFS_TBSTaskNode node)
	{
		updateInfoWidgetLabel(node, null);
	}
	/**
	 * If ticket is null, node.getTicket() is used. When the node is not broken, one of the two
	 * must be non-null, because Name() is called on it.
	 */
	private void updateInfoWidgetLabel(TGFS_TBSTaskNode node, AT_TTicket ticket)
	{
		if (node.hasReferencedTicketSpec())
		{
			String name;
			if (node.isBroken())
			{
				name = node.getBrokenReferenceSpec();
			}
			else
			{
				AT_TTicket tkt = (ticket != null ? ticket : node.getTicket());
				name = tkt.Name();
			}

			getInfoWidget().setLabel(TGFS_TTicket.ShortTicketName(name));
		}
		else if (node.hasSmartTicketSpec() && node.getFormattedSmartTicketSpec() != null)
			getInfoWidget().setLabel(node.getFormattedSmartTicketSpec());
		else
			getInfoWidget().setLabel("");
	}

	/**
	 * Updates the background image of the info widget
	 */
	private void updateInfoWidgetImage()
	{
		getInfoWidget().setImage(getInfoWidgetImage());
	}
	/**
	 * Returns null for contexts other than 1 and 2, which clears the icon. The context 1 image is
	 * rebuilt on every call; the context 2 image is cached.
	 */
	private Image getInfoWidgetImage()
	{
		Image img = null;
		
		Color foregroundColor = Color.GRAY;

		int ticketSpecContext = ((TGFS_TBSTaskNode) getModel()).getTicketSpecContext();

		int GAP = 2;

		if (ticketSpecContext == 1)
		{
			Image refImg = BG_TImageIcon.LoadImageFor("reference_arrow").getImage();

			// GAP leaves transparent space to the right of the arrow, e.g. a 16 px arrow gives an
			// 18 px wide image.
			int width = refImg.getWidth(null) + GAP;
			int height = refImg.getHeight(null);

			BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2d = newImg.createGraphics();

			g2d.drawImage(refImg, 0, 0, refImg.getWidth(null), refImg.getHeight(null), null);
			g2d.dispose();

			img = convertImageForeground(newImg, foregroundColor);
		}
		else if (ticketSpecContext == 2)
		{
			img = sSmartTicketImageCache.get(foregroundColor);
			
			if (img == null)
			{
				// The cache is cleared once it holds more than 10 colors. With the fixed gray
				// foreground it only ever holds one entry.
				if (sSmartTicketImageCache.size() > 10)
					sSmartTicketImageCache.clear(); 
				
				Image refImg = BG_TImageIcon.LoadImageFor("reference_arrow").getImage();
				Image smartImg = BG_TImageIcon.LoadImageFor("smart_ticket").getImage();

				// For example, a 16 px arrow and a 12 px smart icon give 16+2+12+2 = 32 px.
				int width = refImg.getWidth(null) + GAP + smartImg.getWidth(null) + GAP;
				int height = Math.max(refImg.getHeight(null), smartImg.getHeight(null));

				BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

				Graphics2D g2d = newImg.createGraphics();

				/**
				 * Draw the arrow
				 */
				g2d.drawImage(refImg,
						0,
						(height - refImg.getHeight(null)) / 2,
						refImg.getWidth(null), refImg.getHeight(null), null);

				/**
				 * Draw the smart ticket image
				 */
				g2d.drawImage(smartImg,
						refImg.getWidth(null) + GAP,
						(height - smartImg.getHeight(null)) / 2,
						smartImg.getWidth(null), smartImg.getHeight(null), null);

				g2d.dispose();

				img = convertImageForeground(newImg, foregroundColor);

				sSmartTicketImageCache.put(foregroundColor, img);
			}
		}
		
		return img;
	}

    private static Image createIncompatibleImage(Image image)
    {
        // The image dimensions must already be known. Unloaded images report -1, which
        // BufferedImage rejects.
        BufferedImage compatibleImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        compatibleImage.getGraphics().drawImage(image, 0, 0, null);
        
        Graphics2D g2d = (Graphics2D) compatibleImage.getGraphics();
        // SrcAtop paints only where the copy is already opaque, so transparent pixels stay
        // transparent.
        g2d.setComposite(AlphaComposite.SrcAtop);

        // Dark red at alpha 128 is about half as strong as the underlying pixels.
        g2d.setColor(new Color(90, 0, 0, 128));
        g2d.fillRect(0, 0, image.getWidth(null), image.getHeight(null));

        g2d.dispose();
        
        return compatibleImage;
    }

	/**
	 * Fills the opaque parts of the image with the given paint
	 *
	 * @param src
	 * @param foreground
	 * @return the recolored image
	 */
	private static Image convertImageForeground(Image src, Paint foreground)
	{
		int w = src.getWidth(null);
		int h = src.getHeight(null);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();

		// The rectangle is filled with the paint, then DST_IN keeps it only where src is opaque,
		// scaled by src's alpha. The result is src's shape in the new color.
		g2d.setPaint(foreground);
		g2d.fill(new Rectangle2D.Double(0, 0, w, h));

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
		g2d.drawImage(src, 0, 0, w, h, null);

		g2d.dispose();
		
		return img;
	}
}
