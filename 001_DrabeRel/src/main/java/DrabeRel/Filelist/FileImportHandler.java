/*
 * Imports one purchased song archive into the media library and manages the empty-library hint.
 * addTricerasoftSong encrypts the file and derives CD id, track, artist and title from the
 * resulting path. It then builds a Song, stores it through the database manager and, on success,
 * appends a matching row to the table model. The parent pane supplies song length and time
 * formatting, and it owns the hint panel that the show and hide methods toggle alongside Main's
 * hint.
 */
package DrabeRel.Filelist;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;
import DrabeRel.Utils.ZipCipherExample;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Handles importing songs bought from Tricerasoft into the media library,
 * and showing or hiding the hint shown when the library has no songs.
 */
class FileImportHandler {

    private final DatabaseManager dbm;
    private final DefaultTableModel model;
    private final JTable table;
    private final FilelistPane parent;

    FileImportHandler(DatabaseManager dbm, DefaultTableModel model, JTable table, FilelistPane parent) {
        this.dbm = dbm;
        this.model = model;
        this.table = table;
        this.parent = parent;
    }

    /**
     * Returns a Msg whose message is the new song's hash whenever a Song was built, even when
     * adding failed. Its status is true only when exactly one valid song was added.
     */
    public Msg addTricerasoftSong(File f, String tricerasoftTrackcode) {
        Msg msg = new Msg();
        msg.status = false;
        boolean success = false;

        //Local Area Variables
        int songsAddedCount = 0, invalidSongFiles = 0;
        int i = 0;
        int songTitleType = 1; //Let's just set it to a standard value = 1.
        Song song = null;

        String nextRecord = "", filename = "", path = "", cdid = "", track = "", trim = "", artist = "", title = "";
        new Hash();
        boolean fileVerified = true;
        nextRecord = f.getAbsolutePath().toString();
        // The check uses the original file's last four characters, ignoring case. A non-ZIP file
        // is still passed to encryptFile, but it then skips parsing, so no Song is built.
        String extension = nextRecord.substring(nextRecord.length() - 4, nextRecord.length());
        if (!extension.equalsIgnoreCase(".ZIP")) {
            fileVerified = false;
            invalidSongFiles++;
        }
        ZipCipherExample ztc = new ZipCipherExample();
        f = ztc.encryptFile(Main.cp.kcp.CIPHERKEY, f, true);
        System.out.println("ConverToTcx result = " + f.toString());

        nextRecord = f.getAbsolutePath().toString();
        System.out.println("nextRecord=" + nextRecord);
        if (fileVerified) {
            // Parsing works on the encrypted file's path. For example, /music/ABC123/01 - Artist -
            // Title.zip gives filename "01 - Artist - Title.zip" and path "/music/ABC123".
            filename = nextRecord.substring(nextRecord.lastIndexOf(File.separatorChar));
            if (filename.length() > 1)//Prevents function from returning the compete filename with extension (if that's all there is
            {
                filename = filename.substring(1, filename.length());
            }
            trim = filename;
            path = nextRecord.substring(0, nextRecord.lastIndexOf(File.separatorChar));

            // songTitleType is fixed at 1, so the CD id comes from the parent folder name (ABC123
            // in the example). It becomes the text "NULL" when the path has too few folders.
            if (songTitleType == 1 || songTitleType == 2) {
                cdid = nextRecord.substring(1, nextRecord.lastIndexOf(File.separatorChar));
                if (cdid.lastIndexOf(File.separatorChar) > 1) {
                    cdid = cdid.substring(cdid.lastIndexOf(File.separatorChar));
                    cdid = cdid.substring(1, cdid.length());
                    cdid.trim();
                } else {
                    cdid = "NULL";
                }
            } else if (songTitleType == 3 || songTitleType == 4) {
                if (trim.indexOf("-") > 1) {
                    cdid = trim.substring(0, trim.indexOf("-"));
                    trim = trim.substring(cdid.length() + 1);
                    cdid.trim();
                    trim = trim.trim();
                } else {
                    cdid = "NULL";
                }
            }
            if (songTitleType == 1 || songTitleType == 2 || songTitleType == 3 || songTitleType == 4) {
                // Text before the first dash is the track, so cdid becomes "ABC123 - 01" and trim
                // becomes " Artist - Title.zip". With no dash the track is "NULL" and trim is
                // unchanged.
                i = trim.indexOf("-");
                if (i < 0) {
                    track = "NULL";
                } else {
                    track = trim.substring(0, i);
                }

                if (track.isEmpty()) {
                    track = "NULL";
                } else {
                    track = track.trim();
                }
                cdid = cdid + " - " + track;
                trim = trim.substring(trim.indexOf("-") + 1);
            }

            // The artist is the text before the next dash and the title is the text up to the last
            // dot, both trimmed, giving "Artist" and "Title". Without a dash the artist is "NULL"
            // and the whole remainder, extension included, becomes the title.
            i = trim.indexOf("-");
            if (i < 1) {
                artist = "NULL";
                title = trim;
            } else {
                i = trim.indexOf("-");
                if (i < 1) {
                    artist = trim.substring(0, trim.lastIndexOf("."));
                    artist = artist.trim();
                } else {
                    artist = trim.substring(0, i);
                    artist = artist.trim();
                    trim = trim.substring(i + 1);
                    i = trim.indexOf(".");
                    if (i < 1) {
                        title = "NULL";
                    } else {
                        title = trim.substring(0, trim.lastIndexOf("."));
                    }

                    title = title.trim();
                }
            }

            song = new Song();
            song.setArtistName(artist);
            song.setSongTitle(title);
            song.setSongFilename(filename);
            song.setSongPath(path);
            //Hash, Throws Exception
            try {
                // The current time is part of the hashed text, so importing the same file twice
                // yields two different hashes. A hashing failure is only printed.
                song.setSongHash(Hash.SHA1(path + filename + (new Date()).getTime()));
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            song.setCDID(cdid);
            song.setSongLength(parent.getSongLength(song));
            song.setDateAdded(new Timestamp((new Date()).getTime()));
            // A length of 1 or less counts as an invalid file, and nothing is written to the
            // database.
            if (song.getSongLength() > 1) {
                System.out.println("Now adding song to dbm.mdb");
                if (dbm.mdb.addTricerasoftDownloadSongEntry(song, tricerasoftTrackcode)) {
                    songsAddedCount++;
                }
            } else {
                invalidSongFiles++;
            }
        }
        System.out.println("addTricerasoftSong - fileVerififed = " + fileVerified + "\ninvalidSongFiles =" + invalidSongFiles + "\nsongsAddedCount = " + songsAddedCount);
        // Only a verified file with one database insert reaches the table. The row's twelve values
        // must stay in the table model's column order.
        if (fileVerified && invalidSongFiles == 0 && songsAddedCount == 1) {
            dbm.mdb.createExternalDatabase();
            model.addRow(new Object[]{song.getCDID(), song.getArtistName(), song.getSongTitle(), song.getGenre(), song.getSongFilename(),
                        song.getSongPath(), song.getSongHash(), parent.secsToMinSecs(song.getSongLength()), song.getDbID(), song.getTotalTimesQueued(), song.getMarkedBad(), song.getDateAdded()});

            model.fireTableDataChanged();

            success = true;
        }
        // song stays null only when the extension check failed.
        if (song == null) {
            msg.message = "Error adding song to library";
            msg.status = false;
        } else {
            msg.message = song.getSongHash();
            msg.status = success;
        }
        return msg;
    }

    /**
     * Shows the hint telling the user to add media, or hides it when the
     * message is blank.
     *
     * @param msg The string message to display.
     */
    public void showAddSongsMessage(String msg) {
        // A null or blank message hides both hints instead.
        if (msg == null || msg.trim().length() == 0) {
            hideAddSongsMessage();
            return;
        }

        // Show the hint through Main when its window exists
        if (Main.mpg != null) {
            Main.showAddSongsLibraryHint(msg);
        }
        // The in-app hint panel always stays hidden
        parent.addSongsHintPanel.setVisible(false);
    }

    /**
     * Hides the "no songs" hint.
     */
    public void hideAddSongsMessage() {
        parent.addSongsHintPanel.setVisible(false);
        if (Main.mpg != null) {
            Main.hideAddSongsLibraryHint();
        }
    }
}
