/*
 * Swing text pane that edits a string made of template elements held in a BG_TTemplateDocument,
 * with a saved caret position kept beside the pane's own caret. Focus and caret listeners keep
 * that saved position current. caretUpdate widens every caret move or selection to whole elements:
 * it asks the document for element bounds and reselects later on the event thread, with the caret
 * listener detached so the reselect does not recurse. URL acceptance follows iType and the saved
 * position and is pushed to the document through fireURLAllowed. Copy and cut put document model
 * text on the clipboard. Debug output is gated by a level read at class load.
 */
package com.ralletor.bg.core.server.ui.TemplateChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;

import java.awt.Component;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.DefaultEditorKit;

////////////////////////////////////////////////////////////////////////////////
//               This text field takes care of the model string/view string/... 
//               functionality. The central coordination of the View-Model are
//               to be carried out via the final public methods in this class
//               (see below):
//               2 positions are used :
//                - caretPosition
//                  this is the position in the underlying text field !
//                  the second element in the model view always equals this value !!
//                - iCaretPosition 
//                   is the position in the model !! 
//                   When no margins are present, this equals caretPosition
//                   the first element in the current model view equals this value !!
////////////////////////////////////////////////////////////////////////////////
public class BG_TTemplateTextField extends JTextPane implements FocusListener, CaretListener, BG_IFreeable
{

    /**
     * Document that owns the element model; the content, listener and URL calls below all delegate
     * to it.
     */
    private BG_TTemplateDocument iDoc;
    // debug level
    private static int sDebug = 0;

    /**
     * Runs once at class load: registers the templates translation database used by the popup
     * captions and reads the debug level, default 0, from the context properties.
     */
    static
    {
        Loc.addDatabase("templates");
        sDebug = GetInteger("templatetextfield.dbglevel", 0);
    }

    /**
     * Built lazily by CreatePopup on the first popup trigger; null until then and again after
     * BGFree.
     */
    private JPopupMenu iPopup;
    private PopupListener iPopupListener = null;
    /**
     * True while this object is registered as its own caret listener, so adding and removing never
     * double up.
     */
    private boolean iListener = false;
    /**
     * Caret position saved from the last caret or focus event; -1 until one arrives or clear()
     * sets it to 0. It is the insert position for addTemplate, and caretUpdate compares it with
     * the new dot to detect a one-step move backwards.
     */
    private int iCaretPosition = -1;
    // type : determines when URLs are allowed
    // iType == 0 : always
    // iType == 1 : never
    // iType == 2 : only at position 0
    private byte iType = sType_URLAtPos0;
    /**
     * Static values are set before any instance exists, so the iType initializer above already
     * sees the position-0 value 2.
     */
    private static byte sType_URLAlways = 0;
    private static byte sType_URLNever = 1;
    private static byte sType_URLAtPos0 = 2;
    /**
     * Set only by GetScrollPane; BGFree empties and drops it.
     */
    private JScrollPane iScroll = null;
    /**
     * Row count from the constructor; only GetScrollPane reads it, to decide whether vertical
     * scrolling is allowed.
     */
    private int iRows;

    public BG_TTemplateTextField( int i_columns, boolean i_allow_template_removal )
    {
        this( 1, i_columns, i_allow_template_removal );
    }

    public BG_TTemplateTextField( int i_columns )
    {
        // One row, with template removal allowed.
        this( 1, i_columns, true );
    }

