/*
 * Drives one purchase request for a song that the constructor looks up by its hash. claimCredit
 * queues the track, stops if it is already queued or already in the library, and otherwise claims
 * credit and creates a download hash. That hash is stored via setDownloadHash and handed back in
 * msg.message. downloadSong takes a download hash and link and runs the download on a separate
 * thread.
 */
package DrabeRel.Tricerasoft;

import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TricerasoftProcessor {
    TricerasoftDownloadSong tds;
    TricerasoftClaimCredit tcc;
    TricerasoftSong tss;
    
    FilelistPane fp;
    String singerHash;
    String tricerasoftSongHash;
    SingerDatabaseEntry sdbe;
    
    public Logger logger;
    String downloadHash;
    String trackCode;
    String requestHash;
    boolean testMode;
    
    
    public TricerasoftProcessor(FilelistPane fp, String singerHash, String tricerasoftSongHash, String requestHash) {
        this.testMode = false;
        this.fp = fp;
        this.singerHash = singerHash;
        this.requestHash = requestHash;
        this.tricerasoftSongHash = tricerasoftSongHash;
        this.tss = fp.dbm.tdb.getSongByHash(tricerasoftSongHash);
        this.logger = DrabeRel.Main.tricerasoftLogger;
        
        logger.log(Level.INFO, "TricersoftProcessor created at " + Calendar.getInstance().getTime().toString());
        
    }
    
    /**
     * Failure messages: a missing trackcode returns an error text, a rejected queue insert returns
     * PURCHASEALREADYQUEUED, and a song already in the library returns DUPLICATE with its existing
     * hash. The queue insert happens before the library check.
     */
    public Msg claimCredit() {
        logger.log(Level.INFO, "TricersoftProcessor.claimCredit started");
        Msg msg = new Msg();
        trackCode = new String();
        trackCode = tss.trackcode;
        
        if (trackCode == null) {
            logger.log(Level.SEVERE, "TricerasoftProcessor.claimCredit failed - could not look up hashcode - " + tricerasoftSongHash);
            return new Msg(false, "Error:(local) Song not found by track code. Could not download");
        }
        
        //cannot claim if already in queue list
        boolean status = fp.dbm.tdb.tdsl.addNewSongToDownloadList(tss.trackcode, singerHash, requestHash);
        if (status == false) {
            logger.log(Level.SEVERE, "TricerasoftProcessor.claimCredit failed - queue request is a duplicate - " + tricerasoftSongHash);
            return new Msg (false, "PURCHASEALREADYQUEUED");
        }
        
        Song existingSong = null;
        existingSong = fp.dbm.mdb.getSongByTricerasoftTrackcode(trackCode);
        
        if (existingSong != null) {
            //the tricerasoft purchase is already in the library, no need to redownload
            return new Msg(false, "DUPLICATE", existingSong.getSongHash());
        }
        
        //Now the new purchase is not in add to queue list and NOT in the disk
        //proceed with the claim
        tcc = new TricerasoftClaimCredit(fp, logger);
        // testMode is set to false in the constructor and not changed anywhere here.
        msg = tcc.claimCredit(trackCode, testMode);     
        
        logger.log(Level.INFO, "TricersoftProcessor.claimCredit reponse - Success=" + msg.status + " messge=" + msg.message);
        
        if (msg.status == true) {
            //successful claim credit
            //now generate the download hash
            Hash h = new Hash();
            try {
                // Adding the current time in milliseconds gives repeated claims for the same
                // trackCode and requestHash different download hashes.
                downloadHash = h.SHA1(trackCode + requestHash + Calendar.getInstance().getTimeInMillis());
            } catch (NoSuchAlgorithmException ex) {
                logger.log(Level.SEVERE, "claimCredit() - " + ex);
            } catch (UnsupportedEncodingException ex) {
                logger.log(Level.SEVERE, "claimCredit() - " + ex);
            }
            
            fp.dbm.tdb.tdsl.setDownloadHash(requestHash, singerHash, downloadHash);
                      
            System.out.println("New song added to download list");
            msg.message = downloadHash; //hand back the download hash
        }
   
        return msg;
    }
    
    public void downloadSong(String downloadHash, String downloadLink) {
        final String dlink = downloadLink;
        final String dhash = downloadHash;
        // Returns at once. Progress and the final result reach tdsl from the worker thread under
        // dhash.
        new Thread(new Runnable() {
            @Override
            public void run() { 
                TricerasoftDownloadSong tds = new TricerasoftDownloadSong(tss, sdbe, dhash, dlink, logger, fp);
                tds.downloadSong();
            }
        }, "Tricerasoft-DownloadSong").start();    
    }    
    
}
