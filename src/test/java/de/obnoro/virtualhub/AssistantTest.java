package de.obnoro.virtualhub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class AssistantTest {
	@Test
	void shortenFileNameBreaksAndCutsTheName() {
		assertEquals("a.txt", Assistant.shortenFileName(new File("a.txt"), 15, 2));
		assertEquals("abcdefghijklmno<br>pq.txt", Assistant.shortenFileName(new File("abcdefghijklmnopq.txt"), 15, 2));
		assertEquals("abcdefghijklmno<br>pqrstuvwxyz0...", Assistant.shortenFileName(new File("abcdefghijklmnopqrstuvwxyz0123456789.txt"), 15, 2));
	}
	
	@Test
	void formatBinarySizeUsesBinaryUnits() {
		assertEquals("512 B", Assistant.formatBinarySize(512, 2));
		assertEquals("1,50 KiB", Assistant.formatBinarySize(1536, 2));
		assertEquals("3,0 GiB", Assistant.formatBinarySize(3L << 30, 1));
	}
	
	@Test
	void fileExtensionIsAfterTheLastDot() {
		assertEquals("gz", Assistant.getFileExtension(new File("a.tar.gz")));
		assertEquals("", Assistant.getFileExtension(new File("docs")));
	}
	
	@Test
	void nodePathJoinsTheNamesBelowTheRoot() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(), top = new DefaultMutableTreeNode("/home/x"), sub = new DefaultMutableTreeNode("sub");
		root.add(top);
		top.add(sub);
		assertEquals("/home/x/sub", Assistant.getNodePath(sub));
		assertEquals("/home/x", Assistant.getNodePath(top));
	}
	
	@Test
	void directoriesAreCopiedMovedAndDeletedWhole() throws Exception {
		File tmp = Files.createTempDirectory("dirs").toFile(), src = new File(tmp, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "sub/f.txt").toPath(), "f");
		Assistant.copyDirectory(src, new File(tmp, "copy"));
		assertEquals("f", Files.readString(new File(tmp, "copy/sub/f.txt").toPath()));
		Assistant.moveDirectory(new File(tmp, "copy"), new File(tmp, "moved"));
		assertEquals("f", Files.readString(new File(tmp, "moved/sub/f.txt").toPath()));
		assertFalse(new File(tmp, "copy").exists());
		Assistant.deleteDirectory(src);
		assertFalse(src.exists());
		assertTrue(new File(tmp, "moved").exists());
	}
	
	@Test
	void wrapLayoutWrapsRowsToTheParentsWidth() {
		JPanel parent = new JPanel(null), view = new JPanel(new WrapLayout(FlowLayout.LEFT));
		parent.add(view);
		parent.setSize(100, 100);
		for (int i = 0; i < 3; i++) {
			JPanel button = new JPanel();
			button.setPreferredSize(new Dimension(40, 30));
			view.add(button);
		}
		assertEquals(2 * 30 + 5 + 2 * 5, view.getPreferredSize().height);
	}
}
