/*
 * One test per job, each through Main.main with the real dialog under a display (Xvfb on machines
 * without a screen), then the rules those jobs rest on. System.exit is trapped by a SecurityManager
 * so that an exit path throws ExitTrapped with its status instead of ending the test JVM.
 */
package org.lorlaTo.TU_Eindhoven;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	/**
	 * Extends SecurityException so that checkExit may throw it, and keeps the exit status for the
	 * tests to assert on.
	 */
	static class ExitTrapped extends SecurityException {
		final int status;
		ExitTrapped(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	@TempDir Path dir;
	Path file;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	final PrintStream console = System.out;

	@BeforeAll
	static void trapExit() {
		// Every permission check passes except exit, so only System.exit changes behaviour: it
		// throws ExitTrapped on the thread that called it, which here is the test thread running
		// Main.main.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) { throw new ExitTrapped(status); }
		});
	}

	@AfterAll
	static void releaseExit() {
		System.setSecurityManager(null);
	}

	@BeforeEach
	void capture() {
		file = dir.resolve("out.csv");
		// Autoflush makes each println land in the buffer at once, so the assertions see all text
		// printed before an exit was trapped.
		System.setOut(new PrintStream(printed, true));
	}

	@AfterEach
	void restore() {
		System.setOut(console);
	}

	/** Runs Main.main while a second thread, as the user, fills the dialog's fields in order and presses button. */
	private void runDialog(String button, String... values) throws Exception {
		Thread user = new Thread(() -> {
			try {
				// Polls every 50 ms for up to 400 tries, about 20 seconds, and acts only on the
				// first showing JDialog; if none appears, the thread ends without touching
				// anything.
				for (int tries = 0; tries < 400; tries++) {
					Thread.sleep(50);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							// The fields are set and the button is clicked on the event dispatch
							// thread, and this thread waits for that to finish.
							SwingUtilities.invokeAndWait(() -> {
								List<JTextField> fields = find(w, JTextField.class);
								// Values go to text fields in the depth-first order of find, so
								// argument order must match that order, and more values than
								// fields would throw.
								for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
								for (JButton b : find(w, JButton.class)) if (b.getText().equals(button)) b.doClick();
							});
							return;
						}
					}
				}
			} catch (Exception e) {
				// A wrapped failure ends this thread through the default uncaught handler, which
				// the OK test collects.
				throw new RuntimeException(e);
			}
		});
		user.start();
		// Main.main runs on the test thread, so its exceptions, including ExitTrapped, reach
		// assertThrows.
		Main.main(new String[0]);
	}

	/**
	 * Walks the tree depth first, adding a match before its children; recursion is needed because
	 * a window's direct child is the root pane, not the fields.
	 */
	private static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	@Test
	void okRunsOneSimulationPerCountAndWritesCountMeanLines() throws Exception {
		List<Throwable> uncaught = new ArrayList<Throwable>();
		// Collects exceptions from threads that have no handler of their own, such as the user
		// thread and Main.timer.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			// The list of counts "10, 20" is expected to give one output line per count, in the
			// same order.
			runDialog("OK", "30", "10, 20", "2", "5", "2.5", "2.5", "1", "5", "10", "200", file.toString());
			// The join times out after 5 s rather than hanging; a timer still alive then fails the
			// next assertion.
			Main.timer.join(5000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// The progress thread must end by itself; Thread.stop, refused by later runtimes, shows here as a ThreadDeath.
		assertFalse(Main.timer.isAlive());
		assertEquals(List.of(), uncaught);
		assertTrue(printed.toString().contains("Box size: 30.0nm"), printed::toString);
		assertTrue(printed.toString().contains("Iterations 200"), printed::toString);
		List<String> lines = Files.readAllLines(file);
		assertEquals(2, lines.size(), lines::toString);
		String[] counts = {"10", "20"};
		for (int i = 0; i < 2; i++) {
			String[] cells = lines.get(i).split(",");
			assertEquals(counts[i], cells[0]);
			double mean = Double.parseDouble(cells[1]);
			// Each mean must lie in (0, 1]; zero or anything above one fails.
			assertTrue(mean > 0 && mean <= 1, lines.get(i));
		}
	}

	@Test
	void cancelExitsWithZeroAndWritesNothing() {
		ExitTrapped exit = assertThrows(ExitTrapped.class, () ->
				runDialog("Cancel", "30", "10", "2", "5", "2.5", "2.5", "1", "5", "10", "200", file.toString()));
		assertEquals(0, exit.status);
		assertFalse(Files.exists(file));
	}

	@Test
	void overfullBoxPrintsCannotPlaceAndExitsWithOne() {
		ExitTrapped exit = assertThrows(ExitTrapped.class, () ->
				runDialog("OK", "10", "50", "5", "5", "2.5", "2.5", "1", "5", "10", "200", file.toString()));
		assertEquals(1, exit.status);
		assertTrue(printed.toString().contains("Cannot place all molecules!"), printed::toString);
	}

	@Test
	void emptyFieldStopsOnNumberFormatException() {
		assertThrows(NumberFormatException.class, () ->
				runDialog("OK", "30", "10", "2", "", "2.5", "2.5", "1", "5", "10", "200", file.toString()));
		assertFalse(Files.exists(file));
	}

	@Test
	void distanceWrapsAtTheBoxEdge() {
		// These fields are static, so the value set here carries over to later tests. With a box
		// of 100, the points 5 and 95 are 90 apart directly but 10 apart across the edge; 30 and
		// 40 need no wrap and give 50.
		Main.fieldSize = 100;
		assertEquals(10, Main.distance(5, 95, 0, 0), 1e-9);
		assertEquals(10, Main.distance(0, 0, 95, 5), 1e-9);
		assertEquals(50, Main.distance(0, 30, 0, 40), 1e-9);
	}

	@Test
	void placedParticlesStandAtLeastTwoRmApart() {
		Main.fieldSize = 30;
		Main.Rm = 2;
		Main.particleList.clear();
		// Each new Particle is expected to add itself to Main.particleList, which was cleared
		// first so that only these 30 are counted.
		for (int i = 0; i < 30; i++) new Particle(Particle.particleType.A);
		List<Particle> placed = Main.particleList;
		assertEquals(30, placed.size());
		for (int j = 0; j < placed.size(); j++)
			for (int k = j + 1; k < placed.size(); k++)
				assertTrue(Main.distance(placed.get(j).getX(), placed.get(k).getX(), placed.get(j).getY(), placed.get(k).getY()) >= 4);
	}
}
