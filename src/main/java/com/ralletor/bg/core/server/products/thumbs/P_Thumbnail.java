package com.ralletor.bg.core.server.products.thumbs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * All thumbnails are created by the ThumbnailServerProduct as soon as an newly created layout object has an thumbnail
 * attached.
 *
 */
public class P_Thumbnail {

	/**
	 * -1 in the real sizes means no pixel data is known, as with a thumbnail made by the
	 * four-argument constructor. iData stays null in that case.
	 */
	private int iHeight = 0;
	private int iRealWidth = -1;
	private int iRealHeight = -1;
	private byte[] iData = null;
	private boolean iIsDefinite = false;
	private BG_TURL iFile = null;
	private int iPageIndex = -1;

	/**
	 * when thumbnail creation fails, we need to log the exception so we know what the problem was.
	 */
	private Throwable iThrowable = null;

	/**
	 * given as additional information of the pdf specification to workaround a badly rotated image. This only and always
	 * to be used, when the document has no MediaBox or TrimBox defined and a BleedBox instead.
	 */
	private double iImageWidth = 0;

	/**
	 * given as additional information of pdf specification to workaround a badly rotated image.
	 */
	private double iImageHeight = 0;

	/**
	 * Set only by createDummyThumbnail. When present, the create methods reuse it instead of
	 * decoding iData.
	 */
	private ImageIcon iImageIcon = null;

	private int iMaxWidth = 0, iMaxHeight = 0;

	/**
	 * Creates a contract for a thumbnail which is not yet created. This also works, if the thumbnail is already created
	 * . In that case the thumbnail as such is not attached it is just known to be existing already.
	 *
	 * @param pFile the file for which this thumbnail is created.
	 * @param pPageIndex the page for which the thumbnail has to be created.
	 * @param pHeight needed height of the thumbnail.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 */
	public P_Thumbnail(BG_TURL pFile, int pPageIndex, int pHeight, boolean pDefinite) {
		iFile = pFile;
		iPageIndex = pPageIndex;
		iHeight = pHeight;
		iIsDefinite = pDefinite;
	}

	/**
	 * Creates a thumbnail object and attach it to a list of thumbnails (orders). The data of the thumbnail is stored in
	 * the form of jpg, gif or png.
	 *
	 * @param pFile the file for which this thumbnail is created.
	 * @param pPageIndex the page for this thumbnail.
	 * @param pHeight needed height of the thumbnail.
	 * @param pData the data for the thumbnail.
	 * @param pRealWidth the width the raw data represents.
	 * @param pRealHeight the height the raw data represents.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 * @param pImageWidth the width of an image in points, 0 if not used
	 * @param pImageHeight the height of an image in points, 0 if not used
	 */
	public P_Thumbnail(BG_TURL pFile, int pPageIndex, int pHeight, byte[] pData, int pRealWidth, int pRealHeight, boolean pDefinite, double pImageWidth, double pImageHeight) {
		iFile = pFile;
		iPageIndex = pPageIndex;
		iHeight = pHeight;
		iData = pData;
		iRealWidth = pRealWidth;
		iRealHeight = pRealHeight;
		iIsDefinite = pDefinite;

		iImageWidth = pImageWidth;
		iImageHeight = pImageHeight;
	}

	/**
	 * Creates a thumbnail object and attach it to a list of thumbnails (orders). The data of the thumbnail is stored in
	 * the form of jpg, gif or png.
	 *
	 * @param pFile the file for which this thumbnail is created.
	 * @param pPageIndex the page for this thumbnail.
	 * @param pHeight needed height of the thumbnail.
	 * @param pData the data for the thumbnail.
	 * @param pRealWidth the width the raw data represents.
	 * @param pRealHeight the height the raw data represents.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 * @param pImageWidth the width of an image in points, 0 if not used
	 * @param pImageHeight the height of an image in points, 0 if not used
	 * @param pMaxWidth the max. width of the thumbnail
	 * @param pMaxHeight the max. height of the thumbnail
	 */
	public P_Thumbnail(BG_TURL pFile, int pPageIndex, int pHeight, byte[] pData, int pRealWidth, int pRealHeight, boolean pDefinite, double pImageWidth, double pImageHeight, int pMaxWidth, int pMaxHeight) {
		iFile = pFile;
		iPageIndex = pPageIndex;
		iHeight = pHeight;
		iData = pData;
		iRealWidth = pRealWidth;
		iRealHeight = pRealHeight;
		iIsDefinite = pDefinite;

		iImageWidth = pImageWidth;
		iImageHeight = pImageHeight;

		iMaxWidth = pMaxWidth;
		iMaxHeight = pMaxHeight;
	}

