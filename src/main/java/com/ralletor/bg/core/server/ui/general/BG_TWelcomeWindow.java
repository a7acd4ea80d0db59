/*
 * Shows an undecorated startup window: a splash image with build information drawn on top, or a
 * plain four-row text panel when no image is found. The full constructors choose between two inner
 * panel types, add the panel, pack the window and only then call the panel's font-fitting step,
 * because that step needs the packed width. Text positions, colours and the legal-text box come
 * from the shared static sDefaults, which the static initializer fills from the "BSVersion" system
 * property and SetDefault can replace. Hiding the window through either setVisible also empties
 * and disposes it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The Class BG_TWelcomeWindow.
 */
public class BG_TWelcomeWindow extends JFrame {

	/**
	 * Shared by every window. Constructors read positions from it when they run, and the image
	 * panel's paint reads its text colour again on every repaint.
	 */
	private static DefaultAttributes sDefaults;  // default textual positions

	/**
	 * Sets the default positional attributes where the system-dependent texts are positioned on the splash screen image.
	 * 
	 * @param inVersion the initial version of BigSheets for which attributes are to be retrieved
	 */
	public static void SetDefault(String inVersion) {
		// inVersion must not be null, because DefaultAttributes calls equals on it. Only windows
		// constructed after this call use the new positions; an already open image panel picks up
		// only the new text colour on its next repaint.
		sDefaults = new DefaultAttributes(inVersion);
	}

