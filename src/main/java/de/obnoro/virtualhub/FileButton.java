/*
 * Shows one file as a clickable tile with its icon, shortened name and a corner toggle for
 * multi-select, and links it to the shared state of the VirtualHub window. A double-click opens a
 * regular file with the desktop or moves the window into a folder. Dragging over the tree panel
 * writes drag fields on the VirtualHub, and the release starts action(). action() copies or moves
 * every selected file into the tree's drop target on a worker thread. When a target already exists
 * it calls showOverrideDialog, and choices kept in defaultMode can apply to later files. A popup
 * menu duplicates or deletes the file.
 */
package de.obnoro.virtualhub;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Two selection states live here: the tile's own toggle state, set by a normal click and read by
 * the click handler, and the separate select toggle in the corner, set by ctrl A.
 */
public class FileButton extends JToggleButton
{
	private static final long	serialVersionUID	= 1L;
	
	File file; // the represented file object
	boolean searched; // Indicates, that this File was part of an serach result
	JToggleButton select; // Multi select JToggleButton on the upper right
	/**
	 * Built at the end of the constructor; the mouse handlers only read it when a popup trigger
	 * arrives.
	 */
	JPopupMenu jpm;
	
	public static final int OVERRIDE = 1; // override existing files
	public static final int ABORT = 2; // cancel action
	public static final int ALTERNAME = 3; // use alternate filename
	
	/**
	 * 0 means no stored choice, so each existing target opens the conflict dialog; the dialog's
	 * replace, abort and keep-both buttons set it to OVERRIDE, ABORT or ALTERNAME.
	 */
	int defaultMode = 0; // stores mode_x constants to use with multi filebuttons
	
	FileButton DRAGSOURCE;
	
