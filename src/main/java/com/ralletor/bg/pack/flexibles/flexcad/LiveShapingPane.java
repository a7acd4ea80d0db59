/*
 * A collapsible panel for the live shaping feature. It holds an animated icon, a status label and
 * a Start/Stop button. The button and the typed "s" key both toggle animation on the current
 * document's appearance, and both do nothing when no document is open. refresh reads the
 * appearance's animating, stalled and stable flags and maps them onto the label text, the button
 * text and the visibility of the animation.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

class LiveShapingPane extends ExpandablePanel
{
    private JLabel iLabel;
    private AnimatingLabel iAnimatingLabel;
    private final String iShapingString = Localization.translate("flexcad.mainbar.Shaping...");
    private final String iStoppedString = Localization.translate("flexcad.mainbar.Stopped");
    private final String iDoneString = Localization.translate("flexcad.mainbar.Done");
    private final String iStalledString = Localization.translate("flexcad.mainbar.Stalled");
    private final String iStopString = Localization.translate("flexcad.mainbar.Stop");
    private final String iStartString = Localization.translate("flexcad.mainbar.Start");
    private JButton iStartButton;

    /**
     * Set to true only while refresh pushes the document's state into the controls, and reset to
     * false afterwards.
     */
    boolean iIgnoreEvents = false;

    LiveShapingPane(boolean collapsed, UtilityWindow window)
    {
        super(Localization.translate("flexcad.mainbar.LiveShaping"), collapsed, window);
        JPanel panel = getContentPanel();

        // Eight animation frames, loaded as shaping1.png through shaping8.png.
        Icon[] icons = new Icon[8];
        for (int i=0; i<8; ++i)
            icons[i] = Icons.getIcon("shaping"+(i+1)+".png");

        iAnimatingLabel = new AnimatingLabel(icons, 50);
        iAnimatingLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        iLabel = new JLabel(iShapingString);
        iLabel.setFont(getFont());
        iStartButton = new JButton(iStopString);
        iStartButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg)
            {
                if (DocumentWindow.getCurrentDocument() == null) return;
                // Flips the current state: a shaping document stops, and a stopped one starts.
                nativeSetAnimating(!nativeGetAnimating());
            }
        }
        );

        // A window-wide binding lets the "s" key toggle shaping whatever component in the window
        // has focus, not only when the button does.
        iStartButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
              KeyStroke.getKeyStroke("typed s"), "start&stop live shaping"
          );
        iStartButton.getActionMap().put("start&stop live shaping", new AbstractAction() {
            public void actionPerformed( ActionEvent event ) {
                if (DocumentWindow.getCurrentDocument() == null) return;
                nativeSetAnimating(!nativeGetAnimating());
            }
        });


        Dimension horizontalSpacer = new Dimension(5,0);
        Box labelBox = Box.createHorizontalBox();
        labelBox.add(Box.createRigidArea(horizontalSpacer));
        labelBox.add(iAnimatingLabel);
        labelBox.add(iLabel);
        labelBox.add(Box.createHorizontalGlue());
        labelBox.add(iStartButton);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        panel.add(labelBox);

    }

    private void nativeSetAnimating( boolean animating )
    {
        CADDocument document = DocumentWindow.getCurrentDocument();
        if (document == null) return;
        Appearance appearance = document.getCurrentAppearance();
        // The appearance is changed first, so checkDocumentChanged is called after the new
        // animating state is in place.
        appearance.setAnimating(animating);
        document.checkDocumentChanged();
    }

    private boolean nativeGetAnimating()
    {
        CADDocument document = DocumentWindow.getCurrentDocument();
        Appearance appearance = document.getCurrentAppearance();
        return appearance.isAnimating();
    }

    private boolean nativeGetAnimationStalled()
    {
        CADDocument document = DocumentWindow.getCurrentDocument();
        Appearance appearance = document.getCurrentAppearance();
        return appearance.isAnimationStalled();
    }

    private boolean nativeGetAnimationStable()
    {
        CADDocument document = DocumentWindow.getCurrentDocument();
        Appearance appearance = document.getCurrentAppearance();
        return appearance.isAnimationStable();
    }


    private void javaSetAnimating( boolean animating, boolean stalled, boolean stable )
    {
        // Stalled takes precedence over animating. Stalled and stable gives Done, stalled but not
        // stable gives Stalled, and otherwise the text is Shaping or Stopped. The button reads
        // Stop whenever the shape is stalled or animating, and Start only when it is neither.
        iLabel.setText( stalled?stable?iDoneString:iStalledString:animating?iShapingString:iStoppedString );
        iStartButton.setText( stalled?iStopString:animating?iStopString:iStartString);

        // The spinner runs and shows only while shaping is actually progressing. For example,
        // animating=true with stalled=true hides it, even though the button still says Stop.
        iAnimatingLabel.setAnimating(animating && !stalled);
        iAnimatingLabel.setVisible(animating && !stalled);
    }


    void refresh()
    {
        if (DocumentWindow.getCurrentDocument() == null) return;

        iIgnoreEvents = true;
        boolean animatingStalled = nativeGetAnimationStalled();
        // Stability is only asked for when the animation is stalled; otherwise it is taken as
        // false, because javaSetAnimating only reads it in the stalled case.
        boolean animatingStable = (animatingStalled)?nativeGetAnimationStable():false;
        javaSetAnimating( nativeGetAnimating(), animatingStalled, animatingStable );
        iIgnoreEvents = false;
    }
}
