package DrabeRel;

/**
 * Version and build date shown in the title bar, About box and web pages.
 */
public class BuildInfo {

	public static final String version = "3.0";
	public static final String date = "2026-12-10";
}
