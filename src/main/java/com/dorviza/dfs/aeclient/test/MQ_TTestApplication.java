package com.dorviza.dfs.aeclient.test;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Test application for using the Java AE Client Service.
 */
public class MQ_TTestApplication
{
    /**
     * Initialize all application parameters and user interface and leave the
     * rest to the MQ_TTestPanel instance.
     */
    public static void main(String[] args)
    {
        // If the native look and feel cannot be set, the error is printed and Swing keeps its
        // default look and feel.
        try
        {
            // Use the native look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // All GUI code needs to run on the EDT. Hence execute this in the
        // EDT by means of Runnable wrapper
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JFrame frame = new JFrame("Merge Queues Test Application"); //$NON-NLS-1$
                MQ_TTestPanel panel = new MQ_TTestPanel();
                frame.setContentPane(panel);
                frame.addWindowListener(new WindowHandler(panel));
                frame.setMinimumSize(new Dimension(800, 600));
                // The window is not closed automatically. WindowHandler.windowClosing disposes the
                // test panel first and only then disposes the frame.
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.pack();
                frame.setLocationByPlatform(true);
                frame.setVisible(true);
            }
        });
    }

    /**
     * WindowListener implementation that takes care of cleaning up the test
     * panel before closing the test application.
     */
    private static class WindowHandler
        extends WindowAdapter
    {
        /**
         * MQ_TTestPanel instance, hosting and controlling the actual
         * application functionality.
         */
        private MQ_TTestPanel mTestPanel;



        public WindowHandler(final MQ_TTestPanel testPanel)
        {
            mTestPanel = testPanel;
        }



        @Override
        public void windowClosing(WindowEvent e)
        {
            // The panel is cleaned up before its window is disposed.
            mTestPanel.dispose();
            e.getWindow().dispose();
            e.getWindow().setVisible(false);
        }
    }
}
