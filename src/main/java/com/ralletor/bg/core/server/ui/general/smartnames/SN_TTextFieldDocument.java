package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/** The SN_TTextFieldDocument is responsible for:
 *  	- Retrieving the GUI String (TextField representation) and converting it to the Model String
 *  	- Converting the Model representation to the GUI representation
 */
public class SN_TTextFieldDocument extends DefaultStyledDocument
{
	private String iTemplateBegin = "<<"; //$NON-NLS-1$
	private String iTemplateEnd = "/>>"; //$NON-NLS-1$
	private List<Character> iIllegalCharacters = new ArrayList<Character>();
	
	/**
	 * Holds the document's content as an ordered list of String and SmartName elements;
	 * concatenating the Strings and each SmartName's GUI string must always equal the Swing text.
	 * Every method below maps offsets by walking this list, so the list and the super document
	 * must be changed together.
	 */
	private List<Object> iStrings;
	private SimpleAttributeSet iAttributeSetTemplate;
	private SimpleAttributeSet iAttributeSetString;
	private boolean iAllowTemplateCharacters = true; // if false will not allow template characters (<<, />> and [ ] ) 

	private SN_TModel iModel;
	
	SN_TTextFieldDocument(SN_TModel iModel, boolean iAllowTemplateCharacters)
	{
		this.iModel = iModel;
		this.iAllowTemplateCharacters = iAllowTemplateCharacters;
		iStrings = new ArrayList<Object>();		
		// Assumes the look and feel defines Label.font; a null font fails on the next lines.
		Font font = UIManager.getFont("Label.font");
		iAttributeSetTemplate = new SimpleAttributeSet();
		// Same default green that setTemplateForeground uses for a null color.
		StyleConstants.setForeground(iAttributeSetTemplate, new Color(0, 128, 0));
		StyleConstants.setFontSize(iAttributeSetTemplate, font.getSize());
		StyleConstants.setFontFamily(iAttributeSetTemplate, font.getFamily());		
		iAttributeSetString = new SimpleAttributeSet();
		StyleConstants.setFontSize(iAttributeSetString, font.getSize());
		StyleConstants.setFontFamily(iAttributeSetString, font.getFamily());
	}
	
	/** Defines what delimits the start of a GUI String from the Model Template String
	 *  
	 */
	public void setTemplateBegin(String iTemplateBegin) 
	{
		this.iTemplateBegin = iTemplateBegin;
	}

	/** Defines what delimits the end of a GUI String from the Model Template String
	 *  
	 */
	public void setTemplateEnd(String iTemplateEnd) 
	{
		this.iTemplateEnd = iTemplateEnd;
	}	
	
	/** Defines that the text field does not allow characters of char array which is passed as argument */
	public void DefineIllegalCharacters(char[] iIllegalCharacters)
	{
		// Replaces any previous set; duplicates are kept as given.
		this.iIllegalCharacters.clear();
		for(int i = 0; i < iIllegalCharacters.length; i++)
			this.iIllegalCharacters.add(iIllegalCharacters[i]);
	}
	
	public char[] getIllegalCharacters()
	{
		// Returns a new array, so changes to it do not affect the document.
		char[] iIllegalCharactersList = new char[iIllegalCharacters.size()];
		for(int i = 0; i < iIllegalCharactersList.length; i++)
			iIllegalCharactersList[i] = iIllegalCharacters.get(i);
		return iIllegalCharactersList;
	}	
	
	/** Clears the GUI Representation */
	public void clear()
	{
		// Length comes from iStrings, not from the Swing content; this relies on the two staying
		// equal.
		int len = getText().length();
		if(len == 0)
			return;
		try 
		{
			// Goes through the overridden remove so that iStrings is emptied along with the Swing
			// text.
			remove(0,len);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
	}

	/** Returns list of elements which are the smart names (offset and length).
	 *  The list is an array list where each element of the list is an array of int with offset and length of smart names
	 */
	public List<int[]> getSmartNameOffsetsAndLengths()
	{
		List<int[]> list = new ArrayList<int[]>();
		int offset = 0;
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			if(o instanceof String)
			{
				offset += ((String)o).length();
			}
			else
			{
				String s = ((SmartName)o).getGUIString();
				// Offsets are GUI text positions. For example, "ab" then SmartName "XYZ" gives
				// [{2,3}].
				list.add(new int[]{offset, s.length()});
				offset += s.length();
			}
		}
		return list;
	}

