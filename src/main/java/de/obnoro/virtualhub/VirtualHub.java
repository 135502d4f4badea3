/*
 * A Swing file browser window. It shows a tree of the configured root folders on the left, a panel
 * of FileButton tiles for the chosen folder or a search result, and an info strip for one item,
 * and it keeps a database of paths and modification times in step with the disk. The constructor
 * sets look and feel, version, logging and config, then initComponents builds the window and
 * checkSynced starts a database sync, while createBackgroundThread polls every 100 ms to refresh
 * the tiles and expanded tree nodes. The flags searchmode, directoryload and loading are shared
 * between the event thread and the many worker threads, and the FileDrag fields carry drag state
 * that the tree renderer reads to pick a drop target.
 */
package de.obnoro.virtualhub;

import com.jtattoo.plaf.BaseTreeUI;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;

import de.obnoro.reporter.Reporter;
import de.obnoro.universion.UniVersion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class VirtualHub extends JFrame {
	private static final long serialVersionUID = 1L;
	
	JMenuItem configMenu;
	JMenuItem helpMenu;
	JMenuItem aboutMenu;
	
	/**
	 * Scroll pane around view, whose children are read as FileButton tiles by getListedFiles and
	 * getSelectedFiles.
	 */
	JScrollPane viewPanel;
	JPanel view;
	
	JScrollPane treePanel;
	JTree tree;
	
	JPanel infoPanel;
	JTextField searchField;
	JTextField pathField;
	/**
	 * Shows database sync progress; its value is taken from done and its maximum from the entry
	 * count of checkSynced.
	 */
	JProgressBar syncBar;
	
	JTextField infoName;
	JLabel infoType;
	JLabel infoSize;
	JLabel infoRes;
	JLabel infoDate;
	/**
	 * Item the info strip describes: the folder named by pathField after setInfo(null), null after
	 * a clear, otherwise the file passed to setInfo.
	 */
	File infoFile;
	
	/**
	 * True while a worker thread fills view; the polling thread skips its pass while this or
	 * searchmode is set.
	 */
	boolean directoryload = false;
	/**
	 * True while view shows search results; listDirectory clears it, and the search listing stops
	 * adding tiles once it is false.
	 */
	boolean searchmode = false;
	/**
	 * Set while the extension-change dialog is open, so that infoName losing focus to the dialog
	 * does not end editing.
	 */
	boolean renameConfirm = false;
	
	/**
	 * Drag state: FileDragMouse null means no drag, and FileDragTarget holds the tree node under
	 * the mouse only while a drop there is allowed.
	 */
	public File FileDragFile;
	public FileButton FileDragSource;
	public Point FileDragMouse;
	/**
	 * Scroll offsets of treePanel, kept current by its scroll bar listeners so the renderer can
	 * turn mouse coordinates into tree rows.
	 */
	public int FileDragVerScrollBarAdj = 0;
	public int FileDragHorScrollBarAdj = 0;
	public boolean FileDragCopy = false;
	public DefaultMutableTreeNode FileDragTarget;
	
	/**
	 * Gets every entry that countDirectory visits; entries are appended on each call, so a second
	 * count adds them again.
	 */
	ArrayList<File> fileList = new ArrayList<File>();
	/**
	 * Number of entries syncDirectory has handled; reset to 0 before a sync and copied into
	 * syncBar after each entry.
	 */
	int done;
	
	/**
	 * Undecorated, always-on-top spinner dialog shown and hidden by setLoading; loading mirrors
	 * its state.
	 */
	JDialog load;
	boolean loading;
	
	public VirtualHub() {
		// Tooltips appear at once instead of after the default delay.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		setSize(800, 600);
		setMinimumSize(new Dimension(800, 600));
		
		try {
			setIconImage(Assistant.loadImage(getClass().getResourceAsStream("/img/icon.png")));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The HiFi look and feel must be installed before any component is built, because Swing
		// applies the current look and feel when a component is created.
		changeLaF(true);
		
		UniVersion.init(getClass(), 2013082317, 2);
		setTitle("VirtualHub " + UniVersion.prettyVersion());
		
		// Log folder lies below the per-platform data folder chosen by getAppdata.
		Reporter.init(new File(getAppdata() + "/Kestrel/VirtualHub/Logs"));
		setLocationRelativeTo(null);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		// Must run before initComponents, which reads CFG.ROOTS, CFG.FILESIZE and CFG.FOLDER.
		CFG.setupConfig(this);
		
		setContentPane(new JPanel());
		
		initComponents();
		createBackgroundThread();
	}
	
	/**
	 * Starts an endless polling thread. Every 100 ms, unless a search or folder listing is
	 * running, it relists pathField's folder when its visible files differ from the tiles, then
	 * checks each shown, loaded tree node against the disk. A node whose children differ from its
	 * subfolders is rebuilt and its model reloaded, and that folder is cleaned and synced in the
	 * database. An exception ends only the current pass; the loop sleeps and tries again.
	 */
	public void createBackgroundThread() {
		new Thread() {
			@Override
			public void run() {
				File f;
				while (true) {
					try {
						Thread.sleep(100);
						if (!searchmode && !directoryload) {
							if ((f = new File(pathField.getText())).isDirectory()) {
								// Both arrays are sorted by FileComparator, so Arrays.equals
								// matches only the same files in the same order; the relist waits
								// while pathField has focus so typing is not interrupted.
								if (!Arrays.equals(getVisibleFiles(f), getListedFiles()) && !pathField.hasFocus()) {
									listDirectory();
								}
							}
							
							Enumeration<DefaultMutableTreeNode> e = (Enumeration) ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
							while (e.hasMoreElements()) {
								DefaultMutableTreeNode node = e.nextElement();
								// Skips the hidden root, nodes in collapsed branches, and
								// collapsed folders whose children are not loaded; leaves and
								// expanded folders are checked.
								if (node.isRoot() || !tree.isVisible(new TreePath(node.getPath())) || !node.isLeaf() && !tree.isExpanded(new TreePath(node.getPath()))) continue;
								
								if (!Assistant.equals(tree, Assistant.getNodeChildren(node), Assistant.getSubDirs(new File(Assistant.getNodePath(node))))) {
									node.removeAllChildren();
									createSubTree(node);
									// the model of the tree that is shown now, also after initComponents built a new one
									((DefaultTreeModel) tree.getModel()).reload(node);
									try {
										cleanupDatabase();
										syncDirectory(new File(Assistant.getNodePath(node)));
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {}
				}
			}
		}.start();
	}
	
	/**
	 * Counts all entries under the roots, removes stale rows, and compares the count with the row
	 * count. Equal counts hide the bar; otherwise a new thread syncs every root with the bar's
	 * maximum set to the count. For example, 120 entries against 118 rows sets the maximum to 120
	 * and runs the sync, whose done counter ends at 120.
	 */
	public void checkSynced() {
		// The look and feel is switched to Nimbus around setIndeterminate and back to HiFi
		// afterwards.
		changeLaF(false);
		syncBar.setIndeterminate(true);
		changeLaF(true);
		syncBar.setVisible(true);
		
		int files = 0;
		for (File f : CFG.ROOTS) {
			files += countDirectory(f);
		}
		
		try {
			cleanupDatabase();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		int rows = DBAssistant.getRowCount();
		
		if (files == rows) {
			syncBar.setIndeterminate(false);
			syncBar.setVisible(false);
			return;
		}
		done = 0;
		syncBar.setIndeterminate(false);
		syncBar.setMaximum(files);
		syncBar.setString("Datenbank-Synchronisation");
		syncBar.setStringPainted(true);
		new Thread() {
			@Override
			public void run() {
				for (File f : CFG.ROOTS) {
					try {
						syncDirectory(f);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				syncBar.setVisible(false);
			}
		}.start();
	}
	
	/**
	 * Walks all rows and keeps a row only when its PATH contains the encoded path of some root and
	 * still exists on disk; every other row is deleted. An empty table returns before any row is
	 * read.
	 */
	public void cleanupDatabase() throws SQLException {
		ResultSet all = DBAssistant.doQuery("SELECT * FROM " + CFG.TABLE);
		if (DBAssistant.getRowCount() == 0) return;
		
		do {
			boolean valid = false;
			for (File f : CFG.ROOTS) {
				// indexOf tests containment anywhere in the path, not only as a prefix.
				if (all.getString("PATH").indexOf(DBAssistant.encodeFilePath(f)) != -1 && new File(all.getString("PATH")).exists()) {
					valid = true;
					break;
				}
			}
			
			if (!valid) DBAssistant.execute("DELETE FROM %s WHERE PATH = ?", all.getString("PATH"));
		} while (all.next());
	}
	
	/**
	 * Depth first: a subfolder's own entries are written before its own row. Each entry is
	 * inserted when no row has its encoded path, or its LASTMOD is updated when it differs from
	 * the disk. done rises once per entry, directories included, matching countDirectory so the
	 * bar reaches its maximum. An unreadable folder returns at once.
	 */
	public void syncDirectory(File dir) throws SQLException {
		if (dir.listFiles() == null) return;
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) syncDirectory(f);
			ResultSet rs = DBAssistant.execute("SELECT * FROM %s WHERE PATH = ?", DBAssistant.encodeFilePath(f));
			// last() is false on an empty result, so no existing row means insert.
			if (!rs.last()) {
				DBAssistant.execute("INSERT INTO %s VALUES(?, ?, ?)", DBAssistant.encodeFilePath(f), f.getName(), f.lastModified());
			} else {
				long lastmod = rs.getLong("LASTMOD");
				if (lastmod != f.lastModified()) DBAssistant.execute("UPDATE %s SET LASTMOD = ? WHERE PATH = ?", f.lastModified(), DBAssistant.encodeFilePath(f));
			}
			done++;
			syncBar.setValue(done);
		}
	}
	
	/**
	 * Rebuilds the whole window: menu, search and path fields, folder tree, sync bar, tile panel,
	 * info strip and spinner dialog. Then it shows the frame and calls checkSynced. In the grid,
	 * column 0 holds the search field, the tree over rows 1 to 3 and the sync bar, and column 1
	 * holds the path field, the tiles and the info strip. Only the tile panel has weight in both
	 * axes, so it takes the spare space.
	 */
	public void initComponents() {
		getContentPane().removeAll();
		
		JMenuBar menubar = new JMenuBar();
		JMenu menu = new JMenu("Extras");
		helpMenu = new JMenuItem(new AbstractAction("Online-Hilfe") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens the help page in the system browser; failures are only printed.
					Desktop.getDesktop().browse(new URL("http://kestrel.example/VirtualHub/help").toURI());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		menu.add(helpMenu);
		
		configMenu = new JMenuItem(new AbstractAction("Einstellungen") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				CFG.modifyConfig(VirtualHub.this, false);
			}
		});
		menu.add(configMenu);
		
		aboutMenu = new JMenuItem(new AbstractAction("Über VirtualHub") {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is created under Nimbus and HiFi is restored after it. It is shown
				// before its content is set, because its insets, used for w and h, are known once
				// it is displayed.
				changeLaF(false);
				JDialog dialog = new JDialog(VirtualHub.this, "Über VirtualHub");
				dialog.setSize(600, 250);
				dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				dialog.setLocationRelativeTo(null);
				dialog.setResizable(false);
				dialog.setVisible(true);
				changeLaF(true);
				int w = dialog.getWidth() - dialog.getInsets().left - dialog.getInsets().right;
				int h = dialog.getHeight() - dialog.getInsets().top - dialog.getInsets().bottom;
				
				JPanel panel = new JPanel();
				FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
				fl.setHgap(0);
				panel.setLayout(fl);
				
				JLabel iconLabel = new JLabel();
				iconLabel.setVerticalAlignment(JLabel.TOP);
				// Left 250 px hold the logo, scaled to the label's preferred size; the text pane
				// gets the rest of the inner width.
				iconLabel.setPreferredSize(new Dimension(250, h));
				try {
					iconLabel.setIcon(new ImageIcon(Assistant.scaleImage(Assistant.loadImage(getClass().getResourceAsStream("/img/logo.png")), iconLabel.getPreferredSize().width, iconLabel.getPreferredSize().height)));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				panel.add(iconLabel);
				JEditorPane textLabel = new JEditorPane("text/html", "<html><br><span style='font-size:3em;color:#bbbbbb;margin-top:20px;'>VirtualHub</span><br><span style='font-size:1.4em;padding-left:40px'>&nbsp;&nbsp;&nbsp;&nbsp;" + UniVersion.prettyVersion()
						+ "</span><br><br><br><br><br><span>&nbsp;&nbsp;&nbsp;&nbsp;VirtualHub wird entwickelt und gestaltet von <a href='http://kestrel.example' style='color:#5555ff;text-decoration:none;'>Kestrel</a>.</span></html>");
				textLabel.addHyperlinkListener(new HyperlinkListener() {
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e) {
						// Only clicks open the link; hover enter and exit events are ignored.
						if (!e.getEventType().toString().equals("ACTIVATED")) return;
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				// Makes the HTML use the component's own font and colors instead of the pane's
				// defaults.
				textLabel.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
				textLabel.setPreferredSize(new Dimension(w - 250, h));
				textLabel.setEditable(false);
				textLabel.setOpaque(false);
				// Removing the caret keeps a cursor from showing in the read-only text.
				textLabel.getCaret().deinstall(textLabel);
				panel.add(textLabel);
				
				dialog.setContentPane(panel);
			}
		});
		menu.add(aboutMenu);
		
		menubar.add(menu);
		
		setJMenuBar(menubar);
		
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		
		searchField = new JTextField("Suche");
		searchField.setFont(new Font("Arial", Font.PLAIN, 12));
		searchField.setPreferredSize(new Dimension(0, 26));
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Any key clears the placeholder, so pressing Enter on it searches for the empty
				// string.
				if (searchField.getText().equals("Suche")) searchField.setText("");
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// The database search runs on a worker thread behind the spinner; searchmode
					// is set before the results are listed.
					setLoading(true);
					new Thread() {
						@Override
						public void run() {
							searchmode = true;
							listSearch(DBAssistant.doSearch(searchField.getText()));
							setLoading(false);
						}
					}.start();
				}
			}
		});
		addComponent(this, gbl, searchField, 0, 0, 1, 1, 0, 0);
		
		pathField = new JTextField("");
		pathField.setFont(new Font("Arial", Font.PLAIN, 12));
		pathField.setPreferredSize(new Dimension(0, 26));
		pathField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on a missing path shows an error. Otherwise the text is rewritten via
				// File.getPath and focus moves to the tree, which lets the polling thread, waiting
				// for pathField to lose focus, list the new folder.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					File file = new File(pathField.getText());
					if (!file.exists()) {
						JOptionPane.showMessageDialog(VirtualHub.this, "<html><body style='text-align:center;'>Die Datei " + file.getPath() + " wurde nicht gefunden. Überprüfen sie die<br>Schreibweise, und wiederholenSie den Vorgang.</body></html>", "Fehler!", JOptionPane.ERROR_MESSAGE);
					} else {
						pathField.setText(file.getPath());
						tree.requestFocusInWindow();
					}
				}
			}
		});
		addComponent(this, gbl, pathField, 1, 0, 1, 1, 8, 0);
		
		treePanel = new JScrollPane(null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		treePanel.setPreferredSize(new Dimension(250, 0));
		treePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.black));
		treePanel.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				FileDragVerScrollBarAdj = e.getValue();
			}
		});
		treePanel.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				FileDragHorScrollBarAdj = e.getValue();
			}
		});
		addComponent(this, gbl, treePanel, 0, 1, 1, 3, 0, 0);
		
		// An invisible root with one child per configured root, labelled by its encoded path;
		// createSubTree loads one level under each.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (File f : CFG.ROOTS) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(DBAssistant.encodeFilePath(f));
			root.add(node);
			createSubTree(node);
		}
		
		tree = new JTree(root);
		tree.setOpaque(false);
		// Connecting lines are turned off only when the JTattoo tree UI is in use.
		if (tree.getUI() instanceof BaseTreeUI) {
			BaseTreeUI ui = (BaseTreeUI) tree.getUI();
			ui.paintHorizontalLine = false;
			ui.paintVerticalLine = false;
		}
		// Unbinds Ctrl+A in the tree, as single selection leaves nothing to select all.
		tree.getInputMap().put(KeyStroke.getKeyStroke("ctrl A"), "none");
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				// an empty placeholder child marks a directory whose subtree is not loaded yet
				if (!node.isLeaf() && node.getChildAt(0).toString().length() == 0) {
					// Drops the placeholder and loads the real subfolders before the node opens.
					node.remove(0);
					createSubTree(node);
				}
				// Lets the scroll pane pick up the tree's new size.
				treePanel.revalidate();
			}
			
			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
		});
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				// Loads children on selection too, since a node can be selected without ever being
				// expanded.
				if (!node.isLeaf() && node.getChildAt(0).toString().length() == 0) {
					node.remove(0);
					createSubTree(node);
				}
				// Tree paths use "/", which is turned into the platform separator for the path
				// field; setInfo(null) then describes that folder.
				String path = Assistant.getNodePath(node).replace("/", File.separator);
				pathField.setText(path);
				listDirectory();
				setInfo(null, false);
				tree.repaint();
			}
		});
		tree.setCellRenderer(new FileTreeCellRenderer());
		// Row height 20 matches the divisor the renderer uses to map mouse y to rows.
		tree.setRowHeight(20);
		treePanel.setViewportView(tree);
		
		// The progress bar is created under Nimbus, then HiFi is restored.
		changeLaF(false);
		syncBar = new JProgressBar(JProgressBar.HORIZONTAL);
		syncBar.setMinimum(0);
		syncBar.setMaximum(100);
		syncBar.setValue(100);
		
		syncBar.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.black));
		syncBar.setBackground(treePanel.getBackground());
		syncBar.setOpaque(false);
		syncBar.setVisible(false);
		syncBar.setPreferredSize(new Dimension(250, 22));
		addComponent(this, gbl, syncBar, 0, 5, 1, 1, 0, 0);
		changeLaF(true);
		
		view = new JPanel();
		view.setLayout(new WrapLayout(FlowLayout.LEFT));
		// WHEN_IN_FOCUSED_WINDOW makes Delete and Ctrl+N work wherever focus is in the window.
		view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("DELETE"), "delete");
		view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl N"), "newdir");
		view.getActionMap().put("delete", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedFiles();
			}
		});
		
		view.getActionMap().put("newdir", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// In search mode the tiles are not the contents of pathField's folder, so no
				// folder is created.
				if (searchmode) return;
				String name = "Neuer Ordner";
				// Appends " (2)" until free: "Neuer Ordner", then "Neuer Ordner (2)", then "Neuer
				// Ordner (2) (2)".
				while (new File(new File(pathField.getText()), name).exists())
					name += " (2)";
				// The new folder shows up through the polling thread rather than by adding a tile
				// here.
				new File(new File(pathField.getText()), name).mkdir();
			}
			
		});
		viewPanel = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// A 1 by 1 preferred size leaves the grid weights to decide the panel's size.
		viewPanel.setPreferredSize(new Dimension(1, 1));
		viewPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.black));
		// One scroll step is a quarter tile height, e.g. 25 px for tiles 100 px high.
		viewPanel.getVerticalScrollBar().setUnitIncrement(CFG.FILESIZE.height / 4);
		view.setSize(new Dimension(viewPanel.getSize().width, 0));
		addComponent(this, gbl, viewPanel, 1, 2, 1, 1, 1, 1);
		
		infoPanel = new JPanel();
		infoPanel.setPreferredSize(new Dimension(0, 60));
		infoPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.black));
		GridBagLayout gbl2 = new GridBagLayout();
		infoPanel.setLayout(gbl2);
		
		infoName = new JTextField("");
		infoName.setEditable(false);
		infoName.setOpaque(false);
		infoName.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Editing starts only on a left click when not already editing, not in search
				// mode, and when the item is neither a root nor the shown folder itself.
				if (infoName.isEditable() || e.getButton() != MouseEvent.BUTTON1) return;
				if (searchmode) return;
				if (isRoot(infoFile)) return;
				if (new File(pathField.getText()).equals(infoFile)) return;
				
				infoName.setEditable(true);
				infoName.setOpaque(true);
				infoName.getCaret().setVisible(true);
			}
		});
		infoName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// While the confirm dialog is open or loading is set, the field is left as is;
				// otherwise the name is restored from infoFile and editing ends.
				if (renameConfirm) return;
				if (!loading) {
					setInfo(infoFile, false);
					infoName.setOpaque(false);
					infoName.setEditable(false);
					infoName.getCaret().setVisible(false);
				} else return;
			}
		});
		infoName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) renameInfoFile();
			}
		});
		infoName.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
		infoName.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
		// The name spans five columns of row 0; the four detail labels share row 1.
		addComponent(infoPanel, gbl2, infoName, 0, 0, 5, 1, 1, 0);
		
		infoType = new JLabel();
		infoType.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
		infoType.setForeground(Color.decode("#888888"));
		addComponent(infoPanel, gbl2, infoType, 0, 1, 1, 1, 1, 0);
		infoSize = new JLabel("");
		infoSize.setForeground(Color.decode("#888888"));
		addComponent(infoPanel, gbl2, infoSize, 1, 1, 1, 1, 1, 0);
		infoRes = new JLabel("");
		infoRes.setForeground(Color.decode("#888888"));
		addComponent(infoPanel, gbl2, infoRes, 2, 1, 1, 1, 1, 0);
		infoDate = new JLabel("");
		infoDate.setForeground(Color.decode("#888888"));
		addComponent(infoPanel, gbl2, infoDate, 3, 1, 1, 1, 1, 0);
		
		addComponent(this, gbl, infoPanel, 1, 3, 1, 1, 8, 0);
		
		changeLaF(false);
		// The spinner dialog is created under Nimbus, then HiFi is restored.
		load = new JDialog(this);
		changeLaF(true);
		load.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		load.setResizable(false);
		load.setSize(200, 60);
		load.setLocationRelativeTo(this);
		JLabel label = new JLabel();
		
		try {
			ImageIcon icon = new ImageIcon(getClass().getResource("/img/loading.gif"));
			// The label as image observer keeps repainting the animated GIF's frames.
			icon.setImageObserver(label);
			label.setIcon(icon);
			label.setOpaque(true);
			label.setHorizontalAlignment(JLabel.CENTER);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		load.setContentPane(label);
		load.setVisible(false);
		load.setUndecorated(true);
		load.setAlwaysOnTop(true);
		
		invalidate();
		setVisible(true);
		// Runs on the calling thread, and the entry count walks every root before the sync thread
		// starts.
		checkSynced();
	}
	
	/**
	 * Blocks input to the frame while the spinner shows; the loading flag also stops infoName from
	 * leaving edit mode when focus is lost.
	 */
	public void setLoading(boolean l) {
		loading = l;
		setEnabled(!l);
		load.setVisible(l);
	}
	
	/**
	 * Arrow icons and progress cycle time are set on each call. true installs HiFi with an empty
	 * logo string; false installs Nimbus. Components already made keep their UI, so callers switch
	 * only around the creation of the parts that should look different.
	 */
	public void changeLaF(boolean hifi) {
		try {
			UIManager.put("ProgressBar.cycleTime", 6000);
			UIManager.put("Tree.collapsedIcon", new ImageIcon(Assistant.loadImage(getClass().getResourceAsStream("/com/jtattoo/plaf/icons/RightArrowInverse.gif"))));
			UIManager.put("Tree.expandedIcon", new ImageIcon(Assistant.loadImage(getClass().getResourceAsStream("/com/jtattoo/plaf/icons/DownArrowInverse.gif"))));
			if (hifi) {
				Properties props = new Properties();
				props.put("logoString", "");
				HiFiLookAndFeel.setCurrentTheme(props);
				UIManager.setLookAndFeel(new HiFiLookAndFeel());
			} else UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts every entry below dir, folders included. A root holding one file and folder A with
	 * two files gives 2 + 1 + 1 = 4; an unreadable folder counts 0.
	 */
	public int countDirectory(File dir) {
		int files = 0;
		if (dir.listFiles() == null) return 0;
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) files += countDirectory(f);
			files++;
			fileList.add(f);
		}
		return files;
	}
	
	/**
	 * Synchronized, so two threads cannot fill the same node at the same time. It adds one child
	 * per non-hidden subfolder, with an empty placeholder child when that folder has subfolders of
	 * its own, which gives it an expand handle. An unreadable folder throws inside the try and
	 * leaves the node with no children.
	 */
	public synchronized void createSubTree(DefaultMutableTreeNode parent) {
		try {
			// the background thread and the event thread may load the same node at once
			parent.removeAllChildren();
			for (int i = 0; i < new File(Assistant.getNodePath(parent)).listFiles().length; i++) {
				File f = new File(Assistant.getNodePath(parent)).listFiles()[i];
				if (f.isDirectory() && !f.isHidden()) {
					DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(f.getName());
					if (Assistant.hasSubDirectories(f)) dmtn.add(new DefaultMutableTreeNode());
					parent.add(dmtn);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Sorted with the same FileComparator that listDirectory uses, so the result can be compared
	 * in order with getListedFiles; returns null for a non-folder.
	 */
	public File[] getVisibleFiles(File dir) {
		ArrayList<File> visible = new ArrayList<File>();
		if (!dir.isDirectory()) return null;
		for (File f : dir.listFiles())
			if (!f.isHidden()) visible.add(f);
		
		Collections.sort(visible, new FileComparator());
		return visible.toArray(new File[0]);
	}
	
	/**
	 * Returns the tiles' files in panel order.
	 */
	public File[] getListedFiles() {
		ArrayList<File> files = new ArrayList<File>();
		for (Component c : view.getComponents())
			files.add(((FileButton) c).file);
		return files.toArray(new File[0]);
	}
	
	/**
	 * Clears both flags, then fills view from pathField's folder on a worker thread. If sorting
	 * throws, a fresh listing starts; if pathField changes during the loop, the listing starts
	 * over with the new text. A tile is added only for a non-hidden file whose parent string
	 * equals the path field text exactly, and the viewport is reset after each entry so tiles
	 * appear as they are added.
	 */
	public void listDirectory() {
		searchmode = false;
		directoryload = false;
		try {
			final File dir = new File(pathField.getText());
			new Thread() {
				@Override
				public void run() {
					directoryload = true;
					String dirold = pathField.getText();
					view.removeAll();
					File[] files = dir.listFiles();
					if (files == null) files = new File[0];
					try {
						Arrays.sort(files, new FileComparator());
					} catch (Exception e) {
						listDirectory();
						return;
					}
					
					for (File f : files) {
						if (!dirold.equals(pathField.getText())) {
							run();
							return;
						}
						
						if (f.getParent().equals(pathField.getText()) && !f.isHidden()) {
							view.add(new FileButton(f, VirtualHub.this));
						}
						
						viewPanel.setViewportView(view);
					}
					directoryload = false;
				}
			}.start();
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists a database search result on a worker thread. An empty result returns and leaves view
	 * empty. At most 1000 rows are read from the first row on, and the loop stops when next() runs
	 * out. The list then shows folders by name and files by extension, and stops adding tiles once
	 * searchmode is cleared.
	 */
	public void listSearch(final ResultSet result) {
		directoryload = false;
		view.removeAll();
		repaint();
		new Thread() {
			
			@Override
			public void run() {
				int length = DBAssistant.getQueryRows(result);
				if (length == 0) {
					return;
				}
				directoryload = true;
				view.removeAll();
				
				length = length > 1000 ? 1000 : length;
				
				File[] files = new File[length];
				try {
					result.first();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				for (int i = 0; i < length; i++) {
					try {
						files[i] = new File(result.getString("PATH"));
						if (!result.next()) break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Folders first, sorted by name, then files sorted by extension only; Arrays.sort
				// on objects is stable, so files with the same extension keep database order.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.isDirectory() && o2.isDirectory()) return o1.getName().compareTo(o2.getName());
						if (o1.isFile() && o2.isFile()) {
							String ext1 = Assistant.getFileExtension(o1);
							String ext2 = Assistant.getFileExtension(o2);
							
							// For "a.txt" against "b.png", "txt" compares above "png", giving 1,
							// so b.png comes first.
							return ext1.compareTo(ext2) > 0 ? 1 : ext1.compareTo(ext2) < 0 ? -1 : 0;
						}
						if (o1.isDirectory()) return -1;
						if (o2.isDirectory()) return 1;
						return 0;
					}
				});
				
				for (File f : files) {
					if (!searchmode) return;
					
					FileButton fb = new FileButton(f, VirtualHub.this);
					// Marks a tile as coming from a search.
					fb.searched = true;
					view.add(fb);
					viewPanel.setViewportView(view);
				}
				directoryload = false;
			}
		}.start();
		repaint();
	}
	
	/**
	 * Places c in the given grid cell and span, filling it in both directions; wx and wy decide
	 * the share of spare width and height.
	 */
	public void addComponent(Container parent, GridBagLayout gbl, Component c, int x, int y, int width, int height, double wx, double wy) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.weightx = wx;
		gbc.weighty = wy;
		gbl.setConstraints(c, gbc);
		parent.add(c);
	}
	
	public static void main(String[] args) {
		new VirtualHub();
	}
	
	/**
	 * Three cases. With null it synchronously counts the entries and subfolders of pathField's
	 * folder, counting 0 for an unreadable one. The path "\null" clears every field. Any other
	 * file is read on a worker thread, which fills counts for a folder, or type, size to two
	 * decimals, image resolution and a dd.MM.yyyy date for a file. A failure while reading a file
	 * blanks only resolution and date.
	 */
	public void setInfo(final File f, final boolean searched) {
		infoFile = f;
		if (f == null) {
			infoFile = new File(pathField.getText());
			infoName.setText(infoFile.getName());
			int tc = Objects.requireNonNullElse(infoFile.listFiles(), new File[0]).length;
			int d = 0;
			for (File file : Objects.requireNonNullElse(infoFile.listFiles(), new File[0]))
				if (file.isDirectory()) d++;
			infoType.setText("<html><span style='color:7777ff'>" + tc + "</span> Elemente</html>");
			infoSize.setText("<html><span style='color:7777ff'>" + d + "</span> Unterordner</html>");
			infoDate.setText("");
			infoRes.setText("");
			return;
		}
		
		// the path "\null" clears the info panel
		if (f.getPath().equals("\\null")) {
			infoFile = null;
			infoName.setText("");
			infoType.setText("");
			infoSize.setText("");
			infoDate.setText("");
			infoRes.setText("");
			return;
		}
		
		new Thread() {
			public void run() {
				if (f.isDirectory()) {
					int tc = f.listFiles().length;
					int d = 0;
					for (File file : f.listFiles())
						if (file.isDirectory()) d++;
					// Search tiles come from many folders, so the full path is shown for them.
					infoName.setText(searched ? f.getPath() : f.getName());
					infoType.setText("<html><span style='color:7777ff'>" + tc + "</span> Elemente</html>");
					infoSize.setText("<html><span style='color:7777ff'>" + d + "</span> Unterordner</html>");
					infoDate.setText("");
					infoRes.setText("");
					return;
				}
				try {
					infoName.setText(searched ? f.getPath() : f.getName());
					// Uses the system's type description, falling back to the MIME type when it is
					// null.
					infoType.setText("<html>Typ: <span style='color:7777ff'>" + Objects.requireNonNullElse(FileSystemView.getFileSystemView().getSystemTypeDescription(f), Assistant.getMIMEType(f)) + "</span></html>");
					infoSize.setText("<html>Größe: <span style='color:7777ff'>" + Assistant.formatBinarySize(f.length(), 2) + "</span></html>");
					if (Assistant.getMIMEType(f).indexOf("image") > -1) {
						Image image = Assistant.loadImage(f);
						// TIFF images are read through readTIF instead of loadImage.
						if (Assistant.getMIMEType(f).equals("image/tiff")) image = Assistant.readTIF(f);
						infoRes.setText("<html>Auflösung: <span style='color:7777ff'>" + image.getWidth(null) + " x " + image.getHeight(null) + " Pixel</span></html>");
					} else {
						infoRes.setText("");
					}
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
					infoDate.setText("<html>Änderungsdatum: <span style='color:7777ff'>" + sdf.format(f.lastModified()) + "</span></html>");
				} catch (Exception e) {
					infoRes.setText("");
					infoDate.setText("");
				}
			
			}
		}.start();
	}
	
	/**
	 * Collects tiles whose checkbox or button is selected, skipping the drag source, then appends
	 * the drag source last so it appears once even when it is also selected.
	 */
	public FileButton[] getSelectedFiles() {
		ArrayList<FileButton> files = new ArrayList<FileButton>();
		for (Component c : view.getComponents()) {
			if (c instanceof FileButton) {
				FileButton fb = (FileButton) c;
				if ((fb.select.isSelected() || fb.isSelected()) && !fb.equals(FileDragSource)) files.add(fb);
			}
		}
		if (FileDragSource != null) files.add(FileDragSource);
		return files.toArray(new FileButton[0]);
	}
	
	/**
	 * Works only in edit mode. The new path is the parent plus "/" plus the typed name. An
	 * existing target shows a warning and editing continues; an unchanged name does nothing.
	 * Otherwise a worker thread asks for confirmation when the extension changes, renames, and
	 * moves the database row only if the rename succeeded. It then relists the folder, ends
	 * editing and clears the info strip.
	 */
	public void renameInfoFile() {
		if (!infoName.isEditable()) return;
		final File newfile = new File(infoFile.getParent() + "/" + infoName.getText());
		if (newfile.exists()) JOptionPane.showMessageDialog(VirtualHub.this, "Das Ziel enthält bereits eine Datei mit dem Namen \"" + infoName.getText() + "\".\nBitte wähle einen anderen Namen.", "Datei bereits vorhanden!", JOptionPane.WARNING_MESSAGE);
		else if (!infoName.getText().equals(infoFile.getName())) {
			new Thread() {
				public void run() {
					setLoading(true);
					if (!Assistant.getFileExtension(infoFile).equals(Assistant.getFileExtension(newfile))) {
						renameConfirm = true;
						int answer = JOptionPane.showConfirmDialog(VirtualHub.this, "Wenn Sie die Dateinamenerweiterung ändern, wird die Datei möglicherweise unbrauchbar.\n\nMöchten Sie trotzdem fortfahren?",
								"Umbenennen", JOptionPane.YES_NO_OPTION);
						if (answer != JOptionPane.YES_OPTION) {
							infoName.setText(infoFile.getName());
							renameConfirm = false;
							setLoading(false);
							return;
						}
						renameConfirm = false;
					}
					if (infoFile.renameTo(newfile)) DBAssistant.doMove(infoFile, newfile);
					listDirectory();
					infoName.setOpaque(false);
					infoName.setEditable(false);
					infoName.getCaret().setVisible(false);
					setInfo(new File("\\null"), false);
					setLoading(false);
					tree.repaint();
				}
			}.start();
		}
	}
	
	/**
	 * File.equals compares path names, so the same folder written another way is not seen as a
	 * root.
	 */
	public boolean isRoot(File f) {
		for (File file : CFG.ROOTS)
			if (file.equals(f)) return true;
		return false;
	}
	
	/**
	 * Joins the names with ", " and trims the last two characters: "a.txt, b.png, " becomes
	 * "a.txt, b.png". The prompt appears only while infoFile is set. After OK, a worker thread
	 * deletes each file or folder and removes its database row only when it no longer exists.
	 */
	public void deleteSelectedFiles() {
		final FileButton[] files = getSelectedFiles();
		if (files.length == 0) return;
		
		String fnames = "";
		for (FileButton f : files) {
			fnames += f.file.getName() + ", ";
		}
		fnames = fnames.substring(0, fnames.length() - 2);
		if (infoFile != null) {
			int c = JOptionPane.showConfirmDialog(VirtualHub.this, "<html><body style='text-align:center'><span style='color:7777ff'>" + fnames + "</span> wird gelöscht.</body></html>", "Datei löschen", JOptionPane.OK_CANCEL_OPTION);
			if (c == JOptionPane.OK_OPTION) {
				new Thread() {
					@Override
					public void run() {
						setLoading(true);
						for (FileButton f : files) {
							System.gc();
							setInfo(new File("\\null"), false);
							if (!f.file.isDirectory()) {
								f.file.delete();
							} else Assistant.deleteDirectory(f.file);
							if (!f.file.exists()) DBAssistant.doDelete(f.file);
						}
						setLoading(false);
					}
				}.start();
			}
		}
	}
	
	/**
	 * Upper-cases the OS name: "WIN" takes the APPDATA variable, "MAC" Library/Application Support
	 * in the home folder, "NUX" (as in LINUX) the home folder, and anything else the working
	 * folder.
	 */
	public static String getAppdata() {
		String OS = System.getProperty("os.name").toUpperCase();
		if (OS.contains("WIN")) return System.getenv("APPDATA");
		else if (OS.contains("MAC")) return System.getProperty("user.home") + "/Library/Application Support";
		else if (OS.contains("NUX")) return System.getProperty("user.home");
		return System.getProperty("user.dir");
	}
	
	/**
	 * Draws every node with the folder icon on a transparent background, and during a drag colors
	 * the hovered row and sets the drop target.
	 */
	class FileTreeCellRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;
		
		public FileTreeCellRenderer() {
			backgroundNonSelectionColor = new Color(0, 0, 0, 0);
			borderSelectionColor = Color.decode("#808080");
			backgroundSelectionColor = Color.decode("#444444");
			
			setLeafIcon(CFG.FOLDER);
			setOpenIcon(CFG.FOLDER);
			setClosedIcon(CFG.FOLDER);
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) value;
			// The root is never shown, so it gets a fresh, unconfigured renderer.
			if (dmtn.isRoot()) return new FileTreeCellRenderer();
			FileTreeCellRenderer ret = (FileTreeCellRenderer) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (FileDragMouse != null) {
				// Row is (mouse y + vertical scroll) / 20; x must lie after the indent of level ×
				// 16 plus horizontal scroll and before the label's end. Mouse y 45 with no scroll
				// is row 2, and a level-2 node spans x from 32 to 32 plus its label width.
				if (row == (FileDragMouse.y + FileDragVerScrollBarAdj) / 20 && FileDragMouse.x > dmtn.getLevel() * 16 + FileDragHorScrollBarAdj && FileDragMouse.x < dmtn.getLevel() * 16 + FileDragHorScrollBarAdj + ret.getPreferredSize().width) {
					ret.setForeground(Color.decode("#8888ff"));
					// Hovering over a folder with children during a drag expands it.
					if (!leaf) VirtualHub.this.tree.expandRow(row);
					if (!sel) {
						// Dropping is refused on the selected node, on the dragged folder itself,
						// and inside it.
						if (!Assistant.getNodePath(dmtn).equals(DBAssistant.encodeFilePath(FileDragFile))) {
							// The "/" suffix means dragging /a/b refuses /a/b/c but allows /a/bc.
							if (Assistant.getNodePath(dmtn).length() > DBAssistant.encodeFilePath(FileDragFile).length() && Assistant.getNodePath(dmtn).indexOf(DBAssistant.encodeFilePath(FileDragFile) + "/") == 0) {
								VirtualHub.this.setCursor(FileDragCopy ? DragSource.DefaultCopyNoDrop : DragSource.DefaultMoveNoDrop);
								FileDragTarget = null;
							} else {
								VirtualHub.this.setCursor(FileDragCopy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
								FileDragTarget = dmtn;
							}
						} else {
							VirtualHub.this.setCursor(FileDragCopy ? DragSource.DefaultCopyNoDrop : DragSource.DefaultMoveNoDrop);
							FileDragTarget = null;
						}
					} else {
						VirtualHub.this.setCursor(FileDragCopy ? DragSource.DefaultCopyNoDrop : DragSource.DefaultMoveNoDrop);
						FileDragTarget = null;
					}
				}
				// A mouse above the tree or below the last row clears the target.
				if ((FileDragMouse.y + FileDragVerScrollBarAdj) / 20 > tree.getRowCount() || FileDragMouse.y < 0) FileDragTarget = null;
			} else ret.setForeground(Color.white);
			return ret;
		}
	}
}
