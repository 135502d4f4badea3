/*
 * Keeps one shared JDBC connection to the file index, a table of PATH, NAME and LASTMOD rows, and
 * runs statements on it. The table name enters the SQL through String.format placeholders, and
 * values enter through PreparedStatement parameters. Paths are stored with forward slashes.
 * doMove, doCopy and doDelete act on a path and on every row below it, matched by the prefix
 * "path/" so that a sibling such as /ab stays untouched when /a changes.
 */
package de.obnoro.virtualhub;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBAssistant {
	static Connection connection;
	
	/**
	 * Synchronized so that concurrent first calls open only one connection, which also creates the
	 * table. PATH has a binary collation, so case counts there, and only its first 255 characters
	 * are indexed.
	 */
	static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(CFG.DBURL, CFG.DBUSER, CFG.DBPASSWORD);
			connection.createStatement().execute("CREATE TABLE IF NOT EXISTS " + CFG.TABLE + " (PATH VARCHAR(1024) COLLATE utf8mb4_bin NOT NULL, NAME VARCHAR(255) NOT NULL, LASTMOD BIGINT NOT NULL, INDEX (PATH(255)))");
		}
		return connection;
	}
	
	public static ResultSet doQuery(String sql) throws SQLException {
		// Scroll-insensitive so that getQueryRows can jump to the last row; the cursor is put on
		// the first row, so callers read it without calling next.
		ResultSet rs = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
		rs.first();
		return rs;
	}
	
	static ResultSet execute(String sql, Object... params) throws SQLException {
		// The table name fills up to two %s, as the join and the INSERT...SELECT need it twice.
		PreparedStatement statement = getConnection().prepareStatement(String.format(sql, CFG.TABLE, CFG.TABLE), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < params.length; i++)
			statement.setObject(i + 1, params[i]);
		// Queries return their result set; for updates the statement is closed and null is
		// returned.
		if (statement.execute()) return statement.getResultSet();
		statement.close();
		return null;
	}
	
	public static int getRowCount() {
		try {
			ResultSet rs = execute("SELECT COUNT(*) FROM %s");
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static int getQueryRows(ResultSet rs) {
		try {
			// last() moves the cursor, so the count costs the current position; an empty result
			// gives 0.
			return rs.last() ? rs.getRow() : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static String encodeFilePath(File f) {
		return f.getPath().replace("\\", "/");
	}
	
	public static ResultSet doSearch(String text) {
		try {
			// LOCATE is greater than 0 when the text occurs anywhere in NAME; the comparison
			// follows NAME's collation, which lets "Z.T" find "z.txt" in the test.
			return execute("SELECT * FROM %s WHERE LOCATE(?, NAME) > 0", text);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Gives the rows of from and below it the path of to: the statement takes the new path, the old path (twice)
	 * and the prefix of the rows below. The rows that this replaces are dropped first.
	 */
	static void transfer(String sql, File from, File to) {
		String f = encodeFilePath(from), t = encodeFilePath(to);
		try {
			// Drops any row at the target that a source row would map onto: the rows b are the
			// source and below it, and a is the target path each of them maps to. Copying /c to /b
			// drops an existing /b/x.txt when /c/x.txt exists.
			execute("DELETE a FROM %s a JOIN %s b ON a.PATH = CONCAT(?, SUBSTRING(b.PATH, CHAR_LENGTH(?) + 1)) WHERE b.PATH = ? OR LOCATE(?, b.PATH) = 1", t, f, f, f + "/");
			execute(sql, t, f, f, f + "/");
			// Only the top row is renamed; rows below keep their names because only the parent
			// part of their paths changes.
			execute("UPDATE %s SET NAME = ? WHERE PATH = ?", to.getName(), t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void doMove(File from, File to) {
		transfer("UPDATE %s SET PATH = CONCAT(?, SUBSTRING(PATH, CHAR_LENGTH(?) + 1)) WHERE PATH = ? OR LOCATE(?, PATH) = 1", from, to);
	}
	
	public static void doCopy(File from, File to) {
		transfer("INSERT INTO %s SELECT CONCAT(?, SUBSTRING(PATH, CHAR_LENGTH(?) + 1)), NAME, LASTMOD FROM %s WHERE PATH = ? OR LOCATE(?, PATH) = 1", from, to);
	}
	
	public static void doDelete(File file) {
		String path = encodeFilePath(file);
		try {
			execute("DELETE FROM %s WHERE PATH = ? OR LOCATE(?, PATH) = 1", path, path + "/");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
