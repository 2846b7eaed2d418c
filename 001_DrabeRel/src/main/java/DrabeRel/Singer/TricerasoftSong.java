/*
 * Bundles one catalogue entry as public string fields, each starting as an empty string rather
 * than null.
 */
package DrabeRel.Singer;

public class TricerasoftSong {

    public String link = "";
    public String purchaselink = "";
    public String trackcode = "";
    public String releasedate = "";
    public String format = "";
    public String genre = "";
    public String manufacturer = "";
    public String price = "";
    public String title = "";
    public String artist = "";
    public String hash = "";
}
