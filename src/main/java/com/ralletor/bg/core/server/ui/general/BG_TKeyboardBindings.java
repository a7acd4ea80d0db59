package com.ralletor.bg.core.server.ui.general;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Provides a convenience class for adding multiple keyboard listeners to the same key stroke.
 * <p>Only listeners that return <code>isEnabled()=true</code> are invoked.</p>
 * <p>Only one binding is kept per key code and modifiers; putting a new one replaces the
 * existing one.</p>
 */
public class BG_TKeyboardBindings {
	/**
	 * Old-style masks (shift 1, ctrl 2, meta 4, alt 8) are the bits ActionEvent.getModifiers()
	 * reports. Masking with them drops every other bit before the exact comparisons in the actions
	 * below.
	 */
	private static final int ALL_MODIFIERS_MASK = InputEvent.SHIFT_MASK 
		| InputEvent.CTRL_MASK 
		| InputEvent.META_MASK 
		| InputEvent.ALT_MASK 
		| InputEvent.ALT_GRAPH_MASK;

	/**
	 * Holds one binding per key code and modifier pair. Bindings on different keys can still share
	 * a key stroke, and so share one ActionAdapter, in the action map.
	 */
	private HashMap<KeyState, KeyBinding> mBindings = new HashMap<>();

	private InputMap mInputMap;
	private ActionMap mActionMap;

	/**
	 * Example usage.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JLabel label = new JLabel("Unactive");
		frame.getContentPane().add(label);		
		
		// WHEN_IN_FOCUSED_WINDOW lets the strokes fire wherever focus is inside the frame.
		BG_TKeyboardBindings binding = new BG_TKeyboardBindings(
				frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),
				frame.getRootPane().getActionMap());
		
		// Alt with ALT_DOWN_MASK. The Alt release carries no modifiers, which
		// KeyCodeReleasedAction accepts for a modifier key.
		binding.put(
				KeyEvent.VK_ALT,
				KeyEvent.ALT_DOWN_MASK,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						label.setText("Active");
					}
				},
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						label.setText("Unactive");
					}
				});
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}


	/**
	 * Constructor. 
	 * @param inputMap the specific input map to be used.
	 * @param actionMap the specific action map to be used.
	 */
	public BG_TKeyboardBindings(InputMap inputMap, ActionMap actionMap) {
		// The input map stores KeyStroke.toString() as the action name, and that name is looked up
		// in this action map. Both maps must therefore be used together.
		mInputMap = inputMap;
		mActionMap = actionMap;
	}


	/**
	 * Adds a binding to the keyboard listener.
	 * <p>Any existing binding with the same <code>keyCode</code> and <code>modifiers</code> will
	 * be removed.</p>
	 * <p>The <code>pressAction</code> will be invoked when the key code is pressed.</p>
	 * <p>If the specified key code is also specified in <code>modifiers</code>, the key code is be 
	 * considered to be released when the others modifiers are released.</p>
	 * <p>For example, if <code>modifiers</code> contains <code>KeyEvent.SHIFT_DOWN_MASK</code>, the 
	 * <code>releaseAction</code> will be invoked when <code>KeyEvent.VK_SHIFT</code> is released.
	 * </p>
	 * @param releaseAction the action that will be invoked when the key code or one of the modifiers
	 * 		is released.
	 */
	public void put(int keyCode, int modifiers, Action pressAction, Action releaseAction) {
		// The key is the raw modifiers value, so remove must get the same down-mask value that put
		// got.
		KeyState state = new KeyState(keyCode, modifiers);
		KeyBinding binding = mBindings.get(state);
		if (binding != null) {
			// Detach the old binding's actions from the shared adapters first. Otherwise they
			// would keep firing on the same strokes next to the new ones.
			binding.reset();
		}

		binding = new KeyBinding();
		binding.put(keyCode, modifiers, pressAction, releaseAction);
		mBindings.put(state, binding);
	}

	
	/**
	 * Removes the listeners for the specified key code and modifiers.
	 */
	public void remove(int keyCode, int keyStrokeModifiers) {
		KeyState state = new KeyState(keyCode, keyStrokeModifiers);
		KeyBinding binding = mBindings.get(state);
		if (binding != null) {
			binding.reset();
			mBindings.remove(state);
		}
	}

	
	// Internal use-> represents a key code and modifiers.
	private class KeyState {
		private int mKeyCode;
		private int mModifiers;

		public KeyState(int keyCode, int modifiers) {
			mKeyCode = keyCode;
			mModifiers = modifiers;
		}

