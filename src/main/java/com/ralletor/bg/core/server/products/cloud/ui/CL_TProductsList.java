/*
 * Shows cloud products as a wrapping grid of tiles, each with a preview image and a few text lines
 * beneath it. The list model fetches pages on demand through a data provider, which builds a JSON
 * search request from the current predicate and sort settings and sends it through CM_TProxy.
 * Previews come from a shared preview manager: the renderer asks for any missing preview while
 * painting, and the manager's event makes the list repaint. View options travel as a string-keyed
 * map between the list and a modal dialog. Applying them rebuilds the renderer and its fixed cell
 * size, and re-queries only when the sort changed.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSlider;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollListModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CL_TProductsList extends BG_TList<CM_TCloudProduct> 
{
	/**
	 * Attribute ids used as switch cases, combo values and entries in the options map.
	 * ATTRIBUTE_COUNT is 14, the number of ids 0 to 13.
	 */
	public static final int NAME = 0;
	public static final int PRODUCT_ID = 1;
	public static final int PRODUCT_DESCRIPTION = 2;
	public static final int ORDER_MATERIAL = 3;
	public static final int CUSTOMER_REFERENCE = 4;
	public static final int CREATION_DATE = 5;
	public static final int CATEGORY_1 = 6;
	public static final int CATEGORY_2 = 7;
	public static final int CATEGORY_3 = 8;
	public static final int CUSTOMER_NAME = 9;
	public static final int STATUS = 10;
	public static final int UPLOADED_FROM = 11;
	public static final int UPLOAD_DATE = 12;
	public static final int LOCATION_CATEGORY = 13;
	public static final int ATTRIBUTE_COUNT = 14;
	
	/**
	 * Prefers the configured custom field name for the category id and falls back to a localized
	 * label when that name is null or only whitespace.
	 */
	private static String getCategoryName(String id)
	{
		String name = CustomFields.getInstance().getCustomFieldName(id);
		if ((name == null)||(name.trim().isEmpty()))
		{
			name = Loc.translate("clproducts.attribute.CATEGORY."+id);
		}
		return name;
	}

	/**
	 * Maps an attribute id to the field name placed in the request's sort clause. STATUS and
	 * unknown ids give null; the dialog's sort combo never offers STATUS.
	 */
	private static String getFieldName(int attribute)
	{
		switch(attribute)
		{
		case NAME : return "ec_s@descriptiveName.norm";
		case PRODUCT_ID : return "ec_s@AEProd-Prodid.norm";
		case PRODUCT_DESCRIPTION : return "ec_t@description.norm";
		case ORDER_MATERIAL : return "ec_s@AEProd-OrderMaterial.norm";
		case CUSTOMER_REFERENCE : return "ec_s@AEProd-Cusref.norm";
		case CREATION_DATE : return "contentCreationInfo.ec_da@creationDate";
		case CATEGORY_1 : return "ec_s@AEProd-CustomField1.norm";
		case CATEGORY_2 : return "ec_s@AEProd-CustomField2.norm";
		case CATEGORY_3 : return "ec_s@AEProd-CustomField3.norm";
		case CUSTOMER_NAME : return "ec_s@AEProd-CustomerName.norm";
		case UPLOADED_FROM : return "ec_s@AEProd-Location.norm";
		case UPLOAD_DATE : return "modificationDate";
		case LOCATION_CATEGORY : return "ec_s@AEProd-LocationCategory.norm";
		}
		return null;
	}

	/**
	 * Gives the display label for an attribute. The three categories take their label from
	 * getCategoryName instead of a fixed translation key.
	 */
	private static String getAttributeName(int attribute)
	{
		switch (attribute)
		{
		case NAME : return Loc.translate("clproducts.column.NAME");
		case PRODUCT_ID : return Loc.translate("clproducts.column.PRODUCT_ID");
		case PRODUCT_DESCRIPTION : return Loc.translate("clproducts.column.PRODUCT_DESCRIPTION");
		case ORDER_MATERIAL : return Loc.translate("clproducts.column.ORDER_MATERIAL");
		case CUSTOMER_REFERENCE : return Loc.translate("clproducts.column.CUSTOMER_REFERENCE");
		case CREATION_DATE : return Loc.translate("clproducts.column.CREATION_DATE");
		case CATEGORY_1 : return getCategoryName("PrC1");
		case CATEGORY_2 : return getCategoryName("PrC2");
		case CATEGORY_3 : return getCategoryName("PrC3");
		case CUSTOMER_NAME : return Loc.translate("clproducts.column.CUSTOMER_NAME");
		case STATUS : return Loc.translate("clproducts.column.STATUS");
		case UPLOADED_FROM : return Loc.translate("clproducts.column.UPLOADED_FROM");
		case UPLOAD_DATE : return Loc.translate("clproducts.column.UPLOAD_DATE");
		case LOCATION_CATEGORY : return Loc.translate("clproducts.column.LOCATION_CATEGORY");
		}
		return null;
	}
	
	/**
	 * Pairs the id with its label so combo boxes show the label while their selection carries the
	 * id.
	 */
	private static BG_TLocalizedValue<Integer> getLocalizedAttribute(int attribute)
	{
		String name = getAttributeName(attribute);
		return new BG_TLocalizedValue<>(attribute, name);
	}
	
	/**
	 * One shared component that the list stamps for every cell: each call to
	 * getListCellRendererComponent reloads the same panels with one product's data and returns
	 * this instance.
	 */
	private class ProductRenderer extends JPanel implements ListCellRenderer<CM_TCloudProduct>
	{
		private int mImageCellWidth;
		private int mImageCellHeight;
		private int mMargin;
		private PreviewPanel mPreviewPanel;
		private InfoPanel mInfoPanel;

		/**
		 * The image cell is the preview size plus the full margin. Half the outer margin later
		 * becomes the selection border inset on each side, so 100x100 with margin 28 gives a
		 * 128x128 cell.
		 */
		public ProductRenderer(BG_TDimensionFormat dimensionFormat, int[] lineAttributes, boolean showStatusIcon, Dimension previewSize, int margin) 
		{
			super();
			setOpaque(false);
			this.mImageCellWidth = previewSize.width + margin;
			this.mImageCellHeight = previewSize.height + margin;
			this.mMargin = margin;
			mPreviewPanel = new PreviewPanel();
			mInfoPanel = new InfoPanel(dimensionFormat, lineAttributes, showStatusIcon);
			setLayout(new BorderLayout());
			add(mPreviewPanel, BorderLayout.CENTER);
			add(mInfoPanel, BorderLayout.SOUTH);
		}
		
		@Override
		public Component getListCellRendererComponent(JList<? extends CM_TCloudProduct> list, CM_TCloudProduct product, int index,	boolean isSelected, boolean cellHasFocus) 
		{
			// Only the first part supplies the tile image, looked up in the preview cache by that
			// part's id. More than one part switches on the stacked look.
			ImageIcon icon = null;
			ProductPart representation = null;
			List<ProductPart> representations = null;
			String key = null;
			if (product != null)
			{
				representations = product.getParts();
				if ((representations != null) && (!representations.isEmpty()))
				{
					representation = representations.get(0);
					key = representation.getPart().getId();
					icon = mPreviewManager.get(key);
				}
			}
			// The preview size is read from the outer list rather than from this renderer's own
			// cell fields.
			int width = mPreviewSize.width;
			int height = mPreviewSize.height;

			// A cache miss asks the manager to fetch the preview. When it arrives, PreviewHandler
			// repaints the list and the next pass finds the icon. With a null product the key
			// stays null and nothing is fetched.
			if ((icon == null) && (key != null))
			{
				// fetch the preview at the moment it's needed
				mPreviewManager.fetch(list, key, representation);
			}

			Color background = null;
			if (isSelected)
			{
				// This client property is set in the list constructor. When it is on and the list
				// lacks focus, selected tiles get the inactive selection colour instead of the
				// normal one.
				Boolean paintInactive = (Boolean) list.getClientProperty("paintInactiveSelectionBackground");
				if ((paintInactive != null) && (paintInactive) && (!BG_TFocusColor.isActive(list)))
				{
					background = BG_TFocusColor.getInactiveSelectionBackground();
				}
				else
				{
					background = list.getSelectionBackground();
				}
			}
			// A null background means the tile is not selected; SelectionBorder then draws no
			// ring.
			mPreviewPanel.setSelectionBorder(new SelectionBorder(background, list.getBackground(), mImageCellMargin/2));
			mPreviewPanel.setPreviewImage(icon, new Dimension(width, height));
			mPreviewPanel.setStack(((representations != null) && (representations.size() > 1)));
			mInfoPanel.setProduct(product);
			return this;
		}		
		
		/**
		 * Counts a point as inside the cell only when it falls on the preview image. The point is
		 * shifted into the preview panel's coordinates and tested there, so the text lines and
		 * empty margins do not count.
		 */
		@Override
		public boolean contains(int x, int y) 
		{
			boolean result = super.contains(x, y);
			if (result)
			{
				int xn = x - mPreviewPanel.getX();
				int yn = y - mPreviewPanel.getY();
				result = mPreviewPanel.contains(xn, yn);
			}
			return result;
		}
		
		/**
		 * Centers the image container in a cell of fixed size. For products with several parts it
		 * paints a tilted backing card behind the image.
		 */
		private class PreviewPanel extends JPanel
		{
			private JPanel mImageContainer;
			private ImageComponent mImageComponent;
			private boolean mStack;
			
			public PreviewPanel()
			{
				super();
				setOpaque(false);
				mImageComponent = new ImageComponent();
				mImageContainer = new JPanel();
				mImageContainer.setOpaque(false);
				mImageContainer.setLayout(new BorderLayout());
				mImageContainer.add(mImageComponent, BorderLayout.CENTER);
				mStack = false;
				setLayout(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.CENTER;
				add(mImageContainer, gbc);
			}
			
			/**
			 * Revalidation is needed because the image component's preferred size depends on the
			 * icon's aspect ratio.
			 */
			public void setPreviewImage(ImageIcon icon, Dimension size)
			{
				mImageComponent.setImageIcon(icon);
				mImageComponent.setImageSize(size);
				mImageContainer.revalidate();
				revalidate();
			}
			
			public void setStack(boolean stack)
			{
				mStack = stack;
			}

			public void setSelectionBorder(Border border)
			{
				mImageContainer.setBorder(border);
			}
			
			@Override
			public Dimension getPreferredSize() 
			{
				return new Dimension(mImageCellWidth, mImageCellHeight);
			}
			
			/**
			 * Translates the point through the container and then the image component, since each
			 * contains call works in that component's own coordinates.
			 */
			@Override
			public boolean contains(int x, int y) 
			{
				int xn = x - mImageContainer.getX();
				int yn = y - mImageContainer.getY();
				int xnn = xn - mImageComponent.getX();
				int ynn = yn - mImageComponent.getY();
				boolean result = mImageComponent.contains(xnn, ynn);
				if (result)
				{
					return result;
				}
				return false;
			}
			
			/**
			 * The card is painted before super.paintComponent, so the image container and its
			 * border are drawn over it.
			 */
			@Override
			protected void paintComponent(Graphics g) 
			{
				// first paint the stack
				if (mStack)
				{
					// The card extends tw pixels beyond the image on every side. A 120-pixel-wide
					// panel gives tw = 2.
					double tw = getWidth() / 60.0; // thickness in pixels
					double maxRotationAngle = 3.0 * Math.PI / 180.0; // 3 degree rotation to the right
					Point p = SwingUtilities.convertPoint(mImageComponent, new Point(0, 0), PreviewPanel.this);
					double x = p.x - tw; // upper left x
					double y = p.y - tw; // upper left y
					double w = mImageComponent.getWidth() + 2 * tw; // quad width
					double h = mImageComponent.getHeight() + 2 * tw; // quad height
					double ox = -(w/2.0); // corner x relative to the center
					double oy = h/2.0; // corner y relative to the center
					// The corner of the card is taken relative to its centre. rotationAngle2 and
					// rotationAngle3 are angles at which that corner reaches one pixel inside the
					// panel's top and left edges. The smaller angle caps the 3 degree tilt.
					double cornerAngle = Math.atan(oy/ox);
					double radius = Math.sqrt(Math.pow(ox, 2.0) + Math.pow(oy, 2.0));
					double rotationAngle2 = cornerAngle + Math.asin(((y-1) + oy)/radius);
					double rotationAngle3 = Math.acos((ox - (x-1))/radius) - cornerAngle - Math.PI;
					double rotationAngle = maxRotationAngle;
					// When the card already fits, the asin or acos argument falls outside [-1, 1].
					// The function then returns NaN, and that limit is skipped.
					if (!Double.isNaN(rotationAngle3))
					{
						rotationAngle = Math.min(rotationAngle, rotationAngle3);
					}
					if (!Double.isNaN(rotationAngle2))
					{
						rotationAngle = Math.min(rotationAngle, rotationAngle2);
					}
					Graphics2D g2 = (Graphics2D) g.create();
					try
					{
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2.rotate(rotationAngle, x + (w/2.0), y + (h/2.0));
						// The one-pixel downward shift and the light grey fill inset by one pixel
						// leave a darker grey edge around the card.
						g2.translate(0, 1);
						g2.setColor(new Color(0xe0, 0xe0, 0xe0));
						g2.fill(new Rectangle2D.Double(x, y, w, h));
						g2.setColor(new Color(0xf2, 0xf2, 0xf2));
						g2.fill(new Rectangle2D.Double(x + 1, y + 1, w - 2, h - 2));
					}
					finally
					{
						g2.dispose();
					}
				}
				super.paintComponent(g);
			}
		}

		/**
		 * Shows one label per configured attribute. The first label can also carry the status
		 * icon.
		 */
		private class InfoPanel extends BG_TPageBox
		{
			private int[] mAttributes;
			private boolean mShowStatus;
			private List<JLabel> mLines;
			private DateFormat mDateFormat;
			
			public InfoPanel(BG_TDimensionFormat format, int[] attributes, boolean showStatus)
			{
				super();
				setOpaque(false);
				setBorder(new EmptyBorder(0, 3, 0, 3));
				mAttributes = attributes;
				mShowStatus = showStatus;
				// Every label starts as a single space, so it keeps one text line of height. The
				// list measures the cell by rendering a null product.
				mLines = new ArrayList<>(attributes.length);
				mDateFormat = BG_TDateFormats.getPanelInstance(); 
				for (int i = 0 ; i < attributes.length ; i++)
				{
					JLabel label = BG_TDetailsPane.createValueComponent(" ");
					label.setHorizontalAlignment(SwingConstants.CENTER);
					// Lines after the first are blended halfway toward white, so the first line
					// stands out.
					if (i > 0)
					{
						label.setForeground(BG_TColor.createAlphaBlendColor(label.getForeground(), 0.5f, Color.WHITE));
					}
					mLines.add(label);
					add(label);
				}
			}
			
			/**
			 * Fills each label from the matching attribute of the product. A null product resets
			 * every line to a space and removes the status icon.
			 */
			public void setProduct(CM_TCloudProduct product)
			{
				List<Color> colors = null;
				if (product != null)
				{
					colors = CL_TProductUtilities.getPartStatusColors(product);
				}
				// The icon is set only when status display is on. Labels are rebuilt with the
				// renderer whenever that setting changes.
				if ((mShowStatus) && (!mLines.isEmpty()))
				{
					mLines.get(0).setIcon((product != null) ? new StatusIcon(colors) : null);
				}
				for (int i = 0 ; i < mAttributes.length ; i++)
				{
					JLabel c = mLines.get(i);
					int attribute = mAttributes[i];
					if (product == null)
					{
						c.setText(" ");
					}
					else
					{
						String text = null;
						switch (attribute)
						{
						case NAME:
							text = product.getName();
							break;
						case PRODUCT_ID:
							text = product.getProdid();
							break;
						case PRODUCT_DESCRIPTION:
							text = product.getDescr();
							break;
						case ORDER_MATERIAL:
							text = (product.getOrderMaterial() != null) ? product.getOrderMaterial().getName() : "";
							break;
						case CUSTOMER_REFERENCE:
							text = product.getCusref();
							break;
						case CREATION_DATE:
							text = mDateFormat.format(product.getCreated());
							break;
						case CATEGORY_1:
							text = product.getCategory1();
							break;
						case CATEGORY_2:
							text = product.getCategory2();
							break;
						case CATEGORY_3:
							text = product.getCategory3();
							break;
						case CUSTOMER_NAME:
							text = (product.getCustomer() != null) ? product.getCustomer().getName() : "";
							break;
						case STATUS:
							text = CL_TProductUtilities.formatProductStatus(product);
							break;
						case UPLOADED_FROM:
							text = product.getLocation();
							break;
						case UPLOAD_DATE:
							text = mDateFormat.format(product.getCloudModificationDate());
							break;
						case LOCATION_CATEGORY:
							text = product.getLocationCategory();
							break;
						}
						// Missing values show as "--" so a line never collapses. A customer or
						// order material that is absent yields "" and ends up here too.
						if ((text == null)||(text.isEmpty()))
						{
							text = "--";
						}
						c.setText(text);
					}
				}
				revalidate();
			}

			/**
			 * Draws one 12-pixel circle per status colour, each shifted 4 pixels right of the
			 * previous one. The circles are painted from the last to the first, so the first
			 * colour ends up on top, and a white rim separates overlapping circles.
			 */
			private class StatusIcon implements Icon
			{
				private List<Color> mColor;
				
				public StatusIcon(List<Color> color)
				{
					mColor = color;
					if (mColor == null)
					{
						mColor = Collections.emptyList();
					}
				}
				
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) 
				{
					Graphics2D g2 = (Graphics2D) g.create();
					try
					{
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						// Starts at the rightmost slot. With three colours xn begins at x + 8 and
						// steps back to x.
						int xn = x + (mColor.size() - 1) * 4;
						for (int i = mColor.size()-1 ; i >= 0 ; i--)
						{
							Color color = mColor.get(i);
							g2.setColor(Color.WHITE);
							g2.fillOval(xn, y, getIconHeight(), getIconHeight());
							g2.setColor(color);
							g2.fillOval(xn + 1, y + 1, getIconHeight() - 2, getIconHeight() - 2);
							xn -= 4;
						}
					}
					finally
					{
						g2.dispose();
					}
				}

				/**
				 * Grows by 4 pixels per extra colour: three colours give 20. An empty list gives
				 * 8, and nothing is drawn.
				 */
				@Override
				public int getIconWidth() 
				{
					return 12 + (mColor.size() - 1) * 4;
				}

				@Override
				public int getIconHeight() 
				{
					return 12;
				}
			}
		}
		
		/**
		 * Holds the preview and reports a preferred size that fits the image's aspect ratio into
		 * the preview area.
		 */
		private class ImageComponent extends JPanel
		{
			private ImageIcon mImage;
			private Dimension mImageSize;
			
			public ImageComponent()
			{
				super();
				setOpaque(false);
			}
			
			public void setImageIcon(ImageIcon image)
			{
				mImage = image;
			}
			
			public void setImageSize(Dimension dim)
			{
				mImageSize = dim;
			}
			
			/**
			 * The free area is the cell minus the margin. If the cell is relatively wider than the
			 * image, the height is kept and the width shrinks. Otherwise the width is kept and the
			 * height shrinks. For a 100x100 area, a 200x100 image gives 100x50 and a 100x200 image
			 * gives 50x100.
			 */
			@Override
			public Dimension getPreferredSize() 
			{
				int iconWidth = mImageCellWidth - mMargin;
				int iconHeight = mImageCellHeight - mMargin;
				double cellAspect = (double) iconWidth / (double) iconHeight;
				if (mImage != null)
				{
					int imageWidth = mImage.getIconWidth();
					int imageHeight = mImage.getIconHeight();
					double imageAspect = (double) imageWidth / (double) imageHeight;
					if (cellAspect > imageAspect)
					{
						iconWidth = (int) ((double) iconHeight * imageAspect);
					}
					else
					{
						iconHeight = (int) ((double) iconWidth / imageAspect);
					}
				}
				else if (mImageSize != null)
				{
					double imageAspect = (double) mImageSize.width / (double) mImageSize.height;
					if (cellAspect > imageAspect)
					{
						iconWidth = (int) ((double) iconHeight * imageAspect);
					}
					else
					{
						iconHeight = (int) ((double) iconWidth / imageAspect);
					}
				}
				return new Dimension(iconWidth, iconHeight);
			}
			
			/**
			 * Repeats the preferred-size fit and draws the scaled image at the origin with bicubic
			 * interpolation.
			 */
			@Override
			protected void paintComponent(Graphics g) 
			{
				super.paintComponent(g);
				if (mImage != null)
				{
					Graphics2D g2 = (Graphics2D) g.create();
					try
					{
						g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						int iconWidth = mImageCellWidth - mMargin;
						int iconHeight = mImageCellHeight - mMargin;
						int imageWidth = mImage.getIconWidth();
						int imageHeight = mImage.getIconHeight();
						double cellAspect = (double) iconWidth / (double) iconHeight;
						double imageAspect = (double) imageWidth / (double) imageHeight;
						if (cellAspect > imageAspect)
						{
							iconWidth = (int) ((double) iconHeight * imageAspect);
						}
						else
						{
							iconHeight = (int) ((double) iconWidth / imageAspect);
						}
						g2.drawImage(mImage.getImage(), 0, 0, iconWidth, iconHeight, null);
					}
					finally
					{
						g2.dispose();
					}
				}
			}
		}
		
		/**
		 * Reserves the margin as equal insets around the image. It paints a grey frame and the
		 * list background there, and a rounded ring when the cell is selected.
		 */
		private class SelectionBorder implements Border
		{
			private Color mBorder;
			private Color mBackground;
			private int mMargin;
			
			public SelectionBorder(Color border, Color background, int margin)
			{
				mBorder = border;
				mBackground = background;
				mMargin = margin;
			}
			
			@Override
			public Insets getBorderInsets(Component c) 
			{
				return new Insets(mMargin, mMargin, mMargin, mMargin);
			}
			
			@Override
			public boolean isBorderOpaque() 
			{
				return true;
			}
			
			/**
			 * With insets of 14, the grey frame reaches 2 pixels past the content and the
			 * background covers 1 pixel past it. A 1-pixel grey line remains. When selected, the
			 * ring spans from 4 pixels to 1 pixel past the content and covers that line.
			 */
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
			{
				int bw = 3; // border width
				int ba = 6; // border arc
				int bm = 1; // border margin
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Insets insets = getBorderInsets(c);
				paintOutline(c, g2, x, y, width, height);
				g2.setColor(mBackground);
				g2.fillRect(x + insets.left - 1, y + insets.top - 1, width - insets.left - insets.right + 2, height - insets.top - insets.bottom + 2);
				if (mBorder != null)
				{
					g2.setColor(mBorder);
					// The ring rectangle is pushed out by border width plus border margin, 4
					// pixels on each side of the content. The inner fill comes back 3 pixels,
					// which leaves a ring 3 pixels thick.
					x = x + (insets.left - bw - bm);
					y = y + (insets.top - bw - bm);
					width = width - (insets.left + insets.right - 2 * (bw + bm));
					height = height - (insets.top + insets.bottom - 2 * (bw + bm));
					// Only with this rendering flag is the ring shifted by half a pixel before
					// filling.
					if (BG_TSystem.QUARTZ_RENDERING) 
					{
						g2.translate(-0.5, -0.5);
					}
					g2.fillRoundRect(x, y, width, height, ba, ba);
					x = x + (bw);
					y = y + (bw);
					width = width - (2 * bw);
					height = height - (2 * bw);
					ba = 2;
					g2.setColor(mBackground);
					g2.fillRoundRect(x, y, width, height, ba, ba);
				}
				g2.dispose();
			}
			
			private void paintOutline(Component c, Graphics2D g2, int x, int y, int width, int height)
			{
				Insets insets = getBorderInsets(c);
				g2.setColor(new Color(0xe0, 0xe0, 0xe0));
				g2.fillRect(x + insets.left - 2, y + insets.top - 2, width - insets.left - insets.right + 2 + 2, height - insets.top - insets.bottom + 2 + 2);
			}
		}
	}

	/**
	 * Caps the model at 10000 entries and gets each page from the provider below.
	 */
	private class ProductsListModel extends BG_TScrollListModel<CM_TCloudProduct>
	{
		public ProductsListModel()
		{
			super();
			setMaximumSize(10000);
			setScrollDataProvider(new ScrollDataProvider());
		}
	}

	/**
	 * Turns the list's current predicate and sort fields into a JSON search request for one page.
	 * Both are read on every call, so changes apply on the next fetch.
	 */
	private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TCloudProduct>
	{
		private ES_TQueryClauseBuilder mQueryClauseBuilder;

		public ScrollDataProvider()
		{
			super();
			// The query clause builder is taken once, when the provider is created.
			mQueryClauseBuilder = CL_TProductsFilter.getQueryClauseBuilder();
		}

		@Override
		public BG_TScrollPage<CM_TCloudProduct> getPage(int offset, int length)
		{
			// The node type term is always required. The filter clause joins it under "must" only
			// when the predicate produces one.
			JsonObject typeClause = Json.createObjectBuilder()
					.add("term", Json.createObjectBuilder()
							.add("nodeType", "PDM:AEProduct"))
					.build();
			JsonObject filterClause = mQueryClauseBuilder.createQueryClause(mPredicate);
			JsonArrayBuilder mustArray = Json.createArrayBuilder()
					.add(typeClause);
			if (filterClause != null)
			{
				mustArray.add(filterClause);
			}
			JsonObject queryObject = Json.createObjectBuilder()
					.add("bool", Json.createObjectBuilder()
							.add("must", mustArray))
					.build();
			String attributeName = getFieldName(mSortBy);
			String sortOrder = mSortOrder ? "asc" : "desc";
			JsonArray sortArray = Json.createArrayBuilder()
					.add(Json.createObjectBuilder()
							.add(attributeName, sortOrder))
					.build();
			JsonObject requestObject = Json.createObjectBuilder()
					.add("from", offset)
					.add("size", length)
					.add("query", queryObject)
					.add("sort", sortArray)
					.build();
			try
			{
				String request = requestObject.toString();
				List<CM_TCloudProduct> productList = new ArrayList<>();
				CM_TProxy proxy = BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
				// The proxy fills productList and returns the total hit count, which the page
				// passes on to the scroll model.
				int totalCount = proxy.ListProductsInCloud(productList, request);
				List<CM_TCloudProduct> result = new ArrayList<>(productList);
				return new BG_TScrollPage<>(totalCount, offset, result);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Repaints the whole list, since it is not known which visible cells use the fetched previews.
	 */
	private class PreviewHandler implements CL_IProductPartPreviewListener
	{
		@Override
		public void previewsFetched(CL_TProductPartPreviewEvent event) 
		{
			repaint();
		}
	}
	
	/**
	 * Edits a copy of the view options. The map keys "sortBy", "sortOrder", "iconSize",
	 * "lineCount", "lineAttributes" and "showStatus" must match those used by the list's
	 * getViewOptions and setViewOptions.
	 */
	private static class ViewOptionsDialog extends BG_TOptionDialog
	{
		private BG_TComboBox<BG_TLocalizedValue<Integer>> mSortBy;
		private BG_TComboBox<BG_TLocalizedValue<Boolean>> mSortOrder;
		private JLabel mIconSize;
		private BG_TSlider mSlider;
		private BG_TComboBox<BG_TLocalizedValue<Integer>> mLineCount;
		private List<BG_TComboBox<BG_TLocalizedValue<Integer>>> mLines;
		private List<BG_TParameterContainer> mLineContainers;
		private BG_TCheckBox mShowStatus;
		
		public ViewOptionsDialog(Window owner, Map<String, Object> viewOptions)
		{
			super(owner);
			setModal(true);
			setTitle(Loc.translate("clproducts.title.VIEW_OPTIONS"));
			
			Vector<BG_TLocalizedValue<Integer>> sortAttributes = new Vector<>();
			sortAttributes.add(getLocalizedAttribute(NAME));
			sortAttributes.add(getLocalizedAttribute(PRODUCT_ID));
			sortAttributes.add(getLocalizedAttribute(CUSTOMER_REFERENCE));
			sortAttributes.add(getLocalizedAttribute(LOCATION_CATEGORY));
			sortAttributes.add(getLocalizedAttribute(PRODUCT_DESCRIPTION));
			sortAttributes.add(getLocalizedAttribute(ORDER_MATERIAL));
			sortAttributes.add(getLocalizedAttribute(CREATION_DATE));
			sortAttributes.add(getLocalizedAttribute(UPLOAD_DATE));
			sortAttributes.add(getLocalizedAttribute(CATEGORY_1));
			sortAttributes.add(getLocalizedAttribute(CATEGORY_2));
			sortAttributes.add(getLocalizedAttribute(CATEGORY_3));
			sortAttributes.add(getLocalizedAttribute(CUSTOMER_NAME));
			sortAttributes.add(getLocalizedAttribute(UPLOADED_FROM));
			mSortBy = new BG_TComboBox<>(sortAttributes);
			mSortBy.setMaximumRowCount(sortAttributes.size());
			
			Vector<BG_TLocalizedValue<Boolean>> sortOrders = new Vector<>();
			sortOrders.add(new BG_TLocalizedValue<>(true, Loc.translate("applications.menuitem.ASCENDING")));
			sortOrders.add(new BG_TLocalizedValue<>(false, Loc.translate("applications.menuitem.DESCENDING")));
			mSortOrder = new BG_TComboBox<>(sortOrders);

			// Five line combos are always built. The line count only controls how many are shown.
			int maxLineCount = 5;
			Vector<BG_TLocalizedValue<Integer>> lineCounts = new Vector<>();
			for (int i = 1 ; i <= maxLineCount ; i++)
			{
				if (i == 1)
				{
					lineCounts.add(new BG_TLocalizedValue<Integer>(1, Loc.translate("clproducts.menuitem.ONE_LINE")));
				}
				else
				{
					lineCounts.add(new BG_TLocalizedValue<Integer>(i, Loc.translate("clproducts.menuitem.MULTIPLE_LINES", i)));
				}
			}
			
			mIconSize = new JLabel();
			// The icon size ranges from 50 to 400 pixels, and one value sets both width and
			// height.
			mSlider = new BG_TSlider(50, 400);
			mLineCount = new BG_TComboBox<>(lineCounts);
			
			Vector<BG_TLocalizedValue<Integer>> lineAttributes = new Vector<>();
			lineAttributes.add(getLocalizedAttribute(NAME));
			lineAttributes.add(getLocalizedAttribute(PRODUCT_ID));
			lineAttributes.add(getLocalizedAttribute(CUSTOMER_REFERENCE));
			lineAttributes.add(getLocalizedAttribute(LOCATION_CATEGORY));
			lineAttributes.add(getLocalizedAttribute(PRODUCT_DESCRIPTION));
			lineAttributes.add(getLocalizedAttribute(ORDER_MATERIAL));
			lineAttributes.add(getLocalizedAttribute(CREATION_DATE));
			lineAttributes.add(getLocalizedAttribute(UPLOAD_DATE));
			lineAttributes.add(getLocalizedAttribute(CATEGORY_1));
			lineAttributes.add(getLocalizedAttribute(CATEGORY_2));
			lineAttributes.add(getLocalizedAttribute(CATEGORY_3));
			lineAttributes.add(getLocalizedAttribute(CUSTOMER_NAME));
			lineAttributes.add(getLocalizedAttribute(STATUS));
			lineAttributes.add(getLocalizedAttribute(UPLOADED_FROM));
			mLines = new ArrayList<>();
			for (int i = 0 ; i < maxLineCount ; i++)
			{
				BG_TComboBox<BG_TLocalizedValue<Integer>> line = new BG_TComboBox<>(lineAttributes);
				line.setMaximumRowCount(lineAttributes.size());
				mLines.add(line);
			}
			mShowStatus = new BG_TCheckBox(Loc.translate("clproducts.checkbox.SHOW_STATUS"));

			BG_TParameterGroup lineLabels = new BG_TParameterGroup(true);
			
			mLineContainers = new ArrayList<>();
			for (int i = 0 ; i < maxLineCount ; i++)
			{
				BG_TParameterContainer c = new BG_TParameterContainer(lineLabels, mLines.get(i), new JLabel(Loc.translate("clproducts.label.LINE_X", i+1)));
				mLineContainers.add(c);
			}
			
			BG_TPageBox linePage = new BG_TPageBox();
			for (BG_TParameterContainer container : mLineContainers)
			{
				linePage.add(container);
			}
			
			// This invisible panel carries the preferred size of the page with all five lines. The
			// overlay layout can keep that space when lines are hidden, which suits the fixed,
			// packed dialog size.
			JPanel linePanel = new JPanel();
			linePanel.setPreferredSize(linePage.getPreferredSize());
			linePanel.setVisible(false);
			
			BG_TInsetablePanel mainPanel = new BG_TInsetablePanel();
			mainPanel.setLayout(new BG_TOverlayLayout());
			mainPanel.add(linePage);
			mainPanel.add(linePanel);
			
			BG_TPageBox options = new BG_TPageBox();
			options.add(new BG_TParameterContainer(lineLabels, mSortBy, new JLabel(Loc.translate("clproducts.label.SORT_PRODUCTS_BY"))));
			options.add(new BG_TParameterContainer(lineLabels, mSortOrder, new JLabel(Loc.translate("clproducts.label.ORDER"))));
			options.add(BG_TParameterSeparator.createGradientSeparator());
			options.add(new BG_TParameterContainer(lineLabels, mIconSize, new JLabel(Loc.translate("clproducts.label.ICON_SIZE"))));
			options.add(new BG_TParameterContainer(lineLabels, mSlider));
			options.add(Box.createVerticalStrut(13));
			options.add(new BG_TParameterContainer(lineLabels, mLineCount, new JLabel(Loc.translate("clproducts.label.LIST_PREVIEW"))));
			options.add(mainPanel);
			options.add(BG_TParameterSeparator.createGradientSeparator());
			options.add(new BG_TParameterContainer(lineLabels, mShowStatus));

			setContent(options);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			// Each stored value is wrapped with a null label to select the combo entry carrying
			// that value.
			mSortBy.setSelectedItem(new BG_TLocalizedValue<Integer>((Integer) viewOptions.get("sortBy"), null));
			mSortOrder.setSelectedItem(new BG_TLocalizedValue<Boolean>((Boolean) viewOptions.get("sortOrder"), null));
			mSlider.setValue((Integer) viewOptions.get("iconSize"));
			mLineCount.setSelectedItem(new BG_TLocalizedValue<Integer>((Integer) viewOptions.get("lineCount"), null));
			// Stored lists shorter than five leave the remaining combos on attribute 0, NAME.
			List<Integer> lineAttributeList = (List<Integer>) viewOptions.get("lineAttributes");
			for (int i = 0 ; i < mLines.size() ; i ++)
			{
				int attribute = 0;
				if (i < lineAttributeList.size())
				{
					attribute = lineAttributeList.get(i);
				}
				mLines.get(i).setSelectedItem(new BG_TLocalizedValue<Integer>(attribute, null));
			}
			mShowStatus.setSelected((Boolean) viewOptions.get("showStatus"));
			// The labels and line visibility are synced by hand here. The change listeners are
			// added only afterwards, so setting the initial values does not run them.
			updateIconSize();
			updateVisibleLines();
			
			mSlider.addChangeListener(new SliderChangeHandler());
			mLineCount.addActionListener(new LineCountChangedHandler());
			pack();
			setResizable(false);
		}
		
		/**
		 * Returns the choices of all five line combos, visible or not. The list later keeps only
		 * the first lineCount of them.
		 */
		public Map<String, Object> getViewOptions()
		{
			List<Integer> attributes = new ArrayList<>(mLines.size());
			for (BG_TComboBox<BG_TLocalizedValue<Integer>> line : mLines)
			{
				BG_TLocalizedValue<Integer> value = (BG_TLocalizedValue<Integer>) line.getSelectedItem();
				attributes.add(value.get());
			}
			Map<String, Object> map = new HashMap<>();
			map.put("sortBy", ((BG_TLocalizedValue<?>) mSortBy.getSelectedItem()).get());
			map.put("sortOrder", ((BG_TLocalizedValue<?>) mSortOrder.getSelectedItem()).get());
			map.put("iconSize", mSlider.getValue());
			map.put("lineCount", ((BG_TLocalizedValue<?>) mLineCount.getSelectedItem()).get());
			map.put("lineAttributes", attributes);
			map.put("showStatus", mShowStatus.isSelected());
			return map;
		}
		
		/**
		 * The instanceof check skips updates while the combo has no selection. Otherwise
		 * containers with an index below the chosen count are shown and the rest hidden.
		 */
		private void updateVisibleLines()
		{
			if (mLineCount.getModel().getSelectedItem() instanceof BG_TLocalizedValue<?>)
			{
				int count = (Integer) ((BG_TLocalizedValue<?>) mLineCount.getModel().getSelectedItem()).get();
				for (int i = 0 ; i < mLineContainers.size() ; i++)
				{
					BG_TParameterContainer c = mLineContainers.get(i);
					c.setVisible(i < count);
				}
			}
		}
		
		private void updateIconSize()
		{
			int value = mSlider.getValue();
			mIconSize.setText(value+"x"+value);
		}
		
		private class SliderChangeHandler implements ChangeListener
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				updateIconSize();
			}
		}
		
		private class LineCountChangedHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				updateVisibleLines();
			}
		}
	}

	private BG_IPredicate mPredicate;
	/**
	 * Default square preview size. Both the cell size and the "iconSize" option come from it.
	 */
	private Dimension mPreviewSize = new Dimension(100, 100);
	/**
	 * Space around each preview. Half of it goes to each side as the selection border's inset.
	 */
	private int mImageCellMargin = 28;
	private PreviewHandler mPreviewHandler = new PreviewHandler();
	/**
	 * Shared preview cache. Its listener is registered in the constructor and must be removed with
	 * dispose.
	 */
	private CL_TProductPartPreviewManager mPreviewManager;
	private int mLineCount;
	private int[] mLineAttributes;
	private boolean mShowStatus;
	private int mSortBy = NAME;
	/**
	 * true sorts ascending, false descending.
	 */
	private boolean mSortOrder = true;
	
	/**
	 * The dialog is modal, so setVisible blocks until it closes. Only a YES answer writes the
	 * edited options back to the list.
	 */
	public static void showViewOptions(Window owner, CL_TProductsList list)
	{
		Map<String, Object> viewOptions = list.getViewOptions();
		ViewOptionsDialog dialog = new ViewOptionsDialog(owner, viewOptions);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		if (BG_TOptionPane.Option.YES.equals(dialog.getOption()))
		{
			list.setViewOptions(dialog.getViewOptions());
		}
	}
	
	public CL_TProductsList(CL_TProductPartPreviewManager previewManager)
	{
		super();
		// A null preview manager fails at once, because the renderer and the listener both need
		// it.
		this.mPreviewManager = Objects.requireNonNull(previewManager);
		this.mPreviewManager.addPreviewListener(mPreviewHandler);
		mLineCount = 2;
		// Five attributes are kept but only the first mLineCount (two) are shown, so raising the
		// count in the dialog reveals the rest.
		mLineAttributes = new int[] {NAME, CUSTOMER_REFERENCE, PRODUCT_DESCRIPTION, PRODUCT_ID, CREATION_DATE};
		mShowStatus = true;
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE); // ensure the selection gray color is painted when the list is not active
		// HORIZONTAL_WRAP with a visible row count of -1 lets the cells flow left to right and
		// wrap to the list's width.
		setLayoutOrientation(BG_TList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ListCellRenderer<? super CM_TCloudProduct> renderer = createRenderer();
		setCellRenderer(renderer);
		// Renders a null product once to measure a blank tile and uses that as the fixed size of
		// every cell. The list then does not measure products one by one.
		ProductRenderer correctedRenderer = (ProductRenderer) getCellRenderer();
		if (correctedRenderer != null)
		{
			JComponent c = (JComponent) correctedRenderer.getListCellRendererComponent(this, null, 0, false, false);
			Dimension cellSize = c.getPreferredSize();
			setFixedCellWidth(cellSize.width);
			setFixedCellHeight(cellSize.height);
		}
		setModel(new ProductsListModel());
	}
	
	public void setPredicate(BG_IPredicate predicate)
	{
		mPredicate = predicate;
	}
	
	/**
	 * Does nothing when the size is unchanged. Otherwise it rebuilds the renderer so the new size
	 * and cell dimensions take effect, then notifies listeners.
	 */
	public void setPreviewSize(Dimension size)
	{
		if ((mPreviewSize == null) || (!mPreviewSize.equals(size)))
		{
			Dimension previous = mPreviewSize;
			mPreviewSize = size;
			reconfigureCellRenderer();
			firePropertyChange("previewSize", previous, size);
		}
	}
	
	public Dimension getPreviewSize()
	{
		return mPreviewSize;
	}

	/**
	 * Applies a map in the same format as getViewOptions. The icon size becomes a square preview.
	 * Only a change in sort field or order reloads the data, since the other options change only
	 * how the tiles look.
	 */
	public void setViewOptions(Map<String, Object> options)
	{
		int currentSort = mSortBy;
		mSortBy = (Integer) options.get("sortBy");
		boolean currentOrder  = mSortOrder;
		mSortOrder = (Boolean) options.get("sortOrder");
		int oldSize = mPreviewSize.height;
		int newSize = (Integer) options.get("iconSize");
		mPreviewSize = new Dimension(newSize, newSize);
		mLineCount = (Integer) options.get("lineCount");
		List<Integer> list = (List<Integer>) options.get("lineAttributes");
		mLineAttributes = new int[list.size()];
		for (int i = 0 ; i < list.size() ; i++)
		{
			mLineAttributes[i] = list.get(i);
		}
		mShowStatus = (Boolean) options.get("showStatus");
		reconfigureCellRenderer();
		if ((currentSort != mSortBy)||(currentOrder != mSortOrder))
		{
			refresh();
		}
		// Here the event carries the old and new heights as integers, while setPreviewSize sends
		// Dimension objects. Equal heights send no event.
		firePropertyChange("previewSize", oldSize, newSize);
	}
	
	public Map<String, Object> getViewOptions()
	{
		Map<String, Object> options = new HashMap<>();
		List<Integer> list = new ArrayList<>(mLineAttributes.length);
		for (int i : mLineAttributes)
		{
			list.add(i);
		}
		options.put("sortBy", mSortBy);
		options.put("sortOrder", mSortOrder);
		options.put("iconSize", getPreviewSize().height);
		options.put("lineCount", mLineCount);
		options.put("lineAttributes", list);
		options.put("showStatus", mShowStatus);
		return options;
	}

	/**
	 * Reloads the model and clears the selection, because old indexes may now point to other
	 * products.
	 */
	public void refresh()
	{
		((BG_TScrollListModel<CM_TCloudProduct>) getModel()).refresh();
		clearSelection();
	}
	
	public void dispose()
	{
		mPreviewManager.removePreviewListener(mPreviewHandler);
	}
	
	/**
	 * Renderer settings are fixed when it is built, so any change to size, lines or status needs a
	 * new renderer and a new measure of the fixed cell size.
	 */
	private void reconfigureCellRenderer()
	{
		ListCellRenderer<? super CM_TCloudProduct> renderer = createRenderer();
		setCellRenderer(renderer);
		ProductRenderer correctedRenderer = (ProductRenderer) getCellRenderer();
		if (correctedRenderer != null)
		{
			JComponent c = (JComponent) correctedRenderer.getListCellRendererComponent(this, null, 0, false, false);
			Dimension cellSize = c.getPreferredSize();
			setFixedCellWidth(cellSize.width);
			setFixedCellHeight(cellSize.height);
		}
	}
	
	private ProductRenderer createRenderer()
	{
		// Arrays.copyOf trims the attributes to the line count. A count above the array length
		// would pad with 0, which shows NAME.
		int[] lineAttributes = Arrays.copyOf(mLineAttributes, mLineCount);
		return new ProductRenderer(new BG_TDimensionFormat(), lineAttributes, mShowStatus, mPreviewSize, mImageCellMargin);
	}
}