	public Throwable getThrowable() {
		return iThrowable;
	}

	public void setThrowable(Throwable pValue) {
		iThrowable = pValue;
	}

	public void setHeight(int pValue) {
		iHeight = pValue;
	}

	public int getHeight() {
		return iHeight;
	}

	public int getRealWidth() {
		return iRealWidth;
	}

	public int getRealHeight() {
		return iRealHeight;
	}

	/**
	 * @return Returns null if the data is not established as of yet.
	 */
	public byte[] getData() {
		return iData;
	}

	public boolean isDefinite() {
		return iIsDefinite;
	}

	public BG_TURL getFileUrl() {
		return iFile;
	}

	public int getPageIndex() {
		return iPageIndex;
	}

	public double getImageWidth() {
		return iImageWidth;
	}

	public double getImageHeight() {
		return iImageHeight;
	}

	public void setMaxSize(int pMaxWidth, int pMaxHeight) {
		iMaxHeight = pMaxHeight;
		iMaxWidth = pMaxWidth;
	}

	public int getMaxHeight() {
		return iMaxHeight;
	}

	public int getMaxWidth() {
		return iMaxWidth;
	}

	/**
	 * Returns true if a new image needs to get scaled first.
	 *
	 * @param pNewWidth the new width of the scaled image. If pNewWidth is less eq. 0, than the height is kept, than eg.
	 *            pNewWidth is supposed to be equal to iRealWidth. This is the case if the 'height' is fixed.
	 * @return if a rescaling is needed.
	 */
	private boolean isRescaleNeeded(int pNewWidth) {
		// Rescaling is needed whenever the requested height iHeight differs from the stored pixel
		// height, or a positive width differs from the stored width. Example: stored 200x150,
		// iHeight 100, pNewWidth -1 gives true, and the caller scales to 133x100.
		return iHeight != iRealHeight || pNewWidth > 0 && pNewWidth != iRealWidth;
	}

	private boolean isRescaleFromHeightNeeded(int pNewHeight) {
		// A height <= 0 never rescales. Example: stored 200x150, height 150 gives width 200, so
		// there is no rescale; height 75 gives width 100 and rescales.
		return pNewHeight > 0 && (iRealWidth != getWidth(pNewHeight) || pNewHeight != iRealHeight);
	}

	/**
	 * Depends on 'Real'-Height/Width !
	 *
	 * @param pHeight the height of the scaled image.
	 * @return the new width of an image, by keeping the ratio.
	 */
	private int getWidth(int pHeight) {
		// Integer arithmetic truncates: 200 * 100 / 150 = 133. A stored height of 0 throws
		// ArithmeticException. Scaling paths reach this only when an icon or data exists, and the
		// constructors that set those also set the real sizes.
		return iRealWidth * pHeight / iRealHeight;
	}

	/**
	 * An created Image will keep the height/weight ratio.
	 *
	 * @return a new Image which is as wide as using the current image.
	 */
	public Image createImage() {
		return createImage(-1);
	}

	/**
	 * If the current Image doesn't get scaled, the new image will keep the height/width ratio.
	 *
	 * @param pMaxWidth the new max. width
	 * @return a new image with dimensions max as given.
	 */
	public Image createImage(int pMaxWidth) {
		Image image = null;

		// first check if we have a reference to an imageicon that was used
		// when the original thumbnail was created.
		// Use that one to prevent creating a new image out of the data
		// and keeping in in memory.
		if (iImageIcon != null) {
			image = iImageIcon.getImage();
		} else if (iData != null) {
			image = new ImageIcon(iData).getImage();
		}
		if (image == null) { return null; }

		if (isRescaleNeeded(pMaxWidth)) {
			// With pMaxWidth <= 0 the width follows the aspect ratio at iHeight. A positive
			// pMaxWidth forces that width at iHeight, so the ratio is then not kept.
			image = image.getScaledInstance(pMaxWidth > 0 ? pMaxWidth : getWidth(iHeight), iHeight, Image.SCALE_DEFAULT);
		}
		return image;
	}

