/*
 * Drives the client's window through the static MainWindow fields: the tab layout and sample runs
 * of a fresh Project, loading the server list from a file or an HTTP URL while refusing a binary
 * one, and loading Gen from a single file or a directory listing.
 */
package utep.plmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utep.plmr.ClientFixture.*;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The window, the Servers tab and the Gen/Agg/Eval tabs. */
public class ClientTest {
	@BeforeClass
	public static void client() throws Exception {
		start();
	}

	@Test
	public void windowOpensWithFiveTabsAndTheSampleRuns() throws Exception {
		// A new Project followed by updateWndFields puts the window back to its defaults, since
		// every test class shares the one client.
		edt(new Runnable() {
			public void run() {
				pwhn.cP = new Project();
				MainWindow.updateWndFields();
			}
		});
		JTabbedPane tabs = (JTabbedPane) find(MainWindow.myFrame.getContentPane(), JTabbedPane.class, null);
		String[] titles = { "Servers", "Gen", "Agg", "Eval", "Result" };
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], tabs.getTitleAt(i));
		// A fresh Project holds two sample runs; column 2 holds a run's name, and the cell in
		// column 1 renders with the run's colour as its background.
		assertEquals(2, MainWindow.Res_RunTable.getRowCount());
		assertEquals("run1", MainWindow.Res_RunTable.getValueAt(1, 2));
		Component c = MainWindow.Res_RunTable.prepareRenderer(
				MainWindow.Res_RunTable.getCellRenderer(0, 1), 0, 1);
		assertEquals(pwhn.cP.Res_Content.getRun(0).runColor, c.getBackground());
	}

	@Test
	public void ipListFromAFileOrAnUrlAndBinaryRefused() throws Exception {
		final File ips = script(new File(ROOT, "target/servers"), "ips", "127.0.0.1\n127.0.0.2\n");
		loadIPs(ips.getPath());
		assertEquals("127.0.0.1\n127.0.0.2\n", MainWindow.jta1.getText());
		// Loading from a file also stores that file's path in the project.
		assertEquals(ips.getPath(), pwhn.cP.IP_File);

		HttpServer http = serve("127.0.0.3\n");
		try {
			// The server is stopped in finally so that a failed load does not leave the port open.
			loadIPs(url(http));
		} finally {
			http.stop(0);
		}
		assertEquals("127.0.0.3\n", MainWindow.jta1.getText());

		File bin = new File(ROOT, "target/servers/bin");
		FileOutputStream out = new FileOutputStream(bin);
		// A file with control bytes must be refused: a Message dialog appears and the path field
		// is cleared.
		out.write(new byte[] { 1, 2, 0, 7, '\n' });
		out.close();
		MainWindow.jt1.setText(bin.getPath());
		click(MainWindow.jp1, "Browse/Go");
		Dialog d = dialog("Message", 5000);
		assertTrue(d != null);
		close(d, "OK");
		assertEquals("", MainWindow.jt1.getText());
	}

	/**
	 * doClick fires the listeners before it returns and invokeAndWait waits for it, so the text
	 * area can be checked right after.
	 */
	static void loadIPs(final String where) throws Exception {
		edt(new Runnable() {
			public void run() {
				MainWindow.jt1.setText(where);
				MainWindow.jb1.doClick();
			}
		});
	}

	@Test
	public void genFromAFileADirectoryOrABinaryFile() throws Exception {
		final File dir = new File(ROOT, "target/gen-tab");
		script(dir, "gen", GEN);
		FileOutputStream out = new FileOutputStream(new File(dir, "bin"));
		out.write(new byte[] { 1, 2, 0, 7 });
		out.close();
		final File gone = script(dir, "gone", GEN);
		edt(new Runnable() {
			public void run() {
				MainWindow.jt2.setText(new File(dir, "gen").getPath());
				MainWindow.jb2.doClick();
			}
		});
		assertEquals(GEN, MainWindow.jta2.getText());
		// A single file leaves Init_FileIsDir false; a directory sets it and lists its three
		// files.
		assertTrue(!pwhn.cP.Init_FileIsDir);
		edt(new Runnable() {
			public void run() {
				MainWindow.jt2.setText(dir.getPath());
				MainWindow.jb2.doClick();
			}
		});
		assertTrue(pwhn.cP.Init_FileIsDir);
		assertEquals(3, MainWindow.listmodel2.size());
		assertEquals(dir.getPath(), pwhn.cP.Upd_File);
		edt(new Runnable() {
			public void run() {
				MainWindow.jlist2.setSelectedValue("bin", true);
			}
		});
		// A binary file shows as a placeholder text, while its raw four bytes are still kept as
		// the script content.
		assertEquals("<binary File>", MainWindow.jta2.getText());
		assertEquals(4, pwhn.cP.Init_ScriptContent.length);
		edt(new Runnable() {
			public void run() {
				MainWindow.jlist2.setSelectedValue("gen", true);
			}
		});
		assertEquals("gen", pwhn.cP.Init_FileInDir);
		assertEquals(GEN, new String(pwhn.cP.Init_ScriptContent));
		// a listed file that is gone by the time it is picked shows as empty
		gone.delete();
		edt(new Runnable() {
			public void run() {
				MainWindow.jlist2.setSelectedValue("gone", true);
				MainWindow.jlist3.setSelectedValue("gone", true);
				MainWindow.jlist4.setSelectedValue("gone", true);
			}
		});
		// After selecting the deleted file in all three lists, both the Gen text area and
		// Upd_ScriptContent come out empty.
		assertEquals("", MainWindow.jta2.getText());
		assertEquals(0, pwhn.cP.Upd_ScriptContent.length);
	}
}