	/** Returns the smart name at text offset (= converted string offset) */
	public SmartName getSmartNameAt(int textOffset)
	{
		int strOffset = 0;
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			if(o instanceof String)
			{
				strOffset += ((String)o).length();
				// Once a String reaches past textOffset, the offset lies in plain text and no
				// SmartName can match.
				if(strOffset > textOffset)
					return null;
			}
			else if(o instanceof SmartName)
			{
				String s = ((SmartName)o).getGUIString();
				if(strOffset <= textOffset && textOffset < (strOffset+s.length()))
					return (SmartName)o; 
				strOffset += s.length();
			}
		}		
		return null;
	}	
	
	/** Returns the String representation of the model */
	public String getModelString()
	{
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			if(o instanceof String)
				builder.append((String)o);
			else
				builder.append(((SmartName)o).getModelString(iTemplateBegin, iTemplateEnd));
		}
		return builder.toString();
	}
	
	/** Sets the GUI representation with the String representation from a model */
	public void setModelString(String modelString)
	{
		// Always clears first, so null or empty input leaves the document empty.
		clear();
		if (modelString == null || modelString.isEmpty())
		{
			return;
		}
		setText(modelString);
	}	
	
	/** Returns the String representation of the GUI */
	public String getText()
	{
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			if(o instanceof String)
				builder.append((String)o);
			else
				builder.append(((SmartName)o).getGUIString());
		}
		return builder.toString();
	}
	
    @Override
	public String getText(int offset, int length) 
	{
		try
		{
			// A bad range is printed and yields "" instead of a BadLocationException.
			return super.getText(offset, length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
    
	/** Returns the String representation, as it might be found in the Model, from the GUI String */
	public String getModelText(int offset, int length)
	{
		int start = 0;
		int end = 0;
        // lastOffset is inclusive. A SmartName only partly covered by the range still contributes
        // its whole model string. Example: "ab" plus SmartName GUI "XYZ", getModelText(1,2) gives
        // "b" followed by the full template text.
        int lastOffset = offset + length - 1; 
		StringBuilder builder = new StringBuilder();

		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);

			if(o instanceof String)
			{
				String s = (String)o;
				
				end = start + s.length() - 1;
				
				// check if offset points to String
				if(offset >= start && offset <= end)
				{
					int subStringOffset = offset - start; 
					
					// check if complete length belongs to us
			        if (lastOffset <= end )
			        {
			        	builder.append(s.substring( subStringOffset, ( lastOffset - start ) + 1 ));
			            break;
			        }

			        // we got part of the String on this object
			        builder.append(s.substring( subStringOffset, s.length() ));

			        // continue reading at next object
			        offset = end + 1;
				}
				
				start = end + 1;
			}
			else
			{
				SmartName smartName = (SmartName)o;

				end = start + smartName.getGUIString().length() - 1;
				
				// check if offset points to SmartName
				if(offset >= start && offset <= end)
				{
					builder.append(smartName.getModelString(iTemplateBegin, iTemplateEnd));
					
					// check if complete length belongs to us
			        if (lastOffset <= end)
			        	break;
			        
			        // continue reading at next object
			        offset = end + 1;
				}
				
				start = end + 1;				
			}
		}
		
		return builder.toString();
	}
    
    /** Adds a Smart Name to the document at the defined offset and parses the model string into a UI string to be displayed
     * @throws BadLocationException 
     */
	public int addSmartName(int offset, SmartName smartName) throws BadLocationException
	{
		int insertPos = offset;
		if(iStrings.isEmpty())
		{
			iStrings.add(smartName);
			String guiString = smartName.getGUIString();
			// super.insertString bypasses the overridden insertString. That override would run the
			// illegal character checks and insert the GUI string into iStrings a second time.
			super.insertString(0, guiString, iAttributeSetTemplate);
			insertPos = offset+guiString.length();
		}
		else if(offset == 0)
		{
			iStrings.add(0, smartName);
			String guiString = smartName.getGUIString();
			super.insertString(0, guiString, iAttributeSetTemplate);
			insertPos = offset+guiString.length();
		}
		else
		{
			int pos = 0;
			for(int i = 0; i < iStrings.size(); i++)
			{
				Object o = iStrings.get(i);
				
				if(!(o instanceof String))
				{
					// check if offset is where we should insert the smartName
					if(offset == pos)
					{
						iStrings.add(i, smartName);
						super.insertString(pos, smartName.getGUIString(), iAttributeSetTemplate);
						insertPos = pos + smartName.getGUIString().length();
						break;
					}
					
					pos += ((SmartName)o).getGUIString().length();
										
					// our smartName should be inserted at the end
					if(i == iStrings.size()-1) 
					{
						iStrings.add(smartName);
						super.insertString(pos, smartName.getGUIString(), iAttributeSetTemplate);
						insertPos = pos + smartName.getGUIString().length();
						break;				
					}
				}
				else
				{
					String s = (String)o;
					// Splits the String at the offset so that the SmartName sits between the two
					// parts; empty parts are not kept in the list.
					if(offset < pos + s.length())
					{
						String stringBefore = s.substring(0, offset-pos);
						String stringAfter = s.substring(offset-pos, s.length());	
						if(!stringBefore.equals(""))
						{
							iStrings.set(i, stringBefore);
							iStrings.add(i+1, smartName);
							if(!stringAfter.equals(""))
								iStrings.add(i+2, stringAfter);
						}
						else
						{
							iStrings.set(i, smartName);
							if(!stringAfter.equals(""))
								iStrings.add(i+1, stringAfter);
						}
						super.insertString(offset, smartName.getGUIString(), iAttributeSetTemplate);
						insertPos = offset + smartName.getGUIString().length();
						break;
					}
					
					pos += ((String)o).length();

					// An offset exactly at the end of a String inserts after it, not inside it.
					if(pos == offset)
					{
						iStrings.add(i+1, smartName);
						super.insertString(pos, smartName.getGUIString(), iAttributeSetTemplate);
						insertPos = pos + smartName.getGUIString().length();
						break;
					}
				}
			}
		
			if(iStrings.isEmpty())
			{
				iStrings.add(smartName);
				super.insertString(0, smartName.getGUIString(), iAttributeSetTemplate);
				insertPos = smartName.getGUIString().length();
			}
		}
		
		// Returns the caret position just after the inserted GUI string. parseString chains this
		// into its next insert.
		return insertPos;
	}
	
	/** Replaces a section with Smart Name to the document at the defined offset and parses the model string into a UI string to be displayed
     * @throws BadLocationException 
     */
	public int ReplaceWithSmartName(int startOffset, int endOffset, SmartName smartName) throws BadLocationException
	{
		// First remove
		remove(startOffset, endOffset-startOffset);
		
		// Then insert at startOffset
		int insertPos = addSmartName(startOffset, smartName);		
		
		return insertPos;
	}
	
	/** Overrides Document method insertString.
	 * Called when a String is inserted in the GUI Textfield. The String is processed by replacing templates with SmartNames
	 * Inserting text with illegal characters or in the middle of a SmartName is not allowed.
	 * DO NOT CALL DIRECTLY
	 */
    @Override
	public void insertString(int offset, String text, AttributeSet a) throws BadLocationException 
    {
    	if(scanForIllegalCharacters(text))
    		throw new IllegalArgumentException("text to insert contains illegal characters (" + text + ")");

    	int[] elementStartEndOffsets = ConvertCaretPosToElementPos(offset);
    	int elementStart = elementStartEndOffsets[0];
    	int elementEnd = elementStartEndOffsets[1];

    	// ConvertCaretPosToElementPos excludes both borders of a SmartName, so inserting directly
    	// before or after one is allowed. Both failures here throw an unchecked
    	// IllegalArgumentException, not BadLocationException.
    	if(elementStart != -1 && elementEnd != -1)
    		throw new IllegalArgumentException("Cannot insert in the middle of an element at " + offset); 

    	// Templates are parsed only for plain inserts. Attributes that carry a component are
    	// inserted verbatim.
    	if (SmartName.ContainsTemplates(text, iTemplateBegin, iTemplateEnd) && (a == null || StyleConstants.getComponent(a) == null))
		{
    		parseString(text, offset);
		}
		else
		{
			doInsertString(offset, text, a);
		}
    }
    
    /** Overrides Document method remove
	 * Called when a String is removed from the GUI Textfield. 
	 * DO NOT CALL DIRECTLY
	 */
    @Override
	public void remove(int offset, int length) throws BadLocationException 
	{
    	if(iStrings.isEmpty() || length == 0)
    		return;

    	int originalOffset = offset;
    	int len = length;
    	int nCharactersRemoved = 0;
    	int startPosition = offset;    	
		int stringOffset = 0;
		int i = 0;
		while(i < iStrings.size())
		{
			Object o = iStrings.get(i);
			
			// get length of SmartName or String
			int elementLength;
			if(o instanceof SmartName)
				elementLength = ((SmartName)o).getGUIString().length();
			else
				elementLength = ((String)o).length();
			
			int stringEndOffset = stringOffset + elementLength;
			
			// A SmartName touched by the range is always removed whole, and startPosition moves
			// back to its start. Example: "ab" then SmartName "XYZ", remove(1,2) keeps "a" and
			// calls super.remove(1,4), which removes more than requested.
			if(o instanceof SmartName && originalOffset >= stringOffset && originalOffset < stringEndOffset)
			{
				if(startPosition > stringOffset)
					startPosition = stringOffset;
				// i is not advanced because the list shrank; the next element now sits at index i.
				iStrings.remove(i);
				nCharactersRemoved += elementLength;
				if(stringEndOffset >= originalOffset+len)
					break;
				// The part of the range still to remove continues at the end of this element.
				len = originalOffset + len - stringEndOffset;
				originalOffset = stringEndOffset;
				stringOffset = stringEndOffset;
			}
			else if (o instanceof String)
			{
				stringEndOffset = stringOffset + ((String)o).length();
				int offsetInString = originalOffset-stringOffset;
				if (originalOffset >= stringOffset && originalOffset < stringEndOffset) 
				{
					if (originalOffset+len > stringEndOffset)
					{
						String total = ((String)o).substring(0, offsetInString);
						if(total.equals(""))
							iStrings.remove(i);
						else
						{
							iStrings.set(i, total);
							i++;
						}
						nCharactersRemoved += (stringEndOffset - originalOffset);
						stringOffset = stringEndOffset;
						len = originalOffset + len - stringEndOffset;
						originalOffset = stringOffset;
					}
					else
					{
						StringBuilder builder = new StringBuilder(((String)o).substring(0,offsetInString));
						builder.append(((String)o).substring(offsetInString+len, ((String)o).length()));  
						String stringBefore = builder.toString();
						if (stringBefore.equals("")) 
						{
							iStrings.remove(i);
						} 
						else 
						{
							iStrings.set(i, stringBefore);
						}
						nCharactersRemoved += len;
						break;
					}
				} 
				else 
				{
					stringOffset = stringEndOffset;
					i++;
				}
			}
			else 
			{
				stringOffset = stringEndOffset;
				i++;
			}
		}	
		// super.remove is used so the overridden remove is not re-entered; iStrings has already
		// been updated above.
		super.remove(startPosition, nCharactersRemoved);
	}

	/** Sets the font of the GUI */
	public void setFont(Font font)
	{
		// Only the stored attribute sets change; text inserted afterwards uses the new font.
		StyleConstants.setFontSize(iAttributeSetTemplate, font.getSize());
		StyleConstants.setFontFamily(iAttributeSetTemplate, font.getFamily());		
		StyleConstants.setFontSize(iAttributeSetString, font.getSize());
		StyleConstants.setFontFamily(iAttributeSetString, font.getFamily());
	}
	
	/** Set the distance of a TAB (distance between 2 tab stops) */
	public void setTabSize(float tabSize)
	{
		TabSet tabs = createFixedTabSet(tabSize);
		StyleConstants.setTabSet(iAttributeSetString, tabs);
		StyleConstants.setTabSet(iAttributeSetTemplate, tabs);
		// Applies to existing paragraphs as well. With replace false, the tab set is merged into
		// the paragraph attributes instead of replacing them.
		setParagraphAttributes(0, getLength(), iAttributeSetString, false);
	}
	
	void Recall()
	{
		// The model string must be read before clear, because clear empties iStrings through
		// remove. Re-inserting parses the templates again against the model.
		String modelString = getModelString();
		clear();
		setText(modelString);
	}

	void setTemplateForeground(Color fgColor)
	{
		if(fgColor == null)
			StyleConstants.setForeground(iAttributeSetTemplate, new Color(0, 128, 0));
		else
			StyleConstants.setForeground(iAttributeSetTemplate, fgColor);
	}	
	
    void setText(String s)
	{
    	// A null s throws here; setModelString filters null before calling.
    	if(s.equals(""))
    		return;
    	
		// Without a name from the model, templates are not parsed and the text is inserted
		// literally.
		if(iModel.GetTName() != null)
		{
			if(SmartName.ContainsTemplates(s, iTemplateBegin, iTemplateEnd))
				parseString(s, 0);
			else
				insertString(0, s);
		}
		else
			insertString(0, s);
	}

    /** Return the offset and end offset Location of the Smartname element which is under cursor position caretPos
     * 	returns { -1, -1 } if caretPos does not point to Element
     */
    int[] ConvertCaretPosToElementPos(int caretPos)
    {
    	int currentOffset = 0;
    	int[] iStartAndEndOffset = new int[2];
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			if(o instanceof String)
			{
				String s = (String)o;
				int endOffset = currentOffset + s.length() - 1;
				// Strict "<" on the start: a caret at the first character of an element counts as
				// outside it. The returned end is exclusive.
				if(currentOffset < caretPos && caretPos <= endOffset)
				{
					iStartAndEndOffset[0] = -1;
					iStartAndEndOffset[1] = -1;
					return iStartAndEndOffset;
				}
				currentOffset = endOffset + 1;
			}
			else if(o instanceof SmartName)
			{
				String s = ((SmartName)o).getGUIString();
				int endOffset = currentOffset + s.length() - 1;
				if(currentOffset < caretPos && caretPos <= endOffset)
				{
					iStartAndEndOffset[0] = currentOffset;
					iStartAndEndOffset[1] = endOffset + 1;
					return iStartAndEndOffset;
				}
				currentOffset = endOffset + 1;
			}
		}
		iStartAndEndOffset[0] = -1;
		iStartAndEndOffset[1] = -1;
    	return iStartAndEndOffset; 
    }
    
	/** Widens the selection so that a start or end position inside a Smart Name is moved to the
	 *  start resp. end of that Smart Name. Returns { start, end }.
	 */
    int[] ConvertSelectionToModelSelection(int modelStartPos, int modelEndPos)
    {
    	int guiTextOffset = 0;
		int resultStartPos = modelStartPos;
		int resultEndPos = modelEndPos;

		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			
			// check if element is Text or SmartName
			if(o instanceof String)
			{
				guiTextOffset += ((String)o).length();
			}
			else if(o instanceof SmartName)
			{
				String s = ((SmartName)o).getGUIString();
				int endOffset = guiTextOffset + s.length() - 1;
				// Only positions strictly inside a SmartName are widened. With a SmartName at
				// 2..4, the selection 3..4 becomes 2..5, while a start at 2 stays at 2.
				if(guiTextOffset < modelStartPos && modelStartPos <= endOffset)
					resultStartPos = guiTextOffset;
				if(guiTextOffset < modelEndPos && modelEndPos <= endOffset)
					resultEndPos = endOffset + 1;
				guiTextOffset += s.length();
			}
		}

		return new int[] { resultStartPos, resultEndPos };
    }

	/** inserts string in iString on position. If the position lies within or at the border of a String in the list,
	 *  the text is merged into that String. If not, it is added to the list as a separate String.
	 */
	private int insertString(int offset, String text)
	{
		if(text.equals(""))
			return offset;
		insertStringImpl(offset, text);

		try {
			super.insertString(offset, text, iAttributeSetString);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// The result is the offset after the inserted text, which callers use as the next insert
		// position. The result is the same even if the super insert fails.
		return offset+text.length();
	}

	/** Inserts the String in the List of String at the position where the offset is
	 * 
	 */
	private void insertStringImpl(int offset, String text)
	{
		int totalLength = 0;
		boolean found = false;
		for(int i = 0; !found && i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			// check if element is Text or SmartName
			if(o instanceof String)
			{
				int startOffset = totalLength;
				int endOffset = startOffset + ((String)o).length();
				// Borders count as inside, so text typed next to a String merges into it. The
				// first matching String wins. When no String covers the offset, the text becomes a
				// new last element.
				if(offset >= startOffset && offset <= endOffset)
				{
					found = true;
					String newString;
					if(offset == startOffset)
						newString = text + (String)o;
					else if(offset == endOffset)
						newString = (String)o + text;
					else
						newString = ((String)o).substring(0,offset-startOffset) + text + ((String)o).substring(offset - startOffset);
					iStrings.set(i, newString);
				}
				totalLength += ((String)o).length();
			}
			else
				totalLength += ((SmartName)o).getGUIString().length();
		}
		if(!found)
			iStrings.add(text);
	}	
	
	/** Inserts the String in the List of Strings and Smart Names at the position where the offset is
	 * 
	 */
	private void doInsertString(int offset, String text, AttributeSet a) throws BadLocationException
	{
		if(text.equals(""))
			return;

		if(iStrings.isEmpty())
		{
			iStrings.add(text);
			if (a == null || StyleConstants.getComponent(a) == null)
			{
				super.insertString(offset, text, iAttributeSetString);
			}
			else
			{
				super.insertString(offset, text, a);
			}
			return;			
		}

		int totalLength = 0;
		for(int i = 0; i < iStrings.size(); i++)
		{
			Object o = iStrings.get(i);
			// check if element is Text or SmartName
			if(o instanceof String)
			{
				int startOffset = totalLength;
				int endOffset = startOffset + ((String)o).length();
				if(offset >= startOffset && offset <= endOffset)
				{
					StringBuilder builder = new StringBuilder(((String)o).substring(0,offset-totalLength));
					builder.append(text);
					builder.append(((String)o).substring(offset - totalLength, ((String)o).length()));
					iStrings.set(i, builder.toString());
					break;
				}
				totalLength += ((String)o).length();
			}
			else
			{
				// Text at the start of a SmartName is appended to the preceding String if there is
				// one. Otherwise it becomes a separate element before the SmartName.
				if(totalLength==offset) // insert sting before SmartName
				{
					if(i!=0)
					{
						Object oPrevious = iStrings.get(i-1);
						if(oPrevious instanceof String)
						{
							StringBuilder builder = new StringBuilder((String)oPrevious);
							builder.append(text);
							iStrings.set(i-1,builder.toString());
							break;
						}
						iStrings.add(i,text);
						break;
					}
					iStrings.add(i,text);
					break;
				}
				totalLength += ((SmartName)o).getGUIString().length();
				
				// see if at the last position
				if(i == iStrings.size()-1)
				{
					if(!text.equals(""))
						iStrings.add(text);
					break;
				}
			}
		}

		// Caller attributes are kept only when they carry a component; otherwise the string style
		// is used.
		if (a == null || StyleConstants.getComponent(a) == null)
		{
			super.insertString(offset, text, iAttributeSetString);
		}
		else
		{
			super.insertString(offset, text, a);
		}
	}

	/** Parses the String for templates. If a template is found one of two things will happen:
	 * 		- if a template is found and substituted a SmartName component will be displayed in the GUI field
	 * 		- if a template is not found the template substitution will not occur and the template itself will be displayed
	 */
	private void parseString(String text, int offset)
	{		
		int startIndex = text.indexOf(iTemplateBegin, 0);
		int endIndex;
		int strEndCopied = 0;

		while(startIndex >= 0)
		{
			boolean skipTemplate = false;
			endIndex = text.indexOf(iTemplateEnd, startIndex);
			if(endIndex == -1)
				break;

			// A section can be sandwiched between two template begins. Example: Hi <<AAA <<BBB />> What's up />>
			// In this case the first template begin and corresponding template end is dropped and the search is continued
			// starting from this position
			int nextBeginIndex = text.indexOf(iTemplateBegin, startIndex+1);
			// Nested begins: the innermost begin before the first end wins. For "Hi <<AAA <<BBB
			// />>", the prefix "Hi <<AAA " is inserted as plain text.
			while(nextBeginIndex != -1 && nextBeginIndex<endIndex)
			{
				startIndex = nextBeginIndex;
				endIndex = text.indexOf(iTemplateEnd, startIndex);
				if(endIndex == -1)
				{
					skipTemplate = true; // template end not found
					break;
				}
				nextBeginIndex = text.indexOf(iTemplateBegin, startIndex+1);
			}	
			if(skipTemplate)
				break;

			if (strEndCopied < startIndex)
			{
				// if there was a SmartName in between this one and the previous append the new string on position insertPos
				offset = insertString(offset, text.substring(strEndCopied,startIndex));
			}
			int indexName = startIndex+iTemplateBegin.length();
			// The smart name key runs up to the first blank or the end delimiter. For example,
			// "<<Name arg/>>" looks up "Name".
			int blankIndex = text.indexOf(' ',startIndex); // search blank. Everything between Begin and first blank is smart name
			if(blankIndex<0)
			{
				blankIndex = endIndex;
			}
			else if(blankIndex>endIndex)
			{
				blankIndex = endIndex;
			}
			String modelSmartName = text.substring(indexName, blankIndex);
			SmartName smartName = iModel.RetrieveSmartName(modelSmartName); 
			// An unknown name keeps the whole template, delimiters included, as plain text in
			// string style.
			if(smartName == null)
			{
				String templatePlusIllegalSmartName = text.substring(startIndex, endIndex+iTemplateEnd.length());
				try 
				{
					doInsertString(offset, templatePlusIllegalSmartName, iAttributeSetString);
					offset += templatePlusIllegalSmartName.length();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				try {
					offset = addSmartName(offset, smartName);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Searching resumes after this template. An unterminated begin ends the loop, and the
			// rest of the text is inserted literally by the tail step below.
			startIndex = text.indexOf(iTemplateBegin, endIndex);
			strEndCopied = endIndex + iTemplateEnd.length();
		}

		if (strEndCopied < text.length())
		{
			try 
			{
				doInsertString(offset, text.substring(strEndCopied,text.length()), iAttributeSetString);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/** Checks all string that will be inserted if it contains one or more illegal characters.
	 *  If yes it will return true.
	 */
	@SuppressWarnings("deprecation")
	private boolean scanForIllegalCharacters(String text)
	{
		// Special check for transferFocus characters
		if(checkTransferFocus(text))
			return true;
		
		// Check for templates characters if they are not allowed
		if(!iAllowTemplateCharacters)	
		{
			if(containsSingleTemplateCharacters(text))
			{
				// this template character combination is illegal. Not allowed
				Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", getIllegalCharactersForMessage()));
				return true;
			}
		}
		
		// Check for defined illegal character 
		for (Character illegalCharacter : iIllegalCharacters) 
		{
			char illegalCharacter_ = illegalCharacter; // prevent compiler warning
			int index = text.indexOf(illegalCharacter_);
			// Illegal characters are tolerated when they lie inside a template span, so template
			// arguments may contain them.
			while(index != -1 && isInsideSmartName(text, index))
			{
				index = text.indexOf(illegalCharacter_, index+1);
			}
			if(index != -1)
			{
				Msg.error((Component)null, Loc.translate("templates.error.illegalcharacters", getIllegalCharactersForMessage()));
				return true;
			}
		}
		
		return false;
	}

	private String getIllegalCharactersForMessage()
	{
		StringBuilder builder = new StringBuilder();
		for (Character illegalCharacter : iIllegalCharacters) 
		{
			// \n is not listed in the message
			char illegalCharacter_ = illegalCharacter; // prevent compiler warning
			// Newline is left out of the message, while tab is still listed.
			if(illegalCharacter_ == '\n')
				continue;
			if(builder.length() > 0)
				builder.append(", ");
			builder.append(illegalCharacter_);
		}
		// When template characters are disallowed, the message also lists the delimiters and
		// brackets checked by containsSingleTemplateCharacters.
		if(!iAllowTemplateCharacters)
		{
			if(!iIllegalCharacters.isEmpty())
				builder.append(", ");			
			builder.append(iTemplateBegin);
			builder.append(", ");
			builder.append(iTemplateEnd);
			builder.append(", ");
			builder.append('[');
			builder.append(", ");
			builder.append(']');
		}
		return builder.toString();
	}
	
	
	/** \n and \t are handled separately: when defined as illegal and inserted on their own they are rejected
	 *  without showing a message.
	 */
	private boolean checkTransferFocus(String text)
	{
		// A lone newline or tab that is defined as illegal is rejected without an error message. A
		// longer text containing them falls through to the checks below, which do report an error.
		if(iIllegalCharacters.contains('\n'))
		{
			if(text.equals("\n"))
				return true;
		}
		
		if(iIllegalCharacters.contains('\t'))
		{
			if(text.equals("\t"))
				return true;
		}
		
		return false;
	}
	
	/** certain chars are legal inside a Smart Name (e.g. '>') and should not raise an illegal character warning */
	private boolean isInsideSmartName(String text, int index)
	{
		int startIndex = 0;
		int nextBeginIndex = 0;
		
		while(nextBeginIndex != -1)
		{
			nextBeginIndex = text.indexOf(iTemplateBegin, startIndex);
			if(nextBeginIndex == -1 || index < nextBeginIndex)
				break;
			int nextEndIndex = text.indexOf(iTemplateEnd, nextBeginIndex+1);
			if(nextEndIndex == -1)
				break;
			int nextBeginIndex2 = text.indexOf(iTemplateBegin, nextBeginIndex+1);
			// A begin that appears again before the end delimiter is treated as nested. The search
			// moves one character on, matching parseString's choice of the innermost begin.
			if(nextEndIndex < nextBeginIndex)
				break;
			if(nextBeginIndex2!=-1 && nextEndIndex>nextBeginIndex2)
				startIndex = nextBeginIndex+1;
			else if(nextBeginIndex <= index && index <= nextEndIndex+iTemplateEnd.length())
				return true;
			else
				startIndex = nextEndIndex+1;
		}
		
		return false;
	}
	
	/** Method that indicates if the String text contains Template Character combinations that are not allowed. 
	 *  Illegal combinations:
	 * 		1. Occurrences of "<<" and "/>>" have to be well formed (see below)
	 * 		2. Occurrences of "[" and "]" have to be well formed (see below)
	 * 
	 *  Well formed, legal occurrences, of set "<<", "/>>" are defined as follows:
	 *		1. The number of occurrences of "<<" and the number of occurrences of "/>>" are equal 
	 *    	2. Occurrences of "<<" should always precede occurrences of "/>>". I.e. in subsequent indexed pairs the order of occurrence of "<<" and "/>>" should be <<, />>
	 * 
	 *  Well formed, legal occurrences, of set "[", "]" are defined as follows:
	 *		3. The number of occurrences of "[" and the number of occurrences of "]" are equal 
	 *    	4. Occurrences of "[" should always precede occurrences of "]". I.e. in subsequent indexed pairs the order of occurrence of "[" and "]" should be [ and ]
	 */
	private boolean containsSingleTemplateCharacters(String text)
	{
		// Template Combination "<<" and "/>>"
		int indexBegin = text.indexOf(iTemplateBegin);
		int indexEnd = text.indexOf(iTemplateEnd);
		while(indexBegin != -1 && indexEnd != -1)
		{
			// Pairs the k-th begin with the k-th end. Each begin must precede its end, and the
			// next begin must follow that end, so nesting is rejected. "<<a/>><<b/>>" passes;
			// "<<a<<b/>>/>>" fails.
			int nextIndexBegin = text.indexOf(iTemplateBegin, indexBegin+iTemplateBegin.length()); // next occurrence of begin. Makes sure that indexEnd is after "<<"
			if(nextIndexBegin == -1)
				nextIndexBegin = indexEnd; // case is where there are no more begin and templates remaining -> bring in last occurrence
			
			if(indexBegin > indexEnd) // a "<<" should come before "/>>"
				return true;
						
			if(nextIndexBegin < indexEnd) // second begin tag should come after first end tag
				return true;
			
			indexBegin = text.indexOf(iTemplateBegin, indexBegin + iTemplateBegin.length());
			indexEnd = text.indexOf(iTemplateEnd, indexEnd + iTemplateEnd.length());
		}
		
		// Unequal counts of begin and end delimiters are also rejected.
		if(indexBegin != -1 && indexEnd == -1) // there are remaining begin tag occurrences, but no end tag occurrences rest
			return true;
		else if(indexBegin == -1 && indexEnd != -1) // there are remaining end tag occurrences, but no begin tag occurrences rest
			return true;		
		
		// Template Combination "[" and "]"
		int indexStartFunction = text.indexOf('[');
		int indexEndFunction = text.indexOf(']');
		while(indexStartFunction != -1 && indexEndFunction != -1)
		{
			int nextIndexStartFunction = text.indexOf('[', indexStartFunction+1); // next occurrence of "["
			if(nextIndexStartFunction == -1)
				nextIndexStartFunction = indexEndFunction; // case is where there are no more begin and end function templates remaining -> bring in last occurrence
			
			if(indexStartFunction > indexEndFunction) // a "[" should come before "]"
				return true;
						
			if(nextIndexStartFunction < indexEndFunction) // second begin tag should come after first end tag
				return true;
			
			indexStartFunction = text.indexOf('[', indexStartFunction + 1);
			indexEndFunction = text.indexOf(']', indexEndFunction + 1);
		}
	
		if(indexStartFunction != -1 && indexEndFunction == -1) // there are remaining begin tag occurrences, but no end tag occurrences remaining
			return true;
		else if(indexStartFunction == -1 && indexEndFunction != -1) // there are remaining end tag occurrences, but no begin tag occurrences remaining
			return true;

		return false;
	}

	/** Returns a TabSet with 60 tab stops at a fixed distance. 
	 * @param charactersPerTab the distance between two tab stops
	 * @return a TabSet with the specified tab distance
	 */
	private static TabSet createFixedTabSet(float charactersPerTab) 
	{
		// Fixed count of 60 stops at multiples of the distance. For example, 40 gives 40, 80, ...
		// 2400. The argument is used directly as a TabStop position and is not multiplied by a
		// character width.
		int nTabs = 60;
		float fCurrentTabStop = charactersPerTab;
		TabStop[] tabStops = new TabStop[nTabs];
 		for (int i = 0; i < tabStops.length; i++) 
		{
			tabStops[i] = new TabStop(fCurrentTabStop);
			fCurrentTabStop += charactersPerTab;
		}
		return new TabSet(tabStops);
	}
}