	//--------------------------------------------------
	// Mouse Listener handles clicks on the Welcome Window to make it disappear (optional)
	//--------------------------------------------------
	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent inEvent) {
			// This is the two-argument setVisible of the enclosing window with the wait cursor, so
			// a click also empties and disposes the window.
			setVisible(false);
		}
	}

	//--------------------------------------------------
	// DefaultSplashPanel provides a splash screen appearance for BigSheets or BigGallery
	//--------------------------------------------------
	private class DefaultSplashPanel extends JPanel {

		/**
		 * Drawn on the first text line at (iHPos, iVPos).
		 */
		private String iVersion;
		/**
		 * Set in the constructor to "Build <number>  <date>" and drawn one line below the version.
		 */
		private String iBuildInfo;
		private ImageIcon iSplashscreenImage;
		private int iHPos;
		private int iVPos;
		/**
		 * Line height of the font in use. It is only set by ChkFnt, so ChkFnt must run before the
		 * second line is painted at the right offset.
		 */
		private int iHeight;
		private Font iFont;

		/**
		 * Instantiates a new default splash panel.
		 * 
		 * @param inVersion the version of the application
		 * @param inSplashscreenImage the splash screen image
		 * @param inHPos the buildinfo text's horizontal starting point
		 * @param inVPos the buildinfo text's vertical starting point
		 * @param inFont the font used for the buildinfo
		 */
		public DefaultSplashPanel(String inVersion, ImageIcon inSplashscreenImage, int inHPos, int inVPos, Font inFont) {
			super();
			FlowLayout theLayout = new FlowLayout(FlowLayout.CENTER, 0, 0);
			setLayout(theLayout);
			iVersion = inVersion;
			iSplashscreenImage = inSplashscreenImage;
			iHPos = inHPos;
			iVPos = inVPos;
			iFont = inFont;

			// build buildinfo string to be displayed
			if (iBuildInfo == null) {
				StringBuffer theBuffer = new StringBuffer(50);
				theBuffer.append("Build ").append(BG_TBuildInfo.GetBuildNumber()).append("  ").append(BG_TBuildInfo.GetDate());
				iBuildInfo = theBuffer.toString();
			}
		}

		//--------------------------------------------------
		// ChkFnt: shrinks the font until the buildinfo fits next to the image edge
		//--------------------------------------------------
		private void ChkFnt() {
			// Measures with the toolkit's metrics rather than a Graphics, so this can run before
			// the panel is first painted.
			FontMetrics theFM = Toolkit.getDefaultToolkit().getFontMetrics(iFont);
			iHeight = theFM.getHeight();
			int theWidth = javax.swing.SwingUtilities.computeStringWidth(theFM, iBuildInfo);
			// The space from the text start to 15 pixels short of the panel's right edge. getWidth
			// is 0 before pack, which is why the constructors call this after pack(). Example:
			// width 700 and iHPos 455 give 230 pixels.
			int theMaxLength = getWidth() - iHPos - 15;

			if (theWidth > theMaxLength) {
				int theFontSize = iFont.getSize();
				Font theFont = iFont;
				// Steps down one point at a time and re-measures until the text fits. For example,
				// size 11 measuring 260 > 230 tries 10, then 9, and stops at the first size that
				// fits.
				while (theWidth > theMaxLength) {
					--theFontSize;
					if (theFontSize < 0) {
						break;
					}
					theFont = new Font(iFont.getName(), iFont.getStyle(), theFontSize);
					theFM = Toolkit.getDefaultToolkit().getFontMetrics(theFont);
					theWidth = javax.swing.SwingUtilities.computeStringWidth(theFM, iBuildInfo);
				}
				// The loop exits at size -1 when no size fits, and then the original font is kept.
				// A fit found only at size 0 is also not applied.
				if (theFontSize > 0) {
					iFont = theFont;
					iHeight = theFM.getHeight();
					System.out.println("BG_TWelcomeWindow:adapted font size to " + theFontSize);
				}
			}
		}

		/* (non-Javadoc)
		 * @see java.awt.Component#getPreferredSize()
		 */
		@Override
		public Dimension getPreferredSize() {
			// The panel is exactly the image's size, so pack() sizes the window to the image.
			return new Dimension(iSplashscreenImage.getIconWidth(), iSplashscreenImage.getIconHeight());
		}

		/* (non-Javadoc)
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		@Override
		public void paintComponent(Graphics inGraphics) {
			super.paintComponent(inGraphics);
			// Antialias
			Graphics2D theGraphics = (Graphics2D) inGraphics.create();
			try {
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				// The desktop's text antialiasing settings. This can be null on some platforms, in
				// which case default rendering is used.
				Map<?, ?> desktopHints = (Map<?, ?>) toolkit.getDesktopProperty("awt.font.desktophints");
				if (desktopHints != null)
					theGraphics.addRenderingHints(desktopHints);

				// Draw splashscreen image and splashscreen text fields

				iSplashscreenImage.paintIcon(this, theGraphics, 0, 0);
				Color c = Color.WHITE;
				theGraphics.setColor(c);
				theGraphics.setFont(iFont);
				theGraphics.drawString(iVersion, iHPos, iVPos);
				// The build line sits one font line below the version, both starting at iHPos.
				theGraphics.drawString(iBuildInfo, iHPos, iVPos + iHeight);
			}
			finally {
				theGraphics.dispose();
			}
		}
	}

	//--------------------------------------------------
	// EskoSplashPanel provides a vendor-specific splash screen for BigSheets or BigGallery
	//--------------------------------------------------
	private class EskoSplashPanel extends JPanel {
		/**
		 * Either the server's version text or a locally built version/build/date string. ChkFnt
		 * may shrink iFont to fit it.
		 */
		private String iBuildInfo;
		private ImageIcon iSplash;
		private int iHPos;
		/**
		 * Right edge for the build text. The text is drawn right-aligned so that it ends here.
		 */
		private int iMaxHPos;
		private int iVPos;
		/**
		 * Pixel width of iBuildInfo in the fitted font. It is set only by ChkFnt and used by paint
		 * to right-align the text.
		 */
		private int iWidth;
		private Font iFont;
		private String iAppLink;

		//--------------------------------------------------
		// EskoSplashPanel
		//--------------------------------------------------
		public EskoSplashPanel(String inVersion, ImageIcon inSplashscreenImage, int inHPos, int inVPos, int inMaxHPos, Font inFont, String inLegalInfo,
				String inAppLink, Path legalNoticesPath, boolean fetchServerInfo) {
			super();

			// No layout manager: every child below is placed with explicit setBounds, offset by
			// the panel insets.
			setLayout(null);
			// Not opaque, so super.paintComponent fills no background and the splash image alone
			// defines what is drawn.
			setOpaque(false);
			iAppLink = inAppLink;
			iSplash = inSplashscreenImage;
			iHPos = inHPos;
			iVPos = inVPos;
			iMaxHPos = inMaxHPos;
			iFont = inFont;

			// build buildinfo string to be displayed
			if (fetchServerInfo)
			{
				// Asks the authentication server for its version only when requested. With no
				// proxy, iBuildInfo stays null and the local string below is used.
				A_TProxy logonProxy = UserInfo.getAuthenticateServer();
				if (logonProxy != null) {
					try {
						String temp = "";
						// Only the null-ness of iVersionTxt is checked; its value is not used.
						// Among the layouts, only the fallback one sets it, and it adds a
						// translated "Version " prefix.
						if (sDefaults.iVersionTxt != null) {
							temp = Loc.translate("applications.caption.Version") + " ";
						}
						// Takes the "VersionInfoForClient" entry of the server's version map.
						iBuildInfo = temp + logonProxy.getServerVersionInfo().get("VersionInfoForClient");
					}
					catch (Exception e) {
						e.printStackTrace();
						// Any failure while querying the server falls back to the locally built
						// string.
						iBuildInfo = null;
					}
				}
				else {
					System.out.println("Logonproxyis null");
				}
			}

			// Example of the local form: "<inVersion><release stage> - Build <number> - <date>".
			// Both inVersion and the stage are appended with no separator.
			if (iBuildInfo == null) {
				StringBuffer theBuffer = new StringBuffer(100);
				theBuffer.append(inVersion).append(BG_TBuildInfo.GetReleaseStage()).append(" - ").append("Build ").append(BG_TBuildInfo.GetBuildNumber()).append(" - ").append(BG_TBuildInfo.GetDate());
				iBuildInfo = theBuffer.toString();
			}

			// Insets are read once here and added to every fixed position below.
			Insets theInsets = getInsets();

			// Textbox contains the legalinfo
			if (inLegalInfo != null) {
				JTextArea theTextArea = new JTextArea(inLegalInfo);
				// With iColor2 set, the legal box is opaque with that background and a 3-pixel
				// border of the same colour. With it null, the area, inner panel, scroll pane and
				// viewport are all transparent so the image shows through.
				if (sDefaults.iColor2 != null) {
					theTextArea.setBackground(sDefaults.iColor2);
				}
				else {
					theTextArea.setOpaque(false);
				}
				theTextArea.setForeground(sDefaults.iColor3);
				theTextArea.setEditable(false);
				theTextArea.setLineWrap(true); // enable line wrapping
				theTextArea.setWrapStyleWord(true); // enable word wrapping
				theTextArea.setBorder(null);
				// The text area sits in the NORTH slot of a BorderLayout panel, so it keeps its
				// wrapped height at the top instead of stretching to fill the viewport.
				JPanel theInsPanel = new JPanel(new BorderLayout());
				if (sDefaults.iColor4 != null) {
					theInsPanel.setBackground(sDefaults.iColor4);
				}
				theInsPanel.add(theTextArea, BorderLayout.NORTH);
				if (sDefaults.iColor2 == null) {
					theInsPanel.setOpaque(false);
				}
				JScrollPane theScrollPane = new JScrollPane(theInsPanel);
				add(theScrollPane);
				if (sDefaults.iColor2 != null) {
					theScrollPane.setBorder(new LineBorder(sDefaults.iColor2, 3));
				}
				else {
					theScrollPane.setBorder(null);
					theScrollPane.setOpaque(false);
					theScrollPane.getViewport().setOpaque(false);
				}
				theScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				// Horizontal scrolling is off because the text wraps at words; only vertical
				// scrolling appears, and only when the text is taller than iTxtBoxh.
				theScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				// The box comes from the layout attributes. The "14.0 translucent" layout gives it
				// zero size, so legal text added there takes no visible area.
				theScrollPane.setBounds(sDefaults.iTxtBoxx + theInsets.left, sDefaults.iTxtBoxy + theInsets.top, sDefaults.iTxtBoxw, sDefaults.iTxtBoxh);
			}

			// Button opens the legal notices
			if (legalNoticesPath != null) {
				// With a null layout nothing resizes the button. addNotify sets it to its
				// preferred size once it is attached to a displayable parent.
				BG_TButton theLegalButton = new BG_TButton(Loc.translate("applications.button.LEGAL_NOTICES")) {
					@Override
					public void addNotify() {
						super.addNotify();
						setSize(getPreferredSize());
					}
				};
				add(theLegalButton);
				final Dimension theSize = theLegalButton.getPreferredSize();
				// The margin is subtracted from x so that the button's label lines up with the
				// left edge of the legal text box. A null margin counts as zero.
				Insets theMargin = theLegalButton.getInsetableMarginInsets();
				if (theMargin == null)
					theMargin = new Insets(0, 0, 0, 0);
				// Vertically centred on iLegalButtonCenterY, which is 326 in every layout.
				// Example: a button 24 pixels high gets y = 314.
				theLegalButton.setBounds(sDefaults.iTxtBoxx + theInsets.left - theMargin.left,
						sDefaults.iLegalButtonCenterY - theSize.height / 2, theSize.width, theSize.height);
				theLegalButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent inEvent) {
						System.out.println("Opening Legal Notices: " + legalNoticesPath.toString());
						try {
							// The file is read again on each click, so changes to it show up the
							// next time the dialog is opened.
							String text = getLegalNotices(legalNoticesPath);
							BG_TLegalNoticesDialog dialog = new BG_TLegalNoticesDialog(BG_TWelcomeWindow.this, text);
							dialog.setVisible(true);
						}
						catch (Exception ex) {
							ex.printStackTrace();
							// Any read or dialog failure is reported in an error message that
							// names the path, and the window stays open.
							Msg.err(BG_TWelcomeWindow.this, Loc.translate("applications.message.READ_LEGAL_NOTICES_FAILED"), legalNoticesPath.toString());
						}
					}
				});
			}

			//Label on lower right opens company web-site
			final JLabel theCompanyLabel = new JLabel();
			// The label has no text or icon; it is an invisible click region at a fixed spot on
			// the image that opens the vendor website.
			add(theCompanyLabel);
			theCompanyLabel.setBounds(330 + theInsets.left, 330 + theInsets.top, 160, 55);
			theCompanyLabel.addMouseListener(new MouseAdapter() {
				Cursor iOldCursor = null;

				@Override
				public void mouseClicked(MouseEvent inEvent) {
					try {
						BGUtilities.OpenURL("http://www.vendor.example");
					}
					catch (Exception theError) {
						theError.printStackTrace();
					}
				}

				@Override
				public void mouseEntered(MouseEvent inEvent) {
					// Remembers the current cursor on entry so the exit handler can restore it
					// after the hand cursor is shown.
					iOldCursor = theCompanyLabel.getCursor();
					theCompanyLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent inEvent) {
					// Restores the cursor only if an entry set one, and then clears it so a second
					// exit does nothing.
					if (iOldCursor != null) {
						theCompanyLabel.setCursor(iOldCursor);
						iOldCursor = null;
					}
				}
			});

			//Label on upper left opens application web-site
			if (iAppLink != null) {
				// The application hotspot exists only when a link was given. It is an invisible
				// 160x165 region near the top left that opens iAppLink in the same way.
				final JLabel theAppLabel = new JLabel();
				add(theAppLabel);
				theAppLabel.setBounds(55 + theInsets.left, 30 + theInsets.top, 160, 165);
				theAppLabel.addMouseListener(new MouseAdapter() {
					Cursor iOldCursor = null;

					@Override
					public void mouseClicked(MouseEvent inEvent) {
						try {
							BGUtilities.OpenURL(iAppLink);
						}
						catch (Exception theError) {
							theError.printStackTrace();
						}
					}

					@Override
					public void mouseEntered(MouseEvent inEvent) {
						iOldCursor = theAppLabel.getCursor();
						theAppLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(MouseEvent inEvent) {
						if (iOldCursor != null) {
							theAppLabel.setCursor(iOldCursor);
							iOldCursor = null;
						}
					}
				});
			}

		}

		/**
		 * Joins the UTF-8 lines of the file, each followed by "\n": a two-line file gives
		 * "a\nb\n", and an empty file gives "". I/O errors go to the caller, which shows the error
		 * message.
		 */
		String getLegalNotices(Path legalNoticesPath) throws Exception {
			StringBuilder contentBuilder = new StringBuilder();
			try (Stream<String> stream = Files.lines(legalNoticesPath, StandardCharsets.UTF_8)) {
				stream.forEach((String s) -> {
					contentBuilder.append(s).append("\n");
				});
			}
			String retval = contentBuilder.toString();
			return retval;
		}

		//--------------------------------------------------
		// ChkFnt: shrinks the font until the buildinfo fits in the available width
		//--------------------------------------------------
		private void ChkFnt() {
			FontMetrics theFM = Toolkit.getDefaultToolkit().getFontMetrics(iFont);
			theFM.getHeight();
			iWidth = javax.swing.SwingUtilities.computeStringWidth(theFM, iBuildInfo);
			int theMaxLength;
			// A zero iMaxHPos means no right limit: the space ends 15 pixels short of the panel
			// edge. Otherwise it is the distance from iHPos to iMaxHPos, for example 685 - 455 =
			// 230 pixels.
			if (iMaxHPos == 0) {
				theMaxLength = getWidth() - iHPos - 15;
			}
			else {
				theMaxLength = iMaxHPos - iHPos;
			}

			if (iWidth > theMaxLength) {
				int theFontSize = iFont.getSize();
				Font theFont = iFont;
				// Same shrinking loop as in the other panel, but the final width is kept in
				// iWidth, because paint needs it for the right alignment.
				while (iWidth > theMaxLength) {
					--theFontSize;
					if (theFontSize < 0) {
						break;
					}
					theFont = new Font(iFont.getName(), iFont.getStyle(), theFontSize);
					theFM = Toolkit.getDefaultToolkit().getFontMetrics(theFont);
					iWidth = javax.swing.SwingUtilities.computeStringWidth(theFM, iBuildInfo);
				}
				// When no positive size fits, iFont stays unchanged. iWidth then holds the width
				// measured at the last size tried, not at the kept font.
				if (theFontSize > 0) {
					iFont = theFont;
					theFM.getHeight();
					System.out.println("BG_TWelcomeWindow:adapted font size to " + theFontSize);
				}
			}
		}

		/* (non-Javadoc)
		 * @see java.awt.Component#getPreferredSize()
		 */
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(iSplash.getIconWidth(), iSplash.getIconHeight());
		}

		/* (non-Javadoc)
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		@Override
		public void paintComponent(Graphics inGraphics) {
			super.paintComponent(inGraphics);

			// Antialias
			Graphics2D theGraphics = (Graphics2D) inGraphics.create();
			try {
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				Map<?, ?> desktopHints = (Map<?, ?>) toolkit.getDesktopProperty("awt.font.desktophints");
				if (desktopHints != null)
					theGraphics.addRenderingHints(desktopHints);

				// Draw splashscreen image and splashscreen text fields

				iSplash.paintIcon(this, theGraphics, 0, 0);
				// The colour is read from sDefaults on every paint.
				Color c = sDefaults.iColor1;
				theGraphics.setColor(c);
				theGraphics.setFont(iFont);
				// Right-aligned to iMaxHPos. Example: iMaxHPos 685 and a 200-pixel text start the
				// text at x = 485.
				theGraphics.drawString(iBuildInfo, iMaxHPos - iWidth, iVPos);
			}
			finally {
				theGraphics.dispose();
			}
		}
	}

	//--------------------------------------------------
	// BG_TWelcomeWindow
	//--------------------------------------------------
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage) {
		// Like the other short constructors, this one takes positions from the current sDefaults
		// and uses an 11-point plain font. The owner frame is passed along, but the full
		// constructor never uses it.
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos, new Font("Verdana", Font.PLAIN, 11), null, null, false);
	}

	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, boolean fetchServerInfo) {
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos, new Font("Verdana", Font.PLAIN, 11), null, null, fetchServerInfo);
	}

	/**
	 * Instantiates a new welcome window with default positional attributes.
	 * 
	 * @param inOwner the owner, or null if none
	 * @param inText1 the title of the window
	 * @param inText2 nonIDE, Eclipse: buildinfo text or IDE: release version
	 * @param inSplashscreenImage the splashscreen image
	 * @param inLegalInfo the legal notices text
	 */
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage,
			String inLegalInfo) {
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos,
				new Font("Verdana", Font.PLAIN, 11), inLegalInfo, null, false);
	}

	/**
	 * Instantiates a new welcome window with default positional attributes.
	 *
	 * @param inOwner the owner, or null if none
	 * @param inText1 the title of the window
	 * @param inText2 nonIDE, Eclipse: buildinfo text or IDE: release version
	 * @param inSplashscreenImage the splashscreen image
	 * @param inLegalInfo the legal notices text
	 * @param appLink application URL
	 */
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, String inLegalInfo,
			String appLink) {
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos, new Font("Verdana", Font.PLAIN, 11), inLegalInfo, appLink, false);
	}

	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, String inLegalInfo,
			String appLink, boolean fetchServerInfo) {
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos, new Font("Verdana", Font.PLAIN, 11), inLegalInfo, appLink, fetchServerInfo);
	}

	/**
	 * Instantiates a new welcome window with default positional attributes.
	 *
	 * @param inOwner the owner, or null if none
	 * @param inText1 the title of the window
	 * @param inText2 nonIDE, Eclipse: buildinfo text or IDE: release version
	 * @param inSplashscreenImage the splashscreen image
	 * @param inLegalInfo the legal notices text
	 * @param appLink application URL
	 */
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, String inLegalInfo, String appLink, Path legelNoticesPath,
			boolean fetchServerInfo) {
		this(inOwner, inText1, inText2, inSplashscreenImage, sDefaults.iHPos, sDefaults.iVPos, sDefaults.iMaxHPos, new Font("Verdana", Font.PLAIN, 11), inLegalInfo, appLink,
				legelNoticesPath, fetchServerInfo);
	}

	//--------------------------------------------------
	// BG_TWelcomeWindow
	//--------------------------------------------------
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, int inHPos, int inVPos, int inMaxHPos, Font inFont) {
		this(inOwner, inText1, inText2, inSplashscreenImage, inHPos, inVPos, inMaxHPos, inFont, null, null, false);
	}

	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, int inHPos, int inVPos, int inMaxHPos, Font inFont, String inLegalInfo, String inAppLink) {
		this(inOwner, inText1, inText2, inSplashscreenImage, inHPos, inVPos, inMaxHPos, inFont, inLegalInfo, inAppLink, false);
	}

	//--------------------------------------------------
	// BG_TWelcomeWindow
	//--------------------------------------------------
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2) {
		// Passes a null image to the seven-argument constructor, so this window always shows the
		// simple text panel.
		this(inOwner, inText1, inText2, null, 0, 0, null);
	}

	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, int inHPos, int inVPos, int inMaxHPos, Font inFont, String inLegalInfo, String inAppLink, boolean fetchServerInfo) {
		this(inOwner, inText1, inText2, inSplashscreenImage, inHPos, inVPos, inMaxHPos, inFont, inLegalInfo, inAppLink, null, fetchServerInfo);
	}
	
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, int inHPos, int inVPos, int inMaxHPos, Font inFont, String inLegalInfo, String inAppLink, Path legalNoticesPath, boolean fetchServerInfo) {
		// Must be called before the window is made displayable, which happens in pack() below.
		setUndecorated(true);
		if (BG_TSystem.WINDOWS) {
			setIconImages(BGUtilities.GetIconsForOrphanWindows());
		}

		JPanel thePanel = null;
		EskoSplashPanel theSplashPanel = null;

		// adapt welcomeWindow to singular item or complex item
		if (inSplashscreenImage != null && inSplashscreenImage.isFound()) {
			// The image panel is used only when an image exists and reports it was found;
			// otherwise the text-only panel is used.
			theSplashPanel = new EskoSplashPanel(inText2, inSplashscreenImage, inHPos, inVPos, inMaxHPos, inFont, inLegalInfo, inAppLink, legalNoticesPath,  fetchServerInfo);
			thePanel = theSplashPanel;
		}
		else {
			thePanel = createSimplePanel(inText1, inText2);
		}

		getContentPane().add(thePanel);

		// Order matters here: pack() lays out the panel at the image size, and ChkFnt needs that
		// width before the first paint.
		pack();
		validate();
		if (theSplashPanel != null) {
			theSplashPanel.ChkFnt();
		}
	}

	//--------------------------------------------------
	// BG_TWelcomeWindow
	//--------------------------------------------------
	public BG_TWelcomeWindow(Frame inOwner, String inText1, String inText2, BG_TImageIcon inSplashscreenImage, int inHPos, int inVPos, Font inFont) {
		setUndecorated(true);
		if (BG_TSystem.WINDOWS) {
			setIconImages(BGUtilities.GetIconsForOrphanWindows());
		}

		JPanel thePanel = null;
		DefaultSplashPanel theSplashPanel = null;

		// adapt welcomeWindow to singular item or complex item
		if (inSplashscreenImage != null && inSplashscreenImage.isFound()) {
			// This older form takes no right limit or legal text. It draws the version and build
			// lines in white, starting at the given position.
			theSplashPanel = new DefaultSplashPanel(inText2, inSplashscreenImage, inHPos, inVPos, inFont);
			thePanel = theSplashPanel;
		}
		else {
			thePanel = createSimplePanel(inText1, inText2);
		}

		getContentPane().add(thePanel);

		pack();
		validate();
		if (theSplashPanel != null) {
			theSplashPanel.ChkFnt();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Window#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean inVisible) {
		// A plain setVisible(true) always shows the wait cursor over the window.
		setVisible(inVisible, true);
	}

	//--------------------------------------------------
	// setVisible
	//--------------------------------------------------
	private boolean iDisposingWindow = false;

	public void setVisible(boolean inVisible, boolean forGallery) {
		if (inVisible) {
			// Positions the window with the override below, whose argument is ignored.
			setLocationRelativeTo(null);
			if (forGallery) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // true for gallery
			}
			// The window is positioned before it is shown and raised after, so it appears in place
			// and on top.
			super.setVisible(inVisible);
			toFront();
		}
		else {
			super.setVisible(inVisible);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// Removing the content and disposing make hiding final: the window cannot be shown
			// again with its panel.
			getContentPane().removeAll();
			if (!iDisposingWindow) {
				iDisposingWindow = true;
				dispose();
				iDisposingWindow = false;
			}
		}
	}

	//--------------------------------------------------
	// SetExitOnClick BG_TWelcomeWindow window (optional)
	//--------------------------------------------------
	public void SetExitOnClick() {
		// After this call, a click anywhere on the window's own area hides and disposes it.
		addMouseListener(new MouseHandler());
	}

	//--------------------------------------------------
	// setLocationRelativeTo
	//--------------------------------------------------
	@Override
	public void setLocationRelativeTo(Component inComponent)  // override to position above centre
	{
		Dimension theSize = this.getSize();
		Dimension theScreenSize = this.getToolkit().getScreenSize();
		// Centred horizontally, and vertically a quarter of the free space from the top. Example:
		// a 1920x1080 screen and a 700x400 window give (610, 170).
		this.setLocation((theScreenSize.width - theSize.width) / 2, (theScreenSize.height - theSize.height) / 4);
	}

	//--------------------------------------------------
	// createSimplePanel
	//--------------------------------------------------
	private JPanel createSimplePanel(String inText1, String inText2) {
		JPanel thePanel = new JPanel(new GridLayout(4, 1, 10, 10));
		String theDate = "" + Calendar.getInstance().get(Calendar.YEAR);
		thePanel.add(new JLabel(inText1, SwingConstants.CENTER));
		thePanel.add(new JLabel(inText2, SwingConstants.CENTER));
		thePanel.add(new JLabel(Loc.translate("applications.caption.Copyright", theDate) + "   Sample Vendor Ltd", SwingConstants.CENTER));
		thePanel.add(new JLabel(Loc.translate("applications.caption.AllRightReserved"), SwingConstants.CENTER));
		thePanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(20, 25, 20, 25)));
		return thePanel;
	}

	//--------------------------------------------------
	// Default attributes
	//--------------------------------------------------
	private static final String default_version = "16.0";

	// the "BSVersion" system property selects the splash screen layout
	static {
		// Starts with the built-in layout, and then replaces it with the one named by the
		// property. Because the property lookup has a default, the replacement always runs.
		sDefaults = new DefaultAttributes(default_version);
		String theVersion = System.getProperty("BSVersion", default_version);
		if (theVersion != null) {
			sDefaults = new DefaultAttributes(theVersion);
		}
	}

	/**
	 * Holds the pixel positions and colours for one splash layout, chosen by an exact
	 * version-string match. Any unmatched string gets the final branch.
	 */
	private static class DefaultAttributes {
		public int iHPos;
		public int iVPos;
		public int iMaxHPos;
		/**
		 * Colour of the build text in the image panel.
		 */
		public Color iColor1;
		/**
		 * Background and border colour of the legal box. Null makes the box transparent.
		 */
		public Color iColor2;
		/**
		 * Foreground colour of the legal text.
		 */
		public Color iColor3;
		/**
		 * Background of the panel that holds the legal text inside the scroll pane.
		 */
		public Color iColor4;
		public String iVersionTxt;
		/**
		 * The legal text box's x, y, width and height, before the panel insets are added.
		 */
		public int iTxtBoxx;
		public int iTxtBoxy;
		public int iTxtBoxw;
		public int iTxtBoxh;

		/**
		 * Same for every layout, because no branch changes it.
		 */
		public int iLegalButtonCenterY = 326;

		public DefaultAttributes(String inVersion) {
			if (inVersion.equals("16.0")) {
				iHPos = 455;
				iVPos = 28;
				iMaxHPos = 685;
				iColor1 = Color.BLACK;
				iColor2 = null;
				iColor3 = Color.BLACK;
				iColor4 = null;
				iVersionTxt = null;
				iTxtBoxx = 170;
				iTxtBoxy = 142;
				iTxtBoxw = 515;
				iTxtBoxh = 113;
			}
			else if (inVersion.equals("14.0 translucent")) {
				// Positions for a much wider image. The text box is zero-sized, so this layout has
				// no visible legal area.
				iHPos = 955;
				iVPos = 100;
				iMaxHPos = 1185;
				iColor1 = Color.white;
				iColor2 = null;
				iColor3 = Color.white;
				iColor4 = null;
				iVersionTxt = null;
				iTxtBoxx = 0;
				iTxtBoxy = 0;
				iTxtBoxw = 0;
				iTxtBoxh = 0;
			}
			else if (inVersion.equals("14.0")) {
				iHPos = 455;
				iVPos = 28;
				iMaxHPos = 685;
				iColor1 = Color.white;
				iColor2 = null;
				iColor3 = Color.white;
				iColor4 = null;
				iVersionTxt = null;
				iTxtBoxx = 170;
				iTxtBoxy = 142;
				iTxtBoxw = 515;
				iTxtBoxh = 113;
			}
			else if (inVersion.equals("12.0")) {
				iHPos = 455;
				iVPos = 28;
				iMaxHPos = 685;
				iColor1 = Color.white;
				iColor2 = new Color(55, 188, 6);
				iColor3 = Color.white;
				iColor4 = null;
				iVersionTxt = null;
				iTxtBoxx = 170;
				iTxtBoxy = 142;
				iTxtBoxw = 515;
				iTxtBoxh = 113;
			}
			else {
				// Used for any unrecognized version string. It is the only branch that sets
				// iVersionTxt, so only this layout puts a "Version" prefix on the server text.
				iHPos = 200;
				iVPos = 30;
				iMaxHPos = 495;
				iColor1 = Color.black;
				iColor2 = new Color(233, 233, 233);
				iColor3 = new Color(136, 149, 150);
				iColor4 = iColor2;
				iVersionTxt = "applications.caption.Version";
				iTxtBoxx = 53;
				iTxtBoxy = 227;
				iTxtBoxw = 442;
				iTxtBoxh = 96;
			}
		}
	}
}