		/**
		 * Example: key code 65 with modifiers 128 gives (17*37+65)*37+128 = 25806.
		 */
		public int hashCode() {
			int result = 17;
			result = 37*result + mKeyCode;
			result = 37*result + mModifiers;
			return result;
		}

		public boolean equals(Object obj) {
			if (obj instanceof KeyState) {
				KeyState other = (KeyState)obj;
				return (mKeyCode==other.mKeyCode && mModifiers==other.mModifiers);
			}
			return false;
		}
	}

	
	// Internal use-> represents a key code, modifiers, the listeners for the combination, and
	// listeners to activate or deactivate those combinations.
	private class KeyBinding {
		int mKeyCode;
		boolean mKeyCodeIsModifier;	// Alt, Crtl, etc.
		int mKeyCodeModifier;		// Input event modifier for alt, ctrl, etc.
		int mKeyStrokeModifiers;	// Down-mask modifiers of the key stroke.

		Action mPressAction;
		Action mReleaseAction;

		ModifierReleaseAction mModifierReleaseAction;
		ModifierPressAction mModifierPressAction;
		KeyCodePressedAction mKeyCodePressAction;
		KeyCodeReleasedAction mKeyCodeReleasedAction;

		/**
		 * Set by the key press and cleared by the key release. The modifier actions act only while
		 * it is set.
		 */
		boolean mKeyCodePressed;
		boolean mModifiersPressed;
		int mModifiers;

		/**
		 * Sets up the binding and registers its listeners.
		 * <p>The <code>releaseAction</code> will be invoked when the key code or modifiers are released.</p>
		 * <p>If the specified key code is also specified in <code>modifiers</code>, the key code is be 
		 * considered to be released when the others modifiers are released.</p>
		 * <p>For example, if <code>modifiers</code> contains <code>KeyEvent.SHIFT_DOWN_MASK</code>, the 
		 * <code>releaseAction</code> will be invoked when <code>KeyEvent.VK_SHIFT</code> is released.
		 * </p>
		 */
		public void put(int keyCode, int keyStrokeModifiers, Action pressAction, Action releaseAction) {
			mKeyCode = keyCode;
			// Only these four keys count as modifiers. mKeyCodeModifier is the old-style bit that
			// their own release removes from the event.
			if (keyCode==KeyEvent.VK_SHIFT) {
				mKeyCodeModifier = InputEvent.SHIFT_MASK; mKeyCodeIsModifier = true;
			} else if (keyCode==KeyEvent.VK_CONTROL) {
				mKeyCodeModifier = InputEvent.CTRL_MASK; mKeyCodeIsModifier = true;
			} else if (keyCode==KeyEvent.VK_ALT) {
				mKeyCodeModifier = InputEvent.ALT_MASK; mKeyCodeIsModifier = true;
			} else if (keyCode==KeyEvent.VK_META) {
				mKeyCodeModifier = InputEvent.META_MASK; mKeyCodeIsModifier = true;
			} else {
				mKeyCodeModifier = 0; mKeyCodeIsModifier = false;
			}

			mKeyStrokeModifiers = keyStrokeModifiers;
			mPressAction = pressAction;
			mReleaseAction = releaseAction;

			// Each binding gets its own instances, and AbstractAction compares by identity.
			// Removing them from a shared adapter therefore leaves other bindings' listeners in
			// place.
			mModifierReleaseAction = new ModifierReleaseAction();
			mModifierPressAction = new ModifierPressAction();
			mKeyCodePressAction = new KeyCodePressedAction();
			mKeyCodeReleasedAction = new KeyCodeReleasedAction();

			mKeyCodePressed = false;
			mModifiersPressed = keyStrokeModifiers==0;
			// Down masks sit six bits above the old masks. Example: CTRL_DOWN_MASK|SHIFT_DOWN_MASK
			// = 192, and 192>>6 = 3 = CTRL_MASK|SHIFT_MASK.
			mModifiers = mKeyStrokeModifiers>>6;	// convert to event modifiers.
			addKeyCodePressActions();
			addKeyCodeReleaseActions();
			addModifierPressActions();
			addModifierReleaseActions();
		}


		/**
		 * Removes all listeners for this key binding.
		 */
		public void reset() {
			removeKeyCodePressActions();
			removeKeyCodeReleaseActions();
			removeModifierPressActions();
			removeModifierReleaseActions();
		}


		/* ===== UTILITY CONTROL METHODS ===== */

