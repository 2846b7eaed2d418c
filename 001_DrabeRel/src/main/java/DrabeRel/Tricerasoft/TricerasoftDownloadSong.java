/*
 * Downloads one purchased song archive over HTTP, stores it in the local library and reports each
 * outcome through fp.dbm.tdb.tdsl under downloadHash. downloadSong builds a target folder and file
 * name from the manufacturer and trackcode. It then runs a retry loop that copies the response
 * through DownloadCountingOutputStream, whose afterWrite fires ProgressListener to push a
 * percentage. After the loop, insertInfoFile writes an XML description, which addFileToExistingZip
 * merges into the zip, and also writes a loose copy under data/xml. The file is then handed to
 * fp.addTricerasoftSong, and the returned hash or an error is recorded; bytesRead, totalFileSize
 * and progress are instance state shared by the header parsing and the listener.
 */
package DrabeRel.Tricerasoft;

import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Msg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.changes.ChangeSet;
import org.apache.commons.compress.changes.ChangeSetPerformer;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Each instance carries the arguments for a single download, which downloadSong reads together
 * with the progress counters below.
 */
public class TricerasoftDownloadSong {

    TricerasoftSong tSong;
    SingerDatabaseEntry sdbe;
    String downloadLink;
    /**
     * Key passed to every tdsl status call (error, progress, completion), so all reports for this
     * download land on the same record.
     */
    String downloadHash;
    Logger logger;
    FilelistPane fp;

    int bytesRead = 0;
    /**
     * Filled from the Content-Length header inside the retry loop; ProgressListener divides by it.
     */
    int totalFileSize = 0;
    int progress = 0;

    /**
     * Only stores references with no checks; a null tSong is caught at the start of downloadSong,
     * not here.
     */
    public TricerasoftDownloadSong(TricerasoftSong tSong, SingerDatabaseEntry sdbe, String downloadHash, String downloadLink, Logger logger, FilelistPane fp) {
        this.tSong = tSong;
        this.sdbe = sdbe;
        this.downloadLink = downloadLink;
        this.downloadHash = downloadHash;
        this.logger = logger;
        this.fp = fp;

        progress = 0;       
        
    }

