/*
 * Provides a Swing text field for editing regular expressions, in which pattern pieces appear as
 * embedded label components rather than raw text. Each insertString call on the inner
 * RegexDocument either escapes the text or tokenizes it. Typed text is escaped so it stays
 * literal. Text inserted through the pattern entry points, or pasted with the pattern flavor,
 * becomes tokens that show a readable label while their document text stays the regex source. One
 * optional capture group is kept as extraction start and end offsets; every insert and remove
 * shifts these, the capture-groups highlighter paints them, and each token's extracted flag
 * mirrors them. A caret listener keeps the caret off positions inside a token and syncs token
 * selection, and the transfer handler copies the underlying regex text so it can be pasted back as
 * tokens.
 */
package com.ralletor.bg.core.server.ui.general.regex;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_ITokenVisitor;
import com.ralletor.bg.core.server.ui.general.BG_TAbstractToken;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComponentUtilities;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexPattern.NewlinePolicy;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.View;

public class BG_TRegexPatternField extends BG_TRichTextField {	
	/**
	 * Clipboard flavor that marks text copied out of a pattern field; import tokenizes data of
	 * this flavor and only escapes plain string data.
	 */
	private static DataFlavor patternFlavor = new DataFlavor(BG_TRegexPattern.class, null);
	
	/**
	 * Chooses how pattern insertion treats '|' and literal \n sequences, and which tokenize
	 * pattern is requested; it applies only to later insertions and does not reprocess existing
	 * text.
	 */
	private NewlinePolicy mNewLinePolicy;
	/**
	 * Half-open document range of the capture group, with -1 meaning no group. RegexDocument
	 * shifts these on every insert and remove, and a removal that reaches a boundary sets that
	 * boundary to -1.
	 */
	private int mExtractionStart = -1;
	private int mExtractionEnd = -1;
	/**
	 * Translucent fill (alpha 100 of 255) used for the group highlight and for extracted token
	 * labels.
	 */
	private Color mCapturedBackground;
	/**
	 * Attributes for literal text runs: the field's foreground plus the label font's family and
	 * size.
	 */
	private SimpleAttributeSet mDefaultAttributeSet;
	/**
	 * Nesting counter, not a flag: while it is above zero, RegexDocument.insertString tokenizes
	 * instead of escaping. Each increment is paired with a decrement in a finally block, so an
	 * exception cannot leave tokenizing switched on.
	 */
	private int mInsertingPattern = 0;
	/**
	 * Exposed as bound properties through the setters below, which fire changes under their own
	 * names.
	 */
	private boolean mCaseInsensitive = false;
	private boolean mDotAll = false;
	private boolean mExcludePatterns = false;
	
	/**
	 * Stand-alone demo that shows a three-row, 30-column pattern field in a modal option dialog,
	 * built on the event dispatch thread.
	 */
	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the failure is only printed and the demo
			// continues with the default one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				BG_TRegexPatternField optionField3 = new BG_TRegexPatternField();
				optionField3.setColumns(30);
				optionField3.setPlaceholderText("Pattern");
				optionField3.setMultiline(true);
				optionField3.setRows(3);
				
				JPanel contentPanel = new JPanel();
				contentPanel.setLayout(new GridBagLayout());
				
				GridBagConstraints c = new GridBagConstraints();
				// The label cell ends its row relatively, while the field's scroll pane takes the
				// rest of the row and grows in both directions.
				c.gridwidth = GridBagConstraints.RELATIVE;
				c.insets = new Insets(4, 0, 0, 4);
				c.anchor = GridBagConstraints.BASELINE_TRAILING;
				
				GridBagConstraints c2 = new GridBagConstraints();
				c2.gridwidth = GridBagConstraints.REMAINDER;
				c2.insets = new Insets(4, 0, 0, 0);
				c2.anchor = GridBagConstraints.BASELINE;
				c2.weightx = 1.0;
				c2.fill = GridBagConstraints.BOTH;
								
				JLabel optionLabel3 = new JLabel("Pattern:");				
				contentPanel.add(optionLabel3, c);
				contentPanel.add(optionField3.getScrollPane(), c2);
				// The glue gets the vertical weight, so extra dialog height goes below the row
				// instead of stretching it.
				c.weighty = 1;
				contentPanel.add(Box.createGlue(), c);
				
