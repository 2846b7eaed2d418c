package DrabeRel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Utility for extracting embedded resources from the distribution, such as WWW content
 */

public class ResourceExtractor {
	/**
	 * Extracts 3rd party jars from the main jar to the lib/ directory
	 * so that the Java class loader can load them.  Also extracts
	 * css, js, and m3u files and writes them out, but those are used
	 * by the embedded server directly and aren't considered libs by
	 * java.
	 */
	public static boolean extractResources() {
		boolean firstrun = false;
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("AbsoluteLayout.jar");
		resources.add("jl1.0.jar");
		resources.add("miglayout-3.7.1.jar");
		resources.add("mp3spi1.9.4.jar");
		resources.add("commons-compress-1.5.jar");
		resources.add("commons-io-2.4.jar");
		resources.add("mail.jar");
		resources.add("tritonus_share.jar");
		resources.add("qupkaraokeks");
		resources.add("playlist_style.css");
		resources.add("frame_style.css");
		resources.add("rotation.css");
		resources.add("update.js");
		resources.add("javaosc.jar");
		resources.add("javaoscfull.jar");
		resources.add("gson-2.2.1.jar");
		resources.add("playlist.m3u");
		resources.add("salade.ttf");

		Main.appFile("lib").mkdir();
		Main.appFile("www").mkdir();
		Main.appFile("fillerTracks").mkdir();
		for (int i = 0; i < resources.size(); i++) {
			try {
				InputStream is = Main.class.getResourceAsStream("res/" + resources.get(i));
				if (is != null) {
					File f;
					if (resources.get(i).endsWith(".dll"))
						f = new File(resources.get(i));
					else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js"))
						f = Main.appFile("www/" + resources.get(i));
					else if (resources.get(i).endsWith(".m3u"))
						f = Main.appFile("fillerTracks/" + resources.get(i));
					else
						f = Main.appFile("lib/" + resources.get(i));
					if (!f.toString().endsWith(".css") && !f.exists())
						firstrun = true;
					// Always overwrite .css and .js files
					boolean alwaysOverwrite = resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js");
					if (alwaysOverwrite || !f.exists() || f.length() <= 0) {
						FileOutputStream osTmp = null;
						if (resources.get(i).endsWith(".dll"))
							osTmp = new FileOutputStream(resources.get(i));
						else if (resources.get(i).endsWith(".css") || resources.get(i).endsWith(".js"))
							osTmp = new FileOutputStream(Main.appFile("www/" + resources.get(i)));
						else if (resources.get(i).endsWith(".m3u"))
							osTmp = new FileOutputStream(Main.appFile("fillerTracks/" + resources.get(i)));
						else
							osTmp = new FileOutputStream(Main.appFile("lib/" + resources.get(i)));

						try (OutputStream os = osTmp; InputStream isClose = is){
							byte[] buffer = new byte[4096];
							int length;
							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
							}
						}
					}
					else
						is.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}

		}
		// Extract the www and skins dirs from the JAR.
		// Only files that don't already exist on disk are written.
		extractBundledDir("www");
		extractBundledDir("skins");
		return firstrun;
	}

	/**
	 * Extracts all files under {@code dirName/} from the running JAR that
	 * don't already exist on disk.  No-op when running from a dev classpath
	 * where the process is not inside a JAR.
	 */
	public static void extractBundledDir(String dirName) {
		try {
			java.io.File jarFile = new java.io.File(
					Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (!jarFile.isFile()) return; // dev run – no JAR, nothing to extract
			try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFile)) {
				java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					java.util.jar.JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (!name.startsWith(dirName + "/") || entry.isDirectory()) continue;
					File outFile = Main.appFile(name);
					if (outFile.exists()) continue; // preserve disk files
					outFile.getParentFile().mkdirs();
					try (InputStream is = jar.getInputStream(entry);
					     FileOutputStream os = new FileOutputStream(outFile)) {
						byte[] buf = new byte[4096];
						int len;
						while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
					}
				}
			}
		} catch (Exception e) {
			System.err.println("extractBundledDir(" + dirName + "): " + e.getMessage());
		}
	}
}
