/*
 * Drives the whole program end to end. A temporary home gets a folder tree with text files, a
 * hidden file, a PNG and a TIFF, and the main window is built once. The tests, run in name order,
 * act on it through Swing events on the event thread and poll for the outcome on screen, on disk
 * and in the index. Later tests rely on what earlier ones set up or changed, so the order matters.
 * Helpers find components by type or text, wait with a 20-second poll and read the index through
 * DBAssistant.doSearch.
 */
package de.obnoro.virtualhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumingThat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.jtattoo.plaf.hifi.HiFiLookAndFeel;

import de.obnoro.universion.UniVersion;

/** The program's jobs, run on one window as main starts it: config in a temporary home, MariaDB as in .ci/run. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class VirtualHubTest {
	/**
	 * Shared by all tests: the temporary home, the single root folder inside it, and the window
	 * under test.
	 */
	static File home, root;
	static VirtualHub vh;
	
	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("vh").toFile();
		System.setProperty("user.home", home.getPath());
		root = new File(home, "root");
		// del, dup, new and dnd each belong to one test, so their contents are known when that
		// test runs.
		for (String dir : new String[] { "docs/sub/deep", "pics", "del/dd", "dup/folder", "new", "dnd/src/mdir", "dnd/target" })
			new File(root, dir).mkdirs();
		// Each file holds its own relative path, which later tests read back to tell copies from
		// originals; .hidden is indexed but not listed, and one name contains quotes.
		for (String file : new String[] { "docs/b.txt", "docs/a.txt", "docs/.hidden", "docs/sub/deep/c.txt", "del/d1.txt", "del/dd/d2.txt", "dup/f.txt", "dup/folder/g.txt",
				"dnd/src/m0.txt", "dnd/src/m1.txt", "dnd/src/m2.txt", "dnd/src/mdir/m3.txt", "dnd/target/m1.txt", "dnd/target/m2.txt", "\"q\".txt" })
			Files.writeString(new File(root, file).toPath(), file);
		// Sizes that j05 reads back from the info panel.
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pics/img.png"));
		ImageIO.write(new BufferedImage(4, 5, BufferedImage.TYPE_INT_RGB), "tiff", new File(root, "pics/img.tif"));
		
		// the first start asks for the roots
		new Thread(() -> {
			// A separate thread is needed because the settings dialog is modal and blocks its
			// caller until Save disposes it; the clicks themselves run on the event thread.
			Window settings = waitFor(() -> window("Einstellungen"));
			SwingUtilities.invokeLater(() -> {
				find(settings, JTextArea.class).get(0).setText(root.getPath());
				button(settings, "Speichern").doClick();
			});
		}).start();
		vh = new VirtualHub();
	}
	
	@Test
	void j01Start() throws Exception {
		assertEquals("VirtualHub " + UniVersion.prettyVersion(), vh.getTitle());
		assertTrue(UIManager.getLookAndFeel() instanceof HiFiLookAndFeel);
		// The tree root has one child per configured root, named by its path.
		assertEquals(List.of(root.getPath()), children((DefaultMutableTreeNode) vh.tree.getModel().getRoot()));
		// Saving the first-run dialog must have written the root to the config file.
		assertTrue(Files.readString(new File(home, "Kestrel/VirtualHub/config.properties").toPath()).contains("roots=" + root.getPath()));
		Set<String> files;
		try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
			// skip(1) leaves out root itself; every file and folder below it, hidden ones
			// included, must be in the index as "path|name".
			files = walk.skip(1).map(p -> p.toString() + "|" + p.getFileName()).collect(Collectors.toCollection(TreeSet::new));
		}
		waitFor(() -> files.equals(indexed("")));
		assertTrue(new File(home, "Kestrel/VirtualHub/Logs").list().length > 0);
	}
	
	@Test
	void j02Browse() throws Exception {
		DefaultMutableTreeNode docs = node(new File(root, "docs"));
		// Only sub appears as a child because the tree holds folders only.
		onEdt(() -> vh.tree.expandPath(new TreePath(docs.getPath())));
		assertEquals(List.of("sub"), children(docs));
		select(new File(root, "docs"));
		assertEquals(new File(root, "docs").getPath(), vh.pathField.getText());
		// Folders come first and files follow by name; .hidden is left out of the view.
		assertEquals(List.of("sub", "a.txt", "b.txt"), listed());
		waitFor(() -> vh.infoType.getText().contains(">4</span> Elemente") && vh.infoSize.getText().contains(">1</span> Unterordner"));
	}
	
	@Test
	void j03GoToPath() throws Exception {
		select(new File(root, "docs"));
		// Enter in the path field jumps to a typed folder; a path that does not exist brings up an
		// error naming it.
		vh.pathField.setText(new File(root, "pics").getPath());
		key(vh.pathField, KeyEvent.VK_ENTER, 0);
		waitFor(() -> listed().equals(List.of("img.png", "img.tif")));
		
		vh.pathField.setText(new File(root, "missing").getPath());
		key(vh.pathField, KeyEvent.VK_ENTER, 0);
		Window error = waitFor(() -> window("Fehler!"));
		assertTrue(find(error, JOptionPane.class).get(0).getMessage().toString().contains("Die Datei " + new File(root, "missing").getPath() + " wurde nicht gefunden"));
		press(error, 0);
	}
	
	@Test
	void j04Search() throws Exception {
		vh.searchField.setText("txt");
		key(vh.searchField, KeyEvent.VK_ENTER, 0);
		// The view must show as many buttons as there are index rows whose name contains "txt".
		int found = indexed("txt").size();
		waitFor(() -> listed().size() == found && ((FileButton) vh.view.getComponent(0)).searched);
		FileButton c = fileButton(new File(root, "docs/sub/deep/c.txt"));
		onEdt(() -> c.doClick());
		waitFor(() -> vh.infoName.getText().equals(c.file.getPath()));
		
		vh.searchField.setText("nothing like it");
		key(vh.searchField, KeyEvent.VK_ENTER, 0);
		// The view must empty and the loading flag must drop, so that the next test does not start
		// on a busy view.
		waitFor(() -> vh.view.getComponentCount() == 0 && !vh.loading);
	}
	
	@Test
	void j05FileInfo() throws Exception {
		select(new File(root, "pics"));
		FileButton png = fileButton(new File(root, "pics/img.png"));
		onEdt(() -> png.doClick());
		// The date in the form the info panel shows; start wrote the files today.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		waitFor(() -> vh.infoRes.getText().contains("2 x 3 Pixel") && vh.infoDate.getText().contains(today));
		assertEquals("img.png", vh.infoName.getText());
		assertTrue(vh.infoType.getText().contains("Typ: <span style='color:7777ff'>image/png"));
		// The size label uses formatBinarySize with two decimals.
		assertTrue(vh.infoSize.getText().contains("Größe: <span style='color:7777ff'>" + Assistant.formatBinarySize(png.file.length(), 2)));
		FileButton tif = fileButton(new File(root, "pics/img.tif"));
		onEdt(() -> tif.doClick());
		waitFor(() -> vh.infoRes.getText().contains("4 x 5 Pixel"));
	}
	
	@Test
	void j06OpenFolder() throws Exception {
		select(new File(root, "docs"));
		FileButton sub = fileButton(new File(root, "docs/sub"));
		// A MOUSE_CLICKED with a click count of 2 opens the folder in the view and selects it in
		// the tree.
		onEdt(() -> sub.dispatchEvent(new MouseEvent(sub, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		waitFor(() -> listed().equals(List.of("deep")));
		assertEquals(sub.file.getPath(), vh.pathField.getText());
		assertEquals(sub.file.getPath(), Assistant.getNodePath((DefaultMutableTreeNode) vh.tree.getSelectionPath().getLastPathComponent()));
	}
	
	@Test
	void j07Rename() throws Exception {
		select(new File(root, "docs"));
		rename(new File(root, "docs/a.txt"), "a2.txt");
		File renamed = new File(root, "docs/a2.txt");
		waitFor(() -> renamed.exists() && listed().contains("a2.txt"));
		// The index must hold the new row and no longer hold the old one.
		waitFor(() -> indexed("a").contains(renamed.getPath() + "|a2.txt") && !indexed("a").contains(new File(root, "docs/a.txt").getPath() + "|a.txt"));
		
		rename(renamed, "b.txt");
		// Renaming onto an existing name brings up a warning.
		press(waitFor(() -> window("Datei bereits vorhanden!")), 0);
		
		rename(renamed, "a2.md");
		// Changing the extension asks for confirmation; the second button declines, so the file
		// keeps its .txt name.
		press(waitFor(() -> window("Umbenennen")), 1);
		waitFor(() -> vh.infoName.getText().equals("a2.txt") && !vh.loading);
		assertTrue(renamed.exists());
		assertFalse(new File(root, "docs/a2.md").exists());
		
		// a folder whose files can't be renamed: the name and the index stay
		File b = new File(root, "docs/b.txt");
		// assumingThat runs the block only where lock succeeds; elsewhere it is skipped rather
		// than failed.
		assumingThat(lock(b.getParentFile(), true), () -> {
			try {
				rename(b, "b3.txt");
				// The failed rename clears the info panel and leaves the file and its row as they
				// were.
				waitFor(() -> vh.infoName.getText().isEmpty() && !vh.loading);
				assertTrue(b.isFile() && indexed("b").contains(b.getPath() + "|b.txt"));
			} finally {
				// Unlocking in finally keeps the folder changeable for later tests even when an
				// assertion fails.
				lock(b.getParentFile(), false);
			}
		});
	}
	
	@Test
	void j08Delete() throws Exception {
		File del = new File(root, "del");
		select(del);
		// a file that can't be deleted: the program goes on, the index keeps it
		File d1 = new File(del, "d1.txt");
		assumingThat(lock(del, true), () -> {
			try {
				FileButton b = fileButton(d1);
				onEdt(() -> b.doClick());
				waitFor(() -> vh.infoName.getText().equals("d1.txt"));
				// The Delete key on the view asks for confirmation, and button 0 confirms.
				key(vh.view, KeyEvent.VK_DELETE, 0);
				press(waitFor(() -> window("Datei löschen")), 0);
				waitFor(() -> vh.infoName.getText().isEmpty() && !vh.loading);
				// The file survives, and so does its index row.
				assertTrue(d1.isFile() && indexed("d1").contains(d1.getPath() + "|d1.txt"));
			} finally {
				lock(del, false);
			}
		});
		FileButton any = fileButton(d1);
		onEdt(() -> any.doClick());
		// Ctrl+A selects every button, and one confirmation then deletes all of them, leaving del
		// empty on disk and in the index.
		key(vh.view, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		waitFor(() -> buttons().stream().allMatch(b -> b.select.isSelected()));
		key(vh.view, KeyEvent.VK_DELETE, 0);
		press(waitFor(() -> window("Datei löschen")), 0);
		waitFor(() -> del.list().length == 0 && indexed("d").stream().noneMatch(r -> r.startsWith(del.getPath() + "/")));
	}
	
	@Test
	void j09Duplicate() throws Exception {
		select(new File(root, "dup"));
		for (String[] copy : new String[][] { { "f.txt", "f - Kopie.txt" }, { "folder", "folder - Kopie" } }) {
			FileButton b = fileButton(new File(root, "dup/" + copy[0]));
			onEdt(() -> {
				// The press carries the popup-trigger flag with the right button, which opens the
				// button's context menu.
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			});
			assertTrue(b.jpm.isVisible());
			onEdt(() -> button(b.jpm, "Duplizieren").doClick());
			// Duplicates get " - Kopie" added before the extension, for files and folders alike.
			waitFor(() -> listed().contains(copy[1]) && !vh.loading);
		}
		// The contents show that the copies come from the originals, the folder's contents
		// included.
		assertEquals("dup/f.txt", Files.readString(new File(root, "dup/f - Kopie.txt").toPath()));
		assertEquals("dup/folder/g.txt", Files.readString(new File(root, "dup/folder - Kopie/g.txt").toPath()));
	}
	
	@Test
	void j10NewFolder() throws Exception {
		File dir = new File(root, "new");
		select(dir);
		key(vh.view, KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK);
		key(vh.view, KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK);
		// Two Ctrl+N presses make two folders; the second gets " (2)" because the plain name is
		// taken.
		waitFor(() -> listed().equals(List.of("Neuer Ordner", "Neuer Ordner (2)")));
		DefaultMutableTreeNode node = node(dir);
		onEdt(() -> vh.tree.expandPath(new TreePath(node.getPath())));
		// For the tree only the set of children is checked, not their order.
		waitFor(() -> Set.copyOf(children(node)).equals(Set.of("Neuer Ordner", "Neuer Ordner (2)")));
	}
	
	@Test
	void j11DragAndDrop() throws Exception {
		File src = new File(root, "dnd/src"), target = new File(root, "dnd/target");
		onEdt(() -> vh.tree.expandPath(new TreePath(node(new File(root, "dnd")).getPath())));
		select(src);
		// Dropping a folder on a tree node moves it: it is gone from the source, present with its
		// contents at the target, and indexed there.
		drop(fileButton(new File(src, "mdir")), target);
		waitFor(() -> new File(target, "mdir/m3.txt").isFile() && !new File(src, "mdir").exists() && listed().equals(List.of("m0.txt", "m1.txt", "m2.txt")));
		waitFor(() -> indexed("m3").contains(new File(target, "mdir/m3.txt").getPath() + "|m3.txt"));
		
		// a source that can't be deleted: the move stops with a message, the index keeps the source
		File m0 = new File(src, "m0.txt");
		assumingThat(lock(src, true), () -> {
			try {
				// With src locked the move can't remove m0, so an error shows and the drag target
				// is cleared.
				drop(fileButton(m0), target);
				press(waitFor(() -> window("Fehler!")), 0);
				waitFor(() -> !vh.loading && vh.FileDragTarget == null);
				assertTrue(m0.isFile() && indexed("m0").contains(m0.getPath() + "|m0.txt"));
			} finally {
				lock(src, false);
			}
		});
		
		// a copy of two files that both exist there: "Nicht kopieren" cancels it all, then "keep both", chosen for all further files
		for (String choice : new String[] { "Nicht kopieren", "beide Dateien behalten" }) {
			// m1 and m2 are selected together, and Shift held during the drop makes it a copy;
			// both names already exist in target.
			fileButton(new File(src, "m1.txt")).select.setSelected(true);
			FileButton m2 = fileButton(new File(src, "m2.txt"));
			key(m2, KeyEvent.VK_SHIFT, 0);
			drop(m2, target);
			Window conflict = waitFor(() -> window("Datei kopieren"));
			onEdt(() -> {
				// The only plain JToggleButton, subclasses skipped, is the choice for all further
				// files, ticked only in the keep-both round; the answer is picked by its label.
				find(conflict, JToggleButton.class).stream().filter(b -> b.getClass() == JToggleButton.class).findFirst().get().setSelected(choice.startsWith("beide"));
				((JButton) find(conflict, JLabel.class).stream().filter(l -> String.valueOf(l.getText()).contains(choice)).findFirst().get().getParent()).doClick();
			});
			waitFor(() -> !vh.loading && window("Datei kopieren") == null);
			// Shift is released so that later events don't see it held.
			key(m2, KeyEvent.VK_SHIFT, 0, KeyEvent.KEY_RELEASED);
			boolean both = choice.startsWith("beide");
			// Keep-both makes " (2)" copies of both files and Nicht kopieren makes none, so one
			// answer covered both files.
			assertEquals(List.of(both, both), List.of(new File(target, "m1 (2).txt").isFile(), new File(target, "m2 (2).txt").isFile()));
		}
		assertEquals("dnd/src/m1.txt", Files.readString(new File(target, "m1 (2).txt").toPath()));
		// The copy carries the source's text, and the file already in target is untouched.
		assertEquals("dnd/target/m1.txt", Files.readString(new File(target, "m1.txt").toPath()));
		assertTrue(new File(src, "m1.txt").isFile() && new File(src, "m2.txt").isFile());
		assertTrue(indexed("(2)").contains(new File(target, "m1 (2).txt").getPath() + "|m1 (2).txt"));
	}
	
	@Test
	void j12FollowDisk() throws Exception {
		// With root listed and expanded, items made outside the program must show in the view, in
		// the tree and in the index.
		select(root);
		onEdt(() -> vh.tree.expandPath(vh.tree.getSelectionPath()));
		File made = new File(root, "made");
		made.mkdir();
		Files.writeString(new File(root, "made.txt").toPath(), "x");
		waitFor(() -> listed().contains("made") && listed().contains("made.txt"));
		waitFor(() -> children(node(root)).contains("made"));
		waitFor(() -> indexed("made").contains(made.getPath() + "|made"));
	}
	
	@Test
	void j13Settings() throws Exception {
		// One root that does not exist and one real root with a file and a folder.
		File other = Files.createTempDirectory("other").toFile(), missing = new File(home, "missing");
		Files.writeString(new File(other, "s.txt").toPath(), "s");
		new File(other, "sub").mkdir();
		// invokeLater rather than invokeAndWait, because the modal dialog blocks the event code
		// that opens it until it is closed.
		SwingUtilities.invokeLater(() -> vh.configMenu.doClick());
		Window settings = waitFor(() -> window("Einstellungen"));
		onEdt(() -> {
			find(settings, JTextArea.class).get(0).setText(missing.getPath() + "\n" + other.getPath());
			button(settings, "Speichern").doClick();
		});
		assertEquals(List.of(missing.getPath(), other.getPath()), children((DefaultMutableTreeNode) vh.tree.getModel().getRoot()));
		assertTrue(Files.readString(new File(home, "Kestrel/VirtualHub/config.properties").toPath()).contains("roots=" + missing.getPath()));
		// a root that is missing holds up neither the index of the others nor the sync bar
		waitFor(() -> indexed("").equals(Set.of(other.getPath() + "/s.txt|s.txt", other.getPath() + "/sub|sub")) && !vh.syncBar.isVisible());
		
		// selecting it lists nothing, and no listing starts again and again
		onEdt(() -> vh.tree.setSelectionRow(0));
		waitFor(() -> vh.pathField.getText().equals(missing.getPath()) && settled() != null && listed().isEmpty());
		// Counts the threads started in half a second; a listing restarted in a loop would start
		// far more than ten.
		long started = ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
		Thread.sleep(500);
		assertTrue(ManagementFactory.getThreadMXBean().getTotalStartedThreadCount() - started < 10);
		
		// the rebuilt tree follows the disk too
		onEdt(() -> vh.tree.expandRow(1));
		// A folder made after the expansion must add a row to the tree.
		new File(other, "later").mkdir();
		waitFor(() -> vh.tree.getRowCount() == 4);
	}
	
	@Test
	void j15About() throws Exception {
		SwingUtilities.invokeLater(() -> vh.aboutMenu.doClick());
		Window about = waitFor(() -> window("Über VirtualHub"));
		JEditorPane text = waitFor(() -> find(about, JEditorPane.class).get(0));
		// The about text must contain the version string.
		assertTrue(text.getDocument().getText(0, text.getDocument().getLength()).contains(UniVersion.prettyVersion()));
		assertTrue(text.getText().contains("http://kestrel.example"));
		assertTrue(find(about, JLabel.class).get(0).getIcon() != null);
		// Disposed so that the dialog does not stay open.
		onEdt(() -> about.dispose());
	}
	
	static void rename(File file, String name) throws Exception {
		// Selects the file, clicks the name label to edit it, puts in the new name and presses
		// Enter.
		FileButton b = fileButton(file);
		onEdt(() -> b.doClick());
		waitFor(() -> vh.infoName.getText().equals(file.getName()));
		onEdt(() -> {
			vh.infoName.dispatchEvent(new MouseEvent(vh.infoName, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			vh.infoName.setText(name);
		});
		key(vh.infoName, KeyEvent.VK_ENTER, 0);
	}
	
	/** Makes the folder immutable (chattr), so that its entries can be neither renamed nor deleted, or mutable again; false where chattr can't. */
	static boolean lock(File dir, boolean on) throws Exception {
		// True only when chattr ran and exited with 0; if chattr can't be started at all, start
		// throws instead.
		return new ProcessBuilder("chattr", on ? "+i" : "-i", dir.getPath()).start().waitFor() == 0;
	}
	
	/** Drags the button onto the folder's node in the tree and releases it there. */
	static void drop(FileButton b, File folder) throws Exception {
		DefaultMutableTreeNode node = node(folder);
		// A one-element array lets the lambda on the event thread hand the point back.
		Point[] at = new Point[1];
		onEdt(() -> {
			Rectangle r = vh.tree.getPathBounds(new TreePath(node.getPath()));
			// A point 5 pixels into the node's row at half its height, converted into the button's
			// coordinates because the events go to the button.
			at[0] = SwingUtilities.convertPoint(vh.tree, r.x + 5, r.y + r.height / 2, b);
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, at[0].x, at[0].y, 0, false, MouseEvent.BUTTON1));
		});
		// The drag must have registered the node as the drop target before the release is sent.
		waitFor(() -> vh.FileDragTarget == node);
		onEdt(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, at[0].x, at[0].y, 1, false, MouseEvent.BUTTON1)));
	}
	
	/** Selects the folder's node in the tree and waits until the view lists it. */
	static void select(File dir) throws Exception {
		DefaultMutableTreeNode node = node(dir);
		onEdt(() -> vh.tree.setSelectionPath(new TreePath(node.getPath())));
		// Waits until the view has settled and shows exactly the names that getVisibleFiles gives
		// for dir, in that order.
		waitFor(() -> settled() != null && listed().equals(Stream.of(vh.getVisibleFiles(dir)).map(File::getName).collect(Collectors.toList())));
	}
	
	static DefaultMutableTreeNode node(File dir) {
		// waitFor retries until getNodeByPath finds the node for the slash-form path.
		return waitFor(() -> Assistant.getNodeByPath(vh.tree, DBAssistant.encodeFilePath(dir)));
	}
	
	static List<String> children(DefaultMutableTreeNode node) {
		return List.of(Assistant.getNodeChildren(node));
	}
	
	static List<FileButton> buttons() {
		return find(vh.view, FileButton.class);
	}
	
	static List<String> listed() {
		return buttons().stream().map(b -> b.file.getName()).collect(Collectors.toList());
	}
	
	static FileButton fileButton(File f) {
		return waitFor(() -> {
			List<FileButton> settled = settled();
			// Only buttons that are showing are returned, and only once the view has settled.
			return settled == null ? null : settled.stream().filter(b -> b.file.equals(f) && b.isShowing()).findFirst().orElse(null);
		});
	}
	
	/** The view's buttons, once the view has settled (a listing may start again while another ends), else null. */
	static List<FileButton> settled() throws Exception {
		List<FileButton> before = buttons();
		// Two looks 200 ms apart must match and directoryload must be off; otherwise null is
		// returned, which makes waitFor try again.
		Thread.sleep(200);
		return before.equals(buttons()) && !vh.directoryload ? before : null;
	}
	
	/** The index rows ("PATH|NAME") whose name contains the text, read through the search. */
	static Set<String> indexed(String text) throws Exception {
		ResultSet rs = DBAssistant.doSearch(text);
		Set<String> rows = new TreeSet<String>();
		while (rs.next())
			rows.add(rs.getString("PATH") + "|" + rs.getString("NAME"));
		return rows;
	}
	
	static void key(JComponent c, int code, int modifiers) throws Exception {
		key(c, code, modifiers, KeyEvent.KEY_PRESSED);
	}
	
	static void key(JComponent c, int code, int modifiers, int id) throws Exception {
		// The event is sent on the event thread; the empty onEdt after it waits until that task
		// and everything queued before it have run.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
		onEdt(() -> {});
	}
	
	/** Presses the option pane's button with the given index, once the dialog is shown and has the focus (the pane takes no answer before). */
	static void press(Window dialog, int index) throws Exception {
		waitFor(dialog::isFocused);
		// Looks for buttons only inside the JOptionPane, so the index counts its option buttons.
		onEdt(() -> find(find(dialog, JOptionPane.class).get(0), JButton.class).get(index).doClick());
	}
	
	static Window window(String title) {
		for (Window w : Window.getWindows()) {
			// Only Dialogs and Frames have titles, so other windows never match.
			String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
			if (w.isShowing() && title.equals(t)) return w;
		}
		return null;
	}
	
	static AbstractButton button(Container c, String text) {
		// get() throws when no button has that text, which fails the test.
		return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}
	
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// Recurses into every container in depth-first order, so nested components are found,
			// and a matching container is searched as well.
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}
	
	static void onEdt(Runnable r) throws Exception {
		// Runs r on the event thread and waits, so the caller sees its effects; an exception in r
		// comes back wrapped.
		SwingUtilities.invokeAndWait(r);
	}
	
	/** Polls until the value is there (not null, not false), for at most 20 seconds. */
	static <T> T waitFor(Callable<T> value) {
		long end = System.currentTimeMillis() + 20000;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				T v = value.call();
				// Boolean.FALSE counts as absent, so a condition can be waited on like a value;
				// exceptions only mean try again, and the last one becomes the cause of the
				// timeout.
				if (v != null && !Boolean.FALSE.equals(v)) return v;
			} catch (Throwable e) {
				last = e;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
		throw new AssertionError("timed out", last);
	}
}