	public FileButton(File f, final VirtualHub vh)
	{
		file = f;
		setFocusPainted(false);
		setPreferredSize(CFG.FILESIZE);
		// With a null layout, children are placed only by their setBounds calls, which lets the
		// select toggle overlap the content panel.
		setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// The transparent panel covers the whole tile so the icon and name are centered inside the
		// button.
		panel.setBounds(0, 0, CFG.FILESIZE.width, CFG.FILESIZE.height);
		FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
		layout.setVgap(0);
		panel.setLayout(layout);
		
		final JLabel iconLabel = new JLabel();
		iconLabel.setPreferredSize(CFG.ICONSIZE);
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		// A ClassCastException is swallowed, leaving the label without an icon until the preview
		// thread sets one.
		try
		{
			// Assistant.getFileSystemIcon gives every icon as an ImageIcon. A null file gets no icon here.
			if (file != null) iconLabel.setIcon(new ImageIcon(Assistant.scaleImage(Assistant.getFileSystemIcon(file).getImage())));
		}
		catch (ClassCastException e)
		{
		}
		
		// loads the icon preview in the background
		new Thread()
		{
			// When the preview arrives it replaces the system icon set above; any exception keeps
			// the system icon.
			public void run()
			{
				try
				{
					iconLabel.setIcon(Assistant.getIconPreview(file));
				}
				catch (Exception e)
				{
				}
			};
		}.start();
		
		panel.add(iconLabel, BorderLayout.PAGE_START);
		// The name is wrapped in HTML so the label centers it and can break it over lines.
		JLabel textLabel = new JLabel("<html><body style='text-align:center;'>" + Assistant.shortenFileName(file, 15, 2) + "</body></html>");
		panel.add(textLabel);
		add(panel);
		
		final ImageIcon icon = new ImageIcon(getClass().getResource("/img/checked.png"));
		final int size = 25;
		icon.setImage(Assistant.scaleImage(icon.getImage(), size, size));
		select = new JToggleButton();
		select.setFocusPainted(false);
		select.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ev)
			{
				// The checkmark appears only in the selected state, so an unselected corner toggle
				// is blank.
				if (ev.getStateChange() == ItemEvent.SELECTED) select.setIcon(icon);
				else if (ev.getStateChange() == ItemEvent.DESELECTED) select.setIcon(null);
			}
		});
		// Places the 25-pixel toggle at the top right with a 1-pixel margin; for a tile 100 pixels
		// wide x is 100 - 25 - 1 = 74.
		select.setBounds(getPreferredSize().width - size - 1, 0, size, size);
		add(select);
		// Z-order 0 is painted last and receives the mouse first, so the select toggle sits above
		// the panel.
		setComponentZOrder(panel, 1);
		setComponentZOrder(select, 0);
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Converts the drag point to content pane coordinates: tile screen position minus
				// content pane screen position plus the offset inside the tile. For example 300 -
				// 100 + 10 = 210.
				int x = getLocationOnScreen().x - vh.getContentPane().getLocationOnScreen().x + e.getX();
				int y = getLocationOnScreen().y - vh.getContentPane().getLocationOnScreen().y + e.getY();
				// starts drag and drop if mouse is inside the tree
				if (vh.treePanel.contains(x, y))
				{
					// Records the file and tile being dragged and stores the mouse position
					// relative to the tree panel, by subtracting the panel's y, for the tree to
					// paint.
					vh.FileDragFile = file;
					vh.FileDragSource = FileButton.this;
					vh.tree.repaint();
					vh.FileDragMouse = new Point(x, y - vh.treePanel.getY());
				}
				else
				{
					// Leaving the tree clears any drop target, so a release there does not start
					// action().
					vh.setCursor(Cursor.getDefaultCursor());
					vh.FileDragTarget = null;
				}
			}
		});
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left double-click acts. A regular file opens in its desktop program;
				// anything else is treated as a folder to navigate into.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				{
					if (file.isFile())
					{
						try
						{
							if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file);
							else
							{
								JOptionPane.showMessageDialog(vh, "Ihr Betriebssystem unterstützt die java.awt.Desktop Klasse nicht.\n" + "Dies hat zur Folge, dass Sie innerhalb des Programms keine Dateien öffnen können,\n"
										+ "sondern dies mit dem Standard Datei-Browser ihres Betriebssystems müssen.", "Fehler!", JOptionPane.ERROR_MESSAGE);
							
							}
						}
						catch (IOException e1)
						{
							JOptionPane.showMessageDialog(vh, "Es konnte kein Programm gefunden werden, um diese Datei fehlerfrei zu öffnen.", "Fehler!", JOptionPane.ERROR_MESSAGE);
						}
					}
					else
					{
						vh.pathField.setText(file.getPath());
						// The tree is searched by the encoded path; if no node matches, only the
						// path field changes.
						DefaultMutableTreeNode dmtn = Assistant.getNodeByPath(vh.tree, DBAssistant.encodeFilePath(file));
						if (dmtn != null) vh.tree.setSelectionPath(new TreePath(dmtn.getPath()));
						vh.repaint();
					}
				}
			}
			
			@Override
			public void mousePressed(MouseEvent e)
			{
				// On Linux the press of the right button is the popup trigger.
				if (e.isPopupTrigger()) jpm.show(e.getComponent(), e.getX(), e.getY());
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// On platforms whose popup trigger comes at release, the menu is shown and the
				// return keeps the release from ending a drag.
				if (e.isPopupTrigger())
				{
					jpm.show(e.getComponent(), e.getX(), e.getY());
					return;
				}
				
				vh.setCursor(Cursor.getDefaultCursor());
				// A drop target set during the drag starts the move or copy; the Shift-held copy
				// flag decides which.
				if (vh.FileDragTarget != null) action(vh.FileDragCopy, vh);
			}
		});
		
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Every view component is cast to FileButton, so the view must hold only tiles.
				// Trace: the click has already toggled this tile to true, the loop sets all tiles
				// including this one to false, and the next line flips it back to true, so exactly
				// this tile ends selected.
				for (Component c : vh.view.getComponents())
					((FileButton) c).setSelected(false);
				setSelected(!isSelected());
				vh.setInfo(file, searched);
			}
		});
		
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Holding Shift switches a drop to copying while this tile has focus; the tree is
				// refreshed so it can show the mode.
				if (e.getKeyCode() == KeyEvent.VK_SHIFT)
				{
					vh.FileDragCopy = true;
					vh.tree.updateUI();
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_SHIFT)
				{
					vh.FileDragCopy = false;
					vh.tree.updateUI();
				}
			}
		});
		
		// registers the STRG+A key combination
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl A"), "selectall");
		// Sets the corner select toggle of each tile in the view; the tiles' own toggle states
		// stay unchanged.
		getActionMap().put("selectall", new AbstractAction()
		{
			private static final long	serialVersionUID	= 1L;
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				for (Component c : vh.view.getComponents())
				{
					if (c instanceof FileButton)
					{
						((FileButton) c).select.setSelected(true);
						c.repaint();
					}
				}
			}
		});
		
		jpm = new JPopupMenu();
		jpm.setBorder(BorderFactory.createLineBorder(Color.black));
		
		// Copies the file next to itself on a worker thread under a loading indicator, then
		// relists the folder; a failed file copy is only printed.
		JMenuItem dupl = new JMenuItem(new AbstractAction("Duplizieren")
		{
			private static final long	serialVersionUID	= 1L;
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				new Thread()
				{
					public void run()
					{
						vh.setLoading(true);
						
						String ext = Assistant.getFileExtension(file);
						// The dot is added back only for a non-empty extension. With
						// getFileExtension giving "txt", "report.txt" becomes "report -
						// Kopie.txt"; a name without a dot keeps its full name before " - Kopie".
						ext = ext.length() > 0 ? "." + ext : ext;
						String name = ext.length() > 0 ? file.getName().substring(0, file.getName().lastIndexOf(".")) : file.getName();
						
						File f = new File(file.getParent() + "/" + name + " - Kopie" + ext);
						if (file.isDirectory()) Assistant.copyDirectory(file, f);
						else
						{
							try
							{
								Assistant.copyInputStream(new FileInputStream(file), new FileOutputStream(f));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						vh.listDirectory();
						vh.setLoading(false);
					};
				}.start();
			}
		});
		dupl.setBorderPainted(false);
		jpm.add(dupl);
		
		JMenuItem del = new JMenuItem(new AbstractAction("Löschen")
		{
			private static final long	serialVersionUID	= 1L;
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Selects this tile and points the info panel at its file before
				// deleteSelectedFiles runs, then points the info panel at a fixed path so it no
				// longer shows this file.
				setSelected(true);
				vh.setInfo(file, false);
				vh.deleteSelectedFiles();
				vh.setInfo(new File("\\null"), false);
			}
		});
		del.setBorderPainted(false);
		jpm.add(del);
	}
	
	/**
	 * Moves/Copies the selected files into the FileDragTarget
	 * @param copy
	 *          should the file be copied instead of moved?
	 * @param vh
	 *          the VirtualHub parent object
	 */
	public void action(final boolean copy, final VirtualHub vh)
	{
		new Thread()
		{
			// Copy keeps the source and records it with DBAssistant.doCopy. Move copies a regular
			// file and then deletes the source, moves a directory with moveDirectory, and records
			// it with doMove. In both cases the database call is reached only after the file step
			// succeeds.
			public void doAction(FileButton f, File dest) throws IOException
			{
				if (copy)
				{
					if (f.file.isDirectory()) Assistant.copyDirectory(f.file, dest);
					else
					{
						dest.createNewFile();
						Assistant.copyInputStream(new FileInputStream(f.file), new FileOutputStream(dest));
					}
					DBAssistant.doCopy(f.file, dest);
				}
				else
				{
					if (!f.file.isDirectory())
					{
						dest.createNewFile();
						Assistant.copyInputStream(new FileInputStream(f.file), new FileOutputStream(dest));
						// A source that cannot be deleted stops this file with an IOException.
						if (!f.file.delete()) throw new IOException("Die Datei " + f.file.getPath() + " konnte nicht verschoben werden.");
					}
					else Assistant.moveDirectory(f.file, dest);
					
					DBAssistant.doMove(f.file, dest);
				}
			}
			
			@Override
			public void run()
			{
				vh.setLoading(true);
				// Files are handled one by one in the order getSelectedFiles returns them. An
				// IOException for one file is shown in a message and the loop goes on to the next.
				for (final FileButton f : vh.getSelectedFiles())
				{
					// Target paths are built with the system's separators from the tree node path.
					// For example, a node path "a/b" and file "x.txt" give "a/b/x.txt" on Linux.
					final File newfile = new File(Assistant.getNodePath(vh.FileDragTarget).replace("/", File.separator) + File.separator + f.file.getName());
					// Alternate target with " (2)" before the last dot. With getFileExtension
					// giving "txt", "x.txt" becomes "x (2).txt". Without a dot the whole name is
					// kept and no dot is added.
					final File renamefile = new File(Assistant.getNodePath(vh.FileDragTarget).replace("/", File.separator) + File.separator
							+ f.file.getName().substring(0, f.file.getName().lastIndexOf(".") > -1 ? f.file.getName().lastIndexOf(".") : f.file.getName().length()) + " (2)" + (f.file.getName().lastIndexOf(".") > -1 ? "." : "") + Assistant.getFileExtension(f.file));
					// An abort ends the action. Only an existing target opens the modal conflict dialog,
					// unless a choice for all further files is stored in defaultMode. Otherwise the action
					// runs at once.
					if (defaultMode == ABORT) break;
					if (newfile.exists() && defaultMode == 0)
					{
						// The dialog is modal and opened from this worker thread, so the loop
						// waits until the user chooses. The chosen listener calls doAction.
						// Closing the window without choosing skips this file and leaves
						// defaultMode at 0.
						showOverrideDialog(vh, f, copy ? "Kopieren" : "Verschieben", " (2)", new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								try
								{
									doAction(f, newfile);
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
									// The error box is placed relative to the dialog button that
									// was clicked.
									JOptionPane.showMessageDialog((Component) e.getSource(), e1.getMessage(), "Fehler!", JOptionPane.ERROR_MESSAGE);
								}
							}
						}, new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								try
								{
									doAction(f, renamefile);
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
									JOptionPane.showMessageDialog((Component) e.getSource(), e1.getMessage(), "Fehler!", JOptionPane.ERROR_MESSAGE);
								}
							}
						});
					}
					else
					{
						try
						{
							// A stored ALTERNAME sends conflicting files to the " (2)" name. A
							// stored OVERRIDE, or no conflict at all, writes to the plain target
							// name.
							doAction(f, newfile.exists() && defaultMode == ALTERNAME ? renamefile : newfile);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							JOptionPane.showMessageDialog(vh, e.getMessage(), "Fehler!", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				// reset all variables and cursors
				vh.setLoading(false);
				// Clearing the drag fields ends the drop highlight; the relist then shows the
				// changed folder.
				vh.FileDragMouse = null;
				vh.FileDragFile = null;
				vh.FileDragTarget = null;
				vh.FileDragSource = null;
				vh.setCursor(Cursor.getDefaultCursor());
				vh.listDirectory();
			}
		}.start();
	}
	
	/**
	 * Shows the override dialog when "action" won't work, because the target file already exists
	 * @param vh
	 *          VirtualHub parent object
	 * @param f
	 *          the actual to-move file
	 * @param action
	 *          String describing, what should happen with the file {e.g. "Kopieren" or "Verschieben"}
	 * @param modifier
	 *          String that's appended to the base name of the new file {e.g. " (2)" or " - Kopie"}
	 * @param exec
	 *          ActionListener keeping the code to run when choosing to override the old file
	 * @param alt
	 *          ActionListener keeping the code to run when choosing to keep both files
	 */
	public void showOverrideDialog(final VirtualHub vh, final FileButton f, String action, String modifier, ActionListener exec, ActionListener alt)
	{
		// The selection count decides whether the "for all further files" toggle is offered and
		// how tall the dialog is.
		FileButton[] files = vh.getSelectedFiles();
		
		// Built like the alternate name in action(), but with the caller's modifier, so the
		// keep-both label shows the name that will be used.
		final File renamefile = new File(Assistant.getNodePath(vh.FileDragTarget).replace("/", File.separator) + File.separator
				+ f.file.getName().substring(0, f.file.getName().lastIndexOf(".") > -1 ? f.file.getName().lastIndexOf(".") : f.file.getName().length()) + modifier + (f.file.getName().lastIndexOf(".") > -1 ? "." : "") + Assistant.getFileExtension(f.file));
		
		final JDialog dialog = new JDialog(vh, "Datei " + action.toLowerCase());
		
		// Height is 308 plus 35 for the extra toggle row plus the icon height. With an icon 64
		// pixels high, that is 372 for one file and 407 for several.
		dialog.setSize(460, 308 + (files.length > 1 ? 35 : 0) + CFG.ICONSIZE.height);
		dialog.setLocationRelativeTo(null);
		dialog.setModal(true);
		dialog.setResizable(false);
		dialog.setAlwaysOnTop(true);
		
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
		flow.setHgap(0);
		flow.setVgap(8);
		dialog.setLayout(flow);
		
		JLabel top = new JLabel("<html><span style='color:#616AC1;font-size:13px'>Es befindet sich bereits eine Datei desselben Namens an diesem Ort.</span><br><span>Klicken sie auf den Vorgang, den Sie anwenden möchten.</span></html>");
		top.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		top.setPreferredSize(new Dimension(440, 60));
		dialog.add(top);
		
		JPanel preview = new JPanel();
		preview.setPreferredSize(new Dimension(455, CFG.ICONSIZE.height));
		preview.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JPanel blank = new JPanel();
		// 227 is about half of the 455-pixel row, so the spacer plus the icon put the icon near
		// the middle.
		blank.setPreferredSize(new Dimension(227 - CFG.ICONSIZE.height, CFG.ICONSIZE.height));
		preview.add(blank);
		
		JLabel iconLabel = new JLabel();
		iconLabel.setPreferredSize(new Dimension(CFG.ICONSIZE.height, CFG.ICONSIZE.height));
		iconLabel.setIcon(new ImageIcon(Assistant.scaleImage(Assistant.getFileSystemIcon(f.file).getImage())));
		
		preview.add(iconLabel);
		JLabel desc = new JLabel("<html><span style='font-size:13px;'>" + Assistant.shortenFileName(f.file, 25, 2) + "</span></html>");
		desc.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		desc.setVerticalAlignment(SwingConstants.TOP);
		desc.setPreferredSize(new Dimension(227 - CFG.ICONSIZE.height / 4, CFG.ICONSIZE.height));
		preview.add(desc);
		dialog.add(preview);
		
		final ImageIcon icon = new ImageIcon(getClass().getResource("/img/checked.png"));
		final int size = 18;
		icon.setImage(Assistant.scaleImage(icon.getImage(), size, size));
		final JToggleButton defaultSelect = new JToggleButton();
		defaultSelect.setFocusPainted(false);
		defaultSelect.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ev)
			{
				if (ev.getStateChange() == ItemEvent.SELECTED) defaultSelect.setIcon(icon);
				else if (ev.getStateChange() == ItemEvent.DESELECTED) defaultSelect.setIcon(null);
			}
		});
		defaultSelect.setPreferredSize(new Dimension(size, size));
		
		final JButton overr = new JButton();
		overr.setUI((ButtonUI) SelectButtonUI.createUI(null));
		// The content area is filled only while the mouse is over the button, which gives the
		// hover highlight of this custom UI.
		overr.setContentAreaFilled(false);
		overr.setRolloverEnabled(false);
		overr.setBackground(null);
		overr.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				overr.setContentAreaFilled(true);
			};
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				overr.setContentAreaFilled(false);
			};
		});
		overr.setFocusPainted(false);
		overr.setLayout(new FlowLayout(FlowLayout.LEFT));
		overr.setPreferredSize(new Dimension(455, 60));
		// The caller's exec does the replacing; the second listener stores OVERRIDE when "for all"
		// is ticked and closes the dialog.
		overr.addActionListener(exec);
		overr.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (defaultSelect.isSelected()) defaultMode = OVERRIDE;
				dialog.dispose();
			}
		});
		JLabel header = new JLabel("<html><span style='color:#616AC1;font-size:13px'>&#9656; " + action + " und ersetzen</span><br><span>Datei im Zielordner durch die zu " + action.toLowerCase()
				+ "de Datei ersetzen.</span></html>");
		header.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		overr.add(header);
		dialog.add(overr);
		
		final JButton abort = new JButton();
		abort.setUI((ButtonUI) SelectButtonUI.createUI(null));
		abort.setContentAreaFilled(false);
		abort.setRolloverEnabled(false);
		abort.setBackground(null);
		abort.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				abort.setContentAreaFilled(true);
			};
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				abort.setContentAreaFilled(false);
			};
		});
		abort.setFocusPainted(false);
		abort.setLayout(new FlowLayout(FlowLayout.LEFT));
		abort.setPreferredSize(new Dimension(455, 60));
		abort.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		// Both abort listeners close the dialog, and this one stores ABORT, so action() stops
		// before the next file.
		abort.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// aborting cancels the whole action, also the files after this one
				defaultMode = ABORT;
				dialog.dispose();
			}
		});
		header = new JLabel("<html><span style='color:#616AC1;font-size:13px'>&#9656; Nicht " + action.toLowerCase()
				+ "</span><br><span>Es werden keine Dateien geändert. Der Vorgang wird abgebrochen.</span></html>");
		header.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		abort.add(header);
		dialog.add(abort);
		
		final JButton renam = new JButton();
		renam.setUI((ButtonUI) SelectButtonUI.createUI(null));
		renam.setContentAreaFilled(false);
		renam.setRolloverEnabled(false);
		renam.setBackground(null);
		renam.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				renam.setContentAreaFilled(true);
			};
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				renam.setContentAreaFilled(false);
			};
		});
		renam.setFocusPainted(false);
		renam.setLayout(new FlowLayout(FlowLayout.LEFT));
		renam.setPreferredSize(new Dimension(455, 60));
		header = new JLabel("<html><span style='color:#616AC1;font-size:13px'>&#9656; " + action + ", aber beide Dateien behalten</span><br><span>Die zu " + action.toLowerCase()
				+ "de Datei wird in \"" + renamefile.getName() + "\" umbenannt.</span></html>");
		header.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		renam.add(header);
		// The caller's alt writes to the renamed target; the next listener stores ALTERNAME when
		// "for all" is ticked and closes the dialog.
		renam.addActionListener(alt);
		renam.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (defaultSelect.isSelected()) defaultMode = ALTERNAME;
				dialog.dispose();
			}
		});
		dialog.add(renam);
		
		// The "for all" toggle only makes sense with several files, so it is added only then; the
		// dialog height above has room for it.
		if (files.length > 1)
		{
			dialog.add(defaultSelect);
			JLabel label = new JLabel("Vorgang für alle weiteren Dateien dürchführen.");
			label.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					defaultSelect.getModel().setRollover(true);
				}
				
				@Override
				public void mouseExited(MouseEvent e)
				{
					defaultSelect.getModel().setRollover(false);
				}
				
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Clicking the text flips the toggle and copies its press and rollover look,
					// so the label acts as part of it.
					defaultSelect.getModel().setPressed(true);
					defaultSelect.setSelected(!defaultSelect.isSelected());
				}
				
				@Override
				public void mouseReleased(MouseEvent e)
				{
					defaultSelect.getModel().setPressed(false);
				}
			});
			dialog.add(label);
		}
		// Blocks the calling thread until one of the buttons disposes the dialog or the window is
		// closed.
		dialog.setVisible(true);
	}
}
