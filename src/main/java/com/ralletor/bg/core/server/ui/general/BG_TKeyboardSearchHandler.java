package com.ralletor.bg.core.server.ui.general;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * <p>{@link javax.swing.JList}, {@link javax.swing.JTree}, and other navigable components often provide some mechanism for
 * "searching by letter". This is where a component selects an item or node based on what letter
 * the user enters on the keyboard. For example, if a list of food contained "orange", "apple", and 
 * 'hotdog", typing "o" would select "orange", typing "a" would select "apple", typing "h" would 
 * select "hotdog".</p>
 *
 * <p>This handler tracks text typed and passes it to {@link #handleKeyboardSearch(String)}; the
 * event is consumed if that method returns true.</p>
 * <p>When extending this class, the {@link #handleKeyboardSearch(String)} method must be 
 * implemented.</p>
 * <p>A key stroke can not be used if it is a navigation key-> ie, up, down, tab, etc.</p>
 * <p>A key stroke can not be used if it is a function control key-> ie. alt, delete, etc.</p>
 */
public abstract class BG_TKeyboardSearchHandler extends KeyAdapter {
	/**
	 * Text typed so far. Reset when more than 1000 ms pass after the last counted key.
	 */
	private String mKeyboardInput = "";
	private long mKeyboardInputTime = 0;


	@Override
	public void keyPressed(KeyEvent e) {
		// Keys that type nothing, such as Shift alone, report CHAR_UNDEFINED on press.
		if (e.getKeyChar()==KeyEvent.CHAR_UNDEFINED) {
			return;
		}

		// make sure the key stroke isn't 'actionEvent', 'alt', etc
		if (e.isAltDown() || e.isControlDown() || e.isMetaDown()) {
			return;
		}
		// The key code is read as a character. Enter (10), Tab (9), Escape (27) and Delete (127)
		// fall in the control range and are skipped.
		if (Character.isISOControl(e.getKeyCode())) {
			return;
		}
		
		// If the key doesn't type something-> arrows, delete, etc, we don't want to 
		// consume the event.
		if (isNavigationKey(e) && e.getKeyCode()!=KeyEvent.VK_SPACE) {
			return;
		}

		// If the key stroke is used by something else (such as a button),
		// we don't want to consume it.
		if (isActionKey(e) && e.getKeyCode()!=KeyEvent.VK_SPACE) {
			return;
		}

		// check the time; if too much time passed, clear the string.
		long time = e.getWhen();
		// Example: keys at 0 and 800 ms build "ab". A key at 1900 ms starts over, since 1900 >
		// 800+1000.
		if (time>mKeyboardInputTime+1000) {
			mKeyboardInput = "";
		}
		mKeyboardInput = mKeyboardInput + e.getKeyChar();

		// if 'space' is pressed and there's nothing else in the buffer, don't count it as a search.
		// move the event off to the component so we can trigger a button, if focused.
		if (e.getKeyCode()==KeyEvent.VK_SPACE && mKeyboardInput.length()==1) {
			mKeyboardInput = "";
			return;
		} 

		mKeyboardInputTime = time;
		
		// The event is consumed only on true, otherwise the component's own key handling runs.
		if (handleKeyboardSearch(mKeyboardInput)) {
			e.consume();
		}
	}


	
	/**
	 * Attempts to select the input string, if possible.
	 * @param input a String of keys pressed within 1 second of each other.
	 * @return true if the string was selected or a match was found.
	 */
	protected abstract boolean handleKeyboardSearch(String input);
	
	
	
	/* ===== UTILITY METHODS ===== */

	
	/** 
	 * @return true if the specified event is a navigation key, such as tab, up, or down.
	 */
	private boolean isNavigationKey(KeyEvent e) {
		Object source = e.getSource();
		if (source instanceof JComponent) {
			// Non-JComponent sources are never treated as bound.
			InputMap inputMap = ((JComponent)source).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
			if (inputMap!=null
					&& inputMap.get(keyStroke)!=null) {
				return true;
			}
		}
		return false;
	}


	/** 
	 * @return true if the specified event is bound in the source component's focused input map.
	 */
	private boolean isActionKey(KeyEvent e) {
		Object source = e.getSource();
		if (source instanceof JComponent) {
			InputMap inputMap = ((JComponent)source).getInputMap(JComponent.WHEN_FOCUSED);
			KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
			if (inputMap!=null
					&& inputMap.get(keyStroke)!=null) {
				return true;
			}
		}
		return false;
	}


}