    public BG_TTemplateTextField( int rows, int columns, boolean i_allow_template_removal )
    {
        iRows = rows;
        // The document must exist before DefineIllegalCharacters runs, because that method
        // delegates to it.
        iDoc = new BG_TTemplateDocument( i_allow_template_removal );

        setDocument( iDoc );

        addFocusListener( this );

        iPopupListener = new PopupListener();

        addMouseListener( iPopupListener );

        Insets margin = (Insets) UIManager.get( "TextField.margin" );
        // Borrows the look-and-feel text field border plus an inner margin, so the pane looks like
        // a single text field.
        setBorder( new CompoundBorder( UIManager.getBorder( "TextField.border" ), new EmptyBorder( margin.top, margin.left, margin.bottom, margin.right ) ) );
        setSelectedTextColor( UIManager.getColor( "TextField.selectionForeground" ) );
        setSelectionColor( UIManager.getColor( "TextField.selectionBackground" ) );

        // The default set contains '\t', so every new field starts with Tab bound to focus
        // transfer.
        DefineIllegalCharacters( sIllegalCharactersForUrl );

        // Index 0 is the clear shortcut, bound to Clearer; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets
        // it fire while this pane or a descendant has focus.
        KeyStroke[] keyStrokes = GetKeyStrokes();

        // registration of keystrokes
        registerKeyboardAction( new Clearer(), keyStrokes[ 0 ], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

    }

    /**
     * Returns true, stretching the pane to the parent's width, only while the UI's preferred width
     * fits. For example, a preferred width of 300 in a 250-wide parent gives false, and the pane
     * keeps its 300 width.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        Component ancestor = getParent();
        ComponentUI ui = getUI();
        return ui.getPreferredSize( this ).width <= ancestor.getSize().width;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////
    public JScrollPane GetScrollPane()
    {
        // A new scroll pane is built on every call. One row gets no vertical scroll bar, more rows
        // get one as needed, and horizontal scrolling is never shown.
        iScroll = new JScrollPane( this );

        if ( iRows == 1 )
        {
            iScroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        }
        else
        {
            iScroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        }
        iScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        // The border moves from the text pane to the scroll pane, so it is drawn once, around the
        // viewport.
        setBorder( null );
        Insets margin = (Insets) UIManager.get( "TextField.margin" );
        iScroll.setBorder( new CompoundBorder( UIManager.getBorder( "TextField.border" ), new EmptyBorder( margin.top, margin.left, margin.bottom, margin.right ) ) );

        // Viewport and scroll pane take the text pane background, so any area not covered by text
        // matches it.
        iScroll.getViewport().setBackground( UIManager.getColor( "TextPane.background" ) );
        iScroll.setBackground( UIManager.getColor( "TextPane.background" ) );

        return iScroll;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////
    public void setTemplate( T_TName i_template )
    {
        print( 3, this, "setTemplate " );
        iDoc.setTemplate( i_template );
        // getModelString is evaluated before setText clears the document, so the text just loaded
        // is re-applied through iDoc.setText.
        setText( getModelString() );
    }

    /**
     * Passes the characters to the document, then binds plain Tab to focus transfer only if '\t'
     * is among them. Otherwise any earlier Tab binding is removed, so Tab reaches the document.
     */
    public void DefineIllegalCharacters( char[] i_legal_characters )
    {
        iDoc.DefineIllegalCharacters( i_legal_characters );
        KeyStroke[] keyStrokes = GetKeyStrokes();
        // check if FOCUS_TRANSFER_ACTION must be enabled
        for ( int i = 0;i < i_legal_characters.length;i++ )
        {
            if ( i_legal_characters[ i ] == '\t' )
            {
                // enable the 'FocusTransferer'
                registerKeyboardAction( new FocusTransferer(), keyStrokes[ 1 ], JComponent.WHEN_FOCUSED );
                // One Tab entry is enough, so the loop stops after registering.
                return ;
            }
        }
        // no '\t' keys found : disable the 'FocusTransferer'
        unregisterKeyboardAction( keyStrokes[ 1 ] );

    }
    /**
     * Default illegal set for URL input, applied by the constructors.
     */
    private static char[] sIllegalCharactersForUrl =
    {
        '*', '?', '"', '|', '\n', '\t'
    };

    /**
     * Fixes the policy and tells the document at once rather than waiting for the next focus gain.
     */
    public void AllowURLAlways()
    {
        iType = sType_URLAlways;
        iDoc.fireURLAllowed( true );
    }

    /**
     * Blocks URLs whatever the caret position and tells the document at once.
     */
    public void AllowURLNever()
    {
        iType = sType_URLNever;
        iDoc.fireURLAllowed( false );
    }

    /**
     * Resets the saved position to 0 before clearing the document, so the next addTemplate inserts
     * at the start and, under the position-0 policy, URLs count as allowed.
     */
    public void clear()
    {
        print( 3, this, "clear " );
        iCaretPosition = 0;
        iDoc.clear();
    }

    /**
     * The given position is stored as the insert point unchanged, with no view-to-model
     * conversion.
     */
    public void addTemplate( Template template, int i_ui_position )
    {
        print( 3, this, "addTemplate " + template + " at position " + i_ui_position );
        iCaretPosition = i_ui_position;
        addTemplate( template );
    }

    /**
     * Inserts at iCaretPosition, and the document answers with a new position. The caret move is
     * deferred to the event thread, but iCaretPosition is updated at once, so a second call made
     * before the deferred run already uses the new position.
     */
    public void addTemplate( Template template )
    {
        // adding the model
        try
        {
            // adding the model & get new position (in model)
            int new_model_pos = iDoc.addTemplate( iCaretPosition, template );

            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    setCaretPosition( new_model_pos );
                }
            } );