		/**
		 * Adds the key stroke and action to the binding.
		 */
		private void add(KeyStroke keyStroke, Action action) {
			// A second binding on the same stroke finds the existing adapter under this name and
			// only appends its action.
			mInputMap.put(keyStroke, keyStroke.toString());
			// Whatever is stored under this name must be an ActionAdapter. Any other Action there
			// throws ClassCastException.
			ActionAdapter adapter = (ActionAdapter)mActionMap.get(keyStroke.toString());
			if (adapter==null) {
				adapter = new ActionAdapter();
				mActionMap.put(keyStroke.toString(), adapter);
			}
			adapter.add(action, true);
		}

		/**
		 * Removes the action from the key stroke.
		 */
		private void remove(KeyStroke keyStroke, Action action) {
			// The input map entry stays. The action map entry is dropped only when its last
			// listener is gone.
			ActionAdapter adapter = (ActionAdapter)mActionMap.get(keyStroke.toString());
			if (adapter!=null) {
				adapter.remove(action);
				if (adapter.size()==0) {
					mActionMap.remove(keyStroke.toString());
				}
			}
		}		


		/* ===== KEY PRESS ===== */

		/**
		 * Adds listeners for the key code press, with all combinations of modifiers specified.
		 */
		private void addKeyCodePressActions() {
			add(KeyStroke.getKeyStroke(mKeyCode, 0, false), mKeyCodePressAction);
			// Steps 64..960 by 64 cover every non-empty subset of the shift, ctrl, meta and alt
			// down masks (64, 128, 256, 512). With the 0 stroke that makes 16 strokes, so the key
			// is seen under any of them. Whether the modifiers match is decided in the action.
			for (int bits=64; bits<1023; bits+=64) {
				add(KeyStroke.getKeyStroke(mKeyCode, bits, false), mKeyCodePressAction);
			}
		}

		/**
		 * Removes the key code press listeners for all combinations of modifiers.
		 */
		private void removeKeyCodePressActions() {
			remove(KeyStroke.getKeyStroke(mKeyCode, 0, false), mKeyCodePressAction);
			// Must mirror the strokes added in addKeyCodePressActions, or listeners stay
			// registered after reset.
			for (int bits=64; bits<1023; bits+=64) {
				remove(KeyStroke.getKeyStroke(mKeyCode, bits, false), mKeyCodePressAction);
			}
		}

		/**
		 * Adds listeners for the key code release, with all combinations of modifiers specified.
		 */
		private void addKeyCodeReleaseActions() {
			add(KeyStroke.getKeyStroke(mKeyCode, 0, true), mKeyCodeReleasedAction);
			for (int bits=64; bits<1023; bits+=64) {
				add(KeyStroke.getKeyStroke(mKeyCode, bits, true), mKeyCodeReleasedAction);
			}
		}

		/**
		 * Removes the key code release listeners for all combinations of modifiers.
		 */
		private void removeKeyCodeReleaseActions() {
			remove(KeyStroke.getKeyStroke(mKeyCode, 0, true), mKeyCodeReleasedAction);
			for (int bits=64; bits<1023; bits+=64) {
				remove(KeyStroke.getKeyStroke(mKeyCode, bits, true), mKeyCodeReleasedAction);
			}
		}


		/* ===== MODIFIER PRESS ===== */

