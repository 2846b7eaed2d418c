package DrabeRel.Cloud;

import DrabeRel.Main;

import java.io.File;

/**
 * Location of the cloud config files: data/config under the app home, or the
 * folder given by {@code -Dqup.config.dir} (harnesses and tests).
 */
public final class ConfigPaths
{
    private ConfigPaths() {}

    public static boolean overrideActive()
    {
        String dir = System.getProperty("qup.config.dir");
        return dir != null && !dir.isEmpty();
    }

    public static File configFile(String name)
    {
        File dir = overrideActive() ? new File(System.getProperty("qup.config.dir")) : Main.appFile("data" + File.separator + "config");
        dir.mkdirs();
        return new File(dir, name);
    }
}
