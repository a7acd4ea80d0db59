/*
 * Keeps a list of token objects in step with embedded components inside a styled text document, so
 * the field can hold atomic tokens alongside ordinary text. Each token is inserted as its document
 * text under a fresh style that carries its component, and the list order follows the order of
 * those component runs in the document. A caret listener keeps the caret from resting inside a
 * token run and recomputes which tokens the selection covers. A document listener queues one
 * deferred resync after removals or attribute changes, and registered listeners hear of
 * insertions, removals and selection changes.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class BG_TTokenField extends BG_TRichTextField {
    
    /**
     * Tokens currently tracked, in document order; updateTokens replaces the whole list, and
     * lookups match tokens by the identity of their component.
     */
    private ArrayList<BG_TAbstractToken> mTokens;
    
    private EventListenerList mListenerList;
    
    /**
     * True while an updateTokens run is queued on the event thread, so a burst of document events
     * queues only one run.
     */
    private boolean mTokenUpdatePending = false;
    
    /**
     * Handlers are kept as fields so setDocument and setCaret can detach them from the old
     * document or caret before attaching them to the new one.
     */
    private DocumentHandler mDocumentHandler;
    private CaretHandler mCaretHandler;
    
    public BG_TTokenField() {
        // Runs after the superclass constructor, so the caret and styled document it hooks already
        // exist.
        initialize();
    }
    
    public void insertToken(int pos, BG_TAbstractToken token) throws BadLocationException {
        // Each token gets its own unnamed style, so the component attribute marks exactly this
        // token's run and no other.
        Style style = createTokenStyle(token.getComponent());
        getStyledDocument().insertString(pos, token.getDocumentText(), style);
        // Counts the tracked token runs that come before the new run to find its list index; with
        // token runs A and B before the insert position, the index ends at 2, so mTokens keeps
        // document order.
        int tokenIndex = 0;
        Element element;
        // ePos jumps to each element's end offset, so the walk moves one character element per
        // step, not one character.
        for (int ePos = 0; ePos < getStyledDocument().getLength(); ePos = element.getEndOffset()) {
            element = getStyledDocument().getCharacterElement(ePos);
            Component component = getComponentForElement(element);
            if (component == token.getComponent()) {
                break;
            }
            if (getTokenForComponent(component) != null) {
                tokenIndex++;
            }
        }
        // The new token is added only after the walk, so getTokenForComponent cannot count it
        // during the scan.
        mTokens.add(tokenIndex, token);
        // Operation 0 is routed to tokensInserted; the removed-tokens array is empty.
        fireTokenEvent(new BG_TTokenEvent(this, 0,
                new BG_TAbstractToken[0], new BG_TAbstractToken[] { token }));
    }
    
    /**
     * Returns a fresh array, so callers changing it do not change the tracked list.
     */
    public BG_TAbstractToken[] getTokens() {
        BG_TAbstractToken[] result = new BG_TAbstractToken[mTokens.size()];
        mTokens.toArray(result);
        return result;
    }
    
    /**
     * Null when the element's attributes carry no component or when the component belongs to no
     * tracked token.
     */
    public BG_TAbstractToken getTokenForElement(Element e) {
        Component component = getComponentForElement(e);
        if (component == null) {
            return null;
        } else {
            return getTokenForComponent(component);
        }
    }
    
    /**
     * The handler is removed from the old document before the swap and added to the new one after
     * it, so only the current document schedules token updates.
     */
    public void setDocument(Document d) {
        StyledDocument sd = getStyledDocument();
        if (sd != null) {
            sd.removeDocumentListener(mDocumentHandler);
        }
        super.setDocument(d);
        sd = getStyledDocument();
        if (sd != null) {
            sd.addDocumentListener(mDocumentHandler);
        }
    }
    
    /**
     * Same swap as setDocument, for the caret listener that snaps the caret and updates selection.
     */
    public void setCaret(Caret c) {
        Caret caret = getCaret();
        if (caret != null) {
            caret.removeChangeListener(mCaretHandler);
        }
        super.setCaret(c);
        caret = getCaret();
        if (caret != null) {
            caret.addChangeListener(mCaretHandler);
        }
    }
    
    /**
     * Calls the visitor once for each token run met from spos up to spos + length; a run that
     * crosses either bound is reported with its full start and length, not a clipped range.
     */
    public void accept(int spos, int length, BG_ITokenVisitor visitor) {
        for (int ePos = spos; ePos < spos + length; ) {
            Element element = getStyledDocument().getCharacterElement(ePos);
            BG_TAbstractToken token = getTokenForElement(element);
            if (token != null) {
                visitor.visitToken(token, element.getStartOffset(),
                        element.getEndOffset() - element.getStartOffset());
            }
            // Advancing to the element's end moves straight to the next run, so a run is never
            // visited twice.
            ePos = element.getEndOffset();
        }
    }
    
    public void addTokenListener(BG_ITokenListener l) {
        mListenerList.add(BG_ITokenListener.class, l);
    }
    
    public void removeTokenListener(BG_ITokenListener l) {
        mListenerList.remove(BG_ITokenListener.class, l);
    }
    
    public void addTokenSelectionListener(BG_ITokenSelectionListener l) {
        mListenerList.add(BG_ITokenSelectionListener.class, l);
    }
    
    public void removeTokenSelectionListener(BG_ITokenSelectionListener l) {
        mListenerList.remove(BG_ITokenSelectionListener.class, l);
    }
    
    protected void fireTokenSelectionChanged(BG_TAbstractToken[] selectedTokens) {
        Object[] listeners = mListenerList.getListenerList();
        // EventListenerList stores class and listener pairs in one array, so stepping by two from
        // the end reaches later-added listeners first; a new event is built for each matching
        // listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == BG_ITokenSelectionListener.class) {
                BG_TTokenSelectionEvent event = new BG_TTokenSelectionEvent(this, selectedTokens);
                ((BG_ITokenSelectionListener)listeners[i + 1]).valueChanged(event);
            }
        }
    }
    
    protected void fireTokenEvent(BG_TTokenEvent event) {
        Object[] listeners = mListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == BG_ITokenListener.class) {
                // Operation codes: 0 goes to tokensInserted, 1 to tokensRemoved and 2 to
                // tokensChanged; any other code notifies no listener.
                switch (event.getOperation()) {
                case 0:
                    ((BG_ITokenListener)listeners[i + 1]).tokensInserted(event);
                    break;
                case 2:
                    ((BG_ITokenListener)listeners[i + 1]).tokensChanged(event);
                    break;
                case 1:
                    ((BG_ITokenListener)listeners[i + 1]).tokensRemoved(event);
                    break;
                }
            }
        }
    }
    
    private void initialize() {
        mListenerList = new EventListenerList();
        mTokens = new ArrayList<BG_TAbstractToken>();
        mCaretHandler = new CaretHandler();
        mDocumentHandler = new DocumentHandler();
        // Hooks the caret and document made by the superclass constructor; later replacements go
        // through setCaret and setDocument.
        getCaret().addChangeListener(mCaretHandler);
        getStyledDocument().addDocumentListener(mDocumentHandler);
        
        // Binds Tab and Shift+Tab to focus traversal, so these keys move focus instead of entering
        // a tab character.
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "transferFocus");
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "transferFocusBackward");
        getActionMap().put("transferFocus", new FocusTransferer(true));
        getActionMap().put("transferFocusBackward", new FocusTransferer(false));
    }
    
    private BG_TAbstractToken getTokenForComponent(Component component) {
        if (component == null) {
            return null;
        }
        // Linear search by component identity; it returns the first token whose component is the
        // same object.
        for (Iterator<BG_TAbstractToken> i = mTokens.iterator(); i.hasNext(); ) {
            BG_TAbstractToken token = i.next();
            if (token.getComponent() == component) {
                return token;
            }
        }
        return null;
    }
    
    private Component getComponentForElement(Element element) {
        if (element == null) {
            return null;
        }
        AttributeSet attributes = element.getAttributes();
        return StyleConstants.getComponent(attributes);
    }
    
    /**
     * Clears every token's selected flag first, so tokens that have left the selection end up
     * deselected.
     */
    private void updateSelection() {
        for (Iterator<BG_TAbstractToken> i = mTokens.iterator(); i.hasNext(); ) {
            BG_TAbstractToken token = i.next();
            token.setSelected(false);
        }
        
        int dot = getCaret().getDot();
        int mark = getCaret().getMark();
        // An empty selection still fires an event, with an empty array.
        if (dot == mark) {
            fireTokenSelectionChanged(new BG_TAbstractToken[0]);
            return;
        }
        int spos = Math.min(dot, mark);
        int epos = Math.max(dot, mark);
        // A token run only partly covered is selected as a whole, because accept reports whole
        // elements; a selection from 3 to 5 inside a run from 2 to 6 selects that token.
        SelectedTokenFound visitor = new SelectedTokenFound();
        accept(spos, epos - spos, visitor);
        fireTokenSelectionChanged(visitor.getSelectedTokens());
    }
    
    /**
     * Gathers visited tokens in a HashSet, so a token reported twice appears once; the resulting
     * array is not in document order.
     */
    private class SelectedTokenFound implements BG_ITokenVisitor {

        private HashSet<BG_TAbstractToken> mSelectedTokens;
        
        public SelectedTokenFound() {
            mSelectedTokens = new HashSet<BG_TAbstractToken>();
        }
        
        public void visitToken(BG_TAbstractToken token, int pos, int length) {
            token.setSelected(true);
            mSelectedTokens.add(token);
        }
        
        public BG_TAbstractToken[] getSelectedTokens() {
            return mSelectedTokens.toArray(new BG_TAbstractToken[mSelectedTokens.size()]);
        }
    }
    
    
    /**
     * Rebuilds the token list by scanning the document: a run whose text still equals its token's
     * document text is kept, a run whose text differs is deleted from the document, and every
     * tracked token not kept is reported in one removal event.
     */
    public void updateTokens() {
        // step 1: remove all tokens which are not longer contained in the document
        ArrayList<BG_TAbstractToken> newTokenList = new ArrayList<BG_TAbstractToken>(mTokens.size());
        // Steps element by element; the loop bound is read again on each pass, because a removal
        // inside the loop shortens the document.
        for (int i = 0; i < getStyledDocument().getLength(); ) {
            Element element = getStyledDocument().getCharacterElement(i);
            BG_TAbstractToken token = getTokenForElement(element);
            if (token != null) {
                int offset = element.getStartOffset();
                int length = element.getEndOffset() - element.getStartOffset();
                try {
                    String text = getStyledDocument().getText(offset, length);
                    if (token.getDocumentText().equals(text)) {
                        newTokenList.add(token);
                    } else {
                        // if the text of the token component has been changed, don't restore token
                        getStyledDocument().remove(offset, length);
                    }
                } catch (BadLocationException e) {
                    // A failed text read or removal is printed and the token is left out of the
                    // new list.
                    e.printStackTrace();
                }
            }
            i = element.getEndOffset();
        }
        ArrayList<BG_TAbstractToken> removedTokens = new ArrayList<BG_TAbstractToken>();
        // Compares by identity; any old token not found in the rebuilt list counts as removed.
        for (Iterator<BG_TAbstractToken> i = mTokens.iterator(); i.hasNext(); ) {
            BG_TAbstractToken token = i.next();
            boolean stillAvailable = false;
            for (Iterator<BG_TAbstractToken> j = newTokenList.iterator(); j.hasNext(); ) {
                BG_TAbstractToken token2 = j.next();
                if (token2 == token) {
                    stillAvailable = true;
                    break;
                }
            }
            if (! stillAvailable) {
                removedTokens.add(token);
            }
        }
        // The list is swapped before listeners are told, so a listener calling getTokens sees the
        // new state.
        mTokens = newTokenList;
        // inform listeners that tokens have been removed from the document
        if (! removedTokens.isEmpty()) {
            BG_TAbstractToken removedTokenArr[] = new BG_TAbstractToken[removedTokens.size()];
            removedTokens.toArray(removedTokenArr);
            // Operation 1 is routed to tokensRemoved; the inserted-tokens array is empty.
            fireTokenEvent(new BG_TTokenEvent(this, 1,
                    removedTokenArr, new BG_TAbstractToken[0]));
        }
    }
    
    /**
     * Defers updateTokens to the event queue, which merges bursts of events and keeps its document
     * removals out of the document's own notification, where AbstractDocument does not accept
     * writes.
     */
    private void updateTokensLater() {
        if (mTokenUpdatePending) {
            return;
        }
        mTokenUpdatePending = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateTokens();
                mTokenUpdatePending = false;
            }
        });
    }
    
    private Style createTokenStyle(Component component) {
        // The new style inherits the default style; centre alignment and the component attribute
        // make the run render as the token's component.
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style style = getStyledDocument().addStyle(null, defaultStyle);
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
        StyleConstants.setComponent(style, component);
        return style;
    }
    
    private class CaretHandler
        implements ChangeListener {

        /**
         * Dot from the previous caret change, starting at -1; comparing it with the new dot gives
         * the direction of movement.
         */
        private int mOldDot;
        
        public CaretHandler() {
            mOldDot = -1;
        }
        
        public void stateChanged(ChangeEvent e) {
            int dot = getCaret().getDot();
            int mark = getCaret().getMark();
            int oldDot = mOldDot;
            mOldDot = dot;
            // getCharacterElement(dot) returns the run holding the character just after the dot.
            Element element = getStyledDocument().getCharacterElement(dot);
            AttributeSet attributes = element.getAttributes();
            if (StyleConstants.getComponent(attributes) == null) {
                // no token at this position, normal caret movement
            } else {
                // A dot strictly inside a token run is pushed to the run's end when moving forward
                // and to its start otherwise; with a run from 4 to 7, old dot 3 and new dot 5, the
                // dot becomes 7. setDot applies when there is no selection, while moveDot keeps
                // the mark so the selection covers the whole token.
                if (dot > element.getStartOffset() && dot < element.getEndOffset()) {
                    if (dot > oldDot) {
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
            // The nested change fired by setDot or moveDot finds the dot on a run boundary and
            // does not move it again, so selection is recomputed on every caret change.
            updateSelection();
        }
    }
    
    private class DocumentHandler
        implements DocumentListener {

        /**
         * Insertions schedule no resync; only removals and attribute changes do.
         */
        public void insertUpdate(DocumentEvent e) {
        }

        public void removeUpdate(DocumentEvent e) {
            update(e);
        }

        public void changedUpdate(DocumentEvent e) {
            update(e);
        }

        private void update(DocumentEvent e) {
            updateTokensLater();
        }
    }
    
    /**
     * Action bound to Tab and Shift+Tab in initialize; the flag picks forward or backward
     * traversal.
     */
    private class FocusTransferer extends AbstractAction {
        private boolean mForward;
        
        public FocusTransferer(boolean forward) {
            mForward = forward;
        }
        
        public void actionPerformed(ActionEvent e) {
            if (mForward) {
                transferFocus();
            } else {
                transferFocusBackward();
            }
        }
    }
}
