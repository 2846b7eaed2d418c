/*
 * Buys one song from a remote vendor server, downloads its archive, writes the purchase details as
 * XML both inside the archive and in a local data folder, then adds the file to the song library.
 * As a SwingWorker, doInBackground runs off the UI thread and calls processTricerasoftRequest,
 * which chains purchaseSong (duplicate check, then a credit-pack or credit-card purchase),
 * accounting updates, downloadFile (which calls insertInfoFile and addFileToExistingZip) and
 * finally the library add through the file-list pane. Each step returns a Msg whose status decides
 * whether the next step runs. The last Msg reaches the Informable with a status prefix. Settings
 * come from the static Main.cp configuration, and testMode swaps in fixed request data and skips
 * the duplicate check, the XML stamping and the library add.
 */
package DrabeRel.Filelist;

import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Misc;
import DrabeRel.Utils.Msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.SwingWorker;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Background task whose Integer result is 1 when the whole purchase chain succeeded and 0
 * otherwise.
 */
public class TricerasoftHandler extends SwingWorker<Integer, String> {

    /**
     * Catalog entry being bought; its trackcode, price, manufacturer, artist and title drive the
     * purchase request, the accounting, the folder layout and the local file name.
     */
    TricerasoftSong tSong;
    /**
     * Receives the final prefixed Msg once the background work finishes.
     */
    Misc.Informable informable;
    /**
     * Base address of the credit-card purchase script; the query string is appended directly after
     * its trailing '?'.
     */
    private static String purchaseByCreditCardUrl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/karaokedownloads/purchasexmlcc5.asp?";
    /**
     * Gives access to the song, singer and pricing databases through dbm, and performs the final
     * library add.
     */
    FilelistPane fp;
    /**
     * Optional; every use below checks it for null first.
     */
    Logger logger;
    /**
     * Key used to look up the buying singer when customers are debited.
     */
    String singerHash;
    /**
     * When true, requests use fixed data, and the downloaded file is neither stamped with XML nor
     * added to the library.
     */
    boolean testMode = false;

    /**
     * Only stores the collaborators; no network or file work happens until the worker is executed.
     */
    public TricerasoftHandler(TricerasoftSong tSong,
            String singerHash,
            FilelistPane fp,
            Misc.Informable informable,
            Logger logger,
            boolean testMode) {
        this.tSong = tSong;
        this.informable = informable;
        this.fp = fp;
        this.logger = logger;
        this.singerHash = singerHash;
        this.testMode = testMode;
    }

    @Override
    protected Integer doInBackground() throws Exception {
        // Holds -1 only until the request returns; the method itself always returns 1 or 0.
        int success = -1;
        // Runs the whole purchase, download and library chain on this worker thread.
        Msg msg = processTricerasoftRequest();
        success = (msg.status == true ? 1 : 0);
        // The prefix lets the receiver tell the outcome from the detail text, e.g. a failure with
        // message "Error: x" is sent as "[STATUS]=FAIL[MESSAGE]=Error: x".
        if (msg.status == false) {
            msg.message = "[STATUS]=FAIL[MESSAGE]=" + msg.message;
        } else {
            msg.status = true;
            if (msg.status != false) {
                msg.message = "[STATUS]=SUCCESS[MESSAGE]=" + msg.message;
            }
        }
        // Called from the SwingWorker background thread, not the Swing event thread.
        informable.messageChanged(msg);
        return success;
    }

    //This does the work of the song server. It is called by doInBackground()
    //and will do all the work that the server needs to do.
    //if there are any errors the error message should be sent to informable which
    //will relay them back to the server and then to the kiosk.
    public Msg processTricerasoftRequest() {
        // Debug banners go to standard output only when server debugging is enabled in the
        // configuration.
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("*************************************");
            System.out.println(getDateTimeString());
            System.out.println("** processTricerasoftRequest Begin **");
            if (testMode) {
                System.out.println("** TEST MODE TEST MODE TEST MODE   **");
            }
        }
        Msg pmsg = new Msg();
        Msg dmsg = new Msg();
        String response = "";
        boolean success = true;
        SingerDatabaseEntry sdbe = null;