	/**
	 * An created icon will keep the height/width ratio.
	 *
	 * @return a new ImageIcon based on the date in this Thumbnail (if any), resp. as created by {@link #createIcon(int)}.
	 *         <p>
	 *         The new image will not be rescaled. It will have the max. height as given in {@link #getHeight()}, and
	 *         will keep it's ratio depending on the current image.
	 */
	public ImageIcon createIcon() {
		return createIcon(-1);
	}

	/**
	 * If the current Image doesn't get scaled, the new image will keep the height/width ratio.
	 *
	 * @param pMaxWidth the new max. width
	 * @return a new image with dimensions max as given.
	 */
	public ImageIcon createIcon(int pMaxWidth) {
		// first check if we have a reference to an imageicon that was used
		// when the original thumbnail was created.
		// Use that one to prevent creating a new image out of the data
		// and keeping in in memory.
		if (iImageIcon != null) {
			if (isRescaleNeeded(pMaxWidth)) {
				return new ImageIcon(iImageIcon.getImage().getScaledInstance(pMaxWidth > 0 ? pMaxWidth : getWidth(iHeight), iHeight, Image.SCALE_DEFAULT));
			} else {
				// This returns the shared icon itself, not a copy.
				return iImageIcon;
			}
		} else if (iData == null) {
			return null;
		}
		if (isRescaleNeeded(pMaxWidth)) {
			Image image = new ImageIcon(iData).getImage();
			return new ImageIcon(image.getScaledInstance(pMaxWidth > 0 ? pMaxWidth : getWidth(iHeight), iHeight, Image.SCALE_DEFAULT));
		} else {
			// Each call decodes iData into a new icon.
			return new ImageIcon(iData);
		}
	}

	/**
	 * If the current Image doesn't get scaled, the new image will keep the height/width ratio.
	 *
	 * @param pHeight the new max. height
	 * @return a Icon if there is some data available depending on the height, null otherwise.
	 */
	public Icon createIconFromHeight(int pHeight) {
		// first check if we have a reference to an imageicon that was used
		// when the original thumbnail was created.
		// Use that one to prevent creating a new image out of the data
		// and keeping in in memory.
		if (iImageIcon != null) {
			if (isRescaleFromHeightNeeded(pHeight)) {
				return new ImageIcon(iImageIcon.getImage().getScaledInstance(getWidth(pHeight), pHeight, Image.SCALE_DEFAULT));
			} else {
				return iImageIcon;
			}
		} else if (iData == null) {
			return null;
		}
		if (isRescaleFromHeightNeeded(pHeight)) {
			Image image = new ImageIcon(iData).getImage();
			return new ImageIcon(image.getScaledInstance(getWidth(pHeight), pHeight, Image.SCALE_DEFAULT));
		} else {
			return new ImageIcon(iData);
		}
	}

	/**
	 * In case a new imageicon has been created, the original icon is stored, so the inmemory data is not kept.
	 *
	 * @param pImageIcon the imageicon that should be used for this thumbnail
	 * @return the Thumbnail which can be set
	 */
	public static P_Thumbnail createDummyThumbnail(ImageIcon pImageIcon) {
		// The requested and stored heights both equal the icon's height, so createIcon() with no
		// width returns the icon unscaled. The image size in points is taken from the icon's pixel
		// size.
		P_Thumbnail result = new P_Thumbnail(null, 0, pImageIcon.getIconHeight(), null, pImageIcon.getIconWidth(), pImageIcon.getIconHeight(), true, pImageIcon.getIconWidth(), pImageIcon.getIconHeight());
		result.iImageIcon = pImageIcon;
		return result;
	}

