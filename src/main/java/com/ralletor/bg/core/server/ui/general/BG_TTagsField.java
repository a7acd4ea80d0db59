/*
 * Provides a Swing tag-entry field built on a token text field. The user types plain text, and a
 * comma, Enter, a caret move off the text, a click in the popup list or a permanent focus loss
 * turns each typed run into tag tokens drawn as rounded labels. A popup table under the scroll
 * pane lists provider tags not yet present, narrowed to a typed prefix during autocompletion, or
 * shows a single create-new or move row. Document, caret, token, focus and list-selection
 * listeners drive all of this. The counter mUpdatingReferenceCount mutes those listeners while the
 * field edits its own document.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * getTagTokens and getTagsFromTokens cast every token of the base field to TagToken, so only
 * TagToken instances may ever be inserted into this field.
 */
@SuppressWarnings( "serial" )
public class BG_TTagsField extends BG_TTokenField
{
	/**
	 * Builds a demo dialog with a name field and a three-row multiline tags field whose provider
	 * offers 13 tags.
	 */
	@SuppressWarnings( "unchecked" )
	public static void main( String[] args )
	{
		try
		{
			// A look-and-feel failure is only printed, and the demo goes on with the default look.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		// The dialog is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				JTextField nametextfield = new JTextField();
				
				BG_TTagsField tagsField = new BG_TTagsField();
				tagsField.setColumns( 30 );
				tagsField.setPlaceholderText( "Add tags" );
				tagsField.setMultiline( true );
				tagsField.setRows( 3 );
				// setTags must come before setMixedTags, which only marks tokens already present.
				// Here Cyan is flagged mixed, and Red is ignored because it has no token.
				tagsField.setTags( new String[] { "Blue", "Cyan" } );
				tagsField.setMixedTags( new String[] { "Cyan", "Red" } );
				// Once a provider is set, completion and the popup draw from this list. Typed tags
				// outside the list still become tokens, marked unknown, because unavailable tags
				// are allowed by default.
				tagsField.setTagsProvider( new BG_TTagsField.TagsProvider()
				{
					@Override
					public String[] getTags()
					{
						return new String[] //
						{
							"Black", //
							"Blue", //
							"Cyan", //
							"Gray", //
							"Green", //
							"Home", //
							"Important", //
							"Magenta", //
							"Orange", //
							"Purple", //
							"Red", //
							"Work", //
							"Yellow" //
						};
					}
				} );
				
				JPanel content = new JPanel();
				content.setLayout( new GridBagLayout() );
				
				GridBagConstraints labelConstraints;
				GridBagConstraints textFieldConstraints;
				
				labelConstraints = new GridBagConstraints();
				// RELATIVE makes each label the next-to-last cell of its row, and the field with
				// REMAINDER ends the row.
				labelConstraints.gridwidth = GridBagConstraints.RELATIVE;
				labelConstraints.insets = new Insets( 4, 0, 0, 4 );
				labelConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
				
				textFieldConstraints = new GridBagConstraints();
				textFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
				textFieldConstraints.insets = new Insets( 4, 0, 0, 0 );
				textFieldConstraints.anchor = GridBagConstraints.BASELINE;
				textFieldConstraints.weightx = 1.0;
				textFieldConstraints.fill = GridBagConstraints.BOTH;
				
				content.add( new JLabel( "Save As:" ), labelConstraints );
				content.add( nametextfield, textFieldConstraints );
				content.add( new JLabel( "Tags:" ), labelConstraints );
				// The field goes in through its scroll pane, which is also the component the popup
				// is shown under and sized against.
				content.add( tagsField.getScrollPane(), textFieldConstraints );
				// The glue row gets all spare vertical space, so the two real rows stay at the top
				// when the dialog grows.
				labelConstraints.weighty = 1.0;
				content.add( Box.createGlue(), labelConstraints );
				
				BG_TOptionDialog dialog = new BG_TOptionDialog();
				dialog.setModal( true );
				dialog.getYesButton().setVisible( true );
				dialog.getCancelButton().setVisible( true );
				dialog.setContent( content );
				dialog.pack();
				// The packed size becomes the minimum, so the dialog cannot shrink below its
				// initial layout.
				dialog.setMinimumSize( dialog.getSize() );
				dialog.setLocationRelativeTo( null );
				dialog.setVisible( true );
			}
		} );
	}
	
	
	
	/**
	 * Source of the known tags. setTagsProvider asks it only once, so a changed list needs another
	 * setTagsProvider call.
	 */
	public static interface TagsProvider
	{
		public String[] getTags();
	}
	
	
	
	public BG_TTagsField()
	{
		initialize();
	}
	
	
	
	/**
	 * When false, commitTokens deletes typed text that matches no provider tag instead of making
	 * an unknown token, and the popup row reads as "no matches" instead of "create new".
	 */
	public void setUnavailableTagsAllowed( boolean unavailableTagsAllowed )
	{
		mUnavailableTagsAllowed = unavailableTagsAllowed;
	}
	
	
	
	/**
	 * A null provider empties the list model, and updateUnknownTags then clears every unknown
	 * flag. Otherwise each token whose value is missing from the new list, compared
	 * case-insensitively, is flagged unknown.
	 */
	public void setTagsProvider( TagsProvider tagsProvider )
	{
		mTagsProvider = tagsProvider;
		
		if ( mTagsProvider == null )
		{
			mListModel.setTags( new String[ 0 ] );
		}
		else
		{
			String[] tags = mTagsProvider.getTags();
			mListModel.setTags( tags );
		}
		
		updateUnknownTags();
	}
	
	
	
	/**
	 * Returns the stored array itself without copying it, so callers must not modify it.
	 */
	public String[] getTags()
	{
		return mTags;
	}
	
	
	
	/**
	 * Rebuilds the document with one token per tag. Each token's text is the tag plus the first
	 * tokenizing character: {"Blue","Cyan"} gives "Blue,Cyan," with tokens at offsets 0 and 5.
	 * mUpdatingTags stops TokenHandler from rebuilding mTags from the half-built token list at
	 * each insert. The counter mutes the document, caret and selection listeners. A null array
	 * throws at the loop, after the old content has already been removed.
	 */
	public void setTags( String[] tags )
	{
		mUpdatingTags = true;
		mUpdatingReferenceCount++;
		
		try
		{
			// Removing everything first keeps old tokens from surviving next to the new ones.
			getDocument().remove( 0, getDocument().getLength() );
			
			int offset = 0;
			
			for ( String tag : tags )
			{
				JLabel label = new TokenLabel( tag );
				String text = tag + mTokenizingCharacterSet[ 0 ];
				
				insertToken( offset, new TagToken( tag, label, text ) );
				offset += text.length();
			}
			
			// Unknown flags are set only after all tokens exist, because updateUnknownTags walks
			// the tokens currently in the document.
			updateUnknownTags();
			
			String[] oldTags = mTags;
			mTags = tags;
			
			// A single property change covers the whole replacement. TokenHandler skips its own
			// per-token events while mUpdatingTags is set.
			firePropertyChange( "tags", oldTags, mTags );
		}
		catch ( BadLocationException e )
		{
			e.printStackTrace();
		}
		finally
		{
			mUpdatingReferenceCount--;
			mUpdatingTags = false;
		}
	}
	
	
	
	/**
	 * A token is marked mixed when its exact value, case-sensitive through List.contains, is in
	 * the array. Every other token is cleared. Names with no token are ignored. Mixed tokens paint
	 * their text half transparent.
	 */
	public void setMixedTags( String[] tags )
	{
		List<String> list = Arrays.asList( tags );
		
		for ( TagToken token : getTagTokens() )
		{
			token.setMixed( list.contains( token.getValue() ) );
		}
	}
	
	
	
	/**
	 * Collects the values of mixed tokens in document order, reading the flag back from each
	 * token's label.
	 */
	public String[] getMixedTags()
	{
		ArrayList<String> mixedTags = new ArrayList<String>();
		
		for ( TagToken token : getTagTokens() )
		{
			if ( token.isMixed() )
			{
				mixedTags.add( token.getValue() );
			}
		}
		
		String[] mixedTagsArray = new String[ mixedTags.size() ];
		mixedTags.toArray( mixedTagsArray );
		
		return mixedTagsArray;
	}
	
	
	
	/**
	 * Turns leftover typed text into tokens and closes the popup. FocusHandler calls this on every
	 * permanent focus loss.
	 */
	public void commitEdit()
	{
		commitTokens();
		setPopupVisible( false );
	}
	
	
	
	/**
	 * Events consumed here still reach super.processKeyEvent at the end, and Swing does not run
	 * key bindings for consumed events. Enter therefore triggers no default action when it
	 * committed something or closed the popup, and never on release.
	 */
	@Override
	protected void processKeyEvent( KeyEvent event )
	{
		if ( event.getKeyCode() == KeyEvent.VK_ENTER )
		{
			if ( event.getID() == KeyEvent.KEY_PRESSED )
			{
				// Enter commits first and closes the popup only when nothing was created or
				// removed. A second Enter therefore closes a popup the first one left open.
				if ( commitTokens() )
				{
					event.consume();
				}
				else if ( isPopupVisible() )
				{
					setPopupVisible( false );
					event.consume();
				}
			}
			else
			{
				event.consume();
			}
		}
		else if ( event.getKeyCode() == KeyEvent.VK_ESCAPE )
		{
			// Escape is consumed only when it actually hides the popup, so a dialog can still
			// react to Escape when no popup is open.
			if ( event.getID() == KeyEvent.KEY_PRESSED )
			{
				if ( isPopupVisible() )
				{
					setPopupVisible( false );
					event.consume();
				}
			}
			else
			{
				event.consume();
			}
		}
		else if ( event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN )
		{
			// Only plain arrows qualify, so Shift or Ctrl with Up or Down keep their normal text
			// behaviour.
			if ( event.getModifiers() == 0 && event.getID() == KeyEvent.KEY_PRESSED )
			{
				// With no row selected, the text gets the key first. Only if the caret did not
				// move, for example Up on the first line, does the key move the popup selection.
				// The early return keeps the event from being processed twice.
				if ( mList.getSelectedRow() == -1 )
				{
					int caretPosition = getCaretPosition();
					super.processKeyEvent( event );
					
					if ( caretPosition == getCaretPosition() )
					{
						moveSelection( event );
					}
					
					return;
				}
				else
				{
					moveSelection( event );
					event.consume();
				}
			}
		}
		
		super.processKeyEvent( event );
	}
	
	
	
	private void initialize()
	{
		// The first entry of this set is the separator that setTags and commitTokens append to
		// every token's document text.
		mTokenizingCharacterSet = new char[] { ',' };
		
		mListModel = new TagsModel();
		
		mList = new BG_TListTable<String>( mListModel );
		mList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		mList.setDefaultRenderer( Object.class, new Renderer( mList.getDefaultRenderer( Object.class ) ) );
		// The table never takes focus, so typing stays in the field while the popup is open. Arrow
		// keys reach the table through processKeyEvent.
		mList.setFocusable( false );
		mList.setTableHeader( null );
		mList.setVisibleRowCount( 1 );
		// A mouse release on the list commits, turning the tag text that TagsSelectionHandler
		// inserted into a token.
		mList.addMouseListener( new ClickHandler() );
		
		JScrollPane scrollPane = new JScrollPane( //
				mList, //
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, //
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		scrollPane.setFocusable( false );
		scrollPane.getVerticalScrollBar().setFocusable( false );
		// The horizontal scroll bar is removed entirely, because the Popup keeps its width fixed
		// to the field's scroll pane.
		scrollPane.setHorizontalScrollBar( null );
		
		JPanel panel = new JPanel( new BorderLayout() );
		panel.add( scrollPane, BorderLayout.CENTER );
		
		mPopup = new Popup();
		mPopup.setFocusable( false );
		mPopup.setLayout( new BorderLayout() );
		mPopup.add( panel, BorderLayout.NORTH );
		mPopup.setDoubleBuffered( true );
		
		if ( !BG_TSystem.MAC_OS_X )
		{
			// Off macOS, the popup borrows the border of a fresh combo box popup, so it looks like
			// a combo drop-down.
			mPopup.setBorder( new BasicComboPopup( new JComboBox<Object>() ).getBorder() );
		}
		
		setFocusLostSelectionBehavior( FocusLostSelectionBehavior.CARET_AT_END );
		setFocusGainedSelectionBehavior( FocusGainedSelectionBehavior.CARET_AT_END );
		
		StyledDocument styledDocument = getStyledDocument();
		// The newline filter is installed only when the document supports filters.
		if ( styledDocument instanceof AbstractDocument )
		{
			( ( AbstractDocument )styledDocument ).setDocumentFilter( new NewLineDocumentFilter() );
		}
		
		// Every listener added below checks or changes shared state, mainly
		// mUpdatingReferenceCount, to tell user edits from the field's own.
		styledDocument.addDocumentListener( new DocumentHandler() );
		addFocusListener( new FocusHandler() );
		addTokenListener( new TokenHandler() );
		mList.getSelectionModel().addListSelectionListener( new TagsSelectionHandler() );
		addCaretListener( new CaretHandler() );
	}
	
	
	
	/**
	 * Converts each plain-text run into tokens. A run is split into pieces that end at a
	 * tokenizing character, plus any final rest. Each piece is trimmed and matched
	 * case-insensitively against the provider tags, taking the provider's spelling. It then
	 * becomes a TagToken whose text is the value plus a comma; any existing token with the same
	 * value is removed, so the tag moves to this position. Returns true when a token was created
	 * or unavailable text was deleted, but not when only empty pieces were dropped.
	 */
	private boolean commitTokens()
	{
		mUpdatingReferenceCount++;
		boolean tokenCreated = false;
		
		try
		{
			Element element;
			
			// The loop reads the document length again on each pass, because the body removes and
			// inserts text while it walks.
			for ( int offset = 0; offset < getStyledDocument().getLength(); offset = element.getEndOffset() )
			{
				element = getStyledDocument().getCharacterElement( offset );
				
				BG_TAbstractToken token = getTokenForElement( element );
				if ( token == null )
				{
					int elementOffset2 = element.getStartOffset();
					int elementLength2 = BG_TTextComponentUtilities.getElementLength( element );
					String elementText2 = getStyledDocument().getText( elementOffset2, elementLength2 );
					
					// The lazy first branch stops at the first tokenizing character, and the
					// second branch takes a rest that has none. "a, b" yields "a," and " b", which
					// become "a," and "b,".
					Matcher matcher = Pattern.compile( ".*?[" + String.valueOf( mTokenizingCharacterSet ) + "]|.+" ).matcher( elementText2 );
					
					while ( matcher.find() )
					{
						String matchedText = matcher.group();
						String tokenValue;
						
						if ( endsWidthTokeninzingCharacter( matchedText ) )
						{
							tokenValue = matchedText.substring( 0, matchedText.length() - 1 ).trim() + mTokenizingCharacterSet[ 0 ];
						}
						else
						{
							tokenValue = matchedText.trim() + mTokenizingCharacterSet[ 0 ];
						}
						
						String tagValue = tokenValue.substring( 0, tokenValue.length() - 1 );
						
						// An empty piece such as the " ," in "x, ," is deleted. elementOffset2
						// stays put, because the following text shifts left onto it.
						if ( tagValue.isEmpty() )
						{
							int offset2 = elementOffset2;
							int length2 = matchedText.length();
							
							getStyledDocument().remove( offset2, length2 );
							
							continue;
						}
						
						boolean available = false;
						
						if ( mTagsProvider == null )
						{
							available = true;
						}
						else
						{
							String[] tags = mListModel.getTags();
							// The loop has no break, so if the provider lists names that differ
							// only in case, the last one decides the spelling. Typed "red" becomes
							// "Red".
							for ( String tag : tags )
							{
								if ( tag.equalsIgnoreCase( tagValue ) )
								{
									tagValue = tag;
									available = true;
								}
							}
						}
						
						// Deleting unavailable text counts as a change, so Enter is consumed and
						// does not also close the dialog.
						if ( !mUnavailableTagsAllowed && !available )
						{
							int offset2 = elementOffset2;
							int length = matchedText.length();
							
							getStyledDocument().remove( offset2, length );
							tokenCreated = true;
							
							continue;
						}
						
						TokenLabel label = new TokenLabel( tagValue );
						String text2 = tokenValue;
						BG_TAbstractToken token2 = new TagToken( tagValue, label, text2 );
						
						if ( !available )
						{
							( ( TagToken )token2 ).setUnknown( true );
						}
						
						// Same-value tokens are collected before the insert so the new token is
						// not among them. They are found by identity afterwards, because
						// TagToken.equals ignores case. Example: token "Red," at 0 and typed "red"
						// at 4. The new token is inserted at 4, elementOffset2 becomes 8, and
						// removing the old token at 0 brings it back to 4.
						ArrayList<TagToken> elements = getTagTokens( tagValue );
						int length2 = matchedText.length();
						
						getStyledDocument().remove( elementOffset2, length2 );
						insertToken( elementOffset2, token2 );
						elementOffset2 += token2.getDocumentText().length();
						tokenCreated = true;
						
						for ( BG_TAbstractToken el : elements )
						{
							Element elToRemove = getElementForToken( el );
							if ( elToRemove == null )
							{
								continue;
							}
							
							int offsetToRemove = elToRemove.getStartOffset();
							int lengthToRemove = BG_TTextComponentUtilities.getElementLength( elToRemove );
							
							getStyledDocument().remove( offsetToRemove, lengthToRemove );
							
							if ( offsetToRemove < elementOffset2 )
							{
								elementOffset2 -= lengthToRemove;
							}
						}
					}
				}
			}
		}
		catch ( BadLocationException e )
		{
			e.printStackTrace();
		}
		finally
		{
			mUpdatingReferenceCount--;
		}
		
		// After committing, the popup offers every provider tag not yet present.
		mList.setFilter( new TagsFilter( getTagTokens(), null ) );
		mListModel.setChooseTag();
		packPopup();
		
		return tokenCreated;
	}
	
	
	
	/**
	 * A token that is not a TagToken throws a ClassCastException here.
	 */
	private TagToken[] getTagTokens()
	{
		BG_TAbstractToken[] tokens = getTokens();
		TagToken[] tokens2 = new TagToken[ tokens.length ];
		
		for ( int i = 0; i < tokens.length; i++ )
		{
			tokens2[ i ] = ( TagToken )tokens[ i ];
		}
		
		return tokens2;
	}
	
	
	
	/**
	 * Matches values case-insensitively, so "red" finds a "Red" token.
	 */
	private ArrayList<TagToken> getTagTokens( String value )
	{
		TagToken[] tags = getTagTokens();
		ArrayList<TagToken> tokens = new ArrayList<BG_TTagsField.TagToken>();
		
		for ( TagToken token : tags )
		{
			if ( token.getValue().equalsIgnoreCase( value ) )
			{
				tokens.add( token );
			}
		}
		
		return tokens;
	}
	
	
	
	/**
	 * Scans the character elements and compares by identity, not equals, so the exact token is
	 * found even when another token has the same value in a different case.
	 */
	private Element getElementForToken( BG_TAbstractToken tagToken )
	{
		for ( int offset = 0; offset < getStyledDocument().getLength(); )
		{
			Element element = getStyledDocument().getCharacterElement( offset );
			offset = element.getEndOffset();
			
			BG_TAbstractToken token = getTokenForElement( element );
			if ( token == tagToken )
			{
				return element;
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Runs after a deletion. If the caret touches a plain-text run with non-blank text, the popup
	 * shows a single create-new row for it; otherwise it lists all tags still available. The
	 * counter mutes listeners while the popup is updated.
	 */
	private void updateCreatedTag()
	{
		mUpdatingReferenceCount++;
		
		try
		{
			Element element = getEditingCharacterElement( getCaretPosition() );
			if ( element == null )
			{
				mList.setFilter( new TagsFilter( getTagTokens(), null ) );
				mListModel.setChooseTag();
				packPopup();
			}
			else
			{
				int offset = element.getStartOffset();
				int length = BG_TTextComponentUtilities.getElementLength( element );
				
				try
				{
					String text = getStyledDocument().getText( offset, length );
					
					mList.setFilter( new TagsFilter( getTagTokens(), null ) );
					
					if ( !text.trim().isEmpty() )
					{
						mListModel.setCreateNewTag( text );
					}
					else
					{
						mListModel.setChooseTag();
					}
					
					packPopup();
				}
				catch ( BadLocationException e )
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			mUpdatingReferenceCount--;
		}
	}
	
	
	
	/**
	 * Checks only the last character, against each tokenizing character in turn.
	 */
	private boolean endsWidthTokeninzingCharacter( String text )
	{
		for ( char c : mTokenizingCharacterSet )
		{
			if ( text.endsWith( String.valueOf( c ) ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Finds the plain-text run the caret is editing. The run just before the offset is preferred,
	 * then the one at it. Returns null when both are tokens or newlines. Example: a caret at 4
	 * right after token "Red," with "gr" typed at 4–6 gets a token before it, so the run "gr" at
	 * the offset is returned. At offset 0 both lookups read position 0.
	 */
	private Element getEditingCharacterElement( int offset )
	{
		int offset2 = Math.max( 0, offset - 1 );
		Element element = getStyledDocument().getCharacterElement( offset2 );
		
		if ( BG_TTextComponentUtilities.isNewLineElement( element ) )
		{
			// Element is new line
		}
		else if ( getTokenForElement( element ) != null )
		{
			// Element is token
		}
		else
		{
			return element;
		}
		
		offset2 = Math.max( 0, offset );
		element = getStyledDocument().getCharacterElement( offset2 );
		
		if ( BG_TTextComponentUtilities.isNewLineElement( element ) )
		{
			// Element is new line
		}
		else if ( getTokenForElement( element ) != null )
		{
			// Element is token
		}
		else
		{
			return element;
		}
		
		return null;
	}
	
	
	
	/**
	 * Runs after a typed insertion without a comma. With no completion, the run either already
	 * equals a present tag, and the popup offers to move it, or it becomes a create-new or choose
	 * state. With a completion, the run is replaced by the completed text, and the popup is
	 * filtered by the typed prefix with that tag selected.
	 */
	private void autoComplete()
	{
		Element element = getEditingCharacterElement( getCaretPosition() );
		if ( element == null )
		{
			return;
		}
		
		try
		{
			int offset = element.getStartOffset();
			int length = BG_TTextComponentUtilities.getElementLength( element );
			
			String currentText = getStyledDocument().getText( offset, length );
			String completedText = completeText( currentText );
			
			if ( completedText == null )
			{
				// completeText skips tags that are already present, so a null result also covers
				// text that exactly matches an existing token. That case is checked here.
				TagToken[] tagTokens = getTagTokens();
				String availableTag = null;
				
				for ( TagToken token : tagTokens )
				{
					if ( token.getValue().equalsIgnoreCase( currentText ) )
					{
						availableTag = token.getValue();
						break;
					}
				}
				
				if ( availableTag == null )
				{
					mList.setFilter( new TagsFilter( tagTokens, null ) );
					
					if ( !currentText.trim().isEmpty() )
					{
						mListModel.setCreateNewTag( currentText );
					}
					else
					{
						mListModel.setChooseTag();
					}
				}
				else
				{
					// The filter is removed because TagsFilter would hide the present tag, which
					// is the single move row.
					mList.setFilter( null );
					mListModel.setMoveTag( availableTag );
				}
				
				packPopup();
				return;
			}
			
			// The appended suffix is selected from the end of the typed text, so further typing
			// overwrites it. Typing "gr" against "Gray" gives "gray" with "ay" selected: mark =
			// offset + 2, dot = offset + 4. A typed trailing space stays unselected when the tag
			// goes on with it; otherwise it was dropped and the selection starts before it.
			int mark = offset + ( completedText.regionMatches( true, 0, currentText, 0, currentText.length() )
					? currentText.length() : getTrimmedEnd( currentText ) );
			int dot = offset + completedText.length();
			
			// The filter and choose mode come before selectTag so the target row exists. The
			// selection change this fires is ignored by TagsSelectionHandler, because
			// autoCompleteLater still holds the counter; otherwise tagSelected would overwrite the
			// text just typed.
			mList.setFilter( new TagsFilter( getTagTokens(), currentText ) );
			mListModel.setChooseTag();
			packPopup();
			selectTag( completedText.trim() );
			
			getStyledDocument().remove( offset, length );
			// The completed text is reinserted with the run's own attributes, so it stays plain
			// text and does not become a token.
			getStyledDocument().insertString( offset, completedText, element.getAttributes() );
			
			getCaret().setDot( mark );
			getCaret().moveDot( dot );
		}
		catch ( BadLocationException e )
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Puts a chosen popup tag into the text. It replaces the plain-text run before the caret, or
	 * is inserted at the caret when the character before it belongs to a token. No separator is
	 * added, so the tag remains editable text until the next commit. The caret ends after the tag,
	 * with the counter muting the listeners.
	 */
	private void tagSelected( String tag )
	{
		int caretPosition = getCaretPosition();
		Element element = getStyledDocument().getCharacterElement( Math.max( 0, caretPosition - 1 ) );
		
		try
		{
			BG_TAbstractToken token = getTokenForElement( element );
			int offset;
			int length = 0;
			
			if ( token == null )
			{
				offset = element.getStartOffset();
				length = BG_TTextComponentUtilities.getElementLength( element );
			}
			else
			{
				offset = caretPosition;
			}
			
			mUpdatingReferenceCount++;
			
			try
			{
				if ( length > 0 )
				{
					getStyledDocument().remove( offset, length );
				}
				
				getStyledDocument().insertString( offset, tag, token == null ? element.getAttributes() : SimpleAttributeSet.EMPTY );
				getCaret().setDot( offset + tag.length() );
			}
			finally
			{
				mUpdatingReferenceCount--;
			}
		}
		catch ( BadLocationException e )
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns the first provider tag, not yet present, that starts with the trimmed, lower-cased
	 * text, or null. A null result also comes back when there is no provider or the text is blank.
	 * Example: " gr" against "Gray" gives " gray", because the typed part is kept and "ay" is
	 * appended.
	 */
	private String completeText( String text )
	{
		if ( mTagsProvider == null )
		{
			return null;
		}
		
		String typedText = text.trim().toLowerCase();
		
		if ( typedText.isEmpty() )
		{
			return null;
		}
		
		String[] tags = mListModel.getTags();
		TagToken[] tagTokens = getTagTokens();
		
		// Present values are lower-cased, so a tag counts as present whatever case its token uses.
		HashSet<String> existingTags = new HashSet<String>( tagTokens.length );
		for ( TagToken token : tagTokens )
		{
			existingTags.add( token.getValue().toLowerCase() );
		}
		
		for ( String tag : tags )
		{
			String lowerTag = tag.toLowerCase();
			
			if ( !existingTags.contains( lowerTag ) && lowerTag.startsWith( typedText ) )
			{
				// The typed part keeps its case and leading spacing as entered, and only the rest
				// comes from the tag. The first provider tag, in provider order, that is not
				// present yet wins.
				return text.substring( 0, getTrimmedEnd( text ) ) + tag.substring( typedText.length() );
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Returns the index after the last character above a space, using the same whitespace test as
	 * String.trim. "ab  " gives 2, and an all-space string gives 0.
	 */
	private static int getTrimmedEnd( String text )
	{
		int end = text.length();
		
		while ( end > 0 && text.charAt( end - 1 ) <= ' ' )
		{
			end--;
		}
		
		return end;
	}
	
	
	
	/**
	 * The visible rows are kept between 1 and mMaximumRowCount: 20 rows show 12, and 0 rows still
	 * reserve 1. Nothing is resized while the popup has no window ancestor.
	 */
	private void packPopup()
	{
		if ( mPopup != null )
		{
			int rowCount = Math.max( 1, Math.min( mMaximumRowCount, mList.getRowCount() ) );
			mList.setVisibleRowCount( rowCount );
			Window w = SwingUtilities.getWindowAncestor( mPopup );
			if ( w != null )
			{
				// A popup in its own window is packed; one sharing the
				// field's window only resizes its parent container.
				if ( w != SwingUtilities.getWindowAncestor( this ) )
				{
					w.pack();
				}
				else
				{
					Container parent = mPopup.getParent();
					parent.setSize( parent.getPreferredSize() );
					
					if ( parent instanceof JComponent )
					{
						( ( JComponent )parent ).revalidate();
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Reads token values in document order. setTags's "tags" property is rebuilt from this after
	 * each user edit.
	 */
	private String[] getTagsFromTokens()
	{
		BG_TAbstractToken[] tokens = getTokens();
		
		String[] tags = new String[ tokens.length ];
		int i = 0;
		
		for ( BG_TAbstractToken token : tokens )
		{
			tags[ i ] = ( ( TagToken )token ).getValue();
			i++;
		}
		
		return tags;
	}
	
	
	
	/**
	 * Selects the first row equal to the tag, ignoring case, and leaves the selection unchanged
	 * when there is none.
	 */
	private void selectTag( String tag )
	{
		for ( int row = 0; row < mList.getRowCount(); row++ )
		{
			String item = ( String )mList.getModel().getValueAt( row, 0 );
			if ( item.equalsIgnoreCase( tag ) )
			{
				mList.getSelectionModel().setSelectionInterval( row, row );
				return;
			}
		}
	}
	
	
	
	/**
	 * Does nothing until the field is displayable, since showing a popup needs a realized
	 * hierarchy. The popup appears 2 px in from the scroll pane's left edge, right below it.
	 * Combined with Popup's width of the scroll width minus 4, this centres it.
	 */
	private void setPopupVisible( boolean visible )
	{
		if ( !isDisplayable() )
		{
			return;
		}
		
		if ( visible )
		{
			packPopup();
			mPopup.show( getScrollPane(), 2, getScrollPane().getHeight() );
		}
		else
		{
			mPopup.setVisible( false );
		}
	}
	
	
	
	private boolean isPopupVisible()
	{
		return mPopup.isVisible();
	}
	
	
	
	/**
	 * Opens the popup, then moves the row selection. Up with nothing selected picks the last row,
	 * and Down picks the first. Moves clamp at the ends, so Down on row 4 of 5 stays on 4. The
	 * selection change reaches TagsSelectionHandler, which writes that tag into the text.
	 */
	private void moveSelection( KeyEvent event )
	{
		setPopupVisible( true );
		
		int selectedIndex = mList.getSelectedRow();
		
		if ( event.getKeyCode() == KeyEvent.VK_UP )
		{
			if ( selectedIndex != -1 )
			{
				selectedIndex = Math.max( 0, selectedIndex - 1 );
			}
			else if ( mList.getRowCount() > 0 )
			{
				selectedIndex = mList.getRowCount() - 1;
			}
		}
		else if ( event.getKeyCode() == KeyEvent.VK_DOWN )
		{
			if ( selectedIndex != -1 )
			{
				selectedIndex = Math.min( mList.getRowCount() - 1, selectedIndex + 1 );
			}
			else if ( mList.getRowCount() > 0 )
			{
				selectedIndex = 0;
			}
		}
		
		if ( selectedIndex != -1 )
		{
			mList.getSelectionModel().setSelectionInterval( selectedIndex, selectedIndex );
			mList.ensureRowIsVisible( selectedIndex, false );
		}
	}
	
	
	
	/**
	 * Without a provider no tag counts as unknown. Otherwise a token is unknown when its
	 * lower-cased value is absent from the lower-cased provider list.
	 */
	private void updateUnknownTags()
	{
		if ( mTagsProvider == null )
		{
			TagToken[] tagTokens = getTagTokens();
			
			for ( TagToken token : tagTokens )
			{
				token.setUnknown( false );
			}
			
			return;
		}
		
		String[] knownTags = mListModel.getTags();
		HashSet<String> knownTagsSet = new HashSet<String>( knownTags.length );
		
		for ( String knownTag : knownTags )
		{
			knownTagsSet.add( knownTag.toLowerCase() );
		}
		
		for ( TagToken token : getTagTokens() )
		{
			token.setUnknown( !knownTagsSet.contains( token.getValue().toLowerCase() ) );
		}
	}
	
	
	
	/**
	 * The ignore flag is read when the deferred task runs, not when it is queued. An insertion
	 * that arrives in between sets the flag and cancels the pending update.
	 */
	private void updateCreatedTagLater()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				if ( !mIgnoreUpdateCreatedTag )
				{
					updateCreatedTag();
				}
			}
		} );
	}
	
	
	
	/**
	 * The counter is raised now and lowered only after the deferred commit. Document events in
	 * between are ignored, so at most one commit is queued and its own edits do not queue another.
	 */
	private void commitTokensLater()
	{
		if ( mUpdatingReferenceCount > 0 )
		{
			return;
		}
		
		mUpdatingReferenceCount++;
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				commitTokens();
				mUpdatingReferenceCount--;
			}
		} );
	}
	
	
	
	/**
	 * Uses the same counter scheme as commitTokensLater, which also keeps the autocomplete's text
	 * replacement from feeding back into the document listener.
	 */
	private void autoCompleteLater()
	{
		if ( mUpdatingReferenceCount > 0 )
		{
			return;
		}
		
		mUpdatingReferenceCount++;
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				autoComplete();
				mUpdatingReferenceCount--;
			}
		} );
	}
	
	
	
	/**
	 * Wraps the default cell renderer. In create-new and move modes the single row's tag is placed
	 * into a translated message, and every cell gets an 18 px left inset.
	 */
	private class Renderer implements TableCellRenderer
	{
		public Renderer( TableCellRenderer delegate )
		{
			mDelegate = delegate;
			mDefaultBorder = new EmptyBorder( 2, 18, 2, 6 );
		}
		
		
		
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			if ( mListModel.mMode.equals( TagsModelMode.CREATE_NEW_TAG ) )
			{
				// The same create-new state reads as "no matches" when unavailable tags are not
				// allowed, since committing would then delete the text.
				if ( mUnavailableTagsAllowed )
				{
					value = Loc.translate( "applications.menuitem.CREATE_NEW_TAG", value.toString().trim() );
				}
				else
				{
					value = Loc.translate( "applications.menuitem.NO_MATCHES_FOR", value.toString().trim() );
				}
			}
			else if ( mListModel.mMode.equals( TagsModelMode.MOVE_TAG ) )
			{
				value = Loc.translate( "applications.menuitem.MOVE_TAG", value.toString().trim() );
			}
			
			Component cellComponent = mDelegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			
			if ( cellComponent instanceof JComponent )
			{
				( ( JComponent )cellComponent ).setBorder( mDefaultBorder );
			}
			
			return cellComponent;
		}
		

		private Border mDefaultBorder;
		private TableCellRenderer mDelegate;
	}
	
	
	
	private class TokenHandler implements BG_ITokenListener
	{
		@Override
		public void tokensInserted( BG_TTokenEvent event )
		{
			update( event );
		}
		
		
		
		@Override
		public void tokensRemoved( BG_TTokenEvent event )
		{
			update( event );
		}
		
		
		
		@Override
		public void tokensChanged( BG_TTokenEvent event )
		{
			update( event );
		}
		
		
		
		/**
		 * Any token change refreshes the popup so present tags disappear from it. The "tags"
		 * property is rebuilt only for changes made outside setTags, which fires its own single
		 * event.
		 */
		private void update( BG_TTokenEvent event )
		{
			mList.setFilter( new TagsFilter( getTagTokens(), null ) );
			packPopup();
			
			if ( !mUpdatingTags )
			{
				String[] oldTags = mTags;
				mTags = getTagsFromTokens();
				
				firePropertyChange( "tags", oldTags, mTags );
			}
		}
	}
	
	
	
	private class CaretHandler implements CaretListener
	{
		@Override
		public void caretUpdate( CaretEvent event )
		{
			if ( mUpdatingReferenceCount > 0 )
			{
				return;
			}
			
			SwingUtilities.invokeLater( new Runnable()
			{
				@Override
				public void run()
				{
					if ( !isEditing() )
					{
						commitTokens();
					}
				}
			} );
		}
		
		
		
		/**
		 * Returns true only when both the dot and the mark touch a plain-text run. A selection
		 * that reaches into a token or newline ends editing.
		 */
		private boolean isEditing()
		{
			int dot = getCaret().getDot();
			Element dotElement = getEditingCharacterElement( dot );
			
			if ( dotElement == null )
			{
				return false;
			}
			
			int mark = getCaret().getMark();
			Element markElement = getEditingCharacterElement( mark );
			
			if ( markElement == null )
			{
				return false;
			}
			
			return true;
		}
	}
	
	
	
	private class ClickHandler extends MouseAdapter
	{
		@Override
		public void mouseReleased( MouseEvent event )
		{
			if ( !isEnabled() )
			{
				return;
			}
			
			commitTokens();
		}
	}
	
	
	
	private class FocusHandler implements FocusListener
	{
		@Override
		public void focusGained( FocusEvent e )
		{
			try
			{
				setPopupVisible( true );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		
		
		
		@Override
		public void focusLost( FocusEvent e )
		{
			// Temporary focus losses are ignored, so the edit and popup survive them. Only a
			// permanent loss commits.
			try
			{
				if ( e.isTemporary() )
				{
					return;
				}
				
				commitEdit();
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Insertions and attribute changes set mIgnoreUpdateCreatedTag, which cancels any pending
	 * updateCreatedTag. A removal clears it and schedules one. All three return at once while the
	 * field is editing its own document.
	 */
	private class DocumentHandler implements DocumentListener
	{
		@Override
		public void insertUpdate( DocumentEvent e )
		{
			if ( mUpdatingReferenceCount > 0 )
			{
				return;
			}
			
			mIgnoreUpdateCreatedTag = true;
			update( e );
		}
		
		
		
		@Override
		public void removeUpdate( DocumentEvent e )
		{
			if ( mUpdatingReferenceCount > 0 )
			{
				return;
			}
			
			mIgnoreUpdateCreatedTag = false;
			updateCreatedTagLater();
		}
		
		
		
		@Override
		public void changedUpdate( DocumentEvent e )
		{
			if ( mUpdatingReferenceCount > 0 )
			{
				return;
			}
			
			mIgnoreUpdateCreatedTag = true;
			update( e );
		}
		
		
		
		/**
		 * Looks only at the span the event covers. If it holds a tokenizing character, a commit is
		 * queued; otherwise an autocomplete is queued. The popup is shown either way.
		 */
		private void update( DocumentEvent e )
		{
			String text;
			
			try
			{
				text = e.getDocument().getText( e.getOffset(), e.getLength() );
			}
			catch ( BadLocationException ex )
			{
				ex.printStackTrace();
				return;
			}
			
			boolean tokenizingCharacterFound = false;
			
			for ( int i = 0; i < mTokenizingCharacterSet.length; i++ )
			{
				char ch = mTokenizingCharacterSet[ i ];
				if ( text.contains( String.valueOf( ch ) ) )
				{
					tokenizingCharacterFound = true;
					break;
				}
			}
			
			if ( tokenizingCharacterFound )
			{
				commitTokensLater();
			}
			else
			{
				autoCompleteLater();
			}
			
			setPopupVisible( true );
		}
	}
	
	
	
	/**
	 * Drops any insertion or replacement whose text contains a newline, whole, including pasted
	 * text with a single line break. The field text therefore never gains new lines from these
	 * calls.
	 */
	private class NewLineDocumentFilter extends DocumentFilter
	{
		@Override
		public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr ) throws BadLocationException
		{
			if ( string.contains( "\n" ) )
			{
				return;
			}
			
			super.insertString( fb, offset, string, attr );
		}
		
		
		
		@Override
		public void replace( FilterBypass fb, int offset, int length, String string, AttributeSet attr ) throws BadLocationException
		{
			if ( string.contains( "\n" ) )
			{
				return;
			}
			
			super.replace( fb, offset, length, string, attr );
		}
	}
	
	
	
	/**
	 * Keeps a provider tag only when no token has the same value and, if a prefix is given, the
	 * tag starts with it. Both tests ignore case. A prefix of " Gr" becomes "gr", which lets
	 * "Gray" and "Green" through.
	 */
	private class TagsFilter implements BG_IFilter<String>
	{
		public TagsFilter( TagToken[] tokens, String prefix )
		{
			mExcludedTags = new HashSet<String>( tokens.length );
			for ( TagToken token : tokens )
			{
				mExcludedTags.add( token.getValue().toLowerCase() );
			}
			
			mPrefix = prefix;
			if ( mPrefix != null )
			{
				mPrefix = mPrefix.trim().toLowerCase();
			}
		}
		
		
		
		@Override
		public boolean include( String tag )
		{
			tag = tag.toLowerCase();
			
			if ( mExcludedTags.contains( tag ) )
			{
				return false;
			}
			
			if ( mPrefix != null && !tag.startsWith( mPrefix ) )
			{
				return false;
			}
			
			return true;
		}
		

		private HashSet<String> mExcludedTags;
		private String mPrefix;
	}
	
	
	
	/**
	 * mAllTags holds the full provider list, and mTags holds the rows shown now. Choose mode shows
	 * all of them, narrowed by the table's filter. Create-new and move modes show one row, read by
	 * Renderer through mMode. setTags keeps the current mode.
	 */
	private class TagsModel extends AbstractTableModel
	{
		public void setChooseTag()
		{
			mTags = mAllTags;
			mMode = TagsModelMode.CHOOSE_TAG;
			fireTableDataChanged();
		}
		
		
		
		public void setMoveTag( String tag )
		{
			mTags = new String[] //
			{
				tag //
			};
			mMode = TagsModelMode.MOVE_TAG;
			fireTableDataChanged();
		}
		
		
		
		public void setCreateNewTag( String tag )
		{
			mTags = new String[] //
			{
				tag //
			};
			mMode = TagsModelMode.CREATE_NEW_TAG;
			fireTableDataChanged();
		}
		
		
		
		public void setTags( String[] tags )
		{
			mAllTags = tags;
			mTags = mAllTags;
			fireTableDataChanged();
		}
		
		
		
		public String[] getTags()
		{
			return mAllTags;
		}
		
		
		
		@Override
		public int getRowCount()
		{
			return mTags.length;
		}
		
		
		
		@Override
		public int getColumnCount()
		{
			return 1;
		}
		
		
		
		@Override
		public Object getValueAt( int rowIndex, int colIndex )
		{
			return mTags[ rowIndex ];
		}
		

		private String[] mAllTags = new String[ 0 ];
		private String[] mTags = new String[ 0 ];
		private TagsModelMode mMode = TagsModelMode.CHOOSE_TAG;
	}
	
	
	
	private static enum TagsModelMode
	{
		CHOOSE_TAG, CREATE_NEW_TAG, MOVE_TAG
	}
	
	
	
	/**
	 * Ignores selection changes during the field's own updates and while the selection is still
	 * adjusting. Otherwise it writes the selected tag into the text.
	 */
	private class TagsSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			if ( mUpdatingReferenceCount > 0 )
			{
				return;
			}
			
			if ( e.getValueIsAdjusting() )
			{
				return;
			}
			
			int row = mList.getSelectedRow();
			if ( row == -1 )
			{
				return;
			}
			
			String tag = ( String )mList.getValueAt( row, 0 );
			tagSelected( tag );
		}
	}
	
	
	
	/**
	 * The width always follows the field's scroll pane minus 4 px, whatever the list content would
	 * prefer.
	 */
	private class Popup extends JPopupMenu
	{
		@Override
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			d.width = getScrollPane().getWidth() - 4;
			return d;
		}
	}
	
	
	
	/**
	 * One tag's value plus its TokenLabel renderer, which the flag methods cast to. equals
	 * compares values ignoring case, so "red" and "Red" tokens are equal.
	 */
	private static class TagToken extends BG_TAbstractToken
	{
		public TagToken( String value, Component renderer, String text )
		{
			super( renderer, text );
			mValue = value;
		}
		
		
		
		public String getValue()
		{
			return mValue;
		}
		
		
		
		@Override
		public void setSelected( boolean selected )
		{
			( ( TokenLabel )getComponent() ).setSelected( selected );
		}
		
		
		
		public void setUnknown( boolean unknown )
		{
			( ( TokenLabel )getComponent() ).setUnknown( unknown );
		}
		
		
		
		public void setMixed( boolean mixed )
		{
			( ( TokenLabel )getComponent() ).setMixed( mixed );
		}
		
		
		
		public boolean isMixed()
		{
			return ( ( TokenLabel )getComponent() ).isMixed();
		}
		
		
		
		@Override
		public boolean equals( Object object )
		{
			if ( !( object instanceof TagToken ) )
			{
				return false;
			}
			
			String otherValue = ( ( TagToken )object ).getValue();
			return getValue().equalsIgnoreCase( otherValue );
		}
		

		private String mValue;
	}
	
	
	
	/**
	 * Label drawn as a tag pill. The Y alignment of ascent over height lines its text baseline up
	 * with the surrounding text. The 15 px side insets leave room for the rounded ends. Its mouse
	 * handler selects or unpacks the token.
	 */
	private class TokenLabel extends JLabel
	{
		public TokenLabel( String value )
		{
			super( value );
			
			FontMetrics metrics = getFontMetrics( getFont() );
			setAlignmentY( ( float )metrics.getAscent() / metrics.getHeight() );
			setBorder( new EmptyBorder( 0, 15, 0, 15 ) );
			setOpaque( false );
			setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
			addMouseListener( new MouseHandler() );
		}
		
		
		
		public void setSelected( boolean selected )
		{
			mSelected = selected;
			update();
			repaint();
		}
		
		
		
		public void setUnknown( boolean unknown )
		{
			mUnknown = unknown;
			update();
			repaint();
		}
		
		
		
		public void setMixed( boolean mixed )
		{
			mMixed = mixed;
			update();
			repaint();
		}
		
		
		
		public boolean isMixed()
		{
			return mMixed;
		}
		
		
		
		@Override
		protected void paintComponent( Graphics g )
		{
			// Painting uses a copy of the graphics so the hints, translations and stroke do not
			// leak into super.paintComponent, which draws the text over the pill.
			Graphics2D g2d = ( Graphics2D )g.create();
			g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			
			if ( BG_TSystem.QUARTZ_RENDERING )
			{
				g2d.translate( -0.5d, -0.5d );
			}
			
			int x = 2;
			int y = 0;
			int width = getWidth() - 4;
			int height = getHeight();
			// An arc equal to the height gives fully round ends on macOS. Elsewhere the corners
			// use a fixed 4 px arc.
			int arc = height;
			
			if ( !BG_TSystem.MAC_OS_X )
			{
				arc = 4;
			}
			
			// A selected pill is one solid fill, taking the active or inactive selection colours
			// depending on the field's focus state.
			if ( mSelected )
			{
				if ( BG_TFocusColor.isActive( BG_TTagsField.this ) )
				{
					g2d.setColor( UIManager.getColor( "Table.selectionBackground" ) );
					setForeground( UIManager.getColor( "Table.selectionForeground" ) );
				}
				else
				{
					g2d.setColor( BG_TFocusColor.getInactiveSelectionBackground() );
					setForeground( BG_TFocusColor.getInactiveSelectionForeground() );
				}
				
				g2d.fillRoundRect( x, y, width, height, arc, arc );
			}
			else if ( mHovered )
			{
				g2d.setColor( new Color( 109, 149, 224 ) );
				
				// Unknown tags get a dashed 2-on-2 outline instead of a solid outer fill. The
				// half-pixel shift under Quartz rendering is undone right after.
				if ( mUnknown )
				{
					if ( BG_TSystem.QUARTZ_RENDERING )
					{
						g2d.translate( 0.5d, 0.5d );
					}
					
					g2d.setStroke( new BasicStroke( 1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 2.0f }, 0.0f ) );
					g2d.drawRoundRect( x, y, width - 1, height - 1, arc, arc );
					
					if ( BG_TSystem.QUARTZ_RENDERING )
					{
						g2d.translate( -0.5d, -0.5d );
					}
				}
				else
				{
					g2d.fillRoundRect( x, y, width, height, arc, arc );
				}
				
				// The inner fill is inset 1 px on each side, leaving a 1 px ring of the outer
				// colour or dashes.
				x = x + 1;
				y = y + 1;
				width = width - 2;
				height = height - 2;
				arc = arc - 1;
				
				g2d.setColor( new Color( 187, 206, 241 ) );
				g2d.fillRoundRect( x, y, width, height, arc, arc );
			}
			else
			{
				g2d.setColor( new Color( 164, 189, 236 ) );
				
				if ( mUnknown )
				{
					if ( BG_TSystem.QUARTZ_RENDERING )
					{
						g2d.translate( 0.5d, 0.5d );
					}
					
					g2d.setStroke( new BasicStroke( 1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 2.0f }, 0.0f ) );
					g2d.drawRoundRect( x, y, width - 1, height - 1, arc, arc );
					
					if ( BG_TSystem.QUARTZ_RENDERING )
					{
						g2d.translate( -0.5d, -0.5d );
					}
				}
				else
				{
					g2d.fillRoundRect( x, y, width, height, arc, arc );
				}
				
				x = x + 1;
				y = y + 1;
				width = width - 2;
				height = height - 2;
				arc = arc - 1;
				
				g2d.setColor( new Color( 222, 231, 248 ) );
				g2d.fillRoundRect( x, y, width, height, arc, arc );
			}
			
			g2d.dispose();
			
			super.paintComponent( g );
		}
		
		
		
		/**
		 * Mixed tags use the label colour at alpha 128, half transparent. Selection overrides
		 * mixed.
		 */
		private void update()
		{
			if ( mSelected )
			{
				setForeground( UIManager.getColor( "Table.selectionForeground" ) );
			}
			else
			{
				setForeground( UIManager.getColor( "Label.foreground" ) );
				
				if ( mMixed )
				{
					Color foreground = getForeground();
					setForeground( new Color( foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 128 ) );
				}
			}
		}
		
		
		
		/**
		 * A single click selects the whole token as a caret range and focuses the field. A double
		 * click turns the token back into plain text, without its trailing separator, and selects
		 * that text for editing. The counter keeps the document and caret listeners from reacting
		 * to the swap.
		 */
		private class MouseHandler implements MouseListener
		{
			@Override
			public void mouseClicked( MouseEvent event )
			{
				if ( !isEnabled() )
				{
					return;
				}
				
				if ( event.getButton() == MouseEvent.BUTTON1 )
				{
					if ( event.getClickCount() == 1 )
					{
						Element element = getTokenCharacterElementAt( event.getPoint() );
						BG_TAbstractToken token = getTokenForElement( element );
						
						if ( token != null )
						{
							getCaret().setDot( element.getStartOffset() );
							getCaret().moveDot( element.getEndOffset() );
						}
						
						BG_TTagsField.this.requestFocusInWindow();
					}
					else if ( event.getClickCount() == 2 )
					{
						mUpdatingReferenceCount++;
						
						try
						{
							Element element = getTokenCharacterElementAt( event.getPoint() );
							BG_TAbstractToken token = getTokenForElement( element );
							
							if ( token != null )
							{
								int offset = element.getStartOffset();
								int length = BG_TTextComponentUtilities.getElementLength( element );
								
								String text = token.getDocumentText();
								if ( endsWidthTokeninzingCharacter( text ) )
								{
									text = text.substring( 0, text.length() - 1 );
								}
								
								try
								{
									getStyledDocument().remove( offset, length );
									getStyledDocument().insertString( offset, text, SimpleAttributeSet.EMPTY );
									getCaret().setDot( offset );
									getCaret().moveDot( offset + text.length() );
								}
								catch ( BadLocationException ex )
								{
									ex.printStackTrace();
								}
							}
						}
						finally
						{
							mUpdatingReferenceCount--;
						}
					}
				}
			}
			
			
			
			@Override
			public void mousePressed( MouseEvent event )
			{
			}

			
			
			@Override
			public void mouseReleased( MouseEvent event )
			{
			}

			
			
			@Override
			public void mouseEntered( MouseEvent event )
			{
				if ( !isEnabled() )
				{
					return;
				}
				
				mHovered = true;
				repaint();
			}
			
			
			
			@Override
			public void mouseExited( MouseEvent event )
			{
				if ( !isEnabled() )
				{
					return;
				}
				
				mHovered = false;
				repaint();
			}
			
			
			
			/**
			 * Converts the click into the field's coordinates and then to a document offset. A
			 * Backward bias means the point lies on the trailing side of the previous character,
			 * so when that character is a token its start is used instead.
			 */
			private Element getTokenCharacterElementAt( Point point )
			{
				point = SwingUtilities.convertPoint( TokenLabel.this, point, BG_TTagsField.this );
				Position.Bias[] bias = new Position.Bias[ 1 ];
				int offset = BG_TTagsField.this.getUI().viewToModel( BG_TTagsField.this, point, bias );
				
				if ( bias[ 0 ] == Position.Bias.Backward )
				{
					Element previousElement = getStyledDocument().getCharacterElement( Math.max( 0, offset - 1 ) );
					BG_TAbstractToken previousToken = getTokenForElement( previousElement );
					
					if ( previousToken != null )
					{
						offset = previousElement.getStartOffset();
					}
				}
				
				Element element = getStyledDocument().getCharacterElement( offset );
				return element;
			}
		}
		

		private boolean mSelected = false;
		private boolean mUnknown = false;
		private boolean mMixed = false;
		private boolean mHovered = false;
	}
	
	/**
	 * Upper bound on visible popup rows in packPopup.
	 */
	private int mMaximumRowCount = 12;
	private TagsModel mListModel;
	private BG_TListTable<String> mList;
	private Popup mPopup;
	private char[] mTokenizingCharacterSet;
	private TagsProvider mTagsProvider;
	private String[] mTags = new String[ 0 ];
	private boolean mUnavailableTagsAllowed = true;
	/**
	 * Above zero while the field edits its own document or has a commit or autocomplete queued.
	 * Listeners return early while it is set.
	 */
	private int mUpdatingReferenceCount = 0;
	/**
	 * Starts true, so no deferred created-tag update runs before the first removal clears it.
	 */
	private boolean mIgnoreUpdateCreatedTag = true;
	private boolean mUpdatingTags = false;
}
