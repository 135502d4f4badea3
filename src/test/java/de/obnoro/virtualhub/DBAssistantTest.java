/*
 * Runs DBAssistant's statements against a live database, set up through a config file written into
 * a temporary home. Each test starts from the same six rows under /dbtest, which setUp deletes and
 * inserts again. rows() reads them back as "path|name" strings with the prefix cut off, so the
 * expected sets stay short.
 */
package de.obnoro.virtualhub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The index rules the jobs rest on, against MariaDB as in .ci/run. */
class DBAssistantTest {
	static final String BASE = "/dbtest";
	
	@BeforeEach
	void setUp() throws Exception {
		File home = Files.createTempDirectory("vh").toFile();
		System.setProperty("user.home", home.getPath());
		new File(home, "Kestrel/VirtualHub").mkdirs();
		// setupConfig(null) opens its dialog only when the config file is missing, so the file is
		// written first; the database keys take their defaults.
		Files.writeString(new File(home, "Kestrel/VirtualHub/config.properties").toPath(), "roots=" + home);
		CFG.setupConfig(null);
		DBAssistant.execute("DELETE FROM %s WHERE LOCATE(?, PATH) = 1", BASE + "/");
		// /ab sits beside /a to show that it is not taken for a row below /a.
		for (String path : new String[] { "/a", "/a/x.txt", "/a/y", "/a/y/z.txt", "/ab", "/b" })
			DBAssistant.execute("INSERT INTO %s VALUES(?, ?, ?)", BASE + path, new File(path).getName(), 7L);
	}
	
	static Set<String> rows() throws Exception {
		ResultSet rs = DBAssistant.execute("SELECT * FROM %s WHERE LOCATE(?, PATH) = 1", BASE + "/");
		Set<String> rows = new TreeSet<String>();
		while (rs.next())
			rows.add(rs.getString("PATH").substring(BASE.length()) + "|" + rs.getString("NAME"));
		return rows;
	}
	
	@Test
	void queryComesBackOnItsFirstRow() throws Exception {
		// LIKE "/dbtest/a%" also matches /ab, so five rows come back, and in binary order /a comes
		// first.
		ResultSet rs = DBAssistant.doQuery("SELECT * FROM " + CFG.TABLE + " WHERE PATH LIKE \"" + BASE + "/a%\" ORDER BY PATH");
		assertEquals(BASE + "/a", rs.getString("PATH"));
		assertEquals(5, DBAssistant.getQueryRows(rs));
	}
	
	@Test
	void folderOperationsTakeTheRowsBelowAlong() throws Exception {
		DBAssistant.doMove(new File(BASE + "/a"), new File(BASE + "/c"));
		assertEquals(Set.of("/ab|ab", "/b|b", "/c|c", "/c/x.txt|x.txt", "/c/y|y", "/c/y/z.txt|z.txt"), rows());
		
		// /b/x.txt exists before the copy; the copy drops it together with /b and recreates both
		// from /c's rows, then gives /b its own name back, so no path ends up twice.
		DBAssistant.execute("INSERT INTO %s VALUES(?, ?, ?)", BASE + "/b/x.txt", "x.txt", 1L);
		DBAssistant.doCopy(new File(BASE + "/c"), new File(BASE + "/b"));
		assertEquals(Set.of("/ab|ab", "/b|b", "/b/x.txt|x.txt", "/b/y|y", "/b/y/z.txt|z.txt", "/c|c", "/c/x.txt|x.txt", "/c/y|y", "/c/y/z.txt|z.txt"), rows());
		
		DBAssistant.doDelete(new File(BASE + "/c"));
		assertEquals(Set.of("/ab|ab", "/b|b", "/b/x.txt|x.txt", "/b/y|y", "/b/y/z.txt|z.txt"), rows());
	}
	
	@Test
	void searchFindsNamesContainingTheText() throws Exception {
		// The mixed case shows that the match ignores case; rows under other paths are filtered
		// out.
		ResultSet rs = DBAssistant.doSearch("Z.T");
		Set<String> found = new TreeSet<String>();
		while (rs.next())
			if (rs.getString("PATH").startsWith(BASE)) found.add(rs.getString("PATH"));
		assertEquals(Set.of(BASE + "/a/y/z.txt"), found);
	}
}
