/*
 * get() reads the install_id file on the first call, writes a fresh UUID when the file is absent
 * or blank, and then returns the cached value until invalidateCacheForTest clears it.
 */
package DrabeRel.Cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/** Random id of this install, made once and kept in the config folder. */
public final class InstallId
{
    private static String cached;

    private InstallId() {}

    public static File file() { return ConfigPaths.configFile("install_id"); }

    public static synchronized String get()
    {
        if (cached != null) return cached;
        File f = file();
        try
        {
            if (f.isFile()) cached = Files.readString(f.toPath()).trim();
            if (cached == null || cached.isEmpty())
            {
                cached = UUID.randomUUID().toString();
                Files.writeString(f.toPath(), cached + "\n");
            }
        }
        catch (IOException e)
        {
            System.err.println("[InstallId] " + e.getMessage());
            // If the write fails, a random id is still returned for this process but is not saved,
            // so the next start makes another one.
            if (cached == null || cached.isEmpty()) cached = UUID.randomUUID().toString();
        }
        return cached;
    }

    public static synchronized void invalidateCacheForTest() { cached = null; }
}
