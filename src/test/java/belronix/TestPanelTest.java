package belronix;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The launch API test window (C15) opened as its main opens it, under an X display: the server
 * box and the tabs of the launch API calls.
 */
public class TestPanelTest
{
	@Test
	public void opensWithItsTabs() throws Exception
	{
		File log = Files.createTempFile("TestPanel", ".log").toFile();
		try (GuiProcess gui = new GuiProcess())
		{
			String out = gui.Run(log, Collections.<String>emptyList(), "TestPanel LaunchAPI", "belronix.TestPanel");
			assertTrue(out, out.contains("PROBE WINDOW TestPanel LaunchAPI"));
			assertTrue(out, out.contains("PROBE TEXT Not connected"));
			assertTrue(out, out.contains("PROBE TEXT TaskStatus"));
			assertTrue(out, out.contains("PROBE TEXT FileTransfer"));
		}
		finally
		{
			log.delete();
		}
	}
}