    /**
     * Blocking call on the caller's thread with no return value; every result, including failures,
     * is reported through tdsl and the logger.
     */
    public void downloadSong() {
        logger.log(Level.INFO, "TricerasoftDownloadSong begin");
        logger.log(Level.INFO, "Download link //-// track code //-// karaoke name");
        // Builds one log line in the form "link //-// trackcode //-// karaoke name", putting NULL
        // in place of any missing piece.
        String message = new String();
        if (downloadLink != null) {
            message += downloadLink;
        } else {
            message += "NULL";
        }

        message += " //-// ";
        if (tSong != null && tSong.trackcode != null) {
            message += tSong.trackcode;
        } else {
            message += "NULL";
        }

        message += " //-// ";

        if (sdbe != null && sdbe.karaokeName != null) {
            message += sdbe.karaokeName;
        } else {
            message += "NULL";
        }
        logger.log(Level.INFO, message);

        Msg msg = new Msg();
        boolean success = true; //start out with true, otherwise all files will fail to download

        String serverFilename = "";
        String localFilename = "";
        String manuDir = "";
        String cd = "";
        String track = "";

        String extension = ".zip"; //Tricerasoft default extension
        String completePath = "";
        String finalName = "";

        URL url = null;
        URLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        // A single listener instance serves every retry attempt, because it only reads the shared
        // fields.
        ProgressListener progressListener = new ProgressListener();

        // Config values are strings; a missing or non-numeric value becomes 0 through
        // safeParseInt.
        int readTimeout = safeParseInt(DrabeRel.Main.cp.tcp.TRICERA_READ_TIMEOUT);
        int connectTimeout = safeParseInt(DrabeRel.Main.cp.tcp.TRICERA_CONNECT_TIMEOUT);

        // Values under 900 are treated as seconds, for example 30 becomes 30000 ms. A result of 0
        // means an infinite timeout for URLConnection.
        readTimeout = this.convertToMillis(readTimeout);
        connectTimeout = this.convertToMillis(connectTimeout);

        // If this parses to 0, the first exception already gives up, because count reaches 1 and 1
        // >= 0.
        int maxRetries = safeParseInt(DrabeRel.Main.cp.tcp.TRICERA_MAX_RETRIES);

        //Error handling for no input of tricerasoft song
        if (tSong == null) {
            String err = "ERROR: (LOCAL) No tSong argument provided, cannot process download";
            logger.log(Level.SEVERE, err);
            // Aborts before any network or disk work, so no file is created for a request without
            // song data.
            fp.dbm.tdb.tdsl.logSongDownloadError(downloadHash, err, true);
            return;
        }

        manuDir = tSong.manufacturer; //determine manufacturer
        //segment trackcode into CD number and track number
        if (tSong.trackcode.indexOf("-") > -1) {
            // Splits at the last dash, so "AB-12-03" gives cd "AB-12" and track "03".
            cd = tSong.trackcode.substring(0, tSong.trackcode.lastIndexOf("-"));
            track = tSong.trackcode.substring(tSong.trackcode.lastIndexOf("-") + 1);
        } else {
            cd = tSong.trackcode;
            // A trackcode without a dash, such as "AB1203", becomes the folder name as a whole,
            // and the track prefix falls back to "00".
            track = "00";
        }

        //make a standardized file name out of track, artist and title
        localFilename = track + " - " + tSong.artist.trim() + " - " + tSong.title.trim();

        //Make windows-friendly download file path and filename out of current local download path + Tricerasoft trackcode
        completePath = DrabeRel.Main.cp.tcp.DOWNLOAD_DIRECTORY;
        // Example: DOWNLOAD_DIRECTORY "C:\dl", manufacturer "SC" and cd "AB-12" give the folder
        // "C:\dl\SC\AB-12". The separators are literal backslashes.
        completePath = completePath + "\\" + manuDir + "\\" + cd;

        //Make diretory obj and create directory if needed
        File targetDir = new File(completePath);
        // mkdirs runs only when the folder is missing, so an existing folder leaves success true.
        if (targetDir.exists() == false) {
            success = targetDir.mkdirs();
        }

        //Check to make sure directory is available
        if (success == false) {
            String err = "ERROR: (LOCAL) Could not create directory" + targetDir.toString();
            logger.log(Level.SEVERE, err);
            fp.dbm.tdb.tdsl.logSongDownloadError(downloadHash, err, true);
            return;
        }

        //Construct full filename
        localFilename += extension;
        // For example "C:\dl\SC\AB-12\03 - Artist - Title.zip". The name always contains a
        // backslash, which insertInfoFile relies on when it cuts the name for the XML copy.
        finalName = targetDir.toString() + "\\" + localFilename;

        //Generate server debugging data, if needed
        if (DrabeRel.Main.cp.kcp.GENERATE_SERVER_DEBUG && finalName != null) {
            System.out.println("LocalFilename =" + finalName);
        }

        //Set up a retry loop, in case something fails
        int responsecode = 0;

        // Counts only attempts that threw an exception; it is compared with maxRetries in the
        // catch block.
        int count = 0;
        // Exits only through break: either the size on disk matches the expected length, or count
        // has reached maxRetries.
        while (true) {
            responsecode = 0;
            try {
                //Get the download url
                url = new URL(downloadLink);

                //Redundent debugging output
                if (DrabeRel.Main.cp.kcp.GENERATE_SERVER_DEBUG && url != null) {
                    System.out.println("** Download url: " + url.toString());
                }

                //Set up the connection
                connection = url.openConnection();
                // Both timeouts must be set before getHeaderFields, because that call opens the
                // connection.
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);

                //Get the headerfields for debugging and error calculations
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // With HttpURLConnection the status line appears under a null key, hence the null
                // checks before any string test.
                for (String key : headerFields.keySet()) {
                    if (key != null && DrabeRel.Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                        System.out.println("Response key: " + key.toString());
                    }
                    if (key != null && key.toLowerCase().startsWith("content-disposition")) {
                        String disposition = connection.getHeaderField(key);
                        if (disposition != null && disposition.toLowerCase().contains("attachment; filename=")) {
                            // 21 is the length of "attachment; filename=". The header "attachment;
                            // filename=AB1203.ZIP" yields "AB1203.ZIP", which is later written
                            // into the XML as the server file name.
                            serverFilename = disposition.substring(disposition.indexOf("attachment; filename=") + 21);

                            // Only accepts a three-character suffix. For "AB1203.ZIP" the last dot
                            // is at index 6, which equals 10 - 4, so extension becomes ".zip".
                            if (serverFilename.lastIndexOf(".") == (serverFilename.length() - 4)) {
                                extension = serverFilename.substring(serverFilename.lastIndexOf(".")).toLowerCase();
                            }
                        }
                    }

                    if (key != null && key.toLowerCase().startsWith("content-length")) {
                        String contentLength = connection.getHeaderField(key);
                        if (contentLength != null) {
                            System.out.println("ContentLength headerField hfield1=" + contentLength);
                            // Becomes 0 when the header is not numeric; ProgressListener uses it
                            // as the denominator.
                            totalFileSize = this.safeParseInt(contentLength);
                        }
                    }
                }
                
                File localFile = new File(finalName);
                System.out.println("Complete filename and path: " + localFile);   
                // FileOutputStream truncates an existing file, so each attempt starts writing from
                // an empty file.
                os = new FileOutputStream(localFile);
                is = connection.getInputStream();             

                // Every write into this wrapper triggers progressListener, which turns the running
                // byte count into a percentage for tdsl.
                DownloadCountingOutputStream countingStream = new DownloadCountingOutputStream(os);
                countingStream.setListener(progressListener);
                
                // Reads Content-Length from the headers of a fresh connection to the same URL. A
                // missing header makes parseInt(null) throw NumberFormatException, which is
                // handled by the catch block as a failed attempt.
                int expectedLength = Integer.parseInt(url.openConnection().getHeaderField("Content-Length"));
                IOUtils.copy(is, countingStream);
                // A match ends the loop. A mismatch goes around again without touching count, and
                // the next FileOutputStream overwrites the file.
                if(localFile.length() == expectedLength) {
                    //everything went OK
                    break;
                } else {
                    //size mismatch, download again
                }
                
            } catch (Exception e) {
                // Any failure in the attempt lands here: bad URL, connect or read timeout, I/O
                // error or header parsing.
                e.printStackTrace(System.err);
                
                //Set up for a new retry              
                logger.log(Level.WARNING, "Retry#=" + count);
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
                count++;
                
                // With maxRetries 3, the third exception makes count 3 and the download is
                // abandoned with a logged error.
                if (count >= maxRetries) {
                    String err = "Giving up on download. There was an error!";
                    logger.log(Level.SEVERE, err);
                    fp.dbm.tdb.tdsl.logSongDownloadError(downloadHash, err, true);
                    break;
                }
                //retry the download
                continue;
                
            } finally {
                //Close the output & input streams in finally, whether we had an exception or not
                if (os != null) {
                    // The finally block also runs after break and continue, so the streams are
                    // closed before the next attempt and before the zip is reopened below.
                    try {
                        os.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);                        
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            }            
        }

        if (DrabeRel.Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            logger.log(Level.INFO, "Download of Tricerasoft file completed successfully.");
        }

        //Log the downloaded file size
        java.io.File downloadedFilePreCheck = new java.io.File(finalName);
        // Logs the size on disk, whether or not the loop ended with a matching length.
        logger.log(Level.INFO, "Downloaded file size = " + downloadedFilePreCheck.length());

        //Insert the Zip file with XML info file, if download was successful and files are on disk
        if (success) {
            // The XML goes inside the downloaded zip and a copy goes to data/xml. On failure
            // msg.message is set, and the library-error log below includes it.
            Msg infoFile = insertInfoFile(finalName, serverFilename, tSong, sdbe, downloadLink);
            success = infoFile.status;
            if (!success) {
                logger.log(Level.SEVERE, "Error: (local) Could not create xml inside zip!");
                msg.message = "Error: (local) Could not create xml inside zip!";
            }
        }

        //Add the downloaded file to the library
        java.io.File downloadedFile = new java.io.File(finalName);
        // Defaults to failure, so when no file exists on disk the error branch below is taken.
        Msg fmsg = new Msg();
        fmsg.status = false;
        fmsg.message = ""; //this is where hash is saved

        if (downloadedFile.exists()) {
            if (logger != null && tSong != null) {
                logger.log(Level.INFO, "Adding new song to library: " + tSong.title + " FileSize=" + downloadedFile.length());
            } else if (logger != null && tSong == null) {
                logger.log(Level.SEVERE, "tSong==null!!");
            }
            // On success addTricerasoftSong reports status true and returns the library hash in
            // message.
            fmsg = fp.addTricerasoftSong(downloadedFile, tSong.trackcode);
        }

        if (fmsg.status == false) {
            fp.dbm.tdb.tdsl.logSongDownloadError(downloadHash, "Error adding song to library - " + msg.message, true);
            logger.log(Level.SEVERE, "Error adding song to library. Error: " + msg.message);
        } else {
            if (logger != null) {
                // Completion is recorded only when a logger is present.
                fp.dbm.tdb.tdsl.logSongDownloadComplete(downloadHash, fmsg.message);
                logger.log(Level.INFO, "Added song to library successul. Hash=" + fmsg.message);
            }
        }
    }

