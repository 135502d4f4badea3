// Stand-in for the maker's UniVersion library, which no registry serves: keeps the version and build number
// and formats them.
package de.obnoro.universion;

public class UniVersion {
	static int build;
	static int version;
	
	public static void init(Class<?> c, int build, int version) {
		UniVersion.build = build;
		UniVersion.version = version;
	}
	
	public static String prettyVersion() {
		return version + " (Build " + build + ")";
	}
}
