/*
 * Orders folders before files, and within each group by name ignoring case.
 */
package de.obnoro.virtualhub;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
	@Override
	public int compare(File o1, File o2) {
		if (o1.isDirectory() != o2.isDirectory()) return o1.isDirectory() ? -1 : 1;
		return o1.getName().compareToIgnoreCase(o2.getName());
	}
}
