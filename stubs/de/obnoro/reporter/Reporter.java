// Stand-in for the maker's Reporter library, which no registry serves: writes what goes to System.err into a
// log file in the given folder as well.
package de.obnoro.reporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Reporter {
	public static void init(File dir) {
		dir.mkdirs();
		try {
			final OutputStream log = new FileOutputStream(new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log"), true);
			final PrintStream err = System.err;
			System.setErr(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					err.write(b);
					log.write(b);
				}
				
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					err.write(b, off, len);
					log.write(b, off, len);
				}
				
				@Override
				public void flush() throws IOException {
					err.flush();
					log.flush();
				}
			}, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