	/**
	 * Creates a dummy Thumbnail object containing no data but containing information which ressembles a page which
	 * does not have any thumbnail data.
	 *
	 * @param pFile the file for this thumbnail.
	 * @param pPageIndex the page for this thumbnail.
	 * @param pHeight needed height of the thumbnail.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 */
	public static P_Thumbnail createNullThumbnail(BG_TURL pFile, int pPageIndex, int pHeight, boolean pDefinite) {
		// No data and no icon, so every create method returns null for this thumbnail.
		return new P_Thumbnail(pFile, pPageIndex, pHeight, pDefinite);
	}

	/**
	 * Creates a thumbnail object and attach it to a list of thumbnails (orders). The data of the thumbnail is stored in
	 * the jpg, gif and png.
	 *
	 * @param pFile the file for which the thumbnail has to be created.
	 * @param pPageIndex the page for which the thumbnail has to be created.
	 * @param pHeight needed height of the thumbnail.
	 * @param pWidth the width the raw data represents.
	 * @param pHeightRaw the height the raw data represents.
	 * @param pRawData the thumbnail data in the raw ordering.
	 * @param pFormat the image format to encode the data with.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 */
	public static P_Thumbnail createThumbnail(BG_TURL pFile, int pPageIndex, int pHeight, int pWidth, int pHeightRaw, byte[] pRawData, String pFormat, boolean pDefinite) throws IOException {
		return createThumbnail(pFile, pPageIndex, pHeight, pWidth, pHeightRaw, pRawData, pFormat, pDefinite, 0.0, 0.0);
	}

	/**
	 * Creates a thumbnail object and attach it to a list of thumbnails (orders). The data of the thumbnail is stored in
	 * the jpg, gif and png.
	 *
	 * @param pFile the file for which the thumbnail has to be created.
	 * @param pPageIndex the page for which the thumbnail has to be created.
	 * @param pHeight needed height of the thumbnail.
	 * @param pWidth the width the raw data represents.
	 * @param pHeightRaw the height the raw data represents.
	 * @param pRawData the thumbnail data in the raw ordering.
	 * @param pFormat the image format to encode the data with.
	 * @param pDefinite if true, the layout object will be recreated using the SAX Parser of the page to be created.
	 * @param pImageWidth the width of an image in points, 0 if not used
	 * @param pImageHeight the height of an image in points, 0 if not used
	 */
	public static P_Thumbnail createThumbnail(BG_TURL pFile, int pPageIndex, int pHeight, int pWidth, int pHeightRaw, byte[] pRawData, String pFormat, boolean pDefinite, double pImageWidth, double pImageHeight) throws IOException {
		// convert the raw data into encoded data.
		int[] rgb_data = new int[pWidth * pHeightRaw];
		// Raw data is 3 bytes per pixel in R, G, B order, row by row. It must hold at least 3 *
		// pWidth * pHeightRaw bytes, or this throws ArrayIndexOutOfBoundsException. Masking with
		// 0xFF undoes the sign extension of Java bytes, and alpha is forced opaque. Example: bytes
		// 0x12, 0x34, 0x56 pack to 0xFF123456.
		for (int i = 0; i < pWidth * pHeightRaw; i++) {
			rgb_data[i] = 0xFF000000 | ((0x000000FF & pRawData[3 * i]) << 16) | ((0x000000FF & pRawData[3 * i + 1]) << 8) | (0x000000FF & pRawData[3 * i + 2]);
		}

		// setDataElements copies the packed ints into the raster. TYPE_INT_RGB ignores the alpha
		// byte.
		BufferedImage image = new BufferedImage(pWidth, pHeightRaw, BufferedImage.TYPE_INT_RGB);
		(image.getRaster()).setDataElements(0, 0, pWidth, pHeightRaw, rgb_data);
		// The size is only an initial capacity; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(pWidth * pHeightRaw);

		// pFormat is an ImageIO format name such as "png" or "jpg".
		ImageIO.write(image, pFormat, baos);
		byte[] imageData = baos.toByteArray();
		baos.close();
		// The stored size is the raw pixel size, while pHeight is the requested display height.
		// When the two differ, the create methods rescale.
		return new P_Thumbnail(pFile, pPageIndex, pHeight, imageData, pWidth, pHeightRaw, pDefinite, pImageWidth, pImageHeight);
	}
}