        // A purchase link no longer than the fixed site-address literal is treated as a bad
        // catalog entry, and no network request is made for it.
        if (tSong == null
                || tSong.purchaselink == null
                || tSong.purchaselink.length() <= "http://www.tricerasoft.com/".length()) {
            pmsg = null;
        } else {
            // On success the returned message holds the download link rather than status text.
            pmsg = purchaseSong(tSong.trackcode);
        }
        //Got a response. Try to interpret it.
        //If no response cannot even try to process, we will flag as an error.
        if (pmsg == null) {
            // Null means the catalog check above rejected the song; a local error Msg replaces it
            // so the log and the caller always get text.
            success = false;
            pmsg = new Msg(false, "Error: (local)Bad catalog entry or invalid song purchase link!");
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Error - bad pmsg response. pmsg==null");
            }
        } else if (pmsg.status == false) {
            success = false;
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Error - bad pmsg response. pmsg.status=false");
            }
        }

        //got a bad response - don't waste any more time on it.
        if (success == false) {
            // Purchase failures return here, so no accounting is recorded and nothing is
            // downloaded.
            if (logger != null) {
                logger.log(Level.WARNING, pmsg.message);
            }
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Error - bad pmsg response. ");
                System.out.println("** processTricerasoftRequest End **");
                System.out.println("*************************************");
            }
            return pmsg;
        }

        //Got a good response. Download the file.
        if (TriceraConfigPane.DEBIT_CUSTOMERS) { //This block is for debitting customers.
            // In debit mode the singer found by hash is charged; if no singer matches, neither the
            // singer record nor the shop accounting totals change.
            sdbe = fp.dbm.sdb.getUserByHash(singerHash);
            // getTotalPrice turns the catalog price into a credit cost, while the same price
            // string parsed as an int is added as money spent; a non-numeric price adds 0 there.
            int cost = fp.dbm.tdb.getTotalPrice(tSong.price);
            if (sdbe != null) {
                System.out.println("** Singer Name:  " + sdbe.karaokeName);
                System.out.println("** Credits Avail: " + sdbe.creditBalance);
                // The singer's balance and lifetime purchase total move by the same cost, and the
                // record is passed to updateExistingUser afterwards.
                sdbe.creditBalance -= cost;
                sdbe.songPurchaseCreditsToDate += cost;
                Main.accounting.addTotalSongPurchaseCreditsUsed(cost);
                Main.accounting.addTotalSongPurchaseCostSpent(safeParseInt(tSong.price));
                fp.dbm.sdb.updateExistingUser(sdbe);
            }
        } else {
            // Without debiting, only the shop-wide accounting totals record the purchase.
            int cost = fp.dbm.tdb.getTotalPrice(tSong.price);
            Main.accounting.addTotalSongPurchaseCreditsUsed(cost);
            Main.accounting.addTotalSongPurchaseCostSpent(safeParseInt(tSong.price));
        }

        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("Now processing download link.");
            if (pmsg != null && pmsg.message != null) {
                System.out.println("pmsg.message=" + pmsg.message);
            } else {
                System.out.println("pmsg.message=null");
            }
            if (tSong != null && tSong.link != null) {
                System.out.println("tSong =" + tSong.link);
            } else {
                System.out.println("tSong=null");
            }
        }

        // Accounting above has already run at this point. pmsg.message carries the link from
        // purchaseSong, and sdbe is null when debiting is off or no singer matched, which leaves
        // the singer fields in the XML empty.
        dmsg = downloadFile(pmsg.message, tSong, sdbe);
        //The download may or may not have been a success. If it was, then the
        //file has been downloaded and the xml has been added.
        //If it was a failure, msg.message holds the failure message.
        if (dmsg == null) {
            // A null result is replaced by a local error Msg so the log entry and the return value
            // always have text.
            success = false;
            dmsg = new Msg(false, "Error: (local)No response or unknown error downloading song from Tricerasoft server!");
        } else if (dmsg.status == false) {
            success = false;
        }

        // A failed download is logged and returned as it is, and the library is not touched.
        if (success == false) {

            if (logger != null) {
                logger.log(Level.WARNING, dmsg.message);
            }
            System.out.println("** processTricerasoftRequest End **");
            System.out.println("*************************************");
            return dmsg;
        }
        //The purchase was a success. But this is a test, so we don't need to add anything to the library.
        if (testMode == true) {
            System.out.println("** processTricerasoftRequest End **");
            System.out.println("** TEST MODE TEST MODE TEST MODE **");
            System.out.println("*************************************");
            return new Msg(true, "Test Successful");
        }

        //Everything went ok, so no let's add this file to the database
        File f = new File(dmsg.uri);
        // Starts as a failure with empty text, so a downloaded file that does not exist is
        // reported as failure without calling the library add.
        Msg fmsg = new Msg();
        fmsg.status = false;
        fmsg.message = "";

        if (f.exists()) {
            if (logger != null) {
                logger.info("Adding new song to library: " + tSong.title);
            }
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                if (tSong != null && tSong.title != null) {
                    System.out.println("Adding new song to library - tSong title = " + tSong.title);
                } else {
                    System.out.println("Error adding new song to library - tSong == null");
                }
            }
            // dmsg.uri is the full local path built in downloadFile.
            fmsg = fp.addTricerasoftSong(f, tSong.trackcode);  //Adds song. Returns Msg object. if "status"= true, successful and "message" = hash
        }

        // Both outcomes are logged; on success the message is the new song hash.
        if (!fmsg.status) {
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                if (fmsg != null && fmsg.message != null) {
                    System.out.println("Error=" + fmsg.message);
                }
                System.out.println("** processTricerasoftRequest End **");
                System.out.println("*************************************");
            }
            if (logger != null) {
                logger.log(Level.WARNING, fmsg.message);
            }
        } else {
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                if (fmsg != null && fmsg.message != null) {
                    System.out.println("Added song hash = " + fmsg.message);
                }
            }
            if (logger != null) {
                logger.info(fmsg.message);
            }
        }

        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("** processTricerasoftRequest End **");
            System.out.println("*************************************");
        }
        // The caller and the Informable receive the library-add result, not the download result.
        return fmsg;
    }

    /**
     * Downloads the purchased archive to DOWNLOAD_DIRECTORY\manufacturer\cd\, naming it from track
     * number, artist and title, then stamps it with the purchase XML unless in test mode. The
     * returned Msg carries the status and the local path in uri. A null tSong returns an error
     * before any file work.
     */
    public Msg downloadFile(String downloadLink, TricerasoftSong tSong, SingerDatabaseEntry sdbe) {

        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.print("**downloadFile (");
            if (downloadLink != null) {
                System.out.print(downloadLink + ", ");
            } else {
                System.out.print("NULL, ");
            }
            if (tSong != null && tSong.trackcode != null) {
                System.out.print(tSong.trackcode + ", ");
            } else {
                System.out.println("NULL, ");
            }
            if (sdbe != null && sdbe.karaokeName != null) {
                System.out.println(sdbe.karaokeName + ")");
            } else {
                System.out.println("NULL)");
            }
        }
        Msg msg = new Msg();
        boolean success = true;
        String serverFilename = "";
        String localFilename = "";
        String manuDir = "";
        String cd = "";
        String track = "";
        String extension = ".zip";
        String completePath = "";
        String finalName = "";

        // The configured timeout is in seconds: values 2 to 199 become milliseconds, and anything
        // else becomes 10000 ms, including text that fails to parse and so gives 0. For example
        // "30" gives 30000, and "1" or "abc" gives 10000. The same value is used for connecting
        // and for reading.
        int TTO = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT); //this is in seconds.
        if (TTO > 1 && TTO < 200) {
            TTO = TTO * 1000;
        } else {
            TTO = 10000;
        }//10 sec default.

        if (tSong == null) {
            return new Msg(false, "Error: (local)No tSong argument, cannot process download.");
        }

        manuDir = tSong.manufacturer;
        // Splits at the last dash: trackcode "M1-CD01-07" gives cd "M1-CD01" and track "07", while
        // a code with no dash is used whole as cd with track "00".
        if (tSong.trackcode.indexOf("-") > -1) {
            cd = tSong.trackcode.substring(0, tSong.trackcode.lastIndexOf("-"));
            track = tSong.trackcode.substring(tSong.trackcode.lastIndexOf("-") + 1);
        } else {
            cd = tSong.trackcode;
            track = "00";
        }
        // Replaces characters that Windows file names forbid with underscores, e.g. "07 - Him/Her
        // - Why?" becomes "07 - Him_Her - Why_". The extension is added only after the response
        // headers are read.
        localFilename = (track + " - " + tSong.artist.trim() + " - " + tSong.title.trim()).replaceAll("[\\\\/:*?\"<>|]", "_");
        // Parts are joined with backslashes, e.g. base "D:\Songs", manufacturer "M1" and cd
        // "M1-CD01" give "D:\Songs\M1\M1-CD01".
        completePath = Main.cp.tcp.DOWNLOAD_DIRECTORY;
        completePath = completePath + "\\" + manuDir + "\\" + cd;

        //create directory
        File dir = new File(completePath);
        // mkdirs also creates missing parent folders, and success stays true when the folder
        // already exists.
        if (!dir.exists()) {
            success = dir.mkdirs();
        }
        if (!success) {
            return new Msg(false, "Error: (local) Could not create the directory: " + dir.toString());
        }

        //Time to download the file at url downloadLink;
        int i = 0;
        String str = new String();
        try {
            // A malformed link or any I/O failure below sets success to false and prints the stack
            // trace to standard error.
            URL url = new URL(downloadLink);
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG && url != null) {
                System.out.println("** Download url: " + url.toString());
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(TTO);
            c.setReadTimeout(TTO);
            c.setDoOutput(true);
            c.connect();
            
            // Header names are compared in lower case so any capitalisation of Content-Disposition
            // matches; HttpURLConnection reports the status line under a null key, which is
            // skipped.
            final Map< String, List< String>> hf = c.getHeaderFields();
            for (String key : hf.keySet()) {
                if (key != null) {
                    if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                        System.out.println("Response key: " + key.toString());
                    }
                }
                if (key != null && key.toLowerCase().startsWith("content-disposition")) {
                    String hfield = c.getHeaderField(key);
                    if (hfield != null && hfield.toLowerCase().contains("attachment; filename=")) {
                        // 21 is the length of "attachment; filename=", so serverFilename is
                        // everything after it, e.g. "attachment; filename=M1-CD01-07.zip" gives
                        // "M1-CD01-07.zip".
                        serverFilename = hfield.substring(hfield.indexOf("attachment; filename=") + 21);
                        // The extension is taken only when the last dot sits exactly four
                        // characters from the end, e.g. "x.mp3" gives ".mp3"; otherwise the ".zip"
                        // default stays.
                        if (serverFilename.lastIndexOf(".") == serverFilename.length() - 4) { //must be last 4 char
                            extension = serverFilename.substring(serverFilename.lastIndexOf(".")).toLowerCase();
                        }
                        break;
                    }

                }

            }

            // The local name keeps the track-artist-title form and only takes the extension from
            // the server.
            localFilename = localFilename + extension;

            finalName = dir.toString() + "\\" + localFilename;
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                if (finalName != null) {
                    System.out.println("LocalFilename =" + finalName);
                }
            }

            // The body is streamed in 1024-byte chunks until read returns -1, and an existing file
            // at finalName is overwritten.
            FileOutputStream fos = new FileOutputStream(finalName);
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                i++;
            }
            fos.close();
        } catch (MalformedURLException e) {
            success = false;
            e.printStackTrace(System.err);
        } catch (IOException e) {
            success = false;
            e.printStackTrace(System.err);
        }
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("Download of Tricerasoft file completed successfully.");
        }
        //Now add additional xml file and save again.

        if (success && !testMode) {
            // Stamping runs only after a good transfer, and if it fails the whole download fails
            // with a local error message.
            success = insertInfoFile(finalName, serverFilename, tSong, sdbe, downloadLink).status;
            if (!success) {
                msg.message = "Error: (local) Could not create xml inside zip!";
            }
        }

        // uri is set even on failure, so callers check status before using the path.
        msg.status = success;
        msg.uri = finalName;
        //File is now downloaded, now let's get add the song to the database.

        return msg;
    }

    /**
     * Refuses a track code that already exists in the song library, then buys through the
     * credit-pack or the credit-card route chosen by USE_CREDITS. On success the Msg message is
     * the download link, and on failure it is error text.
     */
    public Msg purchaseSong(String songCode) {
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            if (songCode != null) {
                System.out.println("** Purchase Song - songcode= " + songCode);
            }
        }
        Msg msg = new Msg();
        String downloadLink = "";
        boolean success = true;

        // Only logged here; each purchase route works out its own timeout the same way.
        int TTO = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT); //this is in seconds.
        if (TTO > 1 && TTO < 200) {
            TTO = TTO * 1000;
        } else {
            TTO = 10000;
        }//10 sec default.

        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("Tricerasoft download timeout set to: " + TTO);
        }

        Song song = null;
        // A library entry with this track code means the song was bought before. Test mode skips
        // this check, so the fixed test song can be bought again and again.
        song = fp.dbm.mdb.getSongByTricerasoftTrackcode(songCode);
        if (song != null && !testMode) { //This means we have seen the file before.
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Duplicate file detected, send error to kiosk indicating error.");
            }
            return new Msg(false, "Error: (local)Duplicate request, this song has already been purchased!");
        }
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("No duplicate file found, proceeding with purchase request.");
        }

        if (Main.cp.tcp.USE_CREDITS) {
            msg = purchaseByCreditPack(songCode);
        } else {
            msg = purchaseByCreditCard(songCode);
        }

        return msg;
    }

    /**
     * Sends the buyer and card details from the configuration as one GET query and scans the text
     * reply for a "DOWNLOAD:" line. The result Msg holds either that link or error text built from
     * the reply.
     */
    private Msg purchaseByCreditCard(String songCode) {
        Msg msg = new Msg();
        String surl = "";
        String downloadLink = "";
        boolean success = true;

        int TTO = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT); //this is in seconds.
        if (TTO > 1 && TTO < 200) {
            TTO = TTO * 1000;
        } else {
            TTO = 10000;
        }//10 sec default.

        // Free-text fields go through encodeUri, while the codes, card fields, state, zip and
        // country are appended as stored.
        if (testMode == false) {
            surl = purchaseByCreditCardUrl
                    + "Song_Code=" + songCode
                    + "&Reseller_Code=" + Main.cp.tcp.RESELLER_CODE
                    + "&EMAIL=" + encodeUri(Main.cp.tcp.EMAIL)
                    + "&FIRSTNAME=" + encodeUri(Main.cp.tcp.FIRST_NAME)
                    + "&LASTNAME=" + encodeUri(Main.cp.tcp.LAST_NAME)
                    + "&CCNUM=" + Main.cp.tcp.CREDITCARD_NUMBER
                    + "&EXPMM=" + Main.cp.tcp.EXPIRATION_MONTH
                    + "&EXPYYYY=" + Main.cp.tcp.EXPIRATION_YEAR
                    + "&CVV=" + Main.cp.tcp.CVV
                    + "&STREET=" + encodeUri(Main.cp.tcp.ADDRESS)
                    + "&STATE=" + Main.cp.tcp.STATE
                    + "&CITY=" + encodeUri(Main.cp.tcp.CITY)
                    + "&ZIP=" + Main.cp.tcp.ZIPCODE
                    + "&COUNTRY=" + Main.cp.tcp.COUNTRY;
        } else { //Test mode, use fixed test data
            // Test mode sends a fixed song code and fixed buyer fields instead of the configured
            // values; only the reseller code still comes from the configuration.
            surl = purchaseByCreditCardUrl
                    + "Song_Code=ZKG1469"
                    + "&Reseller_Code=" + Main.cp.tcp.RESELLER_CODE
                    + "&EMAIL=buyer%40mail.example"
                    + "&FIRSTNAME=Jane"
                    + "&LASTNAME=Doe"
                    + "&CCNUM=4111111111111111"
                    + "&EXPMM=01"
                    + "&EXPYYYY=2020"
                    + "&CVV=123"
                    + "&STREET=123%20Main%20Street"
                    + "&STATE=CA"
                    + "&CITY=San%20Jose"
                    + "&ZIP=90210"
                    + "&COUNTRY=US";
        }

        //Now build URL request, and send it off.
        String str = new String();
        Vector<String> sv = new Vector<>();
        int i = 0;
        try {
            URL url = new URL(surl);
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG && url != null) {
                System.out.println("Purchase URL: " + url.toString());
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(TTO);
            c.setReadTimeout(TTO);
            c.setDoOutput(true);
            c.connect();
            // Each reply line is percent-decoded before it is stored, so the prefix checks below
            // see plain text.
            try (
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(c.getInputStream()))) {
                while ((str = in.readLine()) != null) {
                    sv.add(decodeUri(str));
                    i++;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace(System.err);
            success = false;
        } catch (IOException e) {
            e.printStackTrace(System.err);
            success = false;
        }
        // An empty reply counts as failure, including one left empty by a connection error.
        if (sv == null || sv.isEmpty() || sv.size() < 1) {
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Error retrieving download link. Response from server size < 1");
            }
            success = false;
        }

        if (success) {
            // Success is reset and set again only when a "DOWNLOAD:" line is found; the first such
            // line wins.
            success = false;  //If we found it, it will set it back to true.
            for (i = 0; i < sv.size(); i++) {
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println("Response from purchase request follows: " + sv.elementAt(i));
                }
                if (sv.elementAt(i).startsWith("DOWNLOAD:")) {
                    success = true;
                    str = sv.elementAt(i);
                    break;
                }
            }
            if (success == false) {
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println("** ERROR - bad response from server.");
                }
                // Builds error text from every reply line longer than one character that does not
                // mention html, which drops the markup lines of an HTML page. For example, lines
                // "Card declined" and "<html>" give "Error: Card declined".
                str = "Error: ";
                for (i = 0; i < sv.size(); i++) {
                    if (sv.elementAt(i) != null
                            && sv.elementAt(i).length() > 1
                            && !sv.elementAt(i).toLowerCase().contains("html")) {
                        str = str + sv.elementAt(i);
                    }
                }
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println(str);
                }
            }
        }

        // Three outcomes: a link that was found, server error text, or a generic local error when
        // neither applies, such as a connection failure with no reply.
        if (success && str.startsWith("DOWNLOAD:")) {
            // Skips the nine-character "DOWNLOAD:" prefix plus one more character, e.g. "DOWNLOAD:
            // x" yields "x".
            downloadLink = str.substring(str.indexOf("DOWNLOAD:") + 10);
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Download link = " + downloadLink);
            }
        } else if (success == false && str.startsWith("Error:")) {
            // On failure the message carries the collected error text in place of a link.
            downloadLink = str;
        } else {
            success = false;
            downloadLink = "Error: (local)Unspecified error occured, no message or timeout from Tricerasoft server.";
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println(downloadLink);
            }
        }
        msg.status = success;
        msg.message = downloadLink;
        return msg;
    }

    /**
     * Checks that a credit is available, then claims one for the song on the partner server. On
     * success it builds the partner download link itself instead of reading one from the reply. It
     * also updates the cached AVAIL_CREDITS count and writes outcome lines to Main's log.
     */
    private Msg purchaseByCreditPack(String songCode) {
        Msg msg = new Msg();
        // A null or failed availability result stops here, before any claim request is sent.
        Msg cmsg = Main.cp.tcp.isCreditAvailable();
        if (cmsg == null) {
            Main.tricerasoftLogger.log(Level.SEVERE, "Unrecognized error - cmsg==null?!?");
            return new Msg(false, "Error: Unrecognized error");
        }
        if (cmsg.status == false) {
            msg.status = false;
            if (cmsg.message == null) {
                Main.tricerasoftLogger.log(Level.SEVERE, "Unrecognized error - cmsg.message==null?!?");
                msg.message = "Error: Unrecognized response from Tricersoft server";
            } else { //Unable to get credits not sure if this is possible...
                msg.message = cmsg.message;
            }
            return msg;
        }

        String surl = "";
        String downloadLink = "";
        boolean success = true;

        int TTO = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT); //this is in seconds.
        if (TTO > 1 && TTO < 200) {
            TTO = TTO * 1000;
        } else {
            TTO = 10000;
        }//10 sec default.

        // The claim request identifies this installation by TCM_CODE; test mode replaces only the
        // song code.
        if (testMode == false) {
            surl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Partner/claimcredit.asp?"
                    + "uniqueID=" + Main.cp.tcp.TCM_CODE
                    + "&songcode=" + songCode;
        } else { //Test mode, use fixed test data
            surl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Partner/claimcredit.asp?"
                    + "uniqueID=" + Main.cp.tcp.TCM_CODE
                    + "&songcode=ZKG1469";
        }

        //Now build URL request, and send it off.
        String str = new String();
        Vector<String> sv = new Vector<>();
        int i = 0;
        try {
            URL url = new URL(surl);
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG && url != null) {
                System.out.println("Claim Credit Purchase URL: " + url.toString());
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(TTO);
            c.setReadTimeout(TTO);
            c.setDoOutput(true);
            c.connect();
            try (
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(c.getInputStream()))) {
                while ((str = in.readLine()) != null) {
                    sv.add(decodeUri(str));
                    i++;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace(System.err);
            success = false;
        } catch (IOException e) {
            e.printStackTrace(System.err);
            success = false;
        }
        if (sv == null || sv.isEmpty() || sv.size() < 1) {
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Error: (local) No response from server");
            }
            success = false;
        }

        if (success) {
            success = false;  //If we found it, it will set it back to true.
            for (i = 0; i < sv.size(); i++) {
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println("Response from claim credit request follows: " + sv.elementAt(i));
                }
                // 10 is the length of "Credit(s):", so a line "Credit(s): 42" stores "42" as the
                // remaining credits.
                if (sv.elementAt(i).startsWith("Credit(s):")) {
                    Main.cp.tcp.AVAIL_CREDITS = sv.elementAt(i).substring(10).trim();
                    Main.addEntryToTriceraLog("Tricerasoft Credit Claimed successfully!\n", false);
                    Main.addEntryToTriceraLog("Total Tricerasoft Credits available is now " + sv.elementAt(i).substring(10).trim() + "\n", false);
                    success = true;
                    str = sv.elementAt(i);
                    break;
                }
            }
            if (success == false) {
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println("** ERROR - Tricerasoft Claim Credit failed!");
                }
                // The failure text keeps the reply lines that are not html, and each one is also
                // written to the log as an error entry.
                str = "Error: ";
                Main.addEntryToTriceraLog("Tricerasoft Credit Claimed was not successful!\n", true);
                for (i = 0; i < sv.size(); i++) {
                    if (sv.elementAt(i) != null
                            && sv.elementAt(i).length() > 1
                            && !sv.elementAt(i).toLowerCase().contains("html")) {
                        Main.addEntryToTriceraLog(sv.elementAt(i) + "\n", true);
                        str = str + sv.elementAt(i);
                    }
                }
                if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                    System.out.println(str);
                }
            }
        }

        if (success) {
            // Once the claim succeeds, the download URL is assembled from the same server,
            // TCM_CODE and the song code.
            downloadLink = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Partner/downloadsong.aspx?"
                    + "uniqueID=" + Main.cp.tcp.TCM_CODE
                    + "&songcode=" + songCode;
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println("Download link = " + downloadLink);
            }
        } else if (success == false
                && (str.toLowerCase().contains("error")
                || str.toLowerCase().contains("warning"))) { //something went wrong, or maybe the debug message.
            // After a reply with no credit line, str begins with "Error: ", so this branch passes
            // the collected server text on. Other text containing error or warning gets the
            // "Error: " prefix added.
            if (str.startsWith("Error:") == false) {
                str = "Error: " + str;
            }
            downloadLink = str;
        } else { //something went outside of the expected.
            // Reached when there was no reply, or when the text mentions neither error nor
            // warning.
            success = false;
            downloadLink = "Error: (local)Unspecified error occured, no message or timeout from Tricerasoft server.";
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                System.out.println(downloadLink);
            }
        }
        msg.status = success;
        msg.message = downloadLink;
        return msg;
    }

    /**
     * Writes the purchase record XML twice: once into a temporary file that is added to the
     * downloaded archive and then removed, and once into the data/xml folder. If either write
     * throws an IOException the result is a failure, and the second write is still attempted after
     * the first fails.
     */
    private Msg insertInfoFile(String localFilename, String serverFilename, TricerasoftSong tSong, SingerDatabaseEntry sdbe, String downloadLink) {
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("InsertInfoFile begin");
        }
        Msg msg = new Msg();
        boolean success = true;
        String singerhash = "";
        String singername = "";
        Date date = new Date();

        // Without a singer record, the singer hash and name are written as empty strings.
        if (sdbe != null) {
            singerhash = sdbe.singerHash;
            singername = sdbe.karaokeName;
        }

        try {
            // A temporary folder per track code keeps different track codes from sharing one
            // temporary XML path.
            String tempDirectory = "temp" + "/" + "Tricerasoft" + "/" + tSong.trackcode;
            File d = new File(tempDirectory);
            d.mkdirs();
            String infoFileName = tempDirectory + "/" + "Tricerasoft" + ".xml";
            File f = new File(infoFileName);
            if (f.exists()) {
                f.delete();
            }
            FileWriter outFile = new FileWriter(f);
            PrintWriter pw = new PrintWriter(outFile);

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
            //insert new stuff after this.
            pw.println("<originaldownloadlink value = \"" + downloadLink + "\" />");
            // serverFilename is empty when the response had no attachment filename header.
            pw.println("<originaltricerasoftfilename value = \"" + serverFilename + "\" />");
            // localFilename here is the full local path of the downloaded archive.
            pw.println("<originalqupfilename value = \"" + localFilename + "\" />");
            pw.println("<singerpurchasehash value = \"" + singerhash + "\" />");
            pw.println("<singerpurchasename value = \"" + singername + "\" />");
            // Date.toString uses the default time zone and a fixed English layout.
            pw.println("<purchasedate value = \"" + date.toString() + "\" />");
            //end new stuff@
            pw.println("</song>");
            pw.close();
            outFile.close();

            // The archive is rewritten with this XML added as an entry, named after the temporary
            // file without its folders.
            addFileToExistingZip(new File(localFilename), f);
            // The temporary XML and its folder are removed after the archive is rewritten;
            // deleting the folder only succeeds when it is empty.
            f.delete();
            d.delete();

        } catch (IOException e) {
            success = false;
            e.printStackTrace(System.err);
        }

        try {
            String xmlDirectory = "data/xml/Tricerasoft";
            File d = new File(xmlDirectory);
            d.mkdirs();
            // The name starts at the last backslash of the archive path, keeping that backslash,
            // and gets ".xml" added. For example "D:\Songs\M1\M1-CD01\07 - A - B.zip" gives "\07 -
            // A - B.zip.xml" inside the xml folder.
            String infoFileName = xmlDirectory + "/" + localFilename.substring(localFilename.lastIndexOf("\\")) + ".xml";
            File f = new File(infoFileName);
            FileWriter outFile = new FileWriter(f);
            PrintWriter pw = new PrintWriter(outFile);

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
            //insert new stuff after this.
            pw.println("<originaldownloadlink value = \"" + downloadLink + "\" />");
            pw.println("<originaltricerasoftfilename value = \"" + serverFilename + "\" />");
            pw.println("<originalqupkdjfilename value = \"" + localFilename + "\" />");
            pw.println("<singerpurchasehash value = \"" + singerhash + "\" />");
            pw.println("<singerpurchasename value = \"" + singername + "\" />");
            pw.println("<purchasedate value = \"" + date.toString() + "\" />");
            //end new stuff@
            pw.println("</song>");
            pw.close();
            outFile.close();

        } catch (IOException e) {
            success = false;
            e.printStackTrace(System.err);
        }

        // False if either of the two writes threw an IOException.
        msg.status = success;
        return msg;
    }

    /**
     * Encodes text for a query value: slashes are kept, spaces become %20, and every other run of
     * characters goes through URLEncoder with UTF-8. For example "12 Oak St/Apt 4" becomes
     * "12%20Oak%20St/Apt%204".
     */
    private String encodeUri(String uri) {
        String newUri = "";
        // The true flag returns the delimiters as tokens, so each slash and each space can be
        // handled on its own.
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                // URLEncoder would turn a space into '+', so spaces are split off and written as
                // %20 here.
                newUri += "%20";
            } else {
                try {
                    // Characters such as '@' become percent escapes here, e.g. "a@b" gives
                    // "a%40b".
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    System.out.println("Can't encode: " + uee);
                }
            }
        }
        return newUri;
    }

    /**
     * Reverses form encoding: '+' becomes a space and "%xy" becomes the character with hex code
     * xy, e.g. "Card+declined%21" gives "Card declined!". Any exception makes the whole line null,
     * such as a '%' too close to the end or a bad hex pair.
     */
    private String decodeUri(String str) {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {

                char c = str.charAt(i);
                switch (c) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        // Each escape yields one char with a code from 0 to 255, and the index
                        // then moves past the two hex digits.
                        sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                        // Skip the next two characters (%xy).
                        i += 2;
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            // The text is sent through the platform default charset before it is returned.
            return new String(sb.toString().getBytes());
        } catch (Exception e) {
            // A null input line also ends here and returns null.
            return null;
        }
    }

    /**
     * Rebuilds zipFile with all its existing entries plus file, which is added under its bare
     * name, using Apache Commons Compress streams. The original is renamed to a temporary file,
     * copied entry by entry into a new archive at the original path, and the temporary file is
     * deleted at the end. I/O errors propagate to the caller.
     */
    public static void addFileToExistingZip(File zipFile, File file) throws IOException {
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("AddFileToExistingZip");
        }
        // get a temp file
        File tempFile = File.createTempFile(zipFile.getName(), null);
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            if (tempFile != null) {
                System.out.println("tempFile =" + tempFile.toString());
            }
        }
        // delete it, otherwise you cannot rename your existing zip to it.
        tempFile.delete();

        // If the rename fails, the temporary file no longer exists, so opening it below throws and
        // the exception reaches the caller.
        boolean renameOk = zipFile.renameTo(tempFile);
        if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
            System.out.println("renameOK =" + renameOk);
        }

        // One buffer serves both the entry copy and the added file.
        byte[] buf = new byte[1024];

        ZipArchiveInputStream zin = new ZipArchiveInputStream(new FileInputStream(tempFile));
        ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zipFile));

        // Entries are read in order, and each inner read loop stops at the end of the current
        // entry, not at the end of the archive.
        ZipEntry entry = zin.getNextZipEntry();
        while (entry != null) {
            String name = entry.getName();
            if (Main.cp.kcp.GENERATE_SERVER_DEBUG) {
                if (name != null) {
                    System.out.println("name of entry.getName() =" + name);
                }
            }
            // Copy the existing entry to the output stream.
            out.putArchiveEntry(new ZipArchiveEntry(entry));
            // Transfer bytes from the ZIP file to the output file
            int len;
            while ((len = zin.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.closeArchiveEntry();
            entry = zin.getNextZipEntry();
        }
        // Close resources
        zin.close();

        // Now add file to zip
        InputStream in = new FileInputStream(file);
        // The new entry name has no folders, so only the file's own name appears inside the
        // archive.
        out.putArchiveEntry(new ZipArchiveEntry(file.getName()));
        // Transfer bytes from the file to the ZIP file
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        // Complete the entry
        out.closeArchiveEntry();
        in.close();

        // Complete the ZIP file
        out.close();
        // The temporary copy is deleted only after the new archive has been closed.
        tempFile.delete();
    }

    /**
     * Returns 0 for null, empty or non-numeric text, so a real "0" and bad input give the same
     * result.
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

    private String getDateTimeString() {
        // Month-day-year with a 12-hour clock and no AM/PM marker, used only in the debug banner.
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        return df.format(Calendar.getInstance().getTime());
    }

}
