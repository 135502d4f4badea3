/*
 * Static helpers shared by the rest of the program: loading images and scaling them into
 * icon-sized previews, with the system icon as the fallback for other files, formatting file names
 * and byte counts for display, finding DefaultMutableTreeNodes by a slash-joined path, and
 * listing, comparing, copying, moving and deleting folders on disk. The helpers keep no state of
 * their own. getIconPreview chains getMIMEType, loadImage and scaleImage, and getNodeByPath rests
 * on getNodePath. moveDirectory falls back from a rename to copyDirectory and then
 * deleteDirectory, and the copy goes through copyInputStream.
 */
package de.obnoro.virtualhub;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;

public class Assistant {
	public static Image loadImage(InputStream in) throws IOException {
		return ImageIO.read(in);
	}
	
	public static Image loadImage(File f) throws IOException {
		return ImageIO.read(f);
	}
	
	public static Image readTIF(File f) throws IOException {
		// ImageIO reads TIFF since Java 9
		return loadImage(f);
	}
	
	/**
	 * Stretches the image to the configured icon box without keeping its aspect ratio;
	 * getIconPreview uses this form only for system icons.
	 */
	public static Image scaleImage(Image image) {
		return scaleImage(image, CFG.ICONSIZE.width, CFG.ICONSIZE.height);
	}
	
	public static Image scaleImage(Image image, int width, int height) {
		// getScaledInstance returns an image that is scaled when drawn; SCALE_SMOOTH favours
		// quality over speed.
		return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
	}
	
	public static ImageIcon getFileSystemIcon(File f) {
		// System icons are not always ImageIcons, so any other kind is painted into an ARGB image
		// of its own size; the JLabel only serves as the component that paintIcon requires.
		Icon icon = FileSystemView.getFileSystemView().getSystemIcon(f);
		if (icon instanceof ImageIcon) return (ImageIcon) icon;
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		icon.paintIcon(new JLabel(), g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}
	
	public static ImageIcon getIconPreview(File f) throws IOException {
		// Files whose type is not image/..., including unknown types where getMIMEType gives "",
		// get their system icon stretched to the icon box.
		if (!getMIMEType(f).startsWith("image/")) return new ImageIcon(scaleImage(getFileSystemIcon(f).getImage()));
		Image image = loadImage(f);
		// Fits the image inside the icon box and keeps its aspect ratio: for a 200x100 image in
		// the 64x64 box, scale = min(0.32, 0.64) = 0.32, which gives 64x32.
		double scale = Math.min((double) CFG.ICONSIZE.width / image.getWidth(null), (double) CFG.ICONSIZE.height / image.getHeight(null));
		// Math.max keeps each side at least 1 pixel: a 1000x2 image scales to 64 x 0.128, which
		// would otherwise truncate to 0.
		return new ImageIcon(scaleImage(image, Math.max(1, (int) (image.getWidth(null) * scale)), Math.max(1, (int) (image.getHeight(null) * scale))));
	}
	
	public static String shortenFileName(File f, int chars, int lines) {
		String name = f.getName();
		// Names longer than chars*lines are cut so that, with "..." added, they fill exactly
		// chars*lines characters; with 15 and 2, a 40-character name keeps its first 27
		// characters.
		if (name.length() > chars * lines) name = name.substring(0, chars * lines - 3) + "...";
		String html = "";
		// Breaks the name into pieces chars wide, joined by <br> for an HTML label, so a
		// 30-character name with chars 15 gives two lines of 15.
		for (int i = 0; i < name.length(); i += chars)
			html += (i > 0 ? "<br>" : "") + name.substring(i, Math.min(name.length(), i + chars));
		return html;
	}
	
	public static String getFileExtension(File f) {
		// lastIndexOf takes the final dot, so "a.tar.gz" gives "gz" and ".hidden" gives "hidden";
		// a name without a dot gives "".
		int dot = f.getName().lastIndexOf(".");
		return dot > -1 ? f.getName().substring(dot + 1) : "";
	}
	
	public static String formatBinarySize(long bytes, int decimals) {
		String[] units = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };
		int unit = 0;
		double size = bytes;
		// Divides by 1024 until the value is below 1024 or the unit is EiB, the largest unit a
		// long can reach.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Plain bytes get no decimals; Locale.GERMAN makes the decimal separator a comma, so 1536
		// bytes with 2 decimals gives "1,50 KiB".
		return String.format(Locale.GERMAN, "%." + (unit == 0 ? 0 : decimals) + "f %s", size, units[unit]);
	}
	