    /**
     * Writes the same XML twice: into a temp file that is merged into the zip, and as a standalone
     * copy in data/xml/Tricerasoft. The two copies differ only in the tag name used for
     * localFilename. The status is false if either write throws IOException.
     */
    private Msg insertInfoFile(String localFilename, String serverFilename, TricerasoftSong tSong, SingerDatabaseEntry sdbe, String downloadLink) {
        if (DrabeRel.Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            logger.log(Level.INFO, "InsertInfoFile begin");
        }
        Msg msg = new Msg();
        boolean success = true;
        String singerhash = "";
        String singername = "";
        // Captured once, so both XML copies carry the same purchasedate.
        java.util.Date date = new java.util.Date();

        // Without a singer entry, the singer hash and name are written as empty strings.
        if (sdbe != null) {
            singerhash = sdbe.singerHash;
            singername = sdbe.karaokeName;
        }

        //Insert into zip File - need to create temp file first
        try {
            //make new temp xml file
            String tempDirectory = "temp/Tricerasoft/" + tSong.trackcode;
            // A relative path, resolved against the working directory, with one folder per
            // trackcode.
            File tempDir = new File(tempDirectory);
            tempDir.mkdirs();
            String infoFileName = tempDirectory + "/Tricerasoft.xml";
            File infoFile = new File(infoFileName);
            if (infoFile.exists()) {
                infoFile.delete();
            }

            //Create the file
            FileWriter outFile = new FileWriter(infoFile);
            PrintWriter pw = new PrintWriter(outFile);

            //add song information
            pw.println("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
            // Field values are concatenated between quotes as they are, and a null field prints as
            // the text "null".
            pw.println("<song>");
            pw.println("<link value = \"" + tSong.link + "\" />");
            pw.println("<purchaselink value = \"" + tSong.purchaselink + "\" />");
            pw.println("<trackcode value = \"" + tSong.trackcode + "\" />");
            pw.println("<releasedate value = \"" + tSong.releasedate + "\" />");
            pw.println("<format value = \"" + tSong.format + "\" />");
            pw.println("<genre value = \"" + tSong.genre + "\" />");
            pw.println("<manufacturer value = \"" + tSong.manufacturer + "\" />");
            pw.println("<price value = \"" + tSong.price + "\" />");
            pw.println("<title value = \"" + tSong.title + "\" />");
            pw.println("<artist value = \"" + tSong.artist + "\" />");
            pw.println("<originaldownloadlink value = \"" + downloadLink + "\" />");
            pw.println("<originaltricerasoftfilename value = \"" + serverFilename + "\" />");
            pw.println("<originalqupfilename value = \"" + localFilename + "\" />");
            pw.println("<singerpurchasehash value = \"" + singerhash + "\" />");
            pw.println("<singerpurchasename value = \"" + singername + "\" />");
            pw.println("<purchasedate value = \"" + date.toString() + "\" />");
            pw.println("</song>");

            //out file
            pw.close();
            outFile.close();

            // Adds the XML to the archive root as "Tricerasoft.xml", replacing an entry of that
            // name if one exists.
            addFileToExistingZip(new File(localFilename), infoFile);

            //clean up
            infoFile.delete();
            // delete on a directory succeeds only when it is empty, so the trackcode folder is
            // removed only after the XML is gone.
            tempDir.delete();
        } catch (IOException e) {
            success = false;
            e.printStackTrace(System.err);
        }

        //put extra copy in data/xml directory
        try {
            //make new xml file
            String xmlDirectory = "data/xml/Tricerasoft";
            File xmlDir = new File(xmlDirectory);
            xmlDir.mkdirs();
            // The cut keeps the leading backslash. "C:\dl\SC\AB-12\03 - A - T.zip" becomes
            // "data/xml/Tricerasoft/\03 - A - T.zip.xml".
            String infoFileName = xmlDirectory + "/" + localFilename.substring(localFilename.lastIndexOf("\\")) + ".xml";
            File infoFile = new File(infoFileName);

            //Create the file
            FileWriter outFile = new FileWriter(infoFile);
            PrintWriter pw = new PrintWriter(outFile);

            //add song information
            pw.println("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
            pw.println("<song>");
            pw.println("<link value = \"" + tSong.link + "\" />");
            pw.println("<purchaselink value = \"" + tSong.purchaselink + "\" />");
            pw.println("<trackcode value = \"" + tSong.trackcode + "\" />");
            pw.println("<releasedate value = \"" + tSong.releasedate + "\" />");
            pw.println("<format value = \"" + tSong.format + "\" />");
            pw.println("<genre value = \"" + tSong.genre + "\" />");
            pw.println("<manufacturer value = \"" + tSong.manufacturer + "\" />");
            pw.println("<price value = \"" + tSong.price + "\" />");
            pw.println("<title value = \"" + tSong.title + "\" />");
            pw.println("<artist value = \"" + tSong.artist + "\" />");
            pw.println("<originaldownloadlink value = \"" + downloadLink + "\" />");
            pw.println("<originaltricerasoftfilename value = \"" + serverFilename + "\" />");
            pw.println("<originalqupkdjfilename value = \"" + localFilename + "\" />");
            pw.println("<singerpurchasehash value = \"" + singerhash + "\" />");
            pw.println("<singerpurchasename value = \"" + singername + "\" />");
            pw.println("<purchasedate value = \"" + date.toString() + "\" />");
            pw.println("</song>");

            //out file
            pw.close();
            outFile.close();
        } catch (IOException e) {
            success = false;
            e.printStackTrace(System.err);
        }

        // One status covers both writes; the zip merge reports its own errors only as a log
        // warning.
        msg.status = success;
        return msg;
    }

    /**
     * Rewrites the zip into a temp file with a ChangeSet, then puts the rewritten file at the
     * original path in place of the old one. Exceptions from the copy are logged as warnings and
     * not rethrown.
     */
    public void addFileToExistingZip(File zipFile, File addFile) {
        // get a temp file
        String archiverName = "zip";
        File tempFile = null;
        FileInputStream fis = null;
        ArchiveInputStream ais = null;
        FileOutputStream fos = null;
        ArchiveOutputStream aos = null;
        FileInputStream addfis = null;
        try {
            // Created in the system temp directory, using the zip's file name as the prefix.
            tempFile = File.createTempFile(zipFile.getName(), ".tmp");

            ArchiveStreamFactory asf = new ArchiveStreamFactory();
            // The same entry-name encoding is used for reading the old archive and writing the new
            // one, so existing names are copied unchanged.
            asf.setEntryEncoding("CP437"); //fix character encoding
            
            fis = new FileInputStream(zipFile);
            ais = asf.createArchiveInputStream(archiverName, fis);
            fos = new FileOutputStream(tempFile);
            aos = asf.createArchiveOutputStream(archiverName, fos);

            addfis = new FileInputStream(addFile);

            ChangeSet cs = new ChangeSet();
            // The entry name is the bare file name, so the added file sits at the archive root.
            ArchiveEntry entry = aos.createArchiveEntry(addFile, addFile.getName());
            cs.add(entry, addfis, true); //replace an existing entry of the same name

            ChangeSetPerformer performer = new ChangeSetPerformer(cs);
            // Streams every existing entry from ais to aos, and the added entry takes the place of
            // any entry with the same name.
            performer.perform(ais, aos);
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        } finally {
            try {
                addfis.close();
                ais.close();
                aos.close();
                fis.close();
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Removes the original and renames the rewritten temp archive to the original path.
        zipFile.delete();
        tempFile.renameTo(zipFile);
    }

    /**
     * Values from 2 to 899 are multiplied by 1000; 0, 1, negatives and values of 900 or more pass
     * through unchanged. For example 30 becomes 30000, and 1500 stays 1500.
     */
    private int convertToMillis(int x) {
        if (x > 1 && x < 900) {
            x *= 1000;
        }

        return x;
    }

    /**
     * A null, empty or non-numeric string, or one outside int range, yields 0 instead of an
     * exception.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
    /**
     * An inner class that writes the outer fields bytesRead and progress, then reports the
     * percentage to tdsl.
     */
    private class ProgressListener implements ActionListener {     
        @Override
        public void actionPerformed(ActionEvent e) { 
            bytesRead = (int)((DownloadCountingOutputStream)e.getSource()).getByteCount();
            // Example: 512000 bytes read of a totalFileSize of 2048000 gives 25. If totalFileSize
            // is still 0, the float division gives infinity or NaN, which the int cast turns into
            // Integer.MAX_VALUE or 0.
            progress = (int)(bytesRead*100.0f/totalFileSize);
            fp.dbm.tdb.tdsl.updateSongDownloadProgress(downloadHash, progress); 
        }
    }  
    
    /**
     * Adds a listener hook to commons-io CountingOutputStream, so the count of bytes written can
     * drive progress reporting.
     */
    class DownloadCountingOutputStream extends org.apache.commons.io.output.CountingOutputStream {
    private ActionListener listener = null;

    public DownloadCountingOutputStream(OutputStream out) {
        super(out);
    }    

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void afterWrite(int n) throws IOException {
        super.afterWrite(n);
        if (null != this.listener) {
            this.listener.actionPerformed(new ActionEvent(this,0,null));
        }
    }
} 
}
