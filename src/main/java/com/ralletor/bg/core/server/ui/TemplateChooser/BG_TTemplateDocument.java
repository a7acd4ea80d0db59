package com.ralletor.bg.core.server.ui.TemplateChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Swing document that keeps a parallel model, iString, next to its visible text. Each element is
 * either a plain String or a Template, and the visible text is the concatenation of the strings
 * and of each template's GUI string. Every insert and remove has to update iString and the
 * underlying document together, or positions computed from iString stop matching the caret.
 */
public class BG_TTemplateDocument extends DefaultStyledDocument
{
    // contain characters that can't be used in this textfield.
    private Vector iIllegalCharacters = new Vector();

    // contains Strings and Templates.
    private Vector iString;

    //Attributes that define how templates are shown in the document.
    private SimpleAttributeSet iAttrTemplate;

    //Attribute that defines how a string is shown in the document.
    private SimpleAttributeSet iAttrString;

    // contains listeners.
    private Vector iTLs;

    // indicates that the template that contains single < or /> -type is allowed
    private boolean iAllowTemplChars = true;

    // The templatesbag corresponding to templates that can be shown in this document.
    private T_TName iTemplatesBag;

    static BG_TTemplateDocument GetBG_TTemplateDocument( boolean p_bAllowTemplChars )
    {
        BG_TTemplateDocument result = new BG_TTemplateDocument( p_bAllowTemplChars);
        return result;
    }

    /**
     * Templates and plain strings use the same font as Label.font and differ only in their green
     * foreground, so both read as ordinary label text.
     */
    BG_TTemplateDocument( boolean p_bAllowTemplChars )
    {
        iString = new Vector();
        iAttrTemplate = new SimpleAttributeSet();
        iAttrString = new SimpleAttributeSet();

        Font f = UIManager.getFont("Label.font");

        StyleConstants.setForeground(iAttrTemplate, new Color(0, 128, 0));
        StyleConstants.setFontSize(iAttrTemplate, f.getSize());
        StyleConstants.setFontFamily(iAttrTemplate, f.getFamily());

        StyleConstants.setFontSize(iAttrString, f.getSize());
        StyleConstants.setFontFamily(iAttrString, f.getFamily());

        iTLs = new Vector(5);

        // When this is false, input with unmatched '<' / '/>' or '[' / ']' markers is rejected in
        // ScanForIllegalCharacters.
        iAllowTemplChars = p_bAllowTemplChars;
    }

    /**
     * Replaces the whole set each call, so characters from an earlier call are not kept.
     */
    public void DefineIllegalCharacters( char[] p_IllegalCharacters )
    {
        iIllegalCharacters.removeAllElements();
        for (int i=0; i<p_IllegalCharacters.length; i++)
        {
            iIllegalCharacters.addElement( new Character( p_IllegalCharacters[i]));
        }
    }