            if ( new_model_pos != iCaretPosition )
            {
                // adjust offset if necessary
                iCaretPosition = new_model_pos;
            }
        }
        catch ( Exception e )
        {
            // On failure the exception is only printed; neither the caret nor iCaretPosition
            // moves, because the update steps above are skipped.
            e.printStackTrace();
        }

    }

    public void setText( String i_text )
    {
        print( 3, this, "setText " + i_text );
        // Always clears first, so an empty string leaves an empty field at position 0; a null
        // argument fails at equals after the clear.
        clear();

        if ( i_text.equals( "" ) )
        {
            return ;
        }
        iDoc.setText( i_text );
    }

    public String getModelString()
    {
        print( 3, this, "getModelString " );
        return iDoc.getModelString();
    }

    public void AddTemplateSelectionListener( IBG_TTemplateTextFieldListener i_listener )
    {
        iDoc.AddTemplateSelectionListener( i_listener );
    }

    public void RemoveTemplateSelectionListener( IBG_TTemplateTextFieldListener i_listener )
    {
        iDoc.RemoveTemplateSelectionListener( i_listener );
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////
    public void Select( final int i_start_pos, final int i_end_pos, final boolean i_back_wards )
    {
        print( 3, this, "Select: from " + i_start_pos + " until " + i_end_pos + " (backwards = " + i_back_wards + ")" );
        // The selection is applied later on the event thread, so when this returns, and when the
        // finished trace prints, nothing is selected yet. This keeps caretUpdate from moving the
        // caret inside its own notification.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                selection( i_start_pos, i_end_pos, i_back_wards );
            }
        } );
        print( 3, this, "Select: finished" );

    }

    public void AddCaretListener()
    {
        // The flag makes adding idempotent, so focus gain and selection can both call this without
        // registering twice.
        if ( iListener )
        {
            return ;
        }
        print( 3, this, "AddCaretListener" );

        iListener = true;
        super.addCaretListener( this );
    }

    public void RemoveCaretListener()
    {
        // Removing when not registered does nothing.
        if ( iListener == false )
        {
            return ;
        }

        print( 3, this, "RemoveCaretListener" );

        iListener = false;
        super.removeCaretListener( this );
    }

    public void AddPopupMenuItem( JMenuItem i_menu_item, boolean i_add_separator )
    {
        // iPopup must already exist, built by CreatePopup or by a first popup trigger; it starts
        // null.
        if ( i_add_separator )
        {
            iPopup.addSeparator();
        }
        iPopup.add( i_menu_item );
    }

    public void CreatePopup()
    {

        // The editor kit cut and copy actions call this class's overridden cut() and copy() on the
        // focused text component, so the menu also copies model text.
        iPopup = new JPopupMenu();

        JMenuItem item = iPopup.add( new DefaultEditorKit.CutAction() );
        item.setText( Loc.translate( "templates.action.cut" ) );

        item = iPopup.add( new DefaultEditorKit.CopyAction() );
        item.setText( Loc.translate( "templates.action.copy" ) );

        item = iPopup.add( new DefaultEditorKit.PasteAction() );
        item.setText( Loc.translate( "templates.action.paste" ) );

        iPopup.addSeparator();

        item = new JMenuItem( Loc.translate( "templates.action.clearcontents" ) );
        item.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                setText( "" );
                clear();
            }
        } );

        iPopup.add( item );
    }

    public void copy()
    {
        print( 3, this, "Copy..." );
        try
        {
            Clipboard cp = getToolkit().getSystemClipboard();

            // The selection spans dot and mark in either order; for example, a drag from 7 left to
            // 2 gives start 2 and end 7. An empty selection copies nothing.
            int start = Math.min( getCaret().getDot(), getCaret().getMark() );
            int end = Math.max( getCaret().getDot(), getCaret().getMark() );

            if ( start == end )
            {
                return ;
            }

            BG_TTemplateDocument doc = (BG_TTemplateDocument) getDocument();

            // Text is taken from the document's model for these view offsets, not from the
            // displayed characters.
            String dataStr = doc.getModelText( start, end - start );
            StringSelection contents = new StringSelection( dataStr );
            // A shared owner that does nothing when it loses clipboard ownership.
            cp.setContents( contents, sDefaultClipboardOwner );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public void cut()
    {
        print( 3, this, "Cut..." );

        // A read-only or disabled field beeps and keeps its content.
        if ( !isEditable() || !isEnabled() )
        {
            getToolkit().beep();
            return ;
        }
        try
        {
            Clipboard cp = getToolkit().getSystemClipboard();

            int start = Math.min( getCaret().getDot(), getCaret().getMark() );
            int end = Math.max( getCaret().getDot(), getCaret().getMark() );

            if ( start == end )
            {
                return ;
            }

            BG_TTemplateDocument doc = (BG_TTemplateDocument) getDocument();

            String dataStr = doc.getModelText( start, end - start );
            StringSelection contents = new StringSelection( dataStr );
            cp.setContents( contents, sDefaultClipboardOwner );
            // Removal runs only after the clipboard is set, so a failure in setContents leaves the
            // text intact.
            doc.remove( start, end - start );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the event thread. The caret listener is detached while the caret moves, so the new
     * selection does not re-enter caretUpdate and expand again. Backwards puts the dot and
     * iCaretPosition at the start; forwards puts them at the end.
     */
    private void selection( int i_start_pos, int i_end_pos, boolean i_back_wards )
    {
        print( 3, this, "selection: started" );
        RemoveCaretListener();
        if ( i_back_wards )
        {
            setCaretPosition( i_end_pos );
            moveCaretPosition( i_start_pos );
            iCaretPosition = i_start_pos;
        }
        else
        {
            setCaretPosition( i_start_pos );
            moveCaretPosition( i_end_pos );
            iCaretPosition = i_end_pos;
        }
        AddCaretListener();
    }

    /**
     * In position-0 mode URLs are allowed only when iCaretPosition is exactly 0; the initial -1
     * counts as not allowed.
     */
    protected boolean URLAllowed()
    {
        if ( iType == sType_URLAlways )
        {
            return true;
        }
        else if ( iType == sType_URLNever )
        {
            return false;
        }
        else
        {
            // iType == sType_URLAtPos0
            if ( iCaretPosition == 0 )
            {
                return true;
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    class PopupListener extends MouseAdapter
    {
        /**
         * Press and release are both checked because platforms differ in which event reports the
         * popup trigger.
         */
        public void mouseReleased( MouseEvent e )
        {
            if ( e.isPopupTrigger() )
            {
                DoPopup( e );
            }
        }

        public void mousePressed( MouseEvent e )
        {
            if ( e.isPopupTrigger() )
            {
                DoPopup( e );
            }
        }

        /**
         * A disabled field gets no menu. The menu is built on first use, and a BG_TFocusGrabber
         * for this field is queued on the event thread before the menu is shown.
         */
        private void DoPopup( MouseEvent e )
        {
            // geen popup als de textfield disabled is
            if ( !isEnabled() )
            {
                return ;
            }
            if ( iPopup == null )
            {
                CreatePopup();
            }

            SwingUtilities.invokeLater( new BG_TFocusGrabber( BG_TTemplateTextField.this ) );
            iPopup.show( e.getComponent(), e.getX(), e.getY() );
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  ActionListener which causes focus transfer to the next component.
    //  It is up to the developer to ensure that this action is associated
    //  with an event which is consumed when the action is processed.  This
    //  prevents the keyboard event from also being passed to the textfield.
    class FocusTransferer implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            transferFocus();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // clears the entire textfield
    class Clearer implements ActionListener
    {
        public void actionPerformed( ActionEvent ev )
        {
            setText( "" );
            clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //clipboardowner
    static class ClipboardObserver implements ClipboardOwner
    {
        /**
         * Nothing to release when another owner takes the clipboard.
         */
        public void lostOwnership( Clipboard clip, Transferable trans )
        {}
    }

    ///////////////////////////////////////////////////////////////////////////
    // shared static variables
    ///////////////////////////////////////////////////////////////////////////
    private static ClipboardOwner sDefaultClipboardOwner =
        new ClipboardObserver();

    public void focusLost( FocusEvent i_e )
    {
        print( 3, this, "focusLost  " );
        // Saves the caret and stops caret tracking, so caret changes while unfocused are not
        // widened to elements.
        iCaretPosition = getCaretPosition();
        RemoveCaretListener();
    }

    public void focusGained( FocusEvent i_e )
    {
        // Resyncs the saved position before URLAllowed reads it, pushes the resulting policy to
        // the document, and only then resumes caret tracking.
        iCaretPosition = getCaretPosition();

        // enable/disable URLS 
        if ( URLAllowed() )
        {
            iDoc.fireURLAllowed( true );
        }
        else
        {
            iDoc.fireURLAllowed( false );
        }
        AddCaretListener();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Expands caret moves and selections to whole template elements
    ////////////////////////////////////////////////////////////////////////////

    public void caretUpdate( CaretEvent e )
    {
        print( 3, this, "caretUpdate" );

        int caret_position = e.getDot();
        int mark_position = e.getMark();

        boolean back_wards = false;
        print( 6, "caretUpdate : iCaretPosition = " + iCaretPosition );
        print( 6, "caretUpdate : newCaretPosition = " + caret_position );
        // A dot exactly one step left of the saved position counts as moving backwards. For
        // example, saved 5 and new dot 4 reselects the element with the caret at its left edge.
        if ( iCaretPosition == caret_position + 1 )
        {
            print( 6, "caretUpdate : we're moving one back -> jump over the template!" );
            back_wards = true;
        }

        // in geval type == sType_URLAtPos0
        if ( iType == sType_URLAtPos0 )
        {
            // Only moves into or out of position 0 notify the document: 0 to 3 disallows URLs and
            // 3 to 0 allows them, while moves that stay away from 0 send nothing.
            if ( iCaretPosition == 0 && caret_position != 0 )
            {
                iDoc.fireURLAllowed( false );
            }
            else if ( iCaretPosition != 0 && caret_position == 0 )
            {
                iDoc.fireURLAllowed( true );
            }
        }

        // Saved now for the next comparison; the deferred Select overwrites it again when it runs.
        iCaretPosition = caret_position;

        if ( caret_position == mark_position )
        {
            // A bare caret is converted to the bounds of the element around it; -1 in the first
            // slot means no element, and the caret is left alone.
            int[] current_model_view = iDoc.ConvertCaretPosToElementPos( getCaretPosition() );

            if ( current_model_view[ 0 ] != -1 )
            {
                Select( current_model_view[ 0 ], current_model_view[ 1 ], back_wards );
            }
        }
        else
        {
            // A range is ordered and handed to the document to widen to element bounds; a drag
            // from 7 back to 3 asks about 3..7.
            int start = Math.min( caret_position, mark_position );
            int end = Math.max( caret_position, mark_position );
            int[] current_model_view = iDoc.ConvertSelectionToModelSelection( start, end );
            if ( current_model_view[ 0 ] != -1 )
            {
                Select( current_model_view[ 0 ], current_model_view[ 1 ], back_wards );
            }
        }

    }
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    private static KeyStroke[] sKeyStrokes = null;

    /**
     * Built once and shared by all fields: index 0 is Shift+F11 with Meta on Mac or Ctrl
     * elsewhere, and index 1 is plain Tab. os.name is read on every call but used only the first
     * time.
     */
    static KeyStroke[] GetKeyStrokes()
    {
        String s_os = System.getProperty( "os.name" );

        if ( sKeyStrokes == null )
        {
            sKeyStrokes = new KeyStroke[ 2 ];

            // clear
            if ( s_os.toLowerCase().startsWith( "mac" ) )
            {
                sKeyStrokes[ 0 ] = KeyStroke.getKeyStroke( KeyEvent.VK_F11, ActionEvent.META_MASK + ActionEvent.SHIFT_MASK );
            }
            else
            {
                sKeyStrokes[ 0 ] = KeyStroke.getKeyStroke( KeyEvent.VK_F11, ActionEvent.CTRL_MASK + ActionEvent.SHIFT_MASK );
            }

            // tab
            sKeyStrokes[ 1 ] = KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 );
        }
        return sKeyStrokes;

    }

    /**
     * Returns the default when there is no context, no properties, no such key, or a value that
     * does not parse; a value of "x" prints the error and yields the default.
     */
    private static int GetInteger( String i_name, int i_default_value )
    {
        int returnvalue = i_default_value;
        IContext context = Context.getContext();

        if ( context == null )
        {
            return returnvalue;
        }

        Properties props = context.getBGProperties();
        if ( props == null )
        {
            return returnvalue;
        }
        String value = props.getProperty( i_name );
        if ( value != null )
        {
            try
            {
                returnvalue = Integer.valueOf( value );
            }
            catch ( Throwable t )
            {
                t.printStackTrace();
            }
        }
        return returnvalue;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////
    protected static void print( int i_level, Object i_object, String i_text )
    {
        // Prints only when the level is at most sDebug, so with the default 0 every level-3 and
        // level-6 trace here is silent. Output is the thread name, '>', the short class name, ':'
        // and the text.
        if ( i_level <= sDebug )
        {
            StringBuffer buffer;
            {
                // prepare the prefix
                final Thread currentThread = Thread.currentThread();
                int namePlusSeparatorLength =
                    currentThread.getName().length();

                buffer = new StringBuffer( currentThread.getName() );
                buffer.append( ">" );
                buffer.append( BaseClassName( i_object ) );
                namePlusSeparatorLength +=
                    BaseClassName( i_object ).length();
            }
            buffer.append( ":" );
            buffer.append( i_text );
            System.out.println( buffer.toString() );
        }
    }

    protected static void print( int i_level, String i_text )
    {
        // Same level gate, without the thread and class prefix.
        if ( i_level <= sDebug )
        {
            System.out.println( i_text );
        }
    }

    /**
     *  This helps for using just the baseclassname as the
     *  printPrefix Avoids logging cluttered with varying package names.<br>
     *
     * @param i_object
     * @return baseclassname e.g  <code>.MyClass</code> iso
     * <code>my.package.MyClass</code>
     */
    private static String BaseClassName( Object i_object )
    {
        if ( i_object == null )
        {
            // print adds its own ':' after this, giving "null::".
            return "null:";
        }
        String fullClassName = i_object.getClass().getName();
        // When the name has no dot, index 0 keeps the whole name; otherwise the leading dot is
        // kept.
        int i_dot = fullClassName.lastIndexOf( '.' );

        if ( i_dot < 0 )
        {
            i_dot = 0;
        }
        return fullClassName.substring( i_dot );

    }

    ///////////////////////////////////////////////////////////////////////////
    // freeable
    ///////////////////////////////////////////////////////////////////////////
    public void BGFree()
    {
        // Detaches the focus and popup listeners and drops the popup and scroll pane; a second
        // call does nothing more, because each reference is nulled after release.
        removeFocusListener( this );
        if ( iPopup != null )
        {
            iPopup.removeAll();
            iPopup = null;
        }

        if ( iScroll != null )
        {
            iScroll.removeAll();
            iScroll = null;
        }

        if ( iPopupListener != null )
        {
            removeMouseListener( iPopupListener );
            iPopupListener = null;
        }
    }

}
