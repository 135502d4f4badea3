/*
 * Holds the program's settings in static fields and keeps them in a properties file. setupConfig
 * reads the file into PROPS and fills the root folders and the database settings, using defaults
 * for missing keys; modifyConfig shows a modal dialog for editing the roots and writes them back.
 * DBAssistant reads TABLE and the DB fields from here, so setupConfig has to run before the first
 * query. When no file exists yet, the dialog opens at once, and saving it creates the file.
 */
package de.obnoro.virtualhub;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class CFG {
	/**
	 * The root folders: setupConfig fills them from the "roots" property split at
	 * File.pathSeparator, and the Save action clears and refills them.
	 */
	public static final ArrayList<File> ROOTS = new ArrayList<File>();
	public static String TABLE;
	public static String DBURL;
	public static String DBUSER;
	public static String DBPASSWORD;
	
	public static final Icon FOLDER = UIManager.getIcon("FileView.directoryIcon");
	/**
	 * The box that Assistant scales preview images into.
	 */
	public static final Dimension ICONSIZE = new Dimension(64, 64);
	public static final Dimension FILESIZE = new Dimension(120, 110);
	
	/**
	 * The loaded properties; the Save action replaces only "roots" and writes every other key back
	 * unchanged.
	 */
	static final Properties PROPS = new Properties();
	
	static File getConfigFile() {
		return new File(VirtualHub.getAppdata() + "/Kestrel/VirtualHub/config.properties");
	}
	
	public static void setupConfig(VirtualHub vh) {
		// Cleared first so that a repeated call reflects only what the file holds now.
		PROPS.clear();
		File file = getConfigFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				PROPS.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ROOTS.clear();
		// Empty pieces are skipped, so a missing key or a trailing separator adds no root.
		for (String path : PROPS.getProperty("roots", "").split(File.pathSeparator))
			if (!path.isEmpty()) ROOTS.add(new File(path));
		TABLE = PROPS.getProperty("table", "files");
		DBURL = PROPS.getProperty("db.url", "jdbc:mariadb://localhost:3306/virtualhub");
		DBUSER = PROPS.getProperty("db.user", "virtualhub");
		DBPASSWORD = PROPS.getProperty("db.password", "virtualhub");
		// With first set to true, Save will not call initComponents on vh.
		if (!file.exists()) modifyConfig(vh, true);
	}
	
	public static void modifyConfig(final VirtualHub vh, final boolean first) {
		// The dialog is modal, so setVisible at the end blocks until Save disposes it; setupConfig
		// therefore returns only after the first-run dialog is closed.
		final JDialog dialog = new JDialog(vh, "Einstellungen", true);
		dialog.setSize(500, 300);
		dialog.setLocationRelativeTo(null);
		
		final JTextArea roots = new JTextArea();
		for (File f : ROOTS)
			roots.append(f.getPath() + "\n");
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(new AbstractAction("Hinzufügen…") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) roots.append(chooser.getSelectedFile().getPath() + "\n");
			}
		}));
		buttons.add(new JButton(new AbstractAction("Speichern") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ROOTS.clear();
				String paths = "";
				// Each line is trimmed and made absolute, and blank lines are dropped; the
				// property gets the same paths joined by File.pathSeparator, so "/a" and "/b"
				// become "/a:/b" on Unix.
				for (String line : roots.getText().split("\n")) {
					if (line.trim().isEmpty()) continue;
					ROOTS.add(new File(line.trim()).getAbsoluteFile());
					paths += (paths.isEmpty() ? "" : File.pathSeparator) + ROOTS.get(ROOTS.size() - 1).getPath();
				}
				PROPS.setProperty("roots", paths);
				// Creates the config folder on the first save; store then rewrites the whole file.
				getConfigFile().getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(getConfigFile())) {
					PROPS.store(out, "VirtualHub");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				dialog.dispose();
				// Only a dialog opened after the first run rebuilds the main window from the new
				// roots.
				if (!first) vh.initComponents();
			}
		}));
		
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(new JLabel("Stammordner (einer pro Zeile):"), BorderLayout.NORTH);
		panel.add(new JScrollPane(roots), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.setVisible(true);
	}
}
