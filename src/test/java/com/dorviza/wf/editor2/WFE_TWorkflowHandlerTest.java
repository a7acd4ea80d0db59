/*
 * Drives the workflow editor on the event thread. A WFE_TWorkflowHandler gets a TableNodeFactory
 * mapping types to node classes, and one node per table entry is placed on a canvas in a visible
 * frame. The nodes are chained by connecting each first output to the next node that accepts it,
 * and the token marker's tag is set through its parameter dialog. The definition is then written,
 * loaded into a second handler and written again. Node and edge counts, the tag, the location and
 * the clean state must survive, and both written strings must be equal. Two tests feed this with a
 * fixed table and with one read from the application handler by reflection. Either test is skipped
 * without a display, the second also when that class is absent.
 */
package com.dorviza.wf.editor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.wf.editor2.model.WFE_TAutoPause;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TDataSplitter;
import com.dorviza.wf.editor2.model.WFE_TEndCancel;
import com.dorviza.wf.editor2.model.WFE_TEndError;
import com.dorviza.wf.editor2.model.WFE_TEndOK;
import com.dorviza.wf.editor2.model.WFE_TEndWarning;
import com.dorviza.wf.editor2.model.WFE_TFork;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TJoin;
import com.dorviza.wf.editor2.model.WFE_TMarkedTokenSelector;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TStart;
import com.dorviza.wf.editor2.model.WFE_TTokenMarker;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.Assume;
import org.junit.Test;

/**
 * The workflow editor: places a node of each kind on the canvas (shown in a window), connects
 * them, edits a node in its parameter panel, and writes the workflow definition, which reads back
 * to the same definition.
 */
public class WFE_TWorkflowHandlerTest
{
	/**
	 * Node factory making the nodes of a type table (type to node class), as the ticket editor's
	 * factory does: a constructor taking one argument (the proxy provider) gets null.
	 */
	private static class TableNodeFactory implements WFE_IWFNodeFactory
	{
		/**
		 * Maps each node type to a fully qualified class name.
		 */
		private Map<String, String> iTable;

		TableNodeFactory(Map<String, String> aTable)
		{
			iTable = aTable;
		}

		/**
		 * An unknown type gives null. The XML arguments are not used, and the type serves as the
		 * node's type, ID base and name.
		 */
		public WFE_TWFNode createWFNode(String aType, Element aXML, Element aScratchPadXML, boolean aMultiDocXProxyInput)
		{
			String className = iTable.get(aType);
			if (className == null)
				return null;
			try
			{
				Class<?> nodeClass = Class.forName(className);
				WFE_TWFNode node = null;
				for (Constructor<?> c : nodeClass.getConstructors())
				{
					// Any public one-argument constructor gets null; wrapping it in an Object
					// array passes one null argument instead of a null argument array. Only when
					// no such constructor exists is the no-argument constructor used.
					if (c.getParameterTypes().length == 1)
						node = (WFE_TWFNode) c.newInstance(new Object[] { null });
				}
				if (node == null)
					node = (WFE_TWFNode) nodeClass.getDeclaredConstructor().newInstance();
				node.setType(aType);
				node.setIDBase(aType);
				node.setName(aType);
				return node;
			}
			catch (Exception e)
			{
				// Reflection failures are rethrown unchecked, since createWFNode declares no
				// checked exception.
				throw new RuntimeException(e);
			}
		}

		public WFE_TWFNode[] createWFNodes(Transferable aTransferable, int aDropAction, Point aLocation)
		{
			// Dropped data is not turned into nodes in this factory.
			return new WFE_TWFNode[0];
		}

		public Point getDefaultPreferredLocation(String aType, Rectangle aVisibleRect, Rectangle aRelLocBox)
		{
			// The default place is 40 pixels right of and below the visible area's corner: a
			// visible area at (0, 0) gives (40, 40).
			return new Point(aVisibleRect.x + 40, aVisibleRect.y + 40);
		}

		public WFE_TWFNode createImplicitEndError()
		{
			// This needs an "errorcontinue" entry in the table; without one createWFNode gives
			// null and the setName call fails.
			WFE_TWFNode node = createWFNode("errorcontinue", null, null, false);
			node.setName("");
			return node;
		}
	}

