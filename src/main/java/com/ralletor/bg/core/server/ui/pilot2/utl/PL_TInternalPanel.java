/*
 * An internal frame whose standard title bar is replaced by a panel holding a toggle button and
 * the title text, and the button iconifies or restores the frame. The frame's north pane and its
 * desktop icon each get their own TitleBar: the icon's shows the "plus" image and the open frame's
 * shows "min". Iconifying sizes the icon to the frame's width and 26 pixels high and places it
 * where the frame was. Restoring first moves the frame to the icon's location, so the panel seems
 * to collapse and expand in place.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicDesktopIconUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class PL_TInternalPanel extends JInternalFrame
{

	public PL_TInternalPanel(String title)
	{
		// Arguments are title, resizable, closable, maximizable and iconifiable, so the frame
		// cannot be closed.
		super(title, true, false, true, true);
		setUI(new MyInternalPanelUI(this));
		// desktopIcon is the inherited icon component, and its UI is swapped so it shows a
		// TitleBar.
		desktopIcon.setUI(new MyIconUI());
		setFrameIcon(null);
	}

	class MyIconUI extends BasicDesktopIconUI
	{
		@Override
		protected void installComponents()
		{
			desktopIcon.setLayout(new BorderLayout());
			desktopIcon.setLayout(new BorderLayout());
			desktopIcon.add(new TitleBar(true), BorderLayout.CENTER);
		}
	}

	class MyInternalPanelUI extends BasicInternalFrameUI
	{
		TitleBar iTitlePane;

		MyInternalPanelUI(JInternalFrame w)
		{
			super(w);
		}

		@Override
		protected JComponent createNorthPane(JInternalFrame w)
		{
			iTitlePane = new TitleBar(false);

			return iTitlePane;
		}

		@Override
		public JComponent getNorthPane()
		{
			// Builds the title bar lazily if it is asked for before createNorthPane has run, so it
			// never returns null.
			if (iTitlePane == null)
			{
				iTitlePane = new TitleBar(false);
			}
			return iTitlePane;
		}
	}

	class TitleBar extends JPanel
	{
		JButton                but;

		TitleBar(boolean expand)
		{
			if (expand)
				but = new JButton(BG_TImageIcon.LoadImageFor("plus"));
			else
				but = new JButton(BG_TImageIcon.LoadImageFor("min"));
			but.setBorder(new EmptyBorder(2, 2, 2, 2));
			but.setText(null);
			but.addActionListener(new ToggleIconListener());
			but.setFocusPainted(false);
			but.setMargin(new Insets(0, 0, 0, 0));
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 2, 2, 2);
			gbc.anchor = GridBagConstraints.NORTHWEST;
			add(but, gbc);
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			// The title is read only once here, so a later setTitle does not change this label.
			add(new JLabel(PL_TInternalPanel.this.getTitle()), gbc);
		}

		class ToggleIconListener implements ActionListener
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (isIcon())
				{
					// Moving the frame first makes it reappear where the icon sits.
					PL_TInternalPanel.this.setLocation(desktopIcon.getLocation());
					try
					{
						setIcon(false);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					try
					{
						// A vetoed setIcon is only printed, and the icon is still resized below.
						setIcon(true);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// For a frame 400 wide, the icon becomes 400 by 26.
					desktopIcon.setSize(new Dimension(PL_TInternalPanel.this.getWidth(), 26));
					desktopIcon.setLocation(PL_TInternalPanel.this.getLocation());
				}
			}

		}

	}

}