    public void clear()
    {
        BG_TTemplateTextField.print( 3, this, "clear" );
        // The length comes from the model's GUI text, which matches the document only while the
        // two are in sync. Going through the overridden remove clears iString as well.
        int l = getText().length();
        if( l == 0 )
            return;
        try
        {
            remove( 0, l );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getText(), templates contribute their model string here, not the text shown to the
     * user.
     */
    public String getModelString()
    {
        BG_TTemplateTextField.print( 3, this, "getModelString" );
        Object o;
        StringBuffer result = new StringBuffer();
        for (int i=0; i< iString.size(); i++)
        {
            o = iString.elementAt(i);
            if( o instanceof String )
            {
                result.append((String)o);
            }
            else
            {
                result.append(((Template)o).getModelString());
            }
        }
        BG_TTemplateTextField.print(6, "The modelstring is = " + result.toString() );
        return result.toString();
    }

    public void setTemplate( T_TName p_Templates )
    {
        //The parameters of a BG_TTemplateTextfield should not be null.
        //if set to null, we cant parse the templates
        iTemplatesBag = p_Templates;
    }

    /**
     * Built from iString rather than from the document, so this reflects the model even while the
     * document is being changed.
     */
    public String getText()
    {
        BG_TTemplateTextField.print(3, this, "getText" );
        Object o;
        StringBuffer result = new StringBuffer();

        for (int i=0; i< iString.size(); i++)
        {
            o = iString.elementAt(i);
            if( o instanceof String )
            {
                result.append((String)o);
            }
            else
            {
                result.append(((Template)o).getGUIString());
            }
        }
        BG_TTemplateTextField.print(6, "The text is = " + result.toString() );

        return result.toString();
    }

    @Override
    public String getText( int offs, int len )
    {
        BG_TTemplateTextField.print(3, this, "getText  from " + offs + " and length " + len);

        // A range outside the document is logged and yields "" instead of throwing
        // BadLocationException.
        try
        {
            return super.getText( offs, len );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return "";
        }
    }

    // Method getModelText
    // returns the string between the two specified points
    // !!!! Assumes that offs and offs+len are in the range of the document!!!
    //
    // Arguments:
    // offs - position where the segment to be returned begins
    // p_len - The length of the segment that should be returned
    // Templates:
    // A call to getModelText( x, y ) can only be made with x and x+y in the
    //   	string element. Otherwise no assumptions can be made about what will be returned!
    // Strings:
    // A call to getModelText( x, y ) can only be made with x and x+y in the
    //      string element. Otherwise the returned string will only consist of that part in
    //  	the string element!
    public String getModelText( int offs, int p_len )
    {
        int currentpos = 0;
        int elementendpos = -1;
        // endpos is inclusive. offs=12 with p_len=3 gives endpos=14.
        int endpos = offs + p_len -1;
        Object elem = null;

        BG_TTemplateTextField.print(3, this, "getModelText : beginpos = " + offs );
        BG_TTemplateTextField.print(3, this, "getModelText : len = " + p_len );
        BG_TTemplateTextField.print(3, this, "getModelText : endpos = " + endpos );

        StringBuffer result = new StringBuffer("");

        // allways use iString to check elements. Even thoug it might take longer time (more objects to check),
        // the check on iString has to be done every time, the document can be a bit out of time!
        for( int pos=0; pos<iString.size(); pos++ )
        {
            elem = iString.elementAt( pos );
            BG_TTemplateTextField.print(6, "getModelText : next element              = " + elem );
            BG_TTemplateTextField.print(6, "getModelText : remainder of beginpos     = " + offs );
            BG_TTemplateTextField.print(6, "getModelText : begin position of element = " + currentpos );
            if( (elem instanceof String))
            {
                String stringval = (String)elem;
                //calculate the end position of the string element
                elementendpos = currentpos + stringval.length() -1;
                BG_TTemplateTextField.print(6, "getModelText: end position of element = " + elementendpos );
                // Worked example: "abcdef" starting at currentpos 10, with offs=12 and endpos=14,
                // gives beginposStr=2 and lenStr=5. lenStr is used as the exclusive end index, so
                // substring(2,5) returns "cde".
                if( offs >= currentpos && offs <= elementendpos)
                {
                    // there are some indexes contained in this string-element. Return the
                    // contained substring for these indexes.
                    int beginposStr = offs - currentpos;
                    if( endpos <= elementendpos )
                    {
                        int lenStr = endpos - currentpos + 1;
                        BG_TTemplateTextField.print(6, "getModelText: Substring start = " + beginposStr + " end = " + (beginposStr+lenStr) );
                        // This is the last element I have to check
                        result.append(((String)elem).substring(beginposStr,lenStr));
                        break;
                    }
                    else
                    {
                        BG_TTemplateTextField.print(6, "getModelText: Substring start = " + beginposStr + " end = " + (stringval.length()) );
                        // The substring of the current element should be appended but there
                        // are more elements to check after this element (may contain more
                        // indexes to check).
                        result.append(((String)elem).substring(beginposStr,stringval.length()));
                    }
                    // The rest of the range continues at the next element, so later elements are
                    // tested from their first position.
                    offs = elementendpos+1;
                }
                //The end position of the current element becomes the next start position.
                currentpos =  elementendpos+1;
            }
            else
            {
                //it's a template => add the modelstring, check if it's allowed to add it first.
                Template t = (Template)elem;
                // A template covers as many positions as its GUI string has characters, but it
                // yields its whole model string when any of those positions is in range.
                elementendpos = currentpos + t.getGUIString().length() -1;
                BG_TTemplateTextField.print(6, "getModelText: end position of element = " + elementendpos );
                if( offs >= currentpos && offs <= elementendpos)
                {
                    //Template contained in this interval. => add the modelstring.
                    result.append(t.getModelString());
                    if( endpos <= elementendpos )
                    {
                        // After this element there are no more indices that can be in the interval!
                        BG_TTemplateTextField.print(6, "getModelText - endpos <=elemendpos" );
                        break;
                    }
                    else
                    {
                        BG_TTemplateTextField.print(6, "getModelText - endpos > elemendpos" );
                        // After this element there are more indices that can be in the interval!
                        offs = elementendpos+1;
                    }
                }
                //The end position of the current element becomes the next start position.
                currentpos = elementendpos+1;
            }
        }
        BG_TTemplateTextField.print(6, "getModelText result: '" + result.toString() + "'" );
        return result.toString();
    }

    // Method addTemplate
    // Adds the specified template to the model
    // Arguments:
    // offs - position where the template must be put.
    // p_template - Template that have to be added to the model.
    // Returns:
    // The position of the element after the newly added template.
    public int addTemplate( int offs, Template p_template )
      throws Exception
    {
        // Returns the caret position just after the inserted template, which parseString uses as
        // the offset for the next piece.
        int currentpos = 0;
        int result = offs;
        BG_TTemplateTextField.print(3, this, "addTemplate " + p_template +
                " at position : " + offs );

        // An empty model and offs=0 both put the template first, with no walk over the elements.
        if( iString.isEmpty() )
        {
            iString.addElement( p_template );
            String s = p_template.getGUIString();
            // super.insertString is used so the GUI text is neither scanned for illegal characters
            // nor parsed again, and so iString is not updated a second time by the override.
            super.insertString(0, s, iAttrTemplate );
            return offs+s.length();
        }

        if( offs == 0 )
        {
            iString.insertElementAt( p_template, 0 );
            String s = p_template.getGUIString();
            super.insertString(0, s, iAttrTemplate );
            return offs+s.length();
        }

        for( int pos=0; pos<iString.size(); pos++ )
        {
            BG_TTemplateTextField.print(6, "AddTemplate () : next element in iString = " + iString.elementAt( pos ));
            if( (iString.elementAt( pos ) instanceof String) )
            {
                String stringval = (String)iString.elementAt( pos );
                // offs is strictly inside this string, or at its start. Offsets equal to its end
                // are handled below as insertion right after it.
                if( offs < (currentpos + stringval.length()))
                {
                    //The template should be inserted somewhere in this string!!
                    BG_TTemplateTextField.print(6, "The template should be inserted somewhere in this string (offs = " +
                            offs + " , currentpos = " + currentpos + " )");
                    // Splitting example: "hello" at currentpos 0 with offs=2 gives "he", the
                    // template, then "llo". Empty parts are not stored, so iString never holds
                    // empty strings from this path.
                    String beforetempl = stringval.substring(0,(offs - currentpos));
                    String aftertempl = stringval.substring((offs - currentpos),stringval.length()) ;
                    if( !beforetempl.equals("" ) )
                    {
                        BG_TTemplateTextField.print(6, "There is a part of the string element that " +
                                "must come before the new template!");
                        iString.setElementAt( beforetempl, pos );
                        pos++;
                        iString.insertElementAt( p_template, pos );
                        if( !aftertempl.equals(""))
                        {
                            pos++;
                            iString.insertElementAt(aftertempl, pos );
                            BG_TTemplateTextField.print(6, "There is a part of the string element that must " +
                                    "come after the new template!");
                        }
                    }
                    else
                    {
                        BG_TTemplateTextField.print(6, "The template comes before the string!");
                        iString.setElementAt( p_template, pos );
                        if( !aftertempl.equals(""))
                        {
                            pos++;
                            iString.insertElementAt(aftertempl, pos );
                        }
                    }
                    //Insert the template at the given position and show the result.
                    super.insertString(offs, p_template.getGUIString(), iAttrTemplate );
                    return offs + p_template.getGUIString().length();
                }
                else
                {
                    BG_TTemplateTextField.print(6, "The offset of the new template is not in this string!");
                    //The offset of the new template is not in this string.
                    // Continue with the next string or template!
                    currentpos = currentpos + stringval.length();
                    // offs lies exactly at the end of this string, so the template goes directly
                    // after it and before whatever element follows.
                    if( currentpos == offs )
                    {
                        // The template must be inserted directly after this string,
                        // Conditions: offs = currentpos = pos of the end of the directly precedingstring
                        BG_TTemplateTextField.print(6, "The offset of the new template is directly behind this " +
                                "string --> insert the template here!" );
                        iString.insertElementAt( p_template, pos+1 );
                        //Insert the template at the given position and show the result.
                        super.insertString(currentpos, p_template.getGUIString(), iAttrTemplate );
                        BG_TTemplateTextField.print(6, "Template inserted in iString: result = " + iString);
                        return currentpos + p_template.getGUIString().length();
                    }
                }
            }
            else
            {
                // The element in the current position is a template.
                // check if the template must be inserted here, in front of this template.
                if( offs == currentpos )
                {
                    iString.insertElementAt( p_template, pos );
                    super.insertString(currentpos, p_template.getGUIString(), iAttrTemplate );
                    return currentpos + p_template.getGUIString().length();
                }
                else
                {
                    Template t = (Template)iString.elementAt( pos );
                    currentpos = currentpos + t.getGUIString().length();
                    // After the last element, a template is appended at the end of the text
                    // whatever offs is.
                    if( pos == iString.size() - 1 )
                    {
                        //the last element of the list is a template ---> add the template at the end of the list!
                        iString.addElement( p_template );
                        super.insertString(currentpos, p_template.getGUIString(), iAttrTemplate );
                        return currentpos + p_template.getGUIString().length();
                    }
                }
            }
        }
        if( iString.size() == 0 )
        {
            //add the template to the list and indicate that the position pointer has to be incremented with the
            // length of the template.
            iString.addElement( p_template );
            super.insertString(0 , p_template.getGUIString(), iAttrTemplate );
            return p_template.getGUIString().length();
        }
        // Reached when offs lies beyond the end of a trailing string. Nothing is inserted and offs
        // is returned unchanged.
        return result;
    }


    /**
     * Insert a string of content
     */
    @Override
    public void insertString(int offs, String str, AttributeSet a)
      throws BadLocationException
    {
        BG_TTemplateTextField.print(3, this, "InsertString " + str + "with length " +
                str.length() );
        // Rejected input is dropped silently as far as the document is concerned. The only
        // feedback is the error message raised by the scan, or a focus move for a lone newline or
        // tab.
        if( ScanForIllegalCharacters( str ))
        {
            BG_TTemplateTextField.print( 6, "The string contains illegal characters!" );
            return;
        }

        //check first if the string to insert contains templates. (has to be parsed)
        if( containsTemplates (str))
        {
            // Text that holds a template marker is split into strings and templates by
            // parseString. The passed attributes are not used then.
            parseString( str, offs );
            return;
        }

        if( str.equals("") )
        {
            return;
        }

        int currentpos = 0;
        int result = offs;
        Template t;
        // The model and the document are both empty, so the string becomes the only element at the
        // given offset.
        if( iString.isEmpty() )
        {
            if( !str.equals("") )
            {
                iString.addElement( str );
            }
            super.insertString(result, str, iAttrString );
            return;
        }

        for( int pos=0; pos<iString.size(); pos++ )
        {
            if( (iString.elementAt( pos ) instanceof String) )
            {
                String stringval = (String)iString.elementAt( pos );
                // Both bounds are inclusive, so typing at the end of a string extends that string
                // instead of creating a new element.
                if( offs >= currentpos && offs <= currentpos+ stringval.length() )
                {
                    // The caretposition of this insert action is in this string.
                    // The new string to insert can be treated like it's the same string as this string!
                    // Concatenate the parts of stringval around offs with the string to insert!
                    StringBuffer newstring = new StringBuffer( stringval.substring( 0, (offs - currentpos)));
                    newstring.append( str );
                    newstring.append( stringval.substring( (offs - currentpos), stringval.length()));
                    //change the element in the model
                    iString.setElementAt( newstring.toString(), pos );
                    break;
                }
                else
                {
                    // The insert doesn't belong to this string, check further!
                    currentpos = currentpos+ stringval.length();
                }
            }
            else
            {
                t = (Template)iString.elementAt( pos );
                if( currentpos == offs )
                {
                    // The caretposition of the insert action isn't contained in another string
                    // but it's directly before a template! ---> The string is added to the previous
                    // string element or in a separate string-element in front of this template.
                    if( pos != 0 )
                    {
                        // A previous string would already have matched its inclusive end above, so
                        // in practice this merges into a string only if the loop reaches it with
                        // that offset. Otherwise a new string element goes between the two
                        // templates.
                        if( (iString.elementAt( pos -1 ) instanceof String) )
                        {
                            //Put it in the same element as the previous string.
                            StringBuffer newstring = new StringBuffer((String)iString.elementAt( pos-1 ));
                            newstring.append(str);
                            iString.setElementAt( newstring.toString(), pos-1 );
                        }
                        else
                        {
                            //create a new element in the vector
                            iString.insertElementAt(str, pos );
                        }
                    }
                    else
                    {
                       //create a new element at the beginning of the vector.
                         iString.insertElementAt(str, pos );
                    }
                    break;
                }
                else
                {
                    currentpos = currentpos + t.getGUIString().length();

                    // Text typed after a trailing template becomes a new string element at the
                    // end.
                    if( pos == iString.size() - 1)
                    {
                        //add the string to the end of the elementvector
                        if( !str.equals("" ))
                        {
                            iString.addElement( str);
                        }
                        break;
                    }
                }
            }
        }
        // The document always receives iAttrString, whatever attributes the caller passed, so
        // typed text never gets the template colour.
        super.insertString(offs, str, iAttrString );
        return;
    }

    // Removes text from the model; a template that is touched by the removal
    // is removed as a whole.
    @Override
    public void remove( int p_offs, int p_len )
      throws BadLocationException
    {
        BG_TTemplateTextField.print(3, this, "remove from offset " + p_offs  +
                " and with length " +  p_len );
        // tempoffs and templen track the part of the range still to handle. newoffs and newlen
        // describe what is finally removed from the document, widened to cover whole templates.
        int tempoffs = p_offs;
        int templen = p_len;
        int newoffs = p_offs;
        int currentpos = 0;
        int newlen = 0;
        String elemString;
        Template t;

        // A zero length or an empty model changes nothing, and super.remove is never called.
        if( iString.isEmpty() || p_len == 0 )
        {
            BG_TTemplateTextField.print(6, "remove: iString is empty.... or length == 0 ");
            return;
        }
        BG_TTemplateTextField.print(6, "remove : iString = " + iString);
        // pos only advances past elements that stay in the vector
        int pos = 0;
        // pos is not advanced when an element is removed, because the next element then moves into
        // the same index.
        while( pos<iString.size() )
        {
            BG_TTemplateTextField.print(6, "remove : next element = " + iString.elementAt( pos ));
            BG_TTemplateTextField.print(6, "remove :Currentpos = " + currentpos);

            if( (iString.elementAt( pos ) instanceof String))
            {
                elemString = (String)iString.elementAt( pos );
                int endpos = currentpos + elemString.length();
                int offset = tempoffs - currentpos;

                // Start of the range is not in this string, so it is kept untouched.
                if( (tempoffs < currentpos) || (tempoffs >= endpos   ))
                {
                    currentpos = endpos ;
                    pos = pos + 1;
                }
                else
                {
                    // this string element is somewhere in the text which has to be removed
                    // write the new string to the vector
                    if( (tempoffs + templen) > endpos )
                    {
                        //the part of the text which has to be removed containes the complete rest
                        // of the stringelement.
                        String newstring = elemString.substring( 0, offset);
                        if( newstring.equals("") )
                        {
                            //remove this element
                            iString.removeElementAt( pos );
                        }
                        else
                        {
                            iString.setElementAt( newstring.toString(), pos );
                            pos = pos + 1;
                        }
                        // The removed tail runs from tempoffs to the end of this string. The
                        // remaining range then starts at the next element.
                        newlen = newlen + (endpos	- tempoffs);
                        currentpos = endpos ;
                        templen = tempoffs + templen - endpos;
                        tempoffs = endpos;
                    }
                    else
                    {
                        // The part of the text which has to be removed is in the stringelement
                        // + there are still elements to check.
                        StringBuffer newstringval = new StringBuffer((String)iString.elementAt( pos ));
                        // The range ends inside this string, so this is the last element affected.
                        newstringval.delete( offset, offset + templen );
                        if( newstringval.toString().equals(""))
                        {
                            iString.removeElementAt( pos );
                        }
                        else
                        {
                            iString.setElementAt( newstringval.toString(), pos );
                        }
                        newlen = newlen + templen;
                        break;
                    }
                }
            }
            else
            {
                //The element on this position is a template
                t = (Template)iString.elementAt( pos );
                int templatesize = t.getGUIString().length();
                int endpostempl = currentpos + templatesize;
                //check if the template has to be removed.
                if( (tempoffs < currentpos) || (tempoffs >= endpostempl) )
                {
                    // The template has to stay.
                    currentpos = endpostempl;
                    pos = pos + 1;
                }
                else
                {
                    // The template has to be removed ---> remove the element from the  vector.
                    BG_TTemplateTextField.print(6, "remove : tempoffs = " + tempoffs + " endpostempl = " + endpostempl );
                    // Starting inside a template moves the document removal back to the template's
                    // first character, so the template disappears as a whole.
                    if( newoffs > currentpos )
                    {
                        newoffs = currentpos;
                    }
                    // removeElement drops the first element equal to t, not necessarily the one at
                    // pos.
                    iString.removeElement( t );
                    newlen = newlen + templatesize;
                    if( endpostempl >= (tempoffs + templen) )
                    {
                        // The rest of the selection only contains this template --> Ready
                        break;
                    }
                    else
                    {
                        //There are still elements to check
                        BG_TTemplateTextField.print(6, "Not finished: enpostempls = " + endpostempl + " <= tempoffs + templen : " + (tempoffs  + templen) );
                        // Removal continues at the first position after the template.
                        templen = tempoffs + templen - endpostempl;
                        tempoffs = endpostempl;
                        currentpos = endpostempl;
                    }
                }
            }
        }

        // Example: for "ab", a template shown as "xyz", then "cd", remove(1,2) cuts "b" and the
        // whole template, so super.remove(1,4) is called and the model becomes "a", "cd".
        super.remove(newoffs , newlen );
    }

    void setText( String p_startStr )
    {
        // An empty string leaves the document unchanged. Text set here does not pass the
        // illegal-character scan.
        if( p_startStr.equals("") )
            return;
        BG_TTemplateTextField.print(3, this, "setText: " + p_startStr  );
        // Check if templates are contained in the string, if so call parse (otherwise add as a string!!)
        if( iTemplatesBag != null )
        {
            // Templates are only recognised when a templates bag is set. Without one, markers stay
            // literal text.
            if( containsTemplates( p_startStr ))
            {
                parseString( p_startStr, 0 );
            }
            else
            {
                addString( 0, p_startStr );
            }
        }
        else
        {
            addString( 0, p_startStr );
            BG_TTemplateTextField.print( 6, "setText: template bag is empty" );
        }
    }

    // Method addString
    // Adds a string to the model.
    int addString( int offs, String p_str )
    {
        // The string is put into iString at the element matching offs, and its text goes in at
        // offs. Returns the position just after the added text.
        int result = offs;
        BG_TTemplateTextField.print(3, this, "addString " + p_str + " at offset " + offs);
        if( p_str.equals( "" ))
        {
            return result;
        }
        // Only non-empty strings reach this point, so no empty string element is stored.
        insertModelString( offs, p_str );
        try
        {
            super.insertString(offs, p_str, iAttrString );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        result = offs + p_str.length();
        return result;
    }

    // Puts a plain string into iString at the given text position, merging it into a string
    // element at that position, or adding it before a template or at the end.
    private void insertModelString( int offs, String p_str )
    {
        int currentpos = 0;
        for( int pos=0; pos<iString.size(); pos++ )
        {
            Object o = iString.elementAt( pos );
            if( o instanceof String )
            {
                String s = (String)o;
                if( offs >= currentpos && offs <= currentpos + s.length() )
                {
                    iString.setElementAt( s.substring( 0, offs - currentpos ) + p_str
                      + s.substring( offs - currentpos ), pos );
                    return;
                }
                currentpos = currentpos + s.length();
            }
            else
            {
                if( offs <= currentpos )
                {
                    iString.insertElementAt( p_str, pos );
                    return;
                }
                currentpos = currentpos + ((Template)o).getGUIString().length();
            }
        }
        iString.addElement( p_str );
    }

    //
    // Method ConvertCaretPosToElementPos
    // Every GUI-element has a caretposition. This position has to be converted
    // to its position in the model.
    //
    int[] ConvertCaretPosToElementPos( int p_position )
    {
        // Returns the start and exclusive end of the template that strictly contains the caret, or
        // {-1,-1}. As a side effect, listeners are told which template was hit.
        BG_TTemplateTextField.print(3, this, "ConvertCaretPosToElementPos()" );

        BG_TTemplateTextField.print(3, "Find the position of the element containing position : " + p_position );
        int currentpos = 0;
        int elementendpos = -1;
        Object o ;
        int result [] = new int[2];
        for( int pos=0; pos<iString.size(); pos++ )
        {
            o = iString.elementAt( pos );
            if( (o instanceof String) )
            {
                String stringval = (String)o ;
                elementendpos = currentpos + stringval.length() -1 ;
                BG_TTemplateTextField.print(6, "The next element is the string : " + o + " from pos " + currentpos + " to " + elementendpos );

                // A caret inside a plain string needs no adjustment, so {-1,-1} is returned at
                // once.
                if( currentpos < p_position && p_position <= elementendpos )
                {
                    // The model contains the position on that other element-place!!
                    BG_TTemplateTextField.print(6, "The position is contained in this element!" );
                    result[0] = -1;
                    result[1] = -1;
                    return result;
                }
                currentpos = elementendpos+1 ;
            }
            else if( (o instanceof Template) )
            {
                Template t = (Template)o ;
                String templstring = t.getGUIString();
                elementendpos = currentpos + templstring.length() -1 ;
                BG_TTemplateTextField.print(6, "The next element is the template : " + templstring + " going from pos " + currentpos + " to " + elementendpos );

                // Example: a template shown as "abcd" starting at 3 covers positions 3 to 6.
                // Carets 4, 5 and 6 give {3,7}, while carets 3 and 7 lie on its edges and give
                // {-1,-1}.
                if( currentpos < p_position &&  p_position <= elementendpos )
                {
                    fireTemplateSelected(t);
                    BG_TTemplateTextField.print(6, "The position is contained in this element!" );
                    result[0] = currentpos;
                    result[1] = elementendpos+1;
                    return result;
                }
                currentpos = elementendpos+1 ;
            }
        }
        BG_TTemplateTextField.print(6, "The position is between elements in the model!" );
        result[0] = -1;
        result[1] = -1;
        return result;
    }

    //
    // Method ConvertSelectionToModelselection
    // Converts a modelselection start at position p_start and ending at p_end
    // to a selection that is understandable by this model.
    //
    int[] ConvertSelectionToModelSelection( int p_start, int p_end )
    {
        // Widens a selection so no end falls inside a template. Ends in plain text are kept as
        // they are.
        BG_TTemplateTextField.print(3, this, "ConvertSelectionToModelSelection()" );
        BG_TTemplateTextField.print(3, "Find the selection for the caretselection "+
                "going from " + p_start + " to " + p_end );

        // algorithm: retrieve every element.
        // check if it overlaps the caretposition (for strings) or begonsides
        // the caretposition (for templates).

        int currentpos = 0;
        int elementendpos = -1;
        Object o ;
        int new_start = p_start;
        int new_end   = p_end;
        for( int pos=0; pos<iString.size(); pos++ )
        {
            o = iString.elementAt( pos );
            if( (o instanceof String) )
            {
                String stringval = (String)o ;
                elementendpos = currentpos + stringval.length() -1 ;
                BG_TTemplateTextField.print(6, "The next element is the string : " + o
                  + " from pos " + currentpos + " to " + elementendpos );
                currentpos = elementendpos+1 ;
            }
            else if( (o instanceof Template) )
            {
                String templstring = ((Template)o).getGUIString();
                elementendpos = currentpos + templstring.length() -1 ;
                BG_TTemplateTextField.print(6, "The next element is the template : "
                  + templstring + " going from pos " + currentpos + " to " + elementendpos );
                // Example: for a template covering positions 3 to 6, a selection from 5 to 9
                // becomes 3 to 9, and one from 1 to 5 becomes 1 to 7.
                if( currentpos < p_start &&  p_start <= elementendpos )
                {
                    BG_TTemplateTextField.print(6, "The position is contained in this element!" );
                    new_start = currentpos;
                }

                if( currentpos < p_end &&  p_end <= elementendpos )
                {
                    new_end = elementendpos + 1;
                }
                currentpos = elementendpos+1 ;
            }
        }
        int result[] = new int [2];

        result[0] = new_start;
        result[1] = new_end;
        return result;
    }

    //METHOD containsTemplates
    // Checks if a string contains template characters.
    // If there is a '<' and a '/>' in the string, templates are contained in the string.
    // p_str : string that needs to be checked
    // Returns true if the string contains templates.
    private boolean containsTemplates( String p_str )
    {
        BG_TTemplateTextField.print(3, this, "containsTemplates : " + p_str  + "?");
        // Only the first '<' is examined. It counts as a template only if a "/>" follows it before
        // any other '<'. "a<b<c/>" gives false, and "x<b/>" gives true.
        int first = p_str.indexOf("<",0);
        if( first == -1 )
        {
            BG_TTemplateTextField.print(6, "containsTemplates : NO");
            return false;
        }
        int second = p_str.indexOf("/>",first+1);
        int third =  p_str.indexOf("<",first+1);
        if( second == -1 )
        {
            BG_TTemplateTextField.print(6, "containsTemplates : NO");
            return false;
        }
        if( second < first )
        {
            BG_TTemplateTextField.print(6, "containsTemplates : NO");
            return false;
        }
        if( (third != -1 ) && (second > third ) )
        {
            BG_TTemplateTextField.print(6, "containsTemplates : NO");
            return false;
        }
        BG_TTemplateTextField.print(6, "containsTemplates : YES");
        return true;
    }

    // Method parseString()
    // Adds a string with templatehtmlcharacters to the model.
    private void parseString( String p_panelString, int p_offs )
    {
        BG_TTemplateTextField.print( 3, this, " parseString: " + p_panelString );
        // Names run from just after '<' up to the first space or the "/>", whichever comes first,
        // so "<Name fmt/>" looks up "Name" and anything after the space is dropped.
        int markerindex = p_panelString.indexOf("<",0); //startmarker
        int closingindex = -1;
        int lastenddelim = 0;
        int offs = p_offs;

        // offs advances by the length of every piece added, so each piece lands directly after the
        // one before.
        while( markerindex >= 0 )
        {
            BG_TTemplateTextField.print( 6, "A starting mark for a template is " +
                    "found at position " + markerindex );
            // retrieve the templatename and make the corresponding template.
            closingindex = p_panelString.indexOf("/>",markerindex);
            if( closingindex == -1)
            {
                BG_TTemplateTextField.print( 6, "There is no end mark found for the template!" );
                // A '<' with no later "/>" ends parsing. Everything from lastenddelim on is then
                // added as plain text below.
                break;
            }
            BG_TTemplateTextField.print( 6, "The end mark is found at position "
              + closingindex );

            // Text between the previous "/>" and this '<' is kept as a plain string.
            if( lastenddelim < markerindex )
            {
                BG_TTemplateTextField.print( 6, "Adding the string before this template!" );
                //  add the string between lastenddelim and markerindex to the model
                offs = addString( offs, p_panelString.substring( lastenddelim, markerindex ));
            }

            //retrieve the name of the template
            // 		see if there is a space character between markerindex and closingindex
            int endindex = p_panelString.indexOf(' ',markerindex);
            if( endindex < 0)
                endindex = closingindex;
            else if(endindex > closingindex)
                endindex = closingindex;
            String foundname = p_panelString.substring( markerindex+1, endindex );
            BG_TTemplateTextField.print( 6, this, "The template name between the two markers = : " + foundname );
            Template t = retrieveTemplate( foundname );
            // Unknown names are kept as literal text, including the '<' and "/>" markers.
            if( t == null )
            {
                BG_TTemplateTextField.print( 6, this, "The template name could not be mapped to a valid " +
                        "Template object --> adding as a string!" );
                //  add the text from markerindex up to and including the end marker to the model
                offs = addString( offs, p_panelString.substring( markerindex, closingindex+ "/>".length() ));
            }
            else
            {
                BG_TTemplateTextField.print( 6, this, "The template name is mapped to Template " + t + " --> adding the template!" );
                //add the template at the current position.
                try
                {
                    offs = addTemplate( offs, t );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
            //check for the next applicable markers

            markerindex = p_panelString.indexOf("<",closingindex);
            // The next search starts at the "/>" just handled, which contains no '<', so no
            // character is scanned twice for a marker.
            lastenddelim = closingindex + "/>".length();
        }
        //There might be some string behind the last template --> add it as a string
        if( lastenddelim < p_panelString.length() )
        {
            // Any text after the last "/>" is kept as a plain string.
            BG_TTemplateTextField.print( 6, " There is some string left from index : " + lastenddelim + " to the end of the string : " + p_panelString.length());
            addString( offs, p_panelString.substring(lastenddelim, p_panelString.length()));
        }
    }

    //Method ScanForIllegalCharacters
    // checks if the given string contains characters that are not allowed in this realisation of BG_TTemplateTextField
    private boolean ScanForIllegalCharacters( String p_str )
    {
        Character c;
        // A lone newline or tab that is in the illegal set is treated as a focus move. It is
        // rejected without an error message.
        if ( CheckTransferFocus( p_str ) )
            return true;

        if (!iAllowTemplChars)
        {
            //check for single template characters
            if (ContainsSingleTemplateCharacters(p_str))
            {
                BG_TTemplateTextField.print( 6, "String contains single templatecharacters!" );
                Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", GetIllegalCharsForMsg()));
                return true;
            }
        }
        // Any illegal character anywhere in the string rejects the whole string, and the error is
        // shown once.
        Enumeration enumeration = iIllegalCharacters.elements();
        while( enumeration.hasMoreElements())
        {
            c = (Character)enumeration.nextElement();
            char character = c.charValue();
            if( p_str.indexOf( character ) != - 1 )
            {
                Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", GetIllegalCharsForMsg()));
                BG_TTemplateTextField.print( 6, "Illegal character " + character + " found in string!" );
                return true;
            }
            BG_TTemplateTextField.print(7, "Illegal character " + character + " not found in string!" );
        }
        return false;
    }

    private String GetIllegalCharsForMsg()
    {
        // Example: illegal set {'#','%'} with template characters disallowed gives "#, %, <, />,
        // [, ]". Newline is never listed.
        StringBuffer buffer = new StringBuffer();

        Character c;
        Enumeration enumeration = iIllegalCharacters.elements();
        while( enumeration.hasMoreElements())
        {
            c = (Character)enumeration.nextElement();
            char character = c.charValue();
            if( character != '\n' )
            {
                buffer.append( c.toString() );
                if( enumeration.hasMoreElements() )
                    buffer.append( ", "  );
            }
        }

        if( !iAllowTemplChars )
        {
            if( iIllegalCharacters.size() != 0 )
                buffer.append( ", " );
            buffer.append( "<" );
            buffer.append( ", " );
            buffer.append( "/>" );
            buffer.append( ", " );
            buffer.append( '[' );
            buffer.append( ", " );
            buffer.append( ']' );
        }
        return buffer.toString();
    }

    // Method CheckTransferFocus() . This method check if the string has to start the
    // procedure to lose the focus, for instance if tab or a return is used to move the focus,
    // instead of adding a tab or a return to the iString
    private boolean CheckTransferFocus( String p_str )
    {
        BG_TTemplateTextField.print(3, "CheckTransferFocus on string \" " +
                p_str + "\"");
        // The char is autoboxed to Character, so contains matches the Character elements stored by
        // DefineIllegalCharacters.
        if( iIllegalCharacters.contains( '\n' ) )
        {
            if( p_str.equals("\n"))
            {
                BG_TTemplateTextField.print(6, "Enter is pressed, transfering focus.");
                return true;
            }
        }

        if( iIllegalCharacters.contains( '\t') )
        {
            if( p_str.equals("\t"))
            {
                BG_TTemplateTextField.print(6, "Tab is pressed, transfering focus.");
                return true;
            }
        }
        return false;
    }

    //Method ContainsSingleTemplateCharacters(p_str)
    // Checks if the given string contains single template characters ('<' or '/>', '[' or ']').
    // returns true if the string contains unmatched template characters,
    // otherwise false is returned.
    private boolean ContainsSingleTemplateCharacters( String p_str )
    {
        // The k-th '<' is paired with the k-th "/>". A pair fails when the "/>" comes first, when
        // another '<' comes before it, or when the counts differ. "<a/>" passes, while "<a/><b"
        // and "a/>" fail.
        int startindex = p_str.indexOf("<");
        int endindex = p_str.indexOf("/>");
        while( startindex != -1 && endindex != -1 )
        {
            //get the indexof the next startmarker
            int nextstart = p_str.indexOf("<", startindex + "<".length());
            if( nextstart == -1 )
            {
                // There is no other startmarker --> check next for an endmarker!
                nextstart = endindex;
            }
            // A closing marker before its opening one is unmatched.
            if( startindex > endindex )
            {
                return true;
            }
            //If the next startmarker comes before the endmarker, the current startmarker is unmatched.
            if( nextstart < endindex )
            {
                return true;
            }
            //get the index of the next markers
            startindex = p_str.indexOf("<", startindex + "<".length());
            endindex = p_str.indexOf("/>",endindex + "/>".length());
        }

        // Opening and closing markers were left over in unequal numbers.
        if( startindex != -1 && endindex == -1 )
        {
            return true;
        }
        else if( startindex == -1 && endindex != -1 )
        {
            return true;
        }
        // Check the '[' and ']' characters:
        startindex = p_str.indexOf('[');
        endindex = p_str.indexOf(']');
        // The same pairing rule applied to '[' and ']'.
        while(( startindex != -1 && endindex != -1 ) )
        {
            int nextstart = p_str.indexOf('[', startindex + 1);
            if( nextstart == -1 )
            {
                nextstart = endindex;
            }
            if( startindex > endindex )
            {
                return true;
            }
            //If the next '[' comes before the ']', the current '[' is unmatched.
            if( nextstart < endindex )
            {
                return true;
            }
            startindex = p_str.indexOf('[', startindex +1 );
            endindex = p_str.indexOf(']', endindex + 1);
        }
        if( startindex != -1 && endindex == -1 )
        {
            return true;
        }
        else if( startindex == -1 && endindex != -1 )
        {
            return true;
        }
        //There are no single template characters.
        return false;
    }


    // Method AddTemplateSelectionListener()
    // Indicates that the given TemplateListener is listening
    // to the selection in this document.
    public void AddTemplateSelectionListener(IBG_TTemplateTextFieldListener p_tl)
    {
        iTLs.addElement(p_tl);
    }

    // Method RemoveTemplateSelectionListener()
    // Remove the given IBG_TTemplateTextFieldListener from the documents elements.
    public void RemoveTemplateSelectionListener(IBG_TTemplateTextFieldListener p_tl)
    {
        iTLs.removeElement(p_tl);
    }

    // Method fireTemplateSelected()
    // Informs all listeners that a template is selected in this textfield.
    protected void fireTemplateSelected(Template p_t)
    {
        BG_TTemplateTextField.print(3, this, "fireTemplateSelected() : " + p_t );

        try
        {
            // The try surrounds the whole loop, so an exception from one listener stops the
            // listeners after it from being told.
            for(int i = 0; i < iTLs.size(); i++)
            {
                ((IBG_TTemplateTextFieldListener)iTLs.elementAt(i)).TemplateSelected( p_t );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    // Method fireURLAllowed()
    // Informs all listeners that the URL can be used in a textfield.
    protected void fireURLAllowed( boolean allowed )
    {
        BG_TTemplateTextField.print(3, "BG_TTemplateTextField - FireURLAllowed : "
          + allowed);

        try
        {
            // As in fireTemplateSelected, one failing listener stops the notification of the rest.
            for(int i = 0; i < iTLs.size(); i++)
            {
                ((IBG_TTemplateTextFieldListener)iTLs.elementAt(i)).URLAllowed( allowed );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

    }

    //Method retrieveTemplate():
    // Retrieves the Template that corresponds to the given templatename.
    private Template retrieveTemplate( String p_templateName )
    {
        BG_TTemplateTextField.print(3, this, "retrieveTemplate  " + p_templateName );
        Template templ = null;

        Byte type = T_TName.sName;
        String format = "";
        String localization = p_templateName;
        String  value = "";
        String category = "";
        // Without a templates bag set through setTemplate, or for a name not defined in the bag,
        // null is returned, and parseString then keeps it as literal text.
        if( iTemplatesBag == null || !iTemplatesBag.IsDefined( p_templateName ))
        {
            return null;
        }
        try
        {
            // Without a type no Template is built, so a failure here returns null. Format,
            // localization and category each fall back on their own instead.
            type = iTemplatesBag.GetType( p_templateName );

            try
            {
                format = iTemplatesBag.GetFormat( p_templateName );
            }
            catch( Exception e )
            {
                e.printStackTrace();
                format = "";
            }
            try
            {
                localization = iTemplatesBag.GetLocalization( p_templateName );
            }
            catch( Exception e )
            {
                e.printStackTrace();
                // The template name itself stands in for the localization when the bag cannot
                // supply it.
                localization = p_templateName ;
            }
            try
            {
                category = iTemplatesBag.GetCategory( p_templateName );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            // The value is always empty here. If the category lookup failed, it is the empty
            // string.
            templ = new Template( p_templateName, category,  type, localization, format, value );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return null;
        }
        return templ;
    }
}
