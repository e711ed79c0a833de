/*
 * Drives SearchDomainPanel with real mediators over a temporary corpus, reading labels, buttons
 * and check boxes by walking the Swing component tree. Background scans are awaited by polling.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchDomainPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives three EAF files, counting the one in sub, one each of CHAT, Shoebox and plain text,
	 * and a wav that counts as UNKNOWN.
	 */
	private File corpus() throws Exception {
		File dir = tmp.newFolder("corpus");
		for (String name : new String[] {"a.eaf", "b.eaf", "c.cha", "d.sbx", "e.txt", "f.wav"}) {
			new File(dir, name).createNewFile();
		}
		new File(dir, "sub").mkdir();
		new File(dir, "sub/g.eaf").createNewFile();
		return dir;
	}

	/**
	 * Recursive, so components nested in sub-containers are found too, in depth-first order.
	 */
	private static ArrayList find(Container c, Class type, ArrayList found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	private static String labels(Container c) {
		String s = "";
		for (Object l : find(c, JLabel.class, new ArrayList())) {
			s += ((JLabel) l).getText() + "|";
		}
		return s;
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
	 * fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static JButton waitForButton(SearchDomainPanel p) throws Exception {
		JButton b = (JButton) find(p, JButton.class, new ArrayList()).get(0);
		waitFor(b::isEnabled);
		return b;
	}

	@Test
	public void applicationModeScansAndFollowsANewDomain() throws Exception {
		File dir = corpus();
		AtomicInteger told = new AtomicInteger();
		SearchMediator m = new SearchMediator(dir);
		SearchDomainPanel p1 = new SearchDomainPanel(m, "q1", () -> told.incrementAndGet());
		SearchDomainPanel p2 = new SearchDomainPanel(m, "q2", () -> told.incrementAndGet());
		// Waits for two listener calls before reading the labels.
		waitFor(() -> told.get() == 2);
		assertTrue(labels(p1), labels(p1).contains("|3 eaf files|"));
		assertEquals(3, m.getDomainSize("q2"));
		new File(dir, "h.eaf").createNewFile();
		told.set(0);
		// After h.eaf is added, a click on p1's enabled button must bring both panels to 4 EAF
		// files, and p2's button must be enabled again.
		waitForButton(p1).doClick();
		waitFor(() -> told.get() == 2);
		assertTrue(labels(p1), labels(p1).contains("|4 eaf files|"));
		assertTrue(labels(p2), labels(p2).contains("|4 eaf files|"));
		waitForButton(p2);
	}

	@Test
	public void appletModeShowsTypesAndTheirChoice() throws Exception {
		AtomicInteger told = new AtomicInteger();
		SearchAppletMediator m = new SearchAppletMediator(corpus());
		SearchDomainPanel p = new SearchDomainPanel(m, "q", () -> told.incrementAndGet());
		// The labels give the folder name and the counts 3, 1, 1, 1.
		assertTrue(labels(p), labels(p).startsWith("Domain: |corpus|3  |1  |1  |1  |"));
		ArrayList boxes = find(p, JCheckBox.class, new ArrayList());
		assertEquals(4, boxes.size());
		// 6 is the three EAF files plus one each of CHAT, Shoebox and plain text; unchecking Chat
		// leaves 5.
		assertEquals(6, m.getDomainSize("q"));
		AbstractButton chat = (AbstractButton) boxes.get(1);
		assertEquals("Chat", chat.getText());
		chat.setSelected(false);
		assertEquals(5, m.getDomainSize("q"));
		assertEquals(1, told.get());

		// A missing folder leaves the counts null and an empty folder gives all zeros, and each
		// shows its own message.
		p = new SearchDomainPanel(new SearchAppletMediator(new File(tmp.getRoot(), "none")), "q", null);
		assertTrue(labels(p), labels(p).contains("Initialisation error, no search possible"));
		p = new SearchDomainPanel(new SearchAppletMediator(tmp.newFolder("empty")), "q", null);
		assertTrue(labels(p), labels(p).contains("No data accessable for the current user"));
	}
}