		/**
		 * Adds listeners for presses of the modifier keys. A modifier not in the key stroke 
		 * modifiers is bound with its own mask added; a modifier already in the key stroke 
		 * modifiers is bound with the key stroke modifiers as they are.
		 */
		private void addModifierPressActions() {
			// press shift
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)==0) {
				// An extra modifier adds its own mask to the event. Example: a binding with
				// CTRL_DOWN_MASK (128) sees Shift pressed as VK_SHIFT with 192.
				// ModifierPressAction then reads 3 instead of 2 and runs the release action.
				add(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 
						mKeyStrokeModifiers|KeyEvent.SHIFT_DOWN_MASK, false), mModifierPressAction);
			}
			// press ctrl
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 
						mKeyStrokeModifiers|KeyEvent.CTRL_DOWN_MASK, false), mModifierPressAction);
			}
			// press meta
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_META, 
						mKeyStrokeModifiers|KeyEvent.META_DOWN_MASK, false), mModifierPressAction);
			}
			// press alt
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 
						mKeyStrokeModifiers|KeyEvent.ALT_DOWN_MASK, false), mModifierPressAction);
			}
			// press alt-graph
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, 
						mKeyStrokeModifiers|KeyEvent.ALT_GRAPH_DOWN_MASK, false), mModifierPressAction);
			}
			// press shift, already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)==KeyEvent.SHIFT_DOWN_MASK) {
				// Pressing a modifier of the set yields exactly the set. This fires when the
				// combination is completed while the key is held.
				add(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 
						mKeyStrokeModifiers, false), mModifierPressAction);
			}
			// press ctrl, already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)==KeyEvent.CTRL_DOWN_MASK) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 
						mKeyStrokeModifiers, false), mModifierPressAction);
			}
			// press meta, already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)==KeyEvent.META_DOWN_MASK) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_META, 
						mKeyStrokeModifiers, false), mModifierPressAction);
			}
			// press alt, already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)==KeyEvent.ALT_DOWN_MASK) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 
						mKeyStrokeModifiers, false), mModifierPressAction);
			}
			// press alt-graph, already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)==KeyEvent.ALT_GRAPH_DOWN_MASK) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, 
						mKeyStrokeModifiers, false), mModifierPressAction);
			}
		}


		/**
		 * Removes the listeners for key codes on the key stroke modifiers.
		 */
		private void removeModifierPressActions() {
			// press shift
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 
						mKeyStrokeModifiers|KeyEvent.SHIFT_DOWN_MASK, false), mModifierPressAction);
			}
			// press ctrl
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 
						mKeyStrokeModifiers|KeyEvent.CTRL_DOWN_MASK, false), mModifierPressAction);
			}
			// press meta
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_META, 
						mKeyStrokeModifiers|KeyEvent.META_DOWN_MASK, false), mModifierPressAction);
			}
			// press alt
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 
						mKeyStrokeModifiers|KeyEvent.ALT_DOWN_MASK, false), mModifierPressAction);
			}
			// press alt-graph
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, 
						mKeyStrokeModifiers|KeyEvent.ALT_GRAPH_DOWN_MASK, false), mModifierPressAction);
			}
			// press of a modifier already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers, false), mModifierPressAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers, false), mModifierPressAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers, false), mModifierPressAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers, false), mModifierPressAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers, false), mModifierPressAction);
			}
		}


		/* ===== MODIFIER RELEASE ===== */

		/**
		 * Adds the listeners for modifiers on release.
		 * <p>A modifier specified by the key is monitored with its own mask removed.</p>
		 */
		private void addModifierReleaseActions() {
			// release of a modifier already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)!=0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers & ~KeyEvent.SHIFT_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)!=0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers & ~KeyEvent.CTRL_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)!=0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers & ~KeyEvent.META_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)!=0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers & ~KeyEvent.ALT_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)!=0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers & ~KeyEvent.ALT_GRAPH_DOWN_MASK, true), mModifierReleaseAction);
			}
			// shift release
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)==0) {
				// Releasing an extra modifier reports the set without it, so the stroke uses the
				// set as is. If the key is still held, the action then restores the press.
				add(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// ctrl release
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL,
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// meta release
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_META, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// alt release
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// alt-graph release
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)==0) {
				add(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}

		}


		/**
		 * Uses the same conditions as addModifierReleaseActions, so reset removes exactly what put
		 * added.
		 */
		private void removeModifierReleaseActions() {
			// release of a modifier already in the modifiers
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, mKeyStrokeModifiers & ~KeyEvent.SHIFT_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, mKeyStrokeModifiers & ~KeyEvent.CTRL_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_META, mKeyStrokeModifiers & ~KeyEvent.META_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, mKeyStrokeModifiers & ~KeyEvent.ALT_DOWN_MASK, true), mModifierReleaseAction);
			}
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)!=0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, mKeyStrokeModifiers & ~KeyEvent.ALT_GRAPH_DOWN_MASK, true), mModifierReleaseAction);
			}
			// shift release
			if ((mKeyStrokeModifiers & KeyEvent.SHIFT_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// ctrl release
			if ((mKeyStrokeModifiers & KeyEvent.CTRL_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL,
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// meta release
			if ((mKeyStrokeModifiers & KeyEvent.META_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_META, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// alt release
			if ((mKeyStrokeModifiers & KeyEvent.ALT_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}
			// alt-graph release
			if ((mKeyStrokeModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK)==0) {
				remove(KeyStroke.getKeyStroke(KeyEvent.VK_ALT_GRAPH, 
						mKeyStrokeModifiers, true), mModifierReleaseAction);
			}

		}


		/* ===== INTERNAL ACTION USE ===== */

		/**
		 * Invoked when the key code and modifiers are pressed.
		 * <p>If the key code had previously been pressed and the modifiers no longer match,
		 * execute the release action.</p>
		 * <p>If the modifiers match the desired modifiers, execute the press action.</p>
		 */
		private class KeyCodePressedAction extends AbstractAction {
			public void actionPerformed(ActionEvent e) {
				// A press while the key is already held means auto-repeat. If the modifiers
				// changed in between, the release action runs first.
				if (mKeyCodePressed) {
					if ((e.getModifiers()&ALL_MODIFIERS_MASK)!=mModifiers) {
						mReleaseAction.actionPerformed(e);
					}
				}

				mKeyCodePressed = true;	

				// Runs on every matching press, including auto-repeats, so the press action may
				// run many times per hold.
				if ((e.getModifiers()&ALL_MODIFIERS_MASK)==mModifiers) {
					mPressAction.actionPerformed(e);
				}
			}
		}


		/**
		 * Invoked when the key code is released.
		 * <p>If the modifiers match the desired modifiers, execute the release action.</p>
		 * <p>If the key code is one of the modifiers, ensure the released event has the same 
		 * modifiers as those specified minus that key code.</p>
		 */
		private class KeyCodeReleasedAction extends AbstractAction {
			public void actionPerformed(ActionEvent e) {
				if (mKeyCodeIsModifier) {
					// A modifier key's release no longer carries its own bit. Example: VK_ALT with
					// ALT_DOWN_MASK gives mModifiers 8, and the release is expected with 8 & ~8 =
					// 0.
					if ((e.getModifiers()&ALL_MODIFIERS_MASK)==(mModifiers & ~mKeyCodeModifier)) {
						mReleaseAction.actionPerformed(e);
					}
				} else if ((e.getModifiers()&ALL_MODIFIERS_MASK)==mModifiers) {
					mReleaseAction.actionPerformed(e);
				}
				// Cleared even when no release action ran, so a later modifier change is ignored
				// until the key is pressed again.
				mKeyCodePressed = false;
			}
		}


		/**
		 * Invoked when a specified modifier is pressed.
		 * <p>If the key code was pressed and the event modifiers fit the desired modifiers, execute
		 * the press action, otherwise the release action.</p>
		 */
		private class ModifierPressAction extends AbstractAction {
			public void actionPerformed(ActionEvent e) {
				// Modifier presses do nothing unless the key code is held.
				if (mKeyCodePressed) {
					if ((e.getModifiers()&ALL_MODIFIERS_MASK)==mModifiers) {
						mPressAction.actionPerformed(e);
					} else {
						mReleaseAction.actionPerformed(e);
					}
				}
			}
		}


		/**
		 * Invoked when a modifier is released.
		 * <p>If the key code was pressed and the event modifiers fit the desired modifiers, execute
		 * the press action, otherwise the release action.</p>
		 */
		private class ModifierReleaseAction extends AbstractAction {
			public void actionPerformed(ActionEvent e) {
				if (mKeyCodePressed) {
					if ((e.getModifiers()&ALL_MODIFIERS_MASK)==mModifiers) {
						mPressAction.actionPerformed(e);
					} else {
						mReleaseAction.actionPerformed(e);
					}
				}
			}
		}


		/**
		 * Dispatches one key stroke to all of its registered listeners; only enabled 
		 * listeners are invoked.
		 */
		private class ActionAdapter extends AbstractAction {
			private ArrayList<Action> mActivateActions = new ArrayList<>();
			private ArrayList<Action> mDeactivateActions = new ArrayList<>();

			public ActionAdapter() {
			}

			public void add(Action action, boolean activate) {
				if (activate) {
					mActivateActions.add(action);
				} else {
					mDeactivateActions.add(action);
				}
			}

			public void remove(Action action) {
				mActivateActions.remove(action);
				mDeactivateActions.remove(action);
			}

			public int size() { return mActivateActions.size()+mDeactivateActions.size(); }

			public void actionPerformed(ActionEvent e) {
				// Order all of the deactivation actions before the activations.
				for (Action action : mDeactivateActions) {
					// Disabled actions are skipped on each event, so setEnabled(false) mutes a
					// listener without unbinding it.
					if (action.isEnabled()) {
						action.actionPerformed(e);
					}
				}
				for (Action action : mActivateActions) {
					if (action.isEnabled()) {
						action.actionPerformed(e);
					}
				}
			}

		}
	}
}
