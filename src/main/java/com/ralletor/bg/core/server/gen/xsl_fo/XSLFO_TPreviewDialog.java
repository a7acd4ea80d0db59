/*
 * Lays an XML document out through a stylesheet with FOP's AWT renderer and shows the resulting
 * pages one at a time in a modal dialog. ShowDialog runs layOut before showPage because showPage
 * and print rely on iRenderer and iPageCount, which layOut sets. The previous and next actions
 * move iPage by one step through showPage, which clamps the index and updates the label and button
 * states. Print hands the same renderer to the printer job as its pageable document.
 */
package com.ralletor.bg.core.server.gen.xsl_fo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.render.awt.AWTRenderer;

/**
 * Shows the pages an XML gives through an XSL stylesheet (XSL-FO, laid out by FOP), one at a time,
 * with buttons to page through them and to print them with the given printer job.
 */
public class XSLFO_TPreviewDialog extends JDialog
{
	private final XSLFO_ISourceProvider iXslProvider;
	private final String iXml;
	private final PrinterJob iPrinterJob;

	private AWTRenderer iRenderer;
	/**
	 * Zero-based index of the page on show; the label displays it plus one.
	 */
	private int iPage = 0;
	/**
	 * Stays 0 until layOut succeeds, and showPage treats 0 as an empty document.
	 */
	private int iPageCount = 0;

	private final JLabel iPageView = new JLabel();
	private final JLabel iPageLabel = new JLabel("", SwingConstants.CENTER);
	private final PageAction iPrevious = new PageAction("<", -1);
	private final PageAction iNext = new PageAction(">", 1);

	/**
	 * @param inIcon the icon of the dialog, may be null
	 * @param inXslProvider gives the stylesheet (a new source at each call)
	 * @param inXml the XML to lay out
	 * @param inPrinterJob the job the Print button uses
	 */
	public XSLFO_TPreviewDialog(Image inIcon, XSLFO_ISourceProvider inXslProvider, String inXml, PrinterJob inPrinterJob)
	{
		iXslProvider = inXslProvider;
		iXml = inXml;
		iPrinterJob = inPrinterJob;

		// Because the dialog is modal, setVisible in ShowDialog blocks until the dialog is closed.
		setModal(true);
		setTitle("Preview");
		if (inIcon != null)
			setIconImage(inIcon);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(new JButton(iPrevious));
		buttons.add(iPageLabel);
		buttons.add(new JButton(iNext));
		buttons.add(new JButton(new AbstractAction("Print")
		{
			public void actionPerformed(ActionEvent e)
			{
				print();
			}
		}));
		buttons.add(new JButton(new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(iPageView), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Lays the pages out and shows the dialog until it is closed.
	 */
	public void ShowDialog() throws XSLFO_EOutputException
	{
		layOut();
		showPage(0);
		pack();
		// The packed size is grown by 20 pixels each way and capped, e.g. a packed 700x1200
		// becomes 720x1000, and the scroll pane shows the rest.
		setSize(Math.min(getWidth() + 20, 900), Math.min(getHeight() + 20, 1000));
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void layOut() throws XSLFO_EOutputException
	{
		try
		{
			Source xsl = iXslProvider.getSource();
			if (xsl == null)
				throw new XSLFO_EOutputException("No stylesheet", null);

			iRenderer = new AWTRenderer(null);
			iRenderer.setComponent(iPageView);
			Driver driver = new Driver();
			driver.setRenderer(iRenderer);

			Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
			// The transformer streams SAX events straight into FOP's content handler, so the pages
			// are laid out during this call and can only be counted after it.
			transformer.transform(new StreamSource(new StringReader(iXml)), new SAXResult(driver.getContentHandler()));
			iPageCount = iRenderer.getNumberOfPages();
		}
		catch (XSLFO_EOutputException e)
		{
			// Rethrown unchanged so the stylesheet error is not wrapped by the generic handler
			// below.
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new XSLFO_EOutputException("Error while laying out the preview", e);
		}
	}

	private void showPage(int inPage)
	{
		if (iPageCount <= 0)
		{
			iPageView.setIcon(null);
			iPageLabel.setText("0 / 0");
		}
		else
		{
			// Out-of-range requests are clamped, e.g. with 5 pages a request for 7 shows index 4
			// and a request for -1 shows index 0.
			iPage = Math.max(0, Math.min(inPage, iPageCount - 1));
			iRenderer.render(iPage);
			BufferedImage image = iRenderer.getLastRenderedPage();
			iPageView.setIcon(image == null ? null : new ImageIcon(image));
			iPageLabel.setText((iPage + 1) + " / " + iPageCount);
		}
		// With no pages iPage keeps its value (0 at first), so 0 > 0 and 0 < -1 are both false and
		// both buttons are disabled.
		iPrevious.setEnabled(iPage > 0);
		iNext.setEnabled(iPage < iPageCount - 1);
	}

	private void print()
	{
		try
		{
			iPrinterJob.setPageable(iRenderer);
			// printDialog returns false when the user cancels, and then nothing is printed.
			if (iPrinterJob.printDialog())
				iPrinterJob.print();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
		}
	}

	private class PageAction extends AbstractAction
	{
		private final int iStep;

		PageAction(String inName, int inStep)
		{
			super(inName);
			iStep = inStep;
		}

		public void actionPerformed(ActionEvent e)
		{
			// The step is applied to the current page, and showPage clamps the result to the valid
			// range.
			showPage(iPage + iStep);
		}
	}
}