				BG_TOptionDialog optionDialog = new BG_TOptionDialog();
				optionDialog.setModal(true);
				optionDialog.getYesButton().setVisible(true);
				optionDialog.getCancelButton().setVisible(true);
				optionDialog.setContent(contentPanel);
				optionDialog.pack();
				// Freezes the packed size as the minimum, so the dialog cannot shrink below its
				// content.
				optionDialog.setMinimumSize(optionDialog.getSize());
				optionDialog.setLocationRelativeTo(null);
				optionDialog.setVisible(true);
			}
		});
	}

	public BG_TRegexPatternField() {
		initialize();
	}
	
	/**
	 * Takes effect on the next pattern insertion and fires no property change.
	 */
	public void setNewlinePolicy(NewlinePolicy newLinePolicy) {		
		mNewLinePolicy = newLinePolicy;
	}
	
	/**
	 * Like the other flag setters, this reports old and new values; PropertyChangeSupport skips
	 * the event when they are equal.
	 */
	public void setCaseInsensitive(boolean caseInsensitive) {
		boolean old = mCaseInsensitive;
		mCaseInsensitive = caseInsensitive;
		firePropertyChange("caseInsensitive", old, caseInsensitive);
	}
	
	public boolean isCaseInsensitive() {
		return mCaseInsensitive;
	}
	
	public void setDotAll(boolean dotAll) {
		boolean old = mDotAll;
		mDotAll = dotAll;
		firePropertyChange("dotAll", old, mDotAll);
	}
	
	public boolean isDotAll() {
		return mDotAll;
	}	
	
	public void setExcludePatterns(boolean excludePatterns) {
		boolean old = mExcludePatterns;
		mExcludePatterns = excludePatterns;
		firePropertyChange("excludePatterns", old, excludePatterns);
	}
	
	public boolean isExcludePatterns() {
		return mExcludePatterns;
	}
	
	/**
	 * Replaces the selection with regex source that is tokenized rather than escaped, because the
	 * counter is raised around the call.
	 */
	public void replaceSelectionWithPattern(String pattern) {
		mInsertingPattern++;
		try {
			replaceSelection(pattern);
		} finally {
			mInsertingPattern--;
		}
	}
		
	/**
	 * Inserts regex source at offset as tokens. A bad offset is printed and nothing is inserted;
	 * the counter is restored either way.
	 */
	public void insertPattern(int offset, String pattern) {
		mInsertingPattern++;
		try {
			getDocument().insertString(offset, pattern, SimpleAttributeSet.EMPTY);
		} catch (BadLocationException e) {
			e.printStackTrace();
		} finally {
			mInsertingPattern--;
		}
	}
	
	/**
	 * Makes [start, end) the capture group. The old highlights are captured first so the property
	 * change carries both states. The document then stores the offsets and repaints the highlight,
	 * the caret moves to end, and every token's extracted flag is recomputed. Equal bounds clear
	 * the group, so createGroup(4, 4) leaves both offsets at -1.
	 */
	public void createGroup(int start, int end) throws BadLocationException {
		Highlighter.Highlight[] oldHighlights = getHighlighter().getHighlights();
		RegexDocument regexDocument = (RegexDocument)getDocument();
		regexDocument.createGroup(start, end);
		getCaret().setDot(end);
		firePropertyChange("highlights", oldHighlights, getHighlighter().getHighlights());
		updateCaptureGroups();
	}
	
	/**
	 * Opens the options dialog for a pattern token just below it, and replaces the token with the
	 * edited source when the user confirms a changed pattern; tokens of other types are ignored.
	 */
	public void editToken(BG_TAbstractToken token) {
		if (!(token instanceof PatternToken)) return;
		Element element = getElementForToken(token);
		int offset = element.getStartOffset();
		int length = BG_TTextComponentUtilities.getElementLength(element);
		// Fallback size used when the token's position cannot be mapped to view coordinates; in
		// that case the point stays at the screen origin.
		int height = 16;
		int width = 20;
		Point tokenPoint = new Point(0, 0);
		try {
			Rectangle r1 = modelToView(offset);
			// The token's width is the horizontal distance between its first offset and the offset
			// just after it.
			width = modelToView(offset + length).x - r1.x;
			height = r1.height;
			Point p = r1.getLocation();
			SwingUtilities.convertPointToScreen(p, BG_TRegexPatternField.this);
			tokenPoint = p;
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}

		String pattern = token.getDocumentText();
		Window window = SwingUtilities.getWindowAncestor(this);
		BG_TRegexPatternOptionsDialog dialog = new BG_TRegexPatternOptionsDialog(window, pattern);
		dialog.pack();
		// Centers the dialog under the token: a token at screen x 300 with width 40 and a dialog
		// width of 200 gives x = 300 - 100 + 20 = 220, and y is 2 pixels below the token's bottom.
		int x = tokenPoint.x - dialog.getSize().width / 2 + width / 2;
		int y = tokenPoint.y + height + 2;
		dialog.setLocation(x, y); 
		dialog.setVisible(true);
		// Only a YES answer with a non-null, different pattern changes the document.
		if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
			String newPattern = dialog.getPattern();
			if (newPattern != null && !newPattern.equals(pattern)) {
				try {					
					// Both checks use the pre-edit range, because the remove and insert below move
					// the caret and may reset the group offsets.
					boolean isSelected = getSelectionStart() == offset && getSelectionEnd() == (offset + length);
					boolean touchesCaptureGroup = getExtractionStart() <= offset && getExtractionEnd() >= offset + length;
					// RegexDocument.remove widens to whole tokens, so this drops exactly the old
					// token's element.
					getStyledDocument().remove(offset, length);
					// Raising the counter makes the new source be tokenized like any other pattern
					// insertion.
					mInsertingPattern++;
					try {
						getStyledDocument().insertString(offset, newPattern, null);
					} finally {
						mInsertingPattern--;
					}
					
					// update caret position
					if (isSelected) {
						// A token that was exactly selected stays selected as the new text;
						// otherwise the caret goes just after the new text.
						getCaret().setDot(offset);
						getCaret().moveDot(offset + newPattern.length());
					} else {
						getCaret().setDot(offset + newPattern.length());
					}
					
					// Restores a group the token was inside. If the group was exactly the token,
					// say [8,12), removing the token sets both offsets to -1, so start becomes 8,
					// end becomes 8 plus the new length, and createGroup rebuilds it. A group that
					// merely contained the token was already shifted by the insert and is left
					// alone.
					if (touchesCaptureGroup) {
						int start = mExtractionStart;
						int end = mExtractionEnd;
					
						if (start == -1 || start > offset) {
							start = offset;
						}
						if (end == -1 || end < offset + newPattern.length()) {
							end = offset + newPattern.length();
						}
						if (start != mExtractionStart || end != mExtractionEnd) {
							createGroup(start, end);
						}
					}
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public int getExtractionStart() {
		return mExtractionStart;
	}
	
	public int getExtractionEnd() {
		return mExtractionEnd;
	}
	
	/**
	 * Returns the token that createTokenStyle stored under the ModelAttribute key, or null for
	 * plain text elements and for a null element.
	 */
	public BG_TAbstractToken getTokenForElement(Element element) {
		if (element == null) return null;
		Object obj = element.getAttributes().getAttribute(StyleConstants.ModelAttribute);
		return (obj instanceof BG_TAbstractToken) ? (BG_TAbstractToken)obj : null;
	}
	
	public void commitEdit() {
	}
	
	/**
	 * On a popup trigger over a pattern token, this focuses the field and selects the token's
	 * element unless it is already selected, so the popup acts on the whole token; the location
	 * itself comes from the superclass.
	 */
	@Override
	public Point getPopupLocation(MouseEvent e) {
		if (e != null && e.isPopupTrigger() && e.getSource() == this) {
			requestFocusInWindow();
			Element element = getTokenElementAt(e.getPoint());
			BG_TAbstractToken token = getTokenForElement(element);
			if (token instanceof PatternToken) {
				if (!((PatternToken)token).isSelected()) {
					select(element.getStartOffset(), element.getEndOffset());
				}
			}
		}
		return super.getPopupLocation(e);
	}

	/**
	 * The captured color must exist before CaptureGroupsHighlighter's constructor reads it, and
	 * the default attribute set must exist before RegexDocument inserts any literal text.
	 */
	private void initialize() {
		setTransferHandler(new PatternTransferHandler());
		mNewLinePolicy = NewlinePolicy.OR;
		mCapturedBackground = new Color(0, 200, 50, 100);
		// The label font sets both the field font and the attributes of literal text runs.
		Font defaultFont = UIManager.getFont("Label.font");
		mDefaultAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(mDefaultAttributeSet, getForeground());
		StyleConstants.setFontSize(mDefaultAttributeSet, defaultFont.getSize());
		StyleConstants.setFontFamily(mDefaultAttributeSet, defaultFont.getFamily());
		
		setDocument(new RegexDocument());
		setFont(defaultFont);
		setMultiline(true);
		setTextPaneMode(true);
		setLineWrap(false);
		setLineSpacing(1);
		setHighlighter(new CaptureGroupsHighlighter());
		getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setFocusLostSelectionBehavior(FocusLostSelectionBehavior.CARET_AT_END);
		setFocusGainedSelectionBehavior(FocusGainedSelectionBehavior.CARET_AT_END);
	
		addFocusListener(new FocusHandler());
		getCaret().addChangeListener(new CaretHandler());
	}

	/**
	 * Tests whether an insertion position lies strictly inside the group; the boundaries
	 * themselves count as outside. For a group [2,6), positions 3 to 5 are inside and 2 and 6 are
	 * not. This matches insertStringImp, which grows the group only for inserts after its start
	 * and before its end.
	 */
	private boolean isExtracted(int pos) {
		if (mExtractionStart == -1 || mExtractionEnd == -1) return false; 
		return mExtractionStart < pos && pos < mExtractionEnd;
	}
	
	/**
	 * Walks the character elements overlapping [offset, offset + length), jumping to each
	 * element's end offset, and passes each token element's start and length to the visitor. Plain
	 * text runs are skipped, and an empty range visits nothing.
	 */
	private void accept(int offset, int length, BG_ITokenVisitor visitor) {
		Element element;
		for (int i = offset; i < offset + length; i = element.getEndOffset()) {
			element = getStyledDocument().getCharacterElement(i);
			BG_TAbstractToken token = getTokenForElement(element);
			if (token != null) {
				visitor.visitToken(token, element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
			}
		}
	}
	
	/**
	 * Chooses the token type by prefix, checked in order. A digit, whitespace or text class
	 * becomes a PatternToken whose label is a localized type name followed by the source, so \d+
	 * shows as the number label plus \d+. Any other source starting with a backslash or '|'
	 * becomes a LabelToken showing the text after that first character. Anything else yields null.
	 */
	private BG_TAbstractToken createToken(String text, boolean isExtracted) {
		PatternToken token;
		TextLabel label;
		LabelToken labelToken;
		
		if (text.startsWith("\\d")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.number") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);
		} else if (text.startsWith("\\s")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.whitespace") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);
		} else if (text.startsWith("\\S")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.text") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);
		} else if (text.startsWith("[^\\d\\s]")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.text") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);
		} else if (text.startsWith(".")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.text") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);
		} else if (text.startsWith("\\D")) {
			PatternLabel patternLabel = new PatternLabel(Loc.translate("regex.pattern.type.text") + " " + text);
			token = new PatternToken(patternLabel, text);
			token.setExtracted(isExtracted);			
		} else if (text.startsWith("\\")) {
			String labelString = text.substring(1);
			label = new TextLabel(labelString);
			labelToken = new LabelToken(label, text);
			labelToken.setExtracted(isExtracted);
			return labelToken;
		} else if (text.startsWith("|")) {
			String labelString = text.substring(1);
			label = new TextLabel(labelString);
			labelToken = new LabelToken(label, text);
			labelToken.setExtracted(isExtracted);
			return labelToken;
		} else {
			return null;
		}
		
		return token;
	}
	
	/**
	 * Linear scan of the character elements that compares tokens by identity; returns null when
	 * the token is no longer in the document.
	 */
	private Element getElementForToken(BG_TAbstractToken token) {
		for (int i = 0; i < getStyledDocument().getLength(); i = getStyledDocument().getCharacterElement(i).getEndOffset()) {
			Element element = getStyledDocument().getCharacterElement(i);
			if (getTokenForElement(element) == token) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Marks as selected exactly the tokens the current selection fully covers; called after every
	 * caret change.
	 */
	private void updateSelection() {
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		accept(0, getDocument().getLength(), new UpdateSelectionVisitor(selectionStart, selectionEnd));
	}
	
	/**
	 * Pushes the current group range into every token's extracted flag.
	 */
	private void updateCaptureGroups() {
		int start = getExtractionStart();
		int end = getExtractionEnd();
		accept(0, getDocument().getLength(), new UpdateCaptureGroupsVisitor(start, end));
	}
	
	/**
	 * Rebuilds the highlight set from scratch so the single group highlight always follows the
	 * current offsets; nothing is drawn unless both offsets are set.
	 */
	private void updateHighlights() {
		CaptureGroupsHighlighter groupHighlighter = (CaptureGroupsHighlighter)getHighlighter();
		groupHighlighter.removeAllHighlights();

		// highlight extracted token
		if (mExtractionStart >= 0 && mExtractionEnd >= 0) {
			try {
				groupHighlighter.addGroupHighlight(mExtractionStart, mExtractionEnd);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps a point to the element under it. A point on the trailing half of a component can map to
	 * the offset after it with backward bias, so in that case the preceding token element is
	 * returned instead of whatever follows it.
	 */
	private Element getTokenElementAt(Point p) {
		Position.Bias[] uselessBiasReturn = new Position.Bias[1];
		int offset = getUI().viewToModel(this, p, uselessBiasReturn);
		
		// heuristic to get Bias 
		if (uselessBiasReturn[0] == Position.Bias.Backward) {
			// Math.max keeps the lookup at 0 when the offset is already at the document start.
			Element prevCharacterElement = getStyledDocument().getCharacterElement(Math.max(0, offset - 1));
			BG_TAbstractToken prevToken = getTokenForElement(prevCharacterElement);
			if (prevToken != null) {
				offset = prevCharacterElement.getStartOffset();
			}
		}
				
		return getStyledDocument().getCharacterElement(offset);
	}

	/**
	 * Returns a copy of the icon in a single color: the whole image is filled with the color, then
	 * the icon is drawn with DST_IN, which keeps the fill only where the icon has alpha, at that
	 * alpha.
	 */
	private ImageIcon getColorizedIcon(Component component, Icon icon, Color color) {
		BufferedImage source = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D sourceGraphic = source.createGraphics();
		sourceGraphic.setColor(color);
		sourceGraphic.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
		sourceGraphic.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
		icon.paintIcon(component, sourceGraphic, 0, 0);
		sourceGraphic.dispose();
		return new ImageIcon(source);
	}
	
	/**
	 * DefaultHighlighter whose only added painter draws the capture group as a flat translucent
	 * band.
	 */
	private class CaptureGroupsHighlighter extends DefaultHighlighter {
		private BackgroundPainter mGroupPainter;
		
		public CaptureGroupsHighlighter() {
			mGroupPainter = new BackgroundPainter(mCapturedBackground);
		}
		
		/**
		 * Adds a layered highlight over [p0, p1) and returns the tag from DefaultHighlighter.
		 */
		public Object addGroupHighlight(int p0, int p1) throws BadLocationException {
			return super.addHighlight(p0, p1, mGroupPainter);
		}
		
		private class BackgroundPainter extends LayeredHighlighter.LayerPainter {
			private Color mBackground;
			
			public BackgroundPainter(Color background) {
				mBackground = background;
			}
			
			/**
			 * Fills the area that offs0..offs1 covers in this view. That is the whole allocation
			 * when the range spans the view, and otherwise the shape modelToView gives for the
			 * sub-range. A bad offset paints nothing and returns null; otherwise the filled
			 * rectangle is returned as the painted region.
			 */
			@Override
			public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
				Rectangle area = null;
				
				// get bounds according to offsets
				if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
					if (bounds instanceof Rectangle) {
						area = (Rectangle)bounds;
					} else {
						area = bounds.getBounds();
					}
				} else {
					try {
						Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
						if (shape instanceof Rectangle) {
							area = (Rectangle)shape;
						} else {
							area = shape.getBounds();
						}
					} catch (BadLocationException e) {
						return null;
					}
				}
				
				// paint rectangle
				Graphics2D g2d = (Graphics2D)g.create();
				if (BG_TSystem.QUARTZ_RENDERING) g2d.translate(-0.5, -0.5);
				g2d.setColor(mBackground);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				int iRadius = 0;
				g2d.fillRoundRect(area.x, area.y, area.width, area.height, iRadius, iRadius);
				g2d.dispose();
				return area;
			}
			
			/**
			 * Only the layered path is supported; a call through the plain paint method throws.
			 */
			@Override
			public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
				throw new UnsupportedOperationException();
			}
		}
	}
	
	/**
	 * Label for escaped characters and '|' pieces; it is opaque so its background shows the
	 * selection and group colors.
	 */
	private class TextLabel extends JLabel {
		private boolean mSelected = false;
		private boolean mExtracted = false;
		
		public TextLabel(String text) {
			super(text);
			FontMetrics metrics = getFontMetrics(getFont());
			// Aligning at ascent over height lines the label's text baseline up with the
			// surrounding text run.
			setAlignmentY((float)metrics.getAscent() / metrics.getHeight());
			setOpaque(true);
		}
		
		public void setSelected(boolean selected) {
			if (mSelected == selected) return;
			mSelected = selected;
			repaint();
		}
		
		public void setExtracted(boolean extracted) {
			if (mExtracted == extracted) return;
			mExtracted = extracted;
			repaint();
		}
		
		/**
		 * Picks colors just before painting. A selected label uses selection colors, active or
		 * inactive by focus state; otherwise it uses the field's colors. In either case the group
		 * color is mixed in when the label is extracted, with weight 1 - alpha/255, about 0.61 for
		 * the alpha of 100 set in initialize.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			
			if (mSelected) {
				if (BG_TFocusColor.isActive(BG_TRegexPatternField.this)) {
					setForeground(UIManager.getColor("TextField.selectionForeground"));
					setBackground(UIManager.getColor("TextField.selectionBackground"));
				} else {
					setForeground(BG_TFocusColor.getInactiveSelectionForeground());
					setBackground(BG_TFocusColor.getInactiveSelectionBackground());
				}
				if (mExtracted) {
					setBackground(BG_TColor.createAlphaBlendColor(mCapturedBackground, 1.0f - (mCapturedBackground.getAlpha() / 255f), getBackground()));
				}
			} else {
				setForeground(BG_TRegexPatternField.this.getForeground());
				if (mExtracted) {
					setBackground(BG_TColor.createAlphaBlendColor(mCapturedBackground, 1.0f - (mCapturedBackground.getAlpha() / 255f), BG_TRegexPatternField.this.getBackground()));
				} else {
					setBackground(BG_TRegexPatternField.this.getBackground());
				}
			}
			super.paintComponent(g);
		}
	}
	
	/**
	 * Non-opaque label drawn as a rounded colored box with a drop-down arrow on the right;
	 * pressing the arrow or double-clicking the box opens the token editor.
	 */
	private class PatternLabel extends JLabel {
		private BG_TImageIcon mArrowDownIconTemplate = BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "arrow_down_template" : "arrow_down_w5");
		private boolean mSelected = false;
		private boolean mExtracted = false;
		private boolean mHovered = false;
		/**
		 * Gap in pixels between the arrow and the label's right edge; it also sizes the right
		 * border and the arrow hit zone.
		 */
		private int mIconOffset = 7;
		
		public PatternLabel(String text) {
			super(text);
			FontMetrics metrics = getFontMetrics(getFont());
			setAlignmentY((float)metrics.getAscent() / metrics.getHeight());
			// The right inset is 15 + 7 - 3 = 19 pixels, which leaves room for the arrow beside
			// the text.
			setBorder(new EmptyBorder(0, 15, 0, 15 + mIconOffset - 3));
			// Not opaque, so the superclass paints only the text over the box drawn in
			// paintComponent.
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			addMouseListener(new MouseHandler());
		}
		
		/**
		 * Forwards popup requests in field coordinates, so the field can select this token first.
		 */
		@Override
		public Point getPopupLocation(MouseEvent e) {
			MouseEvent ee =  SwingUtilities.convertMouseEvent(this, e, BG_TRegexPatternField.this);
			return BG_TRegexPatternField.this.getPopupLocation(ee);
		}
		
		public void setSelected(boolean selected) {
			if (mSelected == selected) return;
			mSelected = selected;
			repaint();
		}
		
		public boolean isSelected() {
			return mSelected;
		}
		
		public void setExtracted(boolean extracted) {
			if (mExtracted == extracted) return;
			mExtracted = extracted;
			repaint();
		}
		
		/**
		 * Draws the box 2 pixels in from each side, as a pill on macOS (radius equal to height) or
		 * with radius 4 elsewhere. Selected boxes use selection colors, with the group color laid
		 * over when extracted. Unselected boxes use the group color, or else a two-tone outline
		 * and fill that darkens on hover. The foreground is set before super.paintComponent so the
		 * text and the recolored arrow match.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D)g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (BG_TSystem.QUARTZ_RENDERING) g2d.translate(-0.5, -0.5);

			int x = 2; int y = 0; int w = getWidth() - 4; int h = getHeight();
			int iRadius = BG_TSystem.MAC_OS_X ? h : 4;
			
			if (mSelected) {
				if (BG_TFocusColor.isActive(BG_TRegexPatternField.this)) {
					g2d.setColor(UIManager.getColor("Table.selectionBackground"));
					setForeground(UIManager.getColor("Table.selectionForeground"));
				} else {
					g2d.setColor(BG_TFocusColor.getInactiveSelectionBackground());
					setForeground(BG_TFocusColor.getInactiveSelectionForeground());
				}
				g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
				
				if (mExtracted) {
					g2d.setColor(mCapturedBackground);
					g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
				}
			} else {
				setForeground(BG_TRegexPatternField.this.getForeground());
									
				if (mExtracted) {
					g2d.setColor(mCapturedBackground);
					g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
				} else {
					// draw default border
					if (mHovered) {
						g2d.setColor(new Color(109,149,224));
						g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
						
						// Shrinks the rectangle by one pixel on each side, so the outer fill
						// remains visible as a one-pixel border.
						x = x + 1; y = y + 1; w = w - 2; h = h - 2; iRadius = iRadius - 1;
						g2d.setColor(new Color(187,206,241));
						g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);						
					} else {
						g2d.setColor(new Color(164,189,236));
						g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
						
						x = x + 1; y = y + 1; w = w - 2; h = h - 2; iRadius = iRadius - 1;
						g2d.setColor(new Color(222,231,248));
						g2d.fillRoundRect(x, y, w, h, iRadius, iRadius);
					}
				}
			}
			
			// The arrow sits mIconOffset pixels from the right edge and is centered vertically.
			ImageIcon arrowDownIcon = getColorizedIcon(this, mArrowDownIconTemplate, getForeground());
			g2d.drawImage(arrowDownIcon.getImage(), getWidth() - arrowDownIcon.getIconWidth() - mIconOffset, (getHeight() - arrowDownIcon.getIconHeight()) / 2, null);
			g2d.dispose();
			
			super.paintComponent(g);
		}
		
		private class MouseHandler implements MouseListener {
			/**
			 * A single click selects the token's whole element and focuses the field; a double
			 * click opens the editor. Clicks on the arrow are ignored here because mousePressed
			 * has already opened the editor.
			 */
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					Point p = e.getPoint();
					if (!isInsideArrow(p)) {
						if (e.getClickCount() == 1) {
							// Converts to field coordinates because getTokenElementAt maps points
							// through the field's view.
							Point fieldPoint = SwingUtilities.convertPoint(PatternLabel.this, p, BG_TRegexPatternField.this);
							Element element = getTokenElementAt(fieldPoint);
							BG_TAbstractToken patternToken = getTokenForElement(element);
							if (patternToken != null) {
								getCaret().setDot(element.getStartOffset());
								getCaret().moveDot(element.getEndOffset());
							}
							BG_TRegexPatternField.this.requestFocusInWindow();
						} else if (e.getClickCount() == 2) {
							Point fieldPoint = SwingUtilities.convertPoint(PatternLabel.this, p, BG_TRegexPatternField.this);
							Element element = getTokenElementAt(fieldPoint);
							BG_TAbstractToken token = getTokenForElement(element);
							editToken(token);
						}
					}
				}
			}

			/**
			 * Pressing inside the arrow opens the editor at once, without waiting for a click.
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					Point p = e.getPoint();
					if (isInsideArrow(p)) {
						Point fieldPoint = SwingUtilities.convertPoint(PatternLabel.this, p, BG_TRegexPatternField.this);
						Element element = getTokenElementAt(fieldPoint);
						BG_TAbstractToken token = getTokenForElement(element);
						editToken(token);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
			}

			/**
			 * Hover changes only the outline colors drawn for unselected, non-extracted boxes.
			 */
			@Override
			public void mouseEntered(MouseEvent arg0) {
				mHovered = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				mHovered = false;
				repaint();
			}
			
			/**
			 * Horizontal test only: the zone runs from width - iconWidth - 7 to width - 5,
			 * covering the icon plus 2 pixels to its right.
			 */
			private boolean isInsideArrow(Point p) {
				if (p.x >= (getSize().width - mArrowDownIconTemplate.getIconWidth() - mIconOffset) && p.x <= (getSize().width - mIconOffset + 2))
					return true;
				return false;
			}
		}
	}
	
	/**
	 * Token whose component is a PatternLabel; selection and extracted state live in the label,
	 * and changing them repaints it.
	 */
	private static class PatternToken extends BG_TAbstractToken {
		public PatternToken(Component component, String documentText) {
			super(component, documentText);
		}
		
		@Override
		public void setSelected(boolean selected) {
			((PatternLabel)getComponent()).setSelected(selected);
		}
		
		public boolean isSelected() {
			return ((PatternLabel)getComponent()).isSelected();
		}
		
		public void setExtracted(boolean extracted) {
			((PatternLabel)getComponent()).setExtracted(extracted);
		}
	}

	/**
	 * Token backed by a TextLabel; the casts rely on that pairing, which createToken and
	 * insertStringByEscaping keep.
	 */
	private static class LabelToken extends BG_TAbstractToken {
		public LabelToken(Component component, String documentText) {
			super(component, documentText);
		}
		
		@Override
		public void setSelected(boolean selected) {
			((TextLabel)getComponent()).setSelected(selected);
		}
		
		public void setExtracted(boolean extracted) {
			((TextLabel)getComponent()).setExtracted(extracted);
		}
	}

	private class UpdateSelectionVisitor implements BG_ITokenVisitor {
		private int mStart;
		private int mEnd;
		
		public UpdateSelectionVisitor(int start, int end) {
			mStart = start;
			mEnd = end;
		}
		
		/**
		 * A token counts as selected only when the selection is non-empty and covers it whole.
		 * With selection [2,8), a token at 3 of length 4 is selected and one at 7 of length 3 is
		 * not.
		 */
		@Override
		public void visitToken(BG_TAbstractToken token, int start, int length) {
			if (mStart == mEnd || !(mStart <= start && mEnd >= start+length)) {
				token.setSelected(false);
			} else {
				token.setSelected(true);
			}
		}
	}
	
	private class UpdateCaptureGroupsVisitor implements BG_ITokenVisitor {
		private int mStart;
		private int mEnd;
		
		public UpdateCaptureGroupsVisitor(int start, int end) {
			mStart = start;
			mEnd = end;
		}
		
		/**
		 * Same containment rule as the selection visitor, applied to the group range; with no
		 * group both bounds are -1, so no token is inside.
		 */
		@Override
		public void visitToken(BG_TAbstractToken token, int start, int length) {
			boolean isInsideBounds = !(mStart == mEnd || !(mStart <= start && mEnd >= start+length));
			
			if (token instanceof LabelToken) {
				((LabelToken)token).setExtracted(isInsideBounds);
			}
			
			if (token instanceof PatternToken) {
				((PatternToken)token).setExtracted(isInsideBounds);
			}
		}
	}

	/**
	 * Document that routes each public insertion to escaping or tokenizing, keeps the group
	 * offsets in step with edits, and removes tokens only whole.
	 */
	private class RegexDocument extends DefaultStyledDocument {
		@Override
		public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			// Typed or plain-string input is escaped so it stays literal; inserts made while the
			// counter is raised are tokenized.
			if (mInsertingPattern == 0) {
				insertStringByEscaping(offset, str, a);	
			} else {
				insertStringByTokenizing(offset, str, a);
			}	
			updateHighlights();
		}		

		/**
		 * Widens the removal so no token is cut: each token element the range touches pulls the
		 * start back to its own start or the end out to its own end. For a token at [3,6),
		 * remove(4, 1) becomes remove(3, 3).
		 */
		@Override
		public void remove(int offset, int length) throws BadLocationException {
			int start = offset;
			int len = length;
			for (int i = offset; i < offset + length; i = getStyledDocument().getCharacterElement(i).getEndOffset()) {
				Element element = getStyledDocument().getCharacterElement(i);
				BG_TAbstractToken token = getTokenForElement(element);
				if (token != null) {
					int tokenStart = element.getStartOffset();
					int tokenEnd = element.getEndOffset();
					if (tokenStart < start) {
						len = len + (start - tokenStart);
						start = tokenStart;
					}
					if (tokenEnd > start + len) {
						len = len + (tokenEnd - (start + len));
					}
				}
			}
			removeImp(start, len);
			updateHighlights();
		}

		/**
		 * Converts regex source into document content and returns the offset just after it. Under
		 * the OR policy an unescaped '|' becomes a newline; otherwise literal \n sequences do, and
		 * literal \t becomes a tab. Grouping parentheses are then stripped, tokenize matches
		 * become token elements, and the text between them goes through escaping.
		 */
		private int insertStringByTokenizing(int offset, String str, AttributeSet a) throws BadLocationException {
			int start = 0;
			int index = offset;
			
			if (mNewLinePolicy.equals(NewlinePolicy.OR)) {
				// The match needs a character before the bar, so a bar at the very start is kept;
				// a|b becomes a, newline, b.
				str = str.replaceAll("([^\\\\])(\\|)", "$1\n");
			} else {
				str = str.replaceAll("\\\\n", "\n");
			}
			
			str = str.replaceAll("\\\\t", "\t");
			
			int removeGroupStart = -1;
			int removeGroupEnd = -1;
			// Only when no group exists and the source fills an empty document does the first
			// parenthesized group in the source become the capture group.
			if (mExtractionStart == -1 && mExtractionEnd == -1) {
				if (offset == 0 && getDocument().getLength() == 0) {
					try {
						// Finds the first '(' that is at the start or after a non-backslash and
						// has at least one non-backslash character before its ')'. The range is
						// taken in parenthesis-free terms: for ab(cd)e the '(' is at 2 and group 1
						// ends at 4, giving [2,4), which is where cd sits in abcde.
						Matcher capturePattern = Pattern.compile(".*?(?:[^\\\\]|^)\\((.*?)[^\\\\]\\).*").matcher(str);
						if (capturePattern.find()) {
							removeGroupStart = capturePattern.start(1) - 1;
							removeGroupEnd = capturePattern.end(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// remove parentheses 
			str = str.replaceAll("([^\\\\]|^)(\\(\\?\\:)", "$1");
			// Bare '(' and then ')' are dropped only when not escaped, after the non-capturing
			// openers are removed on the line above.
			str = str.replaceAll("([^\\\\]|^)(\\()", "$1");
			str = str.replaceAll("([^\\\\]|^)(\\))", "$1");
			
			Pattern pattern = BG_TRegexPattern.getTokenizePattern(mNewLinePolicy);
			Matcher matcher = pattern.matcher(str);
			// Pieces before each match are escaped, and each non-empty match becomes a token whose
			// extracted flag comes from its insert position.
			while (matcher.find()) {
				int next = matcher.start();					
				if (next > start) {
					String tmpText = str.substring(start, next);
					index = insertStringByEscaping(index, tmpText, a);
				}
				start = matcher.end();
				String tmpText = matcher.group();
				// An empty match inserts nothing; start has already moved past it, so the loop
				// keeps going.
				if (tmpText.isEmpty()) continue;
				BG_TAbstractToken token = createToken(tmpText, isExtracted(index));
				
				Style style = createTokenStyle(token);
				insertStringImp(index, token.getDocumentText(), style);	
				index = index + token.getDocumentText().length(); 
			}	
			
			if (start < str.length()) {
				String tmpText = str.substring(start);
				insertStringByEscaping(index, tmpText, a);
				index = index + tmpText.length();
			}
			
			// The group is set only after all content is inserted; insertStringImp leaves unset
			// offsets alone, so the insertion did not shift these values.
			if (removeGroupStart >= 0 && removeGroupEnd >= 0) {
				BG_TRegexPatternField.this.createGroup(removeGroupStart, removeGroupEnd);
			}
			
			return index;
		}

		/**
		 * Inserts str as literal text. Runs between escape-pattern matches go in with the default
		 * attributes. Each matched piece becomes a LabelToken whose document text is a backslash
		 * plus the piece, so the element is one character longer than the piece while showing the
		 * piece alone. Returns the offset after the last inserted character.
		 */
		private int insertStringByEscaping(int offset, String str, AttributeSet a) throws BadLocationException {
			int start = 0;
			int index = offset;

			Pattern pattern = BG_TRegexPattern.getEscapePattern();
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				int next = matcher.start();					
				if (next > start) {
					String tmpText = str.substring(start, next);
					insertStringImp(index, tmpText, mDefaultAttributeSet);
					index = index + tmpText.length();
				}
				start = matcher.end();
				String tmpText = matcher.group();
				String escaped = "\\" + tmpText;
				TextLabel textLabel = new TextLabel(tmpText);
				LabelToken labelToken = new LabelToken(textLabel, escaped);
				Style style = createTokenStyle(labelToken);
				insertStringImp(index, labelToken.getDocumentText(), style);	
				index = index + labelToken.getDocumentText().length(); 
			}	
			
			if (start < str.length()) {
				String tmpText = str.substring(start);
				insertStringImp(index, tmpText, mDefaultAttributeSet);
				index = index + tmpText.length();
			}
			
			return index;
		}
		
		/**
		 * Stores the group range and rebuilds its highlight; an empty range clears the group
		 * instead.
		 */
		public void createGroup(int start, int end) throws BadLocationException {
			mExtractionStart = start;
			mExtractionEnd = end;
			
			if (start == end) {
				mExtractionStart = -1;
				mExtractionEnd = -1;
			}
			
			updateHighlights();
		}
		
		/**
		 * Shifts the group with the insertion. Text at or before the start moves both ends, text
		 * inside moves only the end, and text at or after the end moves neither. With a group
		 * [2,5), inserting 3 characters at 2 gives [5,8), and at 3 gives [2,8).
		 */
		private void insertStringImp(int offset, String str, AttributeSet a) throws BadLocationException {
			if (mExtractionStart >= 0 && offset <= mExtractionStart) {
				mExtractionStart = mExtractionStart + str.length();
			}
			if (mExtractionEnd >= 0 && offset < mExtractionEnd) {
				mExtractionEnd = mExtractionEnd + str.length();
			}
			super.insertString(offset, str, a);
		}
		
		/**
		 * Pulls each boundary back by the removed length when the removal lies before it, and sets
		 * a boundary to -1 when the removal reaches it. With a group [2,5), remove(0, 2) gives
		 * [0,3), while remove(1, 2) crosses the start and gives start -1, end 3.
		 */
		private void removeImp(int offs, int len) throws BadLocationException {
			if (mExtractionStart >= 0 && offs <= mExtractionStart) {
				if (offs + len <= mExtractionStart) {
					mExtractionStart = mExtractionStart - len;
				} else {
					mExtractionStart = -1;
				}
			}
			if (mExtractionEnd >= 0 && offs < mExtractionEnd) {
				if (offs + len < mExtractionEnd) {
					mExtractionEnd = mExtractionEnd - len;
				} else {
					mExtractionEnd = -1;
				}
			}
			super.remove(offs, len);
		}
		
		/**
		 * Builds an unnamed style from the default style that embeds the token's component and
		 * stores the token under ModelAttribute, which is how getTokenForElement finds it again.
		 */
		private Style createTokenStyle(BG_TAbstractToken token) {
			Style style = addStyle(null, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE)); 
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
			StyleConstants.setComponent(style, token.getComponent());
			style.addAttribute(StyleConstants.ModelAttribute, token);
			return style;
		}
	}
	
	/**
	 * Moves regex source, not labels, between the field and the clipboard.
	 */
	private class PatternTransferHandler extends TransferHandler {
		/**
		 * Copies the selected document text, which for tokens is their regex source, under both
		 * the pattern and the string flavor. A MOVE action then removes the selection, which
		 * RegexDocument widens to whole tokens. Empty selections and bad locations export nothing.
		 */
		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
			if (comp instanceof JTextComponent) {
				JTextComponent text = (JTextComponent)comp;
				int p0 = text.getSelectionStart();
				int p1 = text.getSelectionEnd();
				if (p0 != p1) {
					try {
						Document doc = text.getDocument();
						String srcData = doc.getText(p0, p1 - p0);
						PatternTransferable patternTransferable = new PatternTransferable(srcData);
						clip.setContents(patternTransferable, null);
						if (action == TransferHandler.MOVE) {
							doc.remove(p0, p1 - p0);
						}
					} catch (BadLocationException ble) {
					}
				}
			}
		}
		
		/**
		 * Prefers the pattern flavor: pattern data is inserted with the counter raised and so
		 * becomes tokens, while plain strings are escaped. Any composed input is ended first.
		 * Returns true once the text is inserted, and false when no usable flavor is offered or
		 * reading the data fails.
		 */
		@Override
		public boolean importData(JComponent comp, Transferable t) {
			if (comp instanceof JTextComponent) {
				DataFlavor flavor = getFlavor(t.getTransferDataFlavors());
				if (flavor != null) {
					InputContext ic = comp.getInputContext();
					if (ic != null) {
						ic.endComposition();
					}
					try {
						String text = (String) t.getTransferData(flavor);
						mInsertingPattern = flavor.equals(patternFlavor) ? (mInsertingPattern + 1) : mInsertingPattern;
						try {
							((JTextComponent) comp).replaceSelection(text);
						} finally {
							mInsertingPattern = flavor.equals(patternFlavor) ? (mInsertingPattern - 1) : mInsertingPattern;
						}
						return true;
					} catch (UnsupportedFlavorException ufe) {
					} catch (IOException ieo) {
					}
				}
			}
			return false;
		}
		
		/**
		 * Accepts only when the field is editable and enabled and a pattern or string flavor is
		 * offered.
		 */
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors) {
			JTextComponent text = (JTextComponent)comp;
			if (!(text.isEditable() && text.isEnabled())) {
				return false;
			}
			
			DataFlavor flavor = getFlavor(flavors);
			if (flavor != null) {
				return true;
			}
			return false;
		}
		
		/**
		 * NONE means no drag starts from this field; cut and copy still work because
		 * exportToClipboard is overridden and does not check this value.
		 */
		@Override
		public int getSourceActions(JComponent c) {
			return NONE;
		}

		/**
		 * Two passes, so the pattern flavor wins over a string flavor listed before it.
		 */
		private DataFlavor getFlavor(DataFlavor[] flavors) {
			if (flavors != null) {
				for (DataFlavor flavor : flavors) {
					if (flavor.equals(patternFlavor)) {
						return flavor;
					}
				}
				for (DataFlavor flavor : flavors) {
					if (flavor.equals(DataFlavor.stringFlavor)) {
						return flavor;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Carries one regex string, returned unchanged for either supported flavor.
	 */
	private static class PatternTransferable implements Transferable {
		private String mPattern;
		private HashSet<DataFlavor> mFlavors = new HashSet<DataFlavor>();
		
		public PatternTransferable(String pattern) {
			mPattern = pattern;
			
			mFlavors.add(patternFlavor);
			mFlavors.add(DataFlavor.stringFlavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor.equals(patternFlavor)) {
				return mPattern;
			} else if (flavor.equals(DataFlavor.stringFlavor)) {
				return mPattern;
			}
			throw new UnsupportedFlavorException(flavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return mFlavors.toArray(new DataFlavor[mFlavors.size()]);
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return mFlavors.contains(flavor);
		}
	}
	
	/**
	 * Runs on every caret change: pushes the dot out of any embedded component to the element edge
	 * in the direction of travel, then refreshes token selection.
	 */
	private class CaretHandler implements ChangeListener {
		/**
		 * Last dot seen, used to tell forward from backward movement; -1 before the first change.
		 */
		private int mOldDot = -1;

		@Override
		public void stateChanged(ChangeEvent e) {
			int dot = getCaret().getDot();
			int mark = getCaret().getMark();
			int oldDot = mOldDot;
			// Updated before any caret move below, because that move fires this listener again and
			// the nested call must compare against the new dot.
			mOldDot = dot;
			
			// keep the caret out of embedded token components
			Element element = getStyledDocument().getCharacterElement(dot);
			AttributeSet attrs = element.getAttributes();
			Object component = StyleConstants.getComponent(attrs);
			if (component != null) {
				// Only offsets strictly inside the element are moved; the edges are valid caret
				// spots, so the nested call triggered by the move changes nothing further.
				if (dot > element.getStartOffset() && dot < element.getEndOffset()) {
					if (dot > oldDot) {
						// With no selection the dot is set; otherwise only the dot moves, so the
						// mark and the selection are kept.
						if (dot == mark) {
							getCaret().setDot(element.getEndOffset());
						} else {
							getCaret().moveDot(element.getEndOffset());
						}
					} else {
						if (dot == mark) {
							getCaret().setDot(element.getStartOffset());
						} else {
							getCaret().moveDot(element.getStartOffset());
						}
					}
				}
			}		

			updateSelection();
		}
	}
	
	private class FocusHandler implements FocusListener {
		@Override
		public void focusGained(FocusEvent arg0) {
		}

		/**
		 * Temporary focus losses are ignored; a permanent loss calls commitEdit, and any exception
		 * from it is printed rather than thrown.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			try {
				if (e.isTemporary()) return;
				commitEdit();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
}