	/**
	 * The constructs of the editor itself, by the types the ticket editor registers them under.
	 */
	private static Map<String, String> constructTable()
	{
		// LinkedHashMap keeps insertion order, which is the order in which nodes are placed and
		// chained: the start first, the ends last.
		Map<String, String> table = new LinkedHashMap<String, String>();
		table.put("start-state", WFE_TStart.class.getName());
		table.put("fork", WFE_TFork.class.getName());
		table.put("pause", WFE_TAutoPause.class.getName());
		table.put("wfconstruct-tokenmarker", WFE_TTokenMarker.class.getName());
		table.put("wfconstruct-markedtokenselector", WFE_TMarkedTokenSelector.class.getName());
		table.put("wfconstruct-datasplitter", WFE_TDataSplitter.class.getName());
		table.put("wfconstruct-datacollector", WFE_TDataCollector.class.getName());
		table.put("join", WFE_TJoin.class.getName());
		table.put("warning", WFE_TEndWarning.class.getName());
		table.put("errorstop", WFE_TEndCancel.class.getName());
		table.put("errorcontinue", WFE_TEndError.class.getName());
		table.put("end-state", WFE_TEndOK.class.getName());
		return table;
	}

	/**
	 * The table of com.dorviza.wf.ui.WFE_TApplicationHandler (every construct the editor offers),
	 * read by reflection, or null while that class is not in the build.
	 */
	private static Map<String, String> applicationTable() throws Exception
	{
		Class<?> handlerClass;
		try
		{
			handlerClass = Class.forName("com.dorviza.wf.ui.WFE_TApplicationHandler");
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		// getApplications is static, so it is invoked with a null receiver; each entry's type and
		// node class name are then read reflectively.
		Object[] apps = (Object[]) handlerClass.getMethod("getApplications", boolean.class).invoke(null, true);
		Map<String, String> table = new LinkedHashMap<String, String>();
		for (Object app : apps)
		{
			Method type = app.getClass().getMethod("getType");
			Method className = app.getClass().getMethod("getWFNodeClassName");
			// If two applications share a type, the later one replaces the earlier entry.
			table.put((String) type.invoke(app), (String) className.invoke(app));
		}
		// start first, ends last, so the chain below runs from the start to an end
		Map<String, String> ordered = new LinkedHashMap<String, String>();
		// Entries are moved out of table, so the rest can be appended unchanged: {a, start-state,
		// end-state} becomes {start-state, a, end-state}.
		if (table.containsKey("start-state"))
			ordered.put("start-state", table.remove("start-state"));
		String[] ends = { "warning", "errorstop", "errorcontinue", "end-state" };
		Map<String, String> endTable = new LinkedHashMap<String, String>();
		for (String end : ends)
		{
			if (table.containsKey(end))
				endTable.put(end, table.remove(end));
		}
		ordered.putAll(table);
		ordered.putAll(endTable);
		return ordered;
	}

	@Test
	public void editorConstructsRoundTrip() throws Exception
	{
		roundTrip(constructTable());
	}

	@Test
	public void applicationTableRoundTrip() throws Exception
	{
		Map<String, String> table = applicationTable();
		// A failed assumption marks the test as skipped, not failed.
		Assume.assumeTrue("com.dorviza.wf.ui.WFE_TApplicationHandler is not in the build", table != null);
		roundTrip(table);
	}

	/** the scene's widgets are made on the event thread, as in the editor */
	private static WFE_TWorkflowHandler newHandler() throws Exception
	{
		// The one-element array lets the Runnable hand back the handler; invokeAndWait returns
		// only once it has been built.
		final WFE_TWorkflowHandler[] handler = new WFE_TWorkflowHandler[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				handler[0] = new WFE_TWorkflowHandler(new WFE_TDefaultWidgetFactory());
			}
		});
		return handler[0];
	}

	private void roundTrip(final Map<String, String> aTable) throws Exception
	{
		// Without a display no frame can be shown, so the round trip is skipped.
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		final WFE_TWorkflowHandler handler = newHandler();
		handler.setWFNodeFactory(new TableNodeFactory(aTable));
		final List<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>();
		final JFrame[] frame = new JFrame[1];
		// Index 0 holds the first write and index 1 the write after reloading.
		final String[] xml = new String[2];

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// the canvas in a window
				JComponent view = handler.createView();
				frame[0] = new JFrame("workflow");
				frame[0].getContentPane().add(new JScrollPane(view));
				frame[0].setSize(1000, 700);
				frame[0].setVisible(true);

				// one node of each kind, in a row
				int x = 20;
				for (String type : aTable.keySet())
				{
					WFE_TWFNode node = handler.getWFNodeFactory().createWFNode(type, null, null, false);
					// Nodes are spread over three rows 60 pixels apart by (x / 10) % 3. For x =
					// 20, 130 and 240 this gives y = 220, 160 and 100.
					node.setPreferredLocation(new Point(x, 100 + (x / 10) % 3 * 60));
					handler.addWFNode(node, true);
					nodes.add(node);
					x += 110;
				}
				// Validating here gives the widgets their bounds, which the width check below
				// relies on.
				handler.validate();
			}
		});

		assertEquals(aTable.size(), handler.getWFNodes().size());
		for (WFE_TWFNode node : nodes)
		{
			assertNotNull("no widget for " + node.getType(), handler.findWidget(node));
			// A width above 0 shows that the widget was laid out on the canvas.
			assertTrue("widget of " + node.getType() + " not shown", handler.findWidget(node).getBounds().width > 0);
		}

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// connect each node's first output to the next node that has an input
				for (int i = 0; i < nodes.size(); i++)
				{
					// Nodes with no output channel start no transition.
					List<WFE_TOutputChannel> outputs = nodes.get(i).getOutputChannels();
					if (outputs.isEmpty())
						continue;
					// The search stops at the first later node whose first input the handler
					// accepts, so each node gets at most one outgoing transition.
					for (int j = i + 1; j < nodes.size(); j++)
					{
						List<WFE_TInputChannel> inputs = nodes.get(j).getInputChannels();
						if (!inputs.isEmpty() && handler.canConnect(outputs.get(0), inputs.get(0)))
						{
							handler.addTransition(outputs.get(0), inputs.get(0), true);
							break;
						}
					}
				}
				handler.validate();
			}
		});
		int transitions = handler.getEdges().size();
		// With the 12-entry construct table, at least 7 transitions are required.
		assertTrue("no transitions", transitions >= aTable.size() - 5);
		// Adding nodes and transitions marks the handler dirty, while the reloaded one is later
		// expected to be clean.
		assertTrue(handler.isDirty());

		// edit the token marker's tag in its parameter panel, in the dialog, and confirm
		final WFE_TWFNode marker = nodes.get(new ArrayList<String>(aTable.keySet()).indexOf("wfconstruct-tokenmarker"));
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				WFE_TAbstractParamPanel panel = handler.getParamPanelFactory().createParamPanel(marker);
				assertNotNull("no parameter panel for the token marker", panel);
				panel.setPrivileges(handler.getPrivileges());
				panel.setWFNode(marker);
				WFE_TParamDialog dialog = new WFE_TParamDialog(frame[0]);
				dialog.setWFNodeParamPanel(panel);
				// The assertions after this run on the same event-thread call, so setVisible is
				// expected to return at once, as it does for a non-modal dialog.
				dialog.setVisible(true);
				assertTrue(panel.isShowing());
				((WFE_TMarkedTokenSelectorParamPanel) panel).getTagCombo().getEditor().setItem("Tag A");
				// ok() is expected to close the dialog with result OK and hand the edited tag to
				// the node, which is checked after the call returns.
				dialog.ok();
				assertEquals(WFE_TParamDialog.OK, dialog.getResult());
				assertFalse(dialog.isVisible());
				dialog.dispose();
			}
		});
		// Read on the test thread once invokeAndWait has returned, after all of the dialog's work
		// is done.
		assertEquals("Tag A", marker.getTag());

		// write, read into a new editor, write again: the same definition
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				xml[0] = handler.getWorkflowDefinition("bswf");
			}
		});
		// A second handler with its own factory over the same table, so the loaded definition
		// recreates each node from its type.
		final WFE_TWorkflowHandler reloaded = newHandler();
		reloaded.setWFNodeFactory(new TableNodeFactory(aTable));
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					// Run cannot throw checked exceptions, so a load failure is wrapped;
					// invokeAndWait then rethrows it and the test fails.
					reloaded.setWorkflowDefinition(xml[0]);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				xml[1] = reloaded.getWorkflowDefinition("bswf");
			}
		});
		assertTrue(xml[0], xml[0].contains("<start-state"));
		assertTrue(xml[0], xml[0].contains("<transition"));
		assertEquals(aTable.size(), reloaded.getWFNodes().size());
		assertEquals(transitions, reloaded.getEdges().size());
		assertEquals("Tag A", reloaded.getWFNode(marker.getID()).getTag());
		assertEquals(marker.getPreferredLocation(), reloaded.getWFNode(marker.getID()).getPreferredLocation());
		// A freshly loaded definition does not count as a change.
		assertFalse(reloaded.isDirty());
		// Writing the reloaded workflow gives exactly the same text, so nothing is lost or
		// reordered on the way.
		assertEquals(xml[0], xml[1]);

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				frame[0].dispose();
			}
		});
	}
}