	public static String getMIMEType(File f) {
		String type = null;
		try {
			// probeContentType may return null or throw, so the guess from the file name is the
			// fallback, and "" replaces null so that callers can call startsWith without a null
			// check.
			type = Files.probeContentType(f.toPath());
		} catch (IOException e) {}
		if (type == null) type = URLConnection.guessContentTypeFromName(f.getName());
		return type == null ? "" : type;
	}
	
	public static String getNodePath(DefaultMutableTreeNode node) {
		// The tree root's own user object is skipped and the rest are joined with "/", so a path
		// of root, "/r", "docs" gives "/r/docs".
		Object[] path = node.getUserObjectPath();
		String ret = "";
		for (int i = 1; i < path.length; i++)
			ret += (i > 1 ? "/" : "") + path[i];
		return ret;
	}
	
	public static DefaultMutableTreeNode getNodeByPath(JTree tree, String path) {
		// Compares the full path of every node in preorder, so the cost grows with the size of the
		// loaded tree; returns null when no node matches.
		for (Object o : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration()))
			if (getNodePath((DefaultMutableTreeNode) o).equals(path)) return (DefaultMutableTreeNode) o;
		return null;
	}
	
	public static String[] getNodeChildren(DefaultMutableTreeNode node) {
		String[] names = new String[node.getChildCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = node.getChildAt(i).toString();
		return names;
	}
	
	public static File[] getSubDirs(File dir) {
		ArrayList<File> dirs = new ArrayList<File>();
		// listFiles gives null when dir is not a directory or can't be listed; an empty array is
		// returned then. Hidden folders are left out.
		if (dir.listFiles() == null) return new File[0];
		for (File f : dir.listFiles())
			if (f.isDirectory() && !f.isHidden()) dirs.add(f);
		return dirs.toArray(new File[0]);
	}
	
	/** Tells whether the names of a node's children are those of the folders. */
	public static boolean equals(JTree tree, String[] children, File[] dirs) {
		// Both name arrays are sorted so that order does not matter; children is cloned first so
		// the caller's array keeps its order, and duplicate names count.
		String[] names = new String[dirs.length];
		for (int i = 0; i < dirs.length; i++)
			names[i] = dirs[i].getName();
		children = children.clone();
		Arrays.sort(children);
		Arrays.sort(names);
		return Arrays.equals(children, names);
	}
	
	public static boolean hasSubDirectories(File dir) {
		return getSubDirs(dir).length > 0;
	}
	
	public static void deleteDirectory(File dir) {
		// Goes depth-first, contents before the folder itself, because File.delete removes only
		// empty folders.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) deleteDirectory(f);
			else f.delete();
		}
		dir.delete();
	}
	
	public static void copyDirectory(File src, File dest) {
		// mkdirs creates dest together with any missing parents before the entries are copied into
		// it.
		dest.mkdirs();
		for (File f : src.listFiles()) {
			File target = new File(dest, f.getName());
			if (f.isDirectory()) copyDirectory(f, target);
			else {
				try {
					// copyInputStream closes both streams; a failure for one file is printed and
					// the loop goes on with the next.
					copyInputStream(new FileInputStream(f), new FileOutputStream(target));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void moveDirectory(File src, File dest) {
		// A rename is tried first because it moves everything in one step where it works;
		// otherwise the folder is copied and then deleted.
		if (src.renameTo(dest)) return;
		copyDirectory(src, dest);
		deleteDirectory(src);
	}
	
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		try {
			// The streams are closed here in the finally block, so callers hand them over and must
			// not use them afterwards.
			in.transferTo(out);
		} finally {
			in.close();
			out.close();
		}
	}
}
