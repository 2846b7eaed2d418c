/*
 * Serves the karaoke system's HTTPS traffic. serve() rewrites the request path, builds cached
 * database zip files when they are missing, answers /karaoke.txt with a text reply and passes
 * every other path to the inherited file server under the www folder. processKaraokeTextRequest
 * picks the /karaoke.txt reply by checking request parameter keys in a fixed order and calling one
 * private handler per operation, covering singer login and accounts, queueing, favourites, bribes,
 * kiosk configuration, photo upload and Tricerasoft purchases. Handlers share state held in the
 * registered engines, the database manager, static configuration on Main.cp and totals on
 * Main.accounting. Replies are lines of [TAG]=value pairs, most of them passed through encodeUri,
 * and the register methods should run before requests arrive because those fields start null.
 */
package ElnoRa.HTTPS;

import DrabeRel.BuildInfo;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Playlist.BribeTableEntry;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;
import DrabeRel.Singer.Song;
import DrabeRel.Singer.TricerasoftSong;
import DrabeRel.Tricerasoft.TricerasoftProcessor;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.Hash;
import DrabeRel.Utils.Msg;

import ElnoRa.PlaylistPageGenerator;

import FensaLix.PlayerGUI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Extends NanoHTTPSD, which supplies the Response type, serveFile and the myFileDir field that the
 * constructor sets.
 */
public class HTTPSServer extends NanoHTTPSD {

    /**
     * Collaborators stored by the register methods. The handlers use them directly, so
     * registration has to happen before requests are served.
     */
    FilelistPane fp = null;
    DatabaseManager dbm = null;
    PlaylistEngine ple = null;
    RotationEngine re = null;
    EnqueueEngine ee = null;
    PlayerGUI pg = null;
    /**
     * Builds the HTML fragments that playList returns for the left, rotation and kcombo pages.
     */
    PlaylistPageGenerator plpg = new PlaylistPageGenerator();
    /**
     * Application object, used here only by restartSession to restart the session.
     */
    Main main; 

    /**
     * Shared webserver notice logger taken from Main; uploadPhoto logs its exceptions here.
     */
    Logger logger = Main.logNoticeToWebserver;

    /**
     * Creates the server on the given port.
     */
    public HTTPSServer( int port, Main main ) throws IOException
    {
        // The port goes to the base server. myFileDir is then set to the empty relative path,
        // which resolves to the working directory.
        super(port);
        this.main = main;

        myFileDir = new File("");

    }
    
    /**
     * Four fixed zip paths trigger their dump before serving, so the file exists by the time
     * serveFile looks for it. /karaoke.txt is the only path answered in code.
     */
    @Override
    public Response serve( String uri, String method, Properties header, Properties parms, Socket socket )
    {
        // A path of the form /-$token$-rest loses everything through the closing marker. For
        // example, /-$abc$-/index.html becomes /index.html, and /-$abc$- becomes empty and is
        // turned into /.
        if ( uri.startsWith( "/-$" ) && uri.contains("$-")) 
        {
        	uri = uri.substring(uri.indexOf("$-") + 2, uri.length() );
        	if (uri.length() == 0) {
        		uri = "/";
        	}
        }
        
       	// The match ignores case. The dump helpers build a zip only when it is missing, so repeat
       	// downloads reuse the file already in www/temp.
       	if (uri.equalsIgnoreCase("/temp/mobiledatabase.zip")) {
       		dumpMobileDatabase();
    	}
       	
      	if (uri.equalsIgnoreCase("/temp/songdatabase.zip")) {
       		dumpSongDatabase();
    	}
       	
      	if (uri.equalsIgnoreCase("/temp/tricerasoftdatabase.zip")) {
      		dumpTricerasoftDatabase();
    	}
      	
      	if (uri.equalsIgnoreCase("/temp/tricerasoftmobiledatabase.zip")) {
      		dumpMobileTricerasoftDatabase();
    	}
        
        // Only this exact path, ignoring case, reaches the parameter handlers. The reply is sent
        // as 200 text/plain even when a handler reports failure inside the text.
        if (uri.equalsIgnoreCase("/karaoke.txt"))
        {
        	String msg = processKaraokeTextRequest( parms, uri, header, socket );
            return new NanoHTTPSD.Response( "200 OK", "text/plain", msg );
        }

	    // All other paths, including the zip files just prepared, are served as static files from
	    // the www folder.
	    return serveFile( uri, header, new File( "www" ), false );
    }
    
    /**
     * Selects one operation by the first parameter key present, in the order written, and returns
     * its reply text. Most branches return at once, so a request carrying two keys runs only the
     * earlier one. The QUERY branch and the non-returning branches near the end are the
     * exceptions.
     */
    public String processKaraokeTextRequest( Properties parms, String uri, Properties header, Socket socket )
    {
        // Starts empty so the QUERY sub-queries can append to it, and so the final check can tell
        // that no handler produced text.
        String msg = new String();

        // Each AUTH* key carries the lookup value itself: an ID card, a singer name, a hash or a
        // mobile number.
        if (parms.getProperty( "AUTHID" ) != null)
        {
        	msg = getAuthID(parms.getProperty( "AUTHID" ));
        	return msg;
        }
        
        if (parms.getProperty( "AUTHIDBAR" ) != null)
        {
        	msg = getAuthIDBar(parms.getProperty( "AUTHIDBAR" ));
        	return msg;
        }
        
        if (parms.getProperty( "AUTHHASH" ) != null)
        {
        	msg = getAuthHash(parms.getProperty( "AUTHHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "AUTHNAME" ) != null)
        {
        	msg = getAuthName(parms.getProperty( "AUTHNAME" ));
        	return msg;
        }
        
        if (parms.getProperty( "AUTHNAMEPARTYMODE" ) != null)
        {
        	msg = partyModeGetHashFromName(parms.getProperty( "AUTHNAMEPARTYMODE" ));
        	return msg;
        }

        // PINCODE is read alongside the mobile number, and getAuthMobile URL-decodes both.
        if (parms.getProperty( "AUTHMOBILE" ) != null)
        {
        	msg = getAuthMobile(parms.getProperty( "AUTHMOBILE" ), parms.getProperty( "PINCODE" ));
        	return msg;
        }
        
        if (parms.getProperty( "AUTHMOBILEHASH" ) != null)
        {
        	msg = getAuthMobileHash(parms.getProperty( "AUTHMOBILEHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "CHECKSCREENNAMEUSED" ) != null)
        {
        	msg = checkScreenNameUsed(parms.getProperty( "CHECKSCREENNAMEUSED" ));
        	return msg;
        }
        
        if (parms.getProperty( "GETSONGQUEUESLEFT" ) != null)
        {
        	msg = getSongQueuesLeft(parms.getProperty( "GETSONGQUEUESLEFT" ));
        	return msg;
        }
        
        // QUERY is matched by substring. A single value such as DUMPPLAYLIST,STATUS therefore
        // appends the playlist and then the queue status, in that order.
        if (parms.getProperty( "QUERY" ) != null)
        {
        	if (parms.getProperty( "QUERY" ).contains("DUMPPLAYLIST")) {
        		msg += dumpPlayList();
        	}
        	
        	if (parms.getProperty( "QUERY" ).contains("STATUS")) {
        		msg += songsUntilSoldOut();
        	}
        	
        	if (parms.getProperty( "QUERY" ).contains("BARSTATS")) {
        		msg += getBarStats();
        	}
        	
        	// These extra keys inside a QUERY request replace msg instead of appending to it,
        	// discarding any text built above. When several are present, the last one checked
        	// wins.
        	if (parms.getProperty( "GETSINGERQUEUEDSONGLIST" ) != null)
        	{
        		msg = getSingerQueuedSongList(parms.getProperty( "GETSINGERQUEUEDSONGLIST" ));
        	}
        	
        	if (parms.getProperty( "GETNUMSONGSQUEUED" ) != null)
        	{
        		msg = getNumberOfSongsQueued();
        	}
        	
           	if (parms.getProperty( "GETSINGERHISTORYSONGLIST" ) != null)
        	{
        		msg = getSingerHistorySongList(parms.getProperty( "GETSINGERHISTORYSONGLIST" ));
        	}

        	if (parms.getProperty( "GETSINGERFAVORITESSONGLIST" ) != null)
        	{
        		msg = getSingerFavoritesSongList(parms.getProperty( "GETSINGERFAVORITESSONGLIST" ));
        	}
        	
        	if (parms.getProperty( "REQUESTKIOSKDATABASEVERSION" ) != null)
        	{
        		msg = getKioskDatabaseVersion();
        	}
        	
        	if (parms.getProperty( "REQUESTTRICERASOFTDATABASEVERSION" ) != null)
        	{
        		msg = getTricerasoftDatabaseVersion();
        	}

        	// QUERY returns here even when msg is still empty, so a QUERY request never gets the
        	// welcome text.
        	return msg;
        }
        
        // PITCH and TEMPO default to 0 and fall back to 0 when they are not numeric. QUEUETYPE
        // defaults to KIOSK.
        if (parms.getProperty( "ENQUEUE" ) != null)
        {
        	int pitch = 0;
        	int tempo = 0;
        	String type = new String();
        	if (parms.getProperty( "PITCH" ) != null) {
        		pitch = safeParseInt(parms.getProperty( "PITCH" ));
        	}
        	if (parms.getProperty( "TEMPO" ) != null) {
        		tempo = safeParseInt(parms.getProperty( "TEMPO" ));
        	}
        	if (parms.getProperty( "QUEUETYPE" ) == null) {
        		type = "KIOSK";
        	} else {
        		type = parms.getProperty( "QUEUETYPE" );
        	}
        	// Without SONGHASH nothing is queued and the empty msg is returned. SINGERHASH takes
        	// precedence, and SINGERNAME is used only when no hash is sent.
        	if (parms.getProperty( "SONGHASH" ) != null)
        	{
        		if ((parms.getProperty( "SINGERHASH" ) == null) && parms.getProperty( "SINGERNAME" ) != null) {
        			msg = requestSongQueueByName(parms.getProperty( "SINGERNAME" ), parms.getProperty( "SONGHASH" ), pitch, tempo, type);
        		} else if (parms.getProperty( "SINGERHASH" ) != null) {
        			msg = requestSongQueue(parms.getProperty( "SINGERHASH" ), parms.getProperty( "SONGHASH" ), parms.getProperty( "REQUESTHASH" ), pitch, tempo, type);
        		}
        	}
        	return msg;
        }
        
        // Replaces the song of an existing playlist entry, identified by PLAYLISTENTRYHASH, using
        // the same pitch and tempo parsing as ENQUEUE.
        if (parms.getProperty( "REPLACEQUEUEDSONG" ) != null)
        {
        	int pitch = 0;
        	int tempo = 0;
        	if (parms.getProperty( "PITCH" ) != null) {
        		pitch = safeParseInt(parms.getProperty( "PITCH" ));
        	}
        	if (parms.getProperty( "TEMPO" ) != null) {
        		tempo = safeParseInt(parms.getProperty( "TEMPO" ));
        	}
        	msg = requestSongReplace(parms.getProperty( "PLAYLISTENTRYHASH" ), parms.getProperty( "SINGERHASH" ), parms.getProperty( "SONGHASH" ), pitch, tempo);
        	return msg;
        }
        
        if (parms.getProperty( "SWAPQUEUEDSONGS" ) != null)
        {
        	msg = requestSwapQueuedSongs(parms.getProperty( "ENTRY1HASH" ), parms.getProperty( "ENTRY2HASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "REMOVEQUEUEDSONG" ) != null)
        {
        	msg = requestRemoveQueuedSong(parms.getProperty( "ENTRYHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "ADDTOFAVORITES" ) != null)
        {
        	msg = addToFavorites(parms.getProperty( "SINGERHASH" ), parms.getProperty( "SONGHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "GETSONGINFOBYHASH" ) != null)
        {
        	msg = getSongInfoByHash(parms.getProperty( "GETSONGINFOBYHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "CHECKIDCARDFORMATISVALID" ) != null)
        {
        	msg = checkIDCardFormatIsValid(parms.getProperty( "CHECKIDCARDFORMATISVALID" ));
        	return msg;
        }
        
        // Both bar account operations also need the IDCARD parameter; without it the request falls
        // through to the later checks.
        if (parms.getProperty( "CREATENEWUSERACCOUNTBAR" ) != null && parms.getProperty( "IDCARD" ) != null)
        {
        	msg = createNewUserAccountBar(parms.getProperty( "IDCARD" ));
        	return msg;
        }
        
        if (parms.getProperty( "DELETEUSERACCOUNTBAR" ) != null && parms.getProperty( "IDCARD" ) != null)
        {
        	msg = deleteUserAccountBar(parms.getProperty( "IDCARD" ));
        	return msg;
        }
        
        if (parms.getProperty( "PURCHASETRICERASOFTSONG" ) != null)
        {
        	msg = purchaseTricerasoftSong(parms.getProperty( "SINGERHASH" ), parms.getProperty( "SONGHASH" ), parms.getProperty( "REQUESTHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "CHECKSTATUSOFTRICERADOWNLOAD" ) != null)
        {
        	msg = checkStatusOfTriceraDownload(parms.getProperty( "DOWNLOADHASH" ), parms.getProperty( "SINGERHASH" ));
        	return msg;
        }
        
        if (parms.getProperty( "GETTRICERASOFTDOWNLOADLIST" ) != null)
        {
        	msg = getTricerasoftDownloadList();
        	return msg;
        }
        
        if (parms.getProperty( "GETBRIBECOSTTABLE" ) != null)
        {
        	msg = getBribeCostTable(parms.getProperty( "ENTRYHASH" ));
        	return msg;
        }
        
        // BRIBECOST arrives as text and processBribeRequest converts it to cents. ENTRYHASH and
        // SKIPHASH are passed through unchanged.
        if (parms.getProperty( "PROCESSBRBIEREQUEST" ) != null)
        {
        	msg = processBribeRequest(parms.getProperty( "BRIBECOST" ), parms.getProperty( "SINGERHASH" ), parms.getProperty( "ENTRYHASH" ), parms.getProperty( "SKIPHASH" ));
        	return msg;
        }
        
        // Account creation needs SINGERNAME. The other profile fields may be absent, in which case
        // they are passed on as null.
        if (parms.getProperty( "INITUSERACCOUNT" ) != null && parms.getProperty( "SINGERNAME" ) != null)
        {
        	String singerName = parms.getProperty( "SINGERNAME" );
        	String firstName = parms.getProperty( "REALFIRSTNAME" );
        	String lastName = parms.getProperty( "REALLASTNAME" );
        	String email = parms.getProperty( "EMAIL" );
        	String cellnum = parms.getProperty( "CELLNUM" );
        	String pincode = parms.getProperty( "PINCODE" );
        	String status = parms.getProperty( "STATUS" );
        	String idcard = parms.getProperty( "IDCARD" );
        	msg = createNewUserAccount(singerName, firstName, lastName, email, cellnum, pincode, status, idcard);
        	return msg;
        }
        
        // The update copies every sent field onto the stored entry, so a field left out of the
        // request is set to null on the entry before it is saved.
        if (parms.getProperty( "UPDATEUSERACCOUNT" ) != null && parms.getProperty( "SINGERHASH" ) != null)
        {
        	String singerHash = parms.getProperty( "SINGERHASH" );
        	String singerName = parms.getProperty( "SINGERNAME" );
        	String firstName = parms.getProperty( "REALFIRSTNAME" );
        	String lastName = parms.getProperty( "REALLASTNAME" );
        	String email = parms.getProperty( "EMAIL" );
        	String cellnum = parms.getProperty( "CELLNUM" );
        	String pincode = parms.getProperty( "PINCODE" );
        	String status = parms.getProperty( "STATUS" );
        	String idcard = parms.getProperty( "IDCARD" );
        	msg = updateExistingUserAccount(singerHash, singerName, firstName, lastName, email, cellnum, pincode, status, idcard);
        	return msg;
        }
        
        // The bar variant changes only the status and the absolute credit balance of the account.
        if (parms.getProperty( "UPDATEUSERACCOUNTBAR" ) != null && parms.getProperty( "SINGERHASH" ) != null)
        {
        	String singerHash = parms.getProperty( "SINGERHASH" );
        	String singerName = parms.getProperty( "SINGERNAME" );
        	String status = parms.getProperty( "STATUS" );
        	String credits = parms.getProperty( "CREDITS" );
        	msg = updateExistingUserAccountBar(singerHash, singerName, status, credits);
        	return msg;
        }
        
        if (parms.getProperty( "UPDATEBRIBECREDITS" ) != null)
        {      	
        }
        
        // From here on the branches do not return. Each one overwrites msg, so a request with
        // several of these keys gets the reply of the last matching one.
        if (parms.getProperty( "UPDATEDBVCREDITS" ) != null)
        {
        	msg = updateDBVCredits(parms.getProperty( "SINGERHASH" ), parms.getProperty( "DBVCREDITS" ));
        }
        
        if (parms.getProperty( "BARUPDATECLOSINGTIME" ) != null) {
        	msg = updateClosingTime(parms.getProperty( "BARUPDATECLOSINGTIME" ));
        }
        
        if (parms.getProperty( "BARGETCLOSINGTIME" ) != null) {
        	msg = getClosingTime();
        }
        
        if (parms.getProperty( "BARRESTARTSESSION" ) != null) {
        	msg = restartSession();
        }

        // The socket is passed along so the kiosk can be identified by its remote address.
        if (parms.getProperty( "REQUESTKIOSKCONFIG" ) != null) {
        	msg = queryKioskConfig(socket, parms.getProperty( "KIOSKVERSION" ), parms.getProperty( "UPTIME" ), parms.getProperty( "DBVPORT" ));
        }
        
        if (parms.getProperty( "UPLOADPHOTO" ) != null) {
        	msg = uploadPhoto(parms.getProperty( "SINGERHASH" ), parms.getProperty( "PHOTO" ));
        }
        
        // processKioskError returns an empty string for an accepted report, which leaves msg empty
        // and produces the welcome text below.
        if (parms.getProperty( "KIOSKERROR" ) != null) {
        	msg = processKioskError(parms.getProperty( "KIOSKID" ), parms.getProperty( "ERROR" ));
        }
      
        
        // Reached with empty text when no key matched or a handler returned nothing; the reply
        // then names the build version.
        if (msg.isEmpty()) {
        	msg += "Welcome to " + BuildInfo.version + ".  \nHTTPS Server is ready";
        }

        return msg;
    }
    
    /**
     * Makes sure www/temp exists, then builds the external media database only when
     * songdatabase.zip is absent. An existing file counts as success and is not rebuilt, and the
     * false that mkdir returns for an existing folder is ignored.
     */
    private boolean dumpSongDatabase() {
    	boolean success = false;
    	File f = new File("www/temp");
    	f.mkdir();
    	f = new File("www/temp/songdatabase.zip");
    	if (!f.exists()) { 
    		success = dbm.mdb.createExternalDatabase();
    	} else {
    		success = true;
    	}
    	return success;
    }
    
    /**
     * Same check for mobiledatabase.zip. It calls the same media database export that
     * dumpSongDatabase uses.
     */
    private boolean dumpMobileDatabase() {
    	boolean success = false;
    	File f = new File("www/temp");
    	f.mkdir();
    	f = new File("www/temp/mobiledatabase.zip");
    	if (!f.exists()) { 
    		success = dbm.mdb.createExternalDatabase();
    	} else {
    		success = true;
    	}
    	return success;
    }
    
    /**
     * Tricerasoft counterpart: builds through dbm.tdb when tricerasoftdatabase.zip is missing.
     */
    private boolean dumpTricerasoftDatabase() {
    	boolean success = false;
    	File f = new File("www/temp");
    	f.mkdir();
    	f = new File("www/temp/tricerasoftdatabase.zip");
    	if (!f.exists()) { 
    		success = dbm.tdb.createExternalDatabase();
    	} else {
    		success = true;
    	}
    	return success;
    }
    
    /**
     * Checks for tricerasoftmobiledatabase.zip and calls the same Tricerasoft export as
     * dumpTricerasoftDatabase.
     */
    private boolean dumpMobileTricerasoftDatabase() {
    	boolean success = false;
    	File f = new File("www/temp");
    	f.mkdir();
    	f = new File("www/temp/tricerasoftmobiledatabase.zip");
    	if (!f.exists()) { 
    		success = dbm.tdb.createExternalDatabase();
    	} else {
    		success = true;
    	}
    	return success;
    }
    
    /**
     * Returns one encoded line per queued entry of the singer, or null when the playlist engine
     * returns null. Entries whose song hash is not in the media database are skipped, so the line
     * count can be lower than the queue size. The auth handlers treat an empty or null result as
     * no songs queued.
     */
    private String getSingerQueuedSongList(String singerHash) {
    	String s = new String();
    	ArrayList<PlaylistEntry> sl = ple.getSingerQueuedSongList(singerHash);
    	if (sl == null) {
    		return null;
    	}
    	for (int i = 0; i < sl.size(); i++) {
    		Song song = new Song();
    		// The freshly created Song is replaced at once by the lookup result, and a null result
    		// skips the entry.
    		song = dbm.mdb.getSongByHash(sl.get(i).songHash);
    		if (song != null) {
    			// The whole record goes through encodeUri as one string, so its tags, values and
    			// the playlist entry hash all share one line.
    			s += encodeUri("[ARTIST]=" + song.getArtistName() +
    					"[TITLE]=" + song.getSongTitle() +
    					"[CDID]=" + song.getCDID() + 
    					"[HASH]=" + song.getSongHash() + 
    					"[LENGTH]=" + song.getSongLength() + 
    					"[PLAYLISTENTRYHASH]=" + sl.get(i).entryHash) + "\n";
    		}
    	}
    	return s;
    }
    
    /**
     * Reports the size of the whole playlist, not a count for one singer.
     */
    private String getNumberOfSongsQueued() {
    	String s = new String();
    	
    	s = "[SONGSQUEUED]=" + ple.getPlaylistSize();
    	
    	return s;
    }
    
    /**
     * Favourites are stored as song hashes. Each hash is resolved through the media database, and
     * unknown hashes are dropped from the reply.
     */
    private String getSingerFavoritesSongList(String singerHash) {
    	String s = new String();
    	ArrayList<String> sl = dbm.sdb.getSingerFavorites(singerHash);
    	if (sl == null) {
    		return null;
    	}
    	for (int i = 0; i < sl.size(); i++) {
    		Song song = new Song();
    		song = dbm.mdb.getSongByHash(sl.get(i));
    		if (song != null) {
    			s += encodeUri("[ARTIST]=" + song.getArtistName() +
    					"[TITLE]=" + song.getSongTitle() +
    					"[CDID]=" + song.getCDID() + 
    					"[HASH]=" + song.getSongHash() + 
    					"[LENGTH]=" + song.getSongLength()) + "\n";
    		}
    	}
    	return s;
    }
    
    /**
     * Same shape as the favourites list, but built from the singer's history.
     */
    private String getSingerHistorySongList(String singerHash) {
    	String s = new String();
    	ArrayList<String> sl = dbm.sdb.getSingerHistory(singerHash);
    	if (sl == null) {
    		return null;
    	}
    	for (int i = 0; i < sl.size(); i++) {
    		Song song = new Song();
    		song = dbm.mdb.getSongByHash(sl.get(i));
    		if (song != null) {
    			s += encodeUri("[ARTIST]=" + song.getArtistName() +
    					"[TITLE]=" + song.getSongTitle() +
    					"[CDID]=" + song.getCDID() + 
    					"[HASH]=" + song.getSongHash() + 
    					"[LENGTH]=" + song.getSongLength()) + "\n";
    		}
    	}
    	return s;
    }
    
    /**
     * Unlike the list methods, each field is encoded separately and placed on its own line. An
     * unknown hash gives an empty string.
     */
    private String getSongInfoByHash(String songHash) {
    	String s = new String();
    	Song song = new Song();
		song = dbm.mdb.getSongByHash(songHash);
		if (song != null) {
			s +=  encodeUri("[ARTIST]=" + song.getArtistName()) + "\n" +
					encodeUri("[TITLE]=" + song.getSongTitle()) + "\n" +
					encodeUri("[CDID]=" + song.getCDID()) + "\n" +
					encodeUri("[HASH]=" + song.getSongHash()) + "\n" +
					encodeUri("[LENGTH]=" + song.getSongLength()) + "\n";
		}
    	return s;
    }
    
    /**
     * Lists the song now playing when its index is 1 or more, followed by every entry not yet
     * marked played. An index of 0 or below adds no current-song line.
     */
    private String dumpPlayList() {
    	String s = new String();
    	List<PlaylistEntry> pl = ple.getCurrentPlaylist();
    	int r = ple.getCurrentSongPlaying();
    	if (r >= 1) {
    		s += encodeUri("[PLENTRY]=" + pl.get(r).karaokeSingerName + " - " + pl.get(r).songTitle) + "\n";
    	}
    	for (int i = 0; i < pl.size(); i++) {
    		if (!pl.get(i).played) {
    			s += encodeUri("[PLENTRY]=" + pl.get(i).karaokeSingerName + " - " + pl.get(i).songTitle) + "\n";
    		}
    	}
    	return s;
    }
    
    /**
     * -1 means there is no limit because the venue never closes, and a count below 1 is reported
     * as SOLD OUT. Otherwise the count is sent, so 7 gives [SONGQUEUESLEFT]=7 before encoding.
     */
    private String songsUntilSoldOut() {
    	String s = new String();
    	
    	if (KaraokeConfigPane.NEVER_CLOSES) {
    		s = "[SONGQUEUESLEFT]=-1";
    	} else if (ple.songQueuesLeft() < 1) {
    		s = "[SONGQUEUESLEFT]=SOLD OUT";
    	} else {
    		s = "[SONGQUEUESLEFT]=" + ple.songQueuesLeft();
    	}
    	
    	return encodeUri(s);
    }

    /**
     * Decodes the card number and looks it up. With AUTO_AUTH_IDCARDS on, an unknown card gets a
     * new INACTIVE account with the configured starting credit, which is then read back so the
     * stored hash is used. The hash goes to getAuthHash, with the text NULL looked up in its place
     * when no account exists.
     */
    private String getAuthID(String card)
    {
    	String idCard = null;
    	
		try {
			// URLDecoder turns + into a space and %xx into characters. UTF-8 is always supported,
			// so the catch exists only to satisfy the checked exception.
			idCard = URLDecoder.decode(card, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			idCard = "";
		}
		
    	SingerDatabaseEntry sdbe = null;
    	
    	if (idCard != null) {
    		sdbe = dbm.sdb.getUserByIDCard(idCard);
    	}
    	
    	if (idCard != null && sdbe == null)
    	{	
    		if (Main.cp.kicp.AUTO_AUTH_IDCARDS)
    		{
    			sdbe = new SingerDatabaseEntry("");
    			sdbe.status = "INACTIVE";
    			sdbe.idCard = idCard;
    			sdbe.creditBalance = Main.cp.kicp.AUTO_AUTH_ACCOUNT_CREDIT;
    			boolean success = dbm.sdb.addNewUser(sdbe);
    			
    			// If adding the account fails, the card stays without an account and the text NULL
    			// is used below.
    			if (success) {
    				sdbe = dbm.sdb.getUserByIDCard(idCard);
    			} else {
    				sdbe = null;
    			}
    		}
    	}

		String hash;
		
		if (sdbe != null) {
			hash = sdbe.singerHash;
		} else {
			hash = "NULL";
		}
		
    	return getAuthHash(hash);
    }
    
    /**
     * Finds the account by mobile number and pin, then classifies the match. The reply is BP when
     * the number matches exactly but the pin differs, BN when one number only contains the other,
     * the singer hash when both match exactly, and FL otherwise or when no account is found.
     */
    private String getAuthMobile(String m, String p)
    {
    	String mobileNumber = null;
    	String pinCode = null;
    	
		try {
			mobileNumber = URLDecoder.decode(m, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			mobileNumber = "";
		}
		
		try {
			pinCode = URLDecoder.decode(p, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			pinCode = "";
		}
		
		SingerDatabaseEntry sdbe = null;
    	
    	if (mobileNumber != null) {
    		sdbe = dbm.sdb.getUserByMobileNumber(mobileNumber, pinCode);
    	}
    	
    	String response;
    	
    	if (sdbe != null && sdbe.singerHash != null) {
    		
    		// The order matters: an exact number with a wrong pin is reported before the
    		// partial-match test. For example, a stored 5551234 and a sent 1234 give BN, because
    		// the stored number contains the sent one.
    		if (mobileNumber.equals(sdbe.cellNumber) && !pinCode.equals(sdbe.pincode)) {
    			response = encodeUri("[AT]=BP");
    		} else if ((mobileNumber.contains(sdbe.cellNumber) || sdbe.cellNumber.contains(mobileNumber)) && !mobileNumber.equals(sdbe.cellNumber)) {
    			response = encodeUri("[AT]=BN");
    		} else if (mobileNumber.equals(sdbe.cellNumber) && pinCode.equals(sdbe.pincode)) {
    			response = encodeUri("[AT]=" + sdbe.singerHash);
    		} else {
    			response = encodeUri("[AT]=FL");
    		}
    	} else {
    		response = encodeUri("[AT]=FL");
    	}
 	
    	return response;
    }
    
    /**
     * Mobile variant of getAuthHash. It uses the same failure rule and queue flags, but leaves the
     * singer hash, pin, ID card and cell number out of the reply.
     */
    private String getAuthMobileHash(String singerHash)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
    	
    	String response;
    	if (sdbe == null || sdbe.idCard == null) {
    		response = encodeUri("[AUTHENTICATION]=FAILED");
    	} else {
    		
    		Msg msg = re.okToAddToRotation(sdbe.singerHash);
    		String okToQueue;
    		
    		// Only a refusal whose message contains TOOMANYSONGSINQUEUE blocks queueing; any other
    		// refusal still reports TRUE.
    		if (!msg.status && msg.message.contains("TOOMANYSONGSINQUEUE")) {
    			okToQueue = "FALSE";
    		} else {
    			okToQueue = "TRUE";
    		}
    		
    		String al = getSingerQueuedSongList(sdbe.singerHash);
    		
    		String hasSongsInQueue;
    		if (al == null || al.length() < 1) {
    			hasSongsInQueue = "FALSE";
    		} else {
    			hasSongsInQueue = "TRUE";
    		}
    		
    		String i = null;
			try {
				i = URLEncoder.encode(sdbe.idCard, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				i = "";
			}
    	
    		response =  encodeUri("[AUTHENTICATION]=PASSED") + "\n" +
    					encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n" +
    					encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n" +
    					encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n" +
    					encodeUri("[EMAIL]=" + sdbe.email) + "\n" +
    					encodeUri("[STATUS]=" + sdbe.status) + "\n" +
    					encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n" +
    					encodeUri("[OKTOQUEUE]=" + okToQueue) + "\n" + 
    					encodeUri("[HASSONGSINQUEUE]=" + hasSongsInQueue);
    	}
    	
    	return response;
    }
    
    /**
     * Party mode login by name. A case-insensitive match in the current rotation returns that
     * singer's hash. Otherwise the SHA1 of the name becomes the hash and the singer is added to
     * the rotation, so a later call with the same name finds it there.
     */
    private String partyModeGetHashFromName(String name)
    {
    	String hash = new String();
    	
    	List <RotationEntry> rotation = re.getSingerNamesList();
    	
    	if (rotation != null)
    	{
    		for (int i = 0; i < rotation.size(); i++)
    		{
    			if (rotation.get(i).getSingerName().toLowerCase().equals(name.toLowerCase()))
    			{
    				hash = rotation.get(i).singerHash;
    				return hash;
    			}
    		}
    	}
    	// hash is still empty here whenever the loop found no match, since a match returns
    	// straight away.
    	if (hash.isEmpty())
    	{
        	try {
        		hash = Hash.SHA1(name);
        	} catch (NoSuchAlgorithmException ex) {
        		hash = null;
    			Logger.getLogger(HTTPSServer.class.getName()).log(Level.SEVERE, null, ex);
    		} catch (UnsupportedEncodingException ex) {
    			hash = null;
    			Logger.getLogger(HTTPSServer.class.getName()).log(Level.SEVERE, null, ex);
    		}
    	}
    	
		// A hashing failure produces the text NULL, and nobody is added to the rotation.
		if (hash == null || hash.isEmpty()) {
			hash = "NULL";
		} else {
			re.addSingerToRotation(name, hash);
		}
    	

    	return hash;
    }
    
    /**
     * Looks up the account by karaoke name and continues as getAuthHash, using the text NULL when
     * no account has that name.
     */
    private String getAuthName(String name)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(name);
    	
		String hash;
		
		if (sdbe != null) {
			hash = sdbe.singerHash;
		} else {
			hash = "NULL";
		}
		
    	return getAuthHash(hash);
    }
    
    /**
     * Builds the full login reply for a singer hash. It fails when there is no entry or the entry
     * has no ID card. On success it reports the profile fields, pin and credits, plus two flags:
     * OKTOQUEUE from the rotation engine and HASSONGSINQUEUE from whether the singer's queued list
     * is non-empty.
     */
    private String getAuthHash(String singerHash)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
    	
    	String response;
    	if (sdbe == null || sdbe.idCard == null) {
    		response = encodeUri("[AUTHENTICATION]=FAILED");
    	} else {
    		
    		Msg msg = re.okToAddToRotation(sdbe.singerHash);
    		String okToQueue;
    		
    		if (!msg.status && msg.message.contains("TOOMANYSONGSINQUEUE")) {
    			okToQueue = "FALSE";
    		} else {
    			okToQueue = "TRUE";
    		}
    		
    		String al = getSingerQueuedSongList(sdbe.singerHash);
    		
    		String hasSongsInQueue;
    		if (al == null || al.length() < 1) {
    			hasSongsInQueue = "FALSE";
    		} else {
    			hasSongsInQueue = "TRUE";
    		}
    		
    		// The ID card is encoded with URLEncoder and appended after the encoded tag instead of
    		// going through encodeUri. URLEncoder also encodes / as %2F and a space as +, whereas
    		// encodeUri keeps / and writes %20.
    		String i = null;
			try {
				i = URLEncoder.encode(sdbe.idCard, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				i = "";
			}
    	
    		response =  encodeUri("[AUTHENTICATION]=PASSED") + "\n" +
    					encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n" +
    					encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n" +
    					encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n" +
    					encodeUri("[SINGERHASH]=" + sdbe.singerHash) + "\n" +
    					encodeUri("[EMAIL]=" + sdbe.email) + "\n" +
    					encodeUri("[STATUS]=" + sdbe.status) + "\n" +
    					encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n" +
    					encodeUri("[PINCODE]=" + sdbe.pincode) + "\n" + 
    					encodeUri("[IDCARD]=") + i + "\n" +
    					encodeUri("[CELLNUM]=" + sdbe.cellNumber) + "\n" +
    					encodeUri("[OKTOQUEUE]=" + okToQueue) + "\n" + 
    					encodeUri("[HASSONGSINQUEUE]=" + hasSongsInQueue);
    	}
    	
    	return response;
    }
    
    /**
     * Bar staff lookup by card. It decodes the card, fails when there is no entry or no card, and
     * otherwise returns the account with its credits and the date of the last queued song. No
     * rotation or queue flags are computed and no account is created.
     */
    private String getAuthIDBar(String card)
    {
    	String idCard = null;
    	
		try {
			idCard = URLDecoder.decode(card, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			idCard = "";
		}
		
    	SingerDatabaseEntry sdbe = null;
    	
    	if (idCard != null) {
    		sdbe = dbm.sdb.getUserByIDCard(idCard);
    	}
    	
    	String response;
    	
    	if (sdbe == null || sdbe.idCard == null) {
    		response = encodeUri("[AUTHENTICATION]=FAILED");
    	} else {
    		
    		String i = null;
			try {
				i = URLEncoder.encode(sdbe.idCard, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				i = "";
			}
    	
    		response =  encodeUri("[AUTHENTICATION]=PASSED") + "\n" +
    					encodeUri("[KARAOKENAME]=" + sdbe.karaokeName) + "\n" +
    					encodeUri("[FIRSTNAME]=" + sdbe.realFirstName) + "\n" +
    					encodeUri("[LASTNAME]=" + sdbe.realLastName) + "\n" +
    					encodeUri("[SINGERHASH]=" + sdbe.singerHash) + "\n" +
    					encodeUri("[STATUS]=" + sdbe.status) + "\n" +
    					encodeUri("[CREDITS]=" + sdbe.creditBalance) + "\n" +
    					encodeUri("[IDCARD]=") + i + "\n" +
    					encodeUri("[LASTDATE]=" + sdbe.lastSongQueuedDate.getTime().toString());
    	}
    	
    	return response;
    }
    
    /**
     * A MAX_SINGER_REPEAT of 0 means no limit and is reported as 9999. Otherwise the answer is the
     * limit minus the singer's songs in the rotation, so 3 and 1 give 2, and a singer not in the
     * rotation counts as 0 queued. Both tags are returned run together on one line.
     */
    private String getSongQueuesLeft(String singerHash)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
     	int i = 0;
    	int j = 0;

    	i = KaraokeConfigPane.MAX_SINGER_REPEAT;
    	
    	// The entry is looked up twice; the first result only guards against a singer who has no
    	// rotation entry.
    	RotationEntry rotEnt = re.getRotationEntry(singerHash);
    	if (rotEnt != null) {
    		j = re.getRotationEntry(singerHash).numberOfSongsInQueue();
    	}

    	
    	String response;
    	
    	if (sdbe == null) {
    		response = "[AUTHENTICATION]=FAILED";
    	} else {
    		response = "[AUTHENTICATION]=PASSED";
    		if (i == 0) {
    			response += "[SONGQUEUESLEFT]=9999";
    		} else {
    			response += "[SONGQUEUESLEFT]=" + (i - j);
    		}
    	}
    	
    	return encodeUri(response);
    }
    
    /**
     * SUCCESS means no account uses the name; otherwise the reply is FAIL plus the hash of the
     * account that holds the name.
     */
    private String checkScreenNameUsed(String name)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(name);
    	
    	String response;
    	
    	if (sdbe == null) {
    		response = encodeUri("[STATUS]=SUCCESS");
    	} else {
    		response = encodeUri("[STATUS]=FAIL]");
    		response += "\n";
    		response += encodeUri("[MESSAGE]=" + sdbe.singerHash);
    	}
    	
    	return response;
    }
    
    /**
     * Accepts a card only when ID cards are enabled and the decoded length lies within the
     * configured minimum and maximum. With ENFORCE_RANGE on, the card must also parse as an int
     * between ENFORCE_BEGIN and ENFORCE_END. With lengths 4 to 6 and a range of 1000 to 5000, 1234
     * passes, 9999 fails the range and 12a4 fails the number check.
     */
    private String checkIDCardFormatIsValid(String card)
    {
    	String idCard = null;
    	
		try {
			idCard = URLDecoder.decode(card, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			idCard = "";
		}
		
    	if (idCard == null || idCard.length() < 1) {
    		return encodeUri("[STATUS]=FAIL");
    	} else {
    		
    		if (Main.cp.kicp.USE_ID_CARDS)
    		{
    			if ((idCard.length() >= Main.cp.kicp.MIN_ID_CARD_DIGITS) && (idCard.length() <= Main.cp.kicp.MAX_ID_CARD_DIGITS))
    			{
    				if (Main.cp.kicp.ENFORCE_RANGE) {
    					if (validateNumber(idCard))
    					{
    						// validateNumber has already confirmed that the text parses, so
    						// safeParseInt returns the real value here rather than its 0 fallback.
    						if ((safeParseInt(idCard) < Main.cp.kicp.ENFORCE_BEGIN) || (safeParseInt(idCard) > Main.cp.kicp.ENFORCE_END))
    						{
    							String response = encodeUri("[STATUS]=FAIL]");
    							return response;
    						}
    					} else {
    						String response = encodeUri("[STATUS]=FAIL]");
    						return response;
    					}
    				}
    				return encodeUri("[STATUS]=SUCCESS");
    			} else {
    				String response = encodeUri("[STATUS]=FAIL]");
    				return response;
    			}
    		} else {
    			return encodeUri("[STATUS]=FAIL");
    		}
    	}
    }
    
    /**
     * Registers the calling kiosk and returns its settings. The kiosk gets a slot from its remote
     * address, and the slot's version, uptime and DBV port are stored in the shared config. The
     * reply lists the kiosk options, the Tricerasoft limits, costs and the session start time.
     */
    private String queryKioskConfig(Socket socket, String kioskVersion, String upTime, String dbvPort)
    {
    	// Config values that are missing, non-numeric or below 1 fall back to defaults: 30 for the
    	// read, connect and kiosk timeouts, 3 retries, and 60 for the download timeout.
    	int triceraReadTimeout = safeParseInt(Main.cp.tcp.TRICERA_READ_TIMEOUT);
    	if (triceraReadTimeout < 1) {
    		triceraReadTimeout = 30;
    	}
    	
    	int triceraConnectTimeout = safeParseInt(Main.cp.tcp.TRICERA_CONNECT_TIMEOUT);
    	if (triceraConnectTimeout < 1) {
    		triceraConnectTimeout = 30;
    	}
    	
    	int maxRetries = safeParseInt(Main.cp.tcp.TRICERA_MAX_RETRIES);
    	if (maxRetries < 1) {
    		maxRetries = 3;
    	}
    	
    	int triceraDownloadTimeout = safeParseInt(Main.cp.tcp.TRICERA_DOWNLOAD_KIOSK_TIMEOUT);
    	if (triceraDownloadTimeout < 1) {
    		triceraDownloadTimeout = 60;
    	}
    	
    	int kioskTimeout = Main.cp.kicp.TIMEOUT;
    	if (kioskTimeout < 1) {
    		kioskTimeout = 30;
    	}
    	
    	// Dots are removed before parsing, so a cost adder of 1.50 becomes 150. Anything
    	// unparsable or below 1 becomes 0.
    	int tricerasoftAdder = safeParseInt(Main.cp.tcp.COST_ADDER.replaceAll("\\.", ""));
    	if (tricerasoftAdder < 1) {
    		tricerasoftAdder = 0;
    	}
    	
    	// The remote address text has the form /host:port; the leading slash and the port are
    	// stripped below to leave the host.
    	String ipAddress = socket.getRemoteSocketAddress().toString();
    	if (ipAddress == null) {
    		ipAddress = "";
    	}
    	
    	if (ipAddress.startsWith("/")) {
    		ipAddress = ipAddress.substring(1);
    	}
    	
    	// The port is cut off only when the colon sits at index 2 or later.
    	if (ipAddress.indexOf(":") > 1) {
    		ipAddress = ipAddress.substring(0, ipAddress.indexOf(":"));

    	}
    	
    	// A result below 1 means all four slots are active for other addresses, so the kiosk is
    	// refused.
    	int ID = getKioskIDAssignment(ipAddress);
    	if (ID < 1) {
    		String response = encodeUri("[AUTHENTICATION]=FAIL");
    		return response;
    	}
    	
    	String DBV = "null";
    	// Records this query in the config fields of the assigned slot. Only slots 1 to 4 exist,
    	// matching getKioskIDAssignment.
    	if (ID == 1) {
    		DBV = (Main.cp.kicp.KIOSK1_ENABLE_DBV) ? "TRUE" : "FALSE";
    		Main.cp.kicp.KIOSK1_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK1_LAST_QUERY = new Date().toString();
    		Main.cp.kicp.KIOSK1_VERSION = kioskVersion;
    		Main.cp.kicp.KIOSK1_UPTIME = upTime;
    		Main.cp.kicp.KIOSK1_DBV_PORT = dbvPort;
    	} else if (ID == 2) {
    		DBV = (Main.cp.kicp.KIOSK2_ENABLE_DBV) ? "TRUE" : "FALSE";
    		Main.cp.kicp.KIOSK2_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK2_LAST_QUERY = new Date().toString();
    		Main.cp.kicp.KIOSK2_VERSION = kioskVersion;
    		Main.cp.kicp.KIOSK2_UPTIME = upTime;
    		Main.cp.kicp.KIOSK2_DBV_PORT = dbvPort;
    	} else if (ID == 3) {
    		DBV = (Main.cp.kicp.KIOSK3_ENABLE_DBV) ? "TRUE" : "FALSE";
    		Main.cp.kicp.KIOSK3_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK3_LAST_QUERY = new Date().toString();
    		Main.cp.kicp.KIOSK3_VERSION = kioskVersion;
    		Main.cp.kicp.KIOSK3_UPTIME = upTime;
    		Main.cp.kicp.KIOSK3_DBV_PORT = dbvPort;
    	} else if (ID == 4) {
    		DBV = (Main.cp.kicp.KIOSK4_ENABLE_DBV) ? "TRUE" : "FALSE";
    		Main.cp.kicp.KIOSK4_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK4_LAST_QUERY = new Date().toString();
    		Main.cp.kicp.KIOSK4_VERSION = kioskVersion;
    		Main.cp.kicp.KIOSK4_UPTIME = upTime;
    		Main.cp.kicp.KIOSK4_DBV_PORT = dbvPort;
    	}
    	
        // Each tag is encoded on its own. ENABLEDBV is sent as TRUE or FALSE, and the other
        // settings are printed as they are stored.
        String s = encodeUri("[AUTHENTICATION]=PASSED");
        String s1 = encodeUri("[KIOSKID]=" + ID);
        String s2 = encodeUri("[KIOSKTIMEOUT]=" + kioskTimeout);
        String s3 = encodeUri("[USETICKETING]=" + Main.cp.kicp.USE_PAID_SYSTEM);
        String s4 = encodeUri("[USEIDCARDS]=" + Main.cp.kicp.USE_ID_CARDS);
        String s5 = encodeUri("[USEPINCODES]=" + Main.cp.kicp.USE_PINCODES);
        String s6 = encodeUri("[BROWSEONLY]=" + Main.cp.kicp.BROWSE_ONLY);
        String s7 = encodeUri("[ENABLEDBV]=" + DBV);
        String s8 = encodeUri("[PARTYMODE]=" + Main.cp.kicp.PARTY_MODE);
        String s9 = encodeUri("[ENABLETRICERASOFT]=" + Main.cp.tcp.ENABLE_TRICERASOFT);
        
        String response = s + "\n" +
        		s1 + "\n" +
        		s2 + "\n" +
        		s3 + "\n" +
        		s4 + "\n" +
        		s5 + "\n" +
        		s6 + "\n" +
        		s7 + "\n" + 
        		s8 + "\n" +
        		s9 + "\n" +
        		encodeUri("[DEBITCUSTOMERTRICERAPURCHASE]=" + Main.cp.tcp.DEBIT_CUSTOMERS) + "\n" +
        		encodeUri("[TRICERASOFTREADTIMEOUT]=" + triceraReadTimeout) + "\n" + 
        		encodeUri("[TRICERASOFTCONNECTIMEOUT]=" + triceraConnectTimeout) + "\n" + 
        		encodeUri("[TRICERASOFTMAXRETRIES]=" + maxRetries) + "\n" + 
        		encodeUri("[TRICERASOFTDOWNLOADTIMEOUT]=" + triceraDownloadTimeout) + "\n" + 
        		encodeUri("[TRICERASOFTADDER]=" + tricerasoftAdder) + "\n" +
        		encodeUri("[COSTTOSING]=" + Main.cp.kicp.COST_TO_SING) + "\n" + 
        		encodeUri("[ENABLEBRIBES]=" + Main.cp.bcp.ENABLE_BRIBE_SYSTEM) + "\n" +
        		encodeUri("[ENABLEPHOTOS]=" + Main.cp.kicp.USE_PHOTOS) + "\n" +
        		encodeUri("[SESSIONSTARTTIME]=") + Main.accounting.getSessionStartTime() + "\n" + 
        		encodeUri("[DEBUGMODE]=" + Main.cp.kicp.ENABLE_DEBUG);
    	
    	return response;
    }    	    	
    
    /**
     * Creates an account only when the karaoke name is not already used; the name is the only
     * field checked.
     */
    private String createNewUserAccount(String singerName, String firstName, String lastName, String email, String cellnum, String pincode, String status, String idcard)
    {
    	String response;
    	
    	if (dbm.sdb.getUserByName(singerName) == null) {
    		
        	SingerDatabaseEntry sdbe = new SingerDatabaseEntry(singerName);
    		sdbe.realFirstName = firstName;
    		sdbe.realLastName = lastName;
    		sdbe.email = email;
    		sdbe.cellNumber = cellnum;
    		sdbe.pincode = pincode;
    		sdbe.status = status;
    		sdbe.idCard = idcard;
    		dbm.sdb.addNewUser(sdbe);
    		
    		response = encodeUri("[STATUS]=SUCCESS");
    		
    	} else {
    		response = encodeUri("[STATUS]=FAIL[MESSAGE]=USERNAMEALREADYUSED");
    	}
    	
    	return response;    	
    }
    
    /**
     * Bar account creation from a card. A card that already has an account gives FAIL. Otherwise
     * an INACTIVE entry with an empty karaoke name is added, and the reply follows the result of
     * addNewUser.
     */
    private String createNewUserAccountBar(String id)
    {
    	boolean success = false;
    	String idCard = null;
		try {
			// decodeUri itself returns null on a malformed escape; the catch only covers its
			// declared exception.
			idCard = decodeUri(id);
		} catch (InterruptedException ex) {
			idCard = null;
		}
    	SingerDatabaseEntry sdbe = null;
    	
    	if (idCard != null) {
    		sdbe = dbm.sdb.getUserByIDCard(idCard);
    	}
    	
    	String response;
    	
    	if (sdbe == null) {
    		
    		sdbe = new SingerDatabaseEntry("");
    		sdbe.status = "INACTIVE";
    		sdbe.idCard = idCard;
    		success = dbm.sdb.addNewUser(sdbe);
    		
    		if (success) {
    			response = encodeUri("[STATUS]=SUCCESS");
    		} else {
    			response = encodeUri("[STATUS]=FAIL");
    		}
    	} else {
    		response = encodeUri("[STATUS]=FAIL");
    	}
    	
    	return response;
    }
    
    /**
     * Deletes the account bound to the decoded card. An unknown card or a failed delete gives
     * FAIL.
     */
    private String deleteUserAccountBar(String id)
    {
    	boolean success = false;
    	String idCard = null;
		try {
			idCard = decodeUri(id);
		} catch (InterruptedException ex) {
			idCard = null;
		}
    	SingerDatabaseEntry sdbe = null;
    	
    	if (idCard != null) {
    		sdbe = dbm.sdb.getUserByIDCard(idCard);
    	}
    	
    	String response;
    	
    	if (sdbe != null) {
    		success = dbm.sdb.deleteExistingUser(sdbe.singerHash);
    		
    		if (success) {
    			response = encodeUri("[STATUS]=SUCCESS");
    		} else {
    			response = encodeUri("[STATUS]=FAIL");
    		}
    	} else {
    		response = encodeUri("[STATUS]=FAIL");
    	}
    	
    	return response;
    }
    
    /**
     * Overwrites every profile field of the account with the given values, decoding only the ID
     * card. After a successful save the rotation engine is told to check the name, so a changed
     * karaoke name reaches the rotation.
     */
    private String updateExistingUserAccount(String singerHash, String singerName, String firstName, String lastName, String email, String cellnum, String pincode, String status, String idcard)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
    	
    	String response;
    	
    	if (sdbe != null) {
    		sdbe.karaokeName = singerName;
    		sdbe.realFirstName = firstName;
    		sdbe.realLastName = lastName;
    		sdbe.email = email;
    		sdbe.cellNumber = cellnum;
    		sdbe.pincode = pincode;
    		sdbe.status = status;
    		try {
				sdbe.idCard = decodeUri(idcard);
			} catch (InterruptedException ex) {
				sdbe.idCard = "";
			}
    		if (dbm.sdb.updateExistingUser(sdbe)) {
                re.checkNameUpdate(singerHash);
                response = encodeUri("[STATUS]=SUCCESS");
    		} else {
    			response = encodeUri("[STATUS]=FAIL");
    		}
    	} else {
    		response = encodeUri("[STATUS]=FAIL");
    	}
    
    	return response;
    }
    
    /**
     * Sets the status, replaces the credit balance with the sent value, and records the difference
     * as bar credits added. A balance of 15 with CREDITS 20 gives a change of +5. A non-numeric
     * value sets the balance to 0 and records the whole old balance as a negative change.
     */
    private String updateExistingUserAccountBar(String singerHash, String singerName, String status, String credits)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
    	
    	String response;
    	
    	if (sdbe != null) {
    		sdbe.status = status;
    		// The difference has to be taken before the balance is overwritten on the next line.
    		int creditChange = safeParseInt(credits) - sdbe.creditBalance;
    		sdbe.creditBalance = safeParseInt(credits);
    		dbm.sdb.updateExistingUser(sdbe);
    		response = encodeUri("[STATUS]=SUCCESS");
    		Main.accounting.addTotalBarCreditsAdded(creditChange);
    	} else {
    		response = encodeUri("[STATUS]=FAIL");
    	}
    	
    	return response;
    }
    
    /**
     * Adds a positive credit amount from DBV; values below 1 or non-numeric values are refused.
     * After saving, the entry is read again and its balance is returned, so 10 plus 5 replies with
     * [CREDITS]=15, and the added amount goes to the accounting totals.
     */
    private String updateDBVCredits(String singerHash, String credits)
    {
    	SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(singerHash);
    	
    	String response;
    	
    	if (sdbe != null) {
    		int addCredits = safeParseInt(credits);
    		if (addCredits < 1) {
    			return encodeUri("[STATUS]=FAIL");
    		}
    		sdbe.creditBalance += addCredits;
    		boolean success = false;
    		success = dbm.sdb.updateExistingUser(sdbe);
    		if (success) {
    			sdbe = dbm.sdb.getUserByHash(singerHash);
    			int totalCredits = sdbe.creditBalance;
    			response = encodeUri("[STATUS]=SUCCESS[CREDITS]=" + totalCredits);
    			Main.accounting.addTotalDBVCreditsAdded(addCredits);
    		} else {
    			response = encodeUri("[STATUS]=FAIL");
    		}
    	} else {
    		response = encodeUri("[STATUS]=FAIL");
    	}
    	
    	return response;
    }
    
    /**
     * Passes the request to the enqueue engine and returns its message encoded. Both success and
     * failure are carried in that text.
     */
    private String requestSongQueue(String singerHash, String songHash, String requestHash, int pitch, int tempo, String queueType) {
    	Msg msg = ee.enqueueSingerSong(singerHash, songHash, requestHash, pitch, tempo, queueType);
    	return encodeUri(msg.message);
    }
    
    private String requestSongQueueByName(String singerName, String songHash, int pitch, int tempo, String queueType) {
    	Msg msg = ee.enqueueSingerSongByName(singerName, songHash, pitch, tempo, queueType);
    	return encodeUri(msg.message);
    }
    
    /**
     * Returns the first media database status line that contains the version tag, or a zero
     * version when there is none. The line is returned unencoded.
     */
    private String getKioskDatabaseVersion() {
    	String ver = null;
    	ArrayList <String> results = dbm.mdb.getMediaDatabaseStatus();
    	if (results == null) {
    		return "[CURRENTVERSION]=0";
    	}
    	for (int i = 0; i < results.size(); i++) {
    		if (results.get(i).contains("[CURRENTVERSION]=")) {
    			ver = results.get(i);
    			break;
    		}
    	}
    	
    	if (ver == null) {
    		ver = "[CURRENTVERSION]=0";
    	}
    	
    	return ver;
    }
    
    /**
     * Same lookup as getKioskDatabaseVersion, run against the Tricerasoft database status.
     */
    private String getTricerasoftDatabaseVersion() {
    	String ver = null;
    	ArrayList <String> results = dbm.tdb.getTricerasoftDatabaseStatus();
    	if (results == null) {
    		return "[CURRENTVERSION]=0";
    	}
    	for (int i = 0; i < results.size(); i++) {
    		if (results.get(i).contains("[CURRENTVERSION]=")) {
    			ver = results.get(i);
    			break;
    		}
    	}
    	
    	if (ver == null) {
    		ver = "[CURRENTVERSION]=0";
    	}
    	
    	return ver;
    }
    
    /**
     * The replacement is always made with the KIOSK queue type.
     */
    private String requestSongReplace(String playlistEntryHash, String singerHash, String songHash, int pitch, int tempo) {
    	boolean success = false;
    	success = ee.replaceSingerSong(playlistEntryHash, singerHash, songHash, pitch, tempo, "KIOSK");
    	String msg;
    	if (success) {
    		msg = "[STATUS]=SUCCESS";
    	} else {
    		msg = "[STATUS]=FAIL";
    	}
    	return encodeUri(msg);
    }
    
    /**
     * Swaps two playlist entries identified by their hashes and reports the engine's result.
     */
    private String requestSwapQueuedSongs(String entry1Hash, String entry2Hash) {
    	boolean success = false;
    	success = ple.swapQueuedSongs(entry1Hash, entry2Hash);
    	String msg;
    	if (success) {
    		msg = "[STATUS]=SUCCESS";
    	} else {
    		msg = "[STATUS]=FAIL";
    	}

    	return encodeUri(msg);
    }
    
    //Save image data into the photos folder, where the HTTP server serves /photos/
    private String uploadPhoto(String hash, String base64) {
    	// Only selects the reply text at the end; the reply is returned without encoding.
    	boolean success = true;
    	
    	// Keep only the file name part so the photo stays inside the photos folder
    	File photoFile = new File(Main.appFile("photos"), new File(hash + ".jpg").getName());
    	
    	try {
    	    // The whole image is decoded into memory before it is written.
    	    byte[] decoded = Base64.getDecoder().decode(base64);
    	    
    	    File photoDir = photoFile.getParentFile();
    	    if (photoDir != null) {
   	            // Creates the photos folder on the first upload.
   	            photoDir.mkdirs();
    	    }
    	    
    	    // try-with-resources closes the stream even when the write fails. A photo already
    	    // saved under the same hash is overwritten.
    	    try (FileOutputStream fos = new FileOutputStream(photoFile)) {
        	    fos.write(decoded);
    	    }

    	} catch (IOException ex) {
            logger.log(Level.SEVERE, "An exception was thrown!", ex);
	    	ex.printStackTrace(System.out);
    	}
    	
    	// Sends photo to the remote server
    	
    	try {
    		// Posts the saved file to the remote service's upload script, with the file name
    		// URL-encoded in the query and a header taking its value from HTTP_Client.API_SECRET.
    		// This step runs even when the local write failed, and any failure is only logged.
    		HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(HTTP_Client.KARAOKE_SERVICE + "/srvc/uploadphoto.php?filename=" + URLEncoder.encode(hash + ".jpg", "UTF-8")).openConnection();
        	httpUrlConnection.setDoOutput(true);
        	httpUrlConnection.setRequestMethod("POST");
    		httpUrlConnection.setRequestProperty("X-QUP-Secret", HTTP_Client.API_SECRET);

        	OutputStream os = httpUrlConnection.getOutputStream();
            try (	var fis = new BufferedInputStream(new FileInputStream(photoFile))) {
        		IOUtils.copy(fis, os);
            }
            // Reading the response to its end lets the request complete; the lines themselves are
            // discarded.
            try (	var in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {
        		String s = null;
				while((s = in.readLine()) != null) {};

            }
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "An exception was thrown!", ex);
        	ex.printStackTrace();
		}
    	
    	String msg;
    	if (success) {
    		msg = "[STATUS]=SUCCESS";
    	} else {
    		msg = "[STATUS]=FAIL";
    	}

    	return msg;
    }
    
    /**
     * Adjusts the closing time rather than setting it: the parsed value is added to the current
     * time, so 1200 plus 30 gives 1230 and a negative value moves it earlier. A non-numeric value
     * adds 0. On success the new time follows the status tag.
     */
    private String updateClosingTime(String newTimeMinutes) {
    	int adjustminutes = safeParseInt(newTimeMinutes);
    	int minutes = Main.cp.kcp.getClosingTime() + adjustminutes;
    	boolean success = false;
    	success = Main.cp.kcp.setClosingTime(minutes);
    	String msg;
    	if (success) {
    		msg = "[STATUS]=SUCCESS" + getClosingTime();
    	} else {
    		msg = "[STATUS]=FAIL";
    	}
    	return encodeUri(msg);
    }
    
    /**
     * Restarts the session through Main and reports the closing time on success.
     */
    private String restartSession() {
    	boolean success = main.restartSessionExternal();
    	String msg;
    	if (success) {
    		msg = "[STATUS]=SUCCESS" + getClosingTime();
    	} else {
    		msg = "[STATUS]=FAIL";
    	}

    	return encodeUri(msg);
    }
    
    /**
     * Returns the tag unencoded; callers encode it as part of their own reply.
     */
    private String getClosingTime() {
    	String time = "";
    	time = "[CLOSINGTIME]=" + Main.cp.kcp.getClosingTime();
    	return time;
    }
    
    /**
     * Needs an existing singer. The cost is then turned into cents and passed, with the entry and
     * skip hashes, to the playlist engine, whose status decides the reply.
     */
    private String processBribeRequest(String cost, String singerHash, String entryHash, String skipHash) {
    	boolean success = true;
    	
    	SingerDatabaseEntry sdbe = null;
    	
    	sdbe = ple.dbm.sdb.getUserByHash(singerHash);
    	if (sdbe == null) {
    		success = false;
    	}
    	
    	Msg msg = new Msg();
    	if (success) {
    		//Strip all non-digit characters and scale by 100
    		int costCents = 0;
    		try {
    			// Every non-digit is removed before scaling, so 12 becomes 1200 and $5 becomes
    			// 500. A cost with no digits, or too many digits for an int, leaves 0.
    			costCents = Integer.parseInt(cost.replaceAll("\\D","")) * 100;
    		} catch (Exception e) {
    			
    		}
    		msg = ple.processBribeRequest(String.valueOf(costCents), singerHash, entryHash, skipHash);
    	}

    	String response;
    	if (success) {
    		if (msg.status) {
    			response = "[STATUS]=SUCCESS";
    		} else {
    			response = "[STATUS]=FAIL";
    		}
    	} else {
    		response = "[STATUS]=FAIL";
    	}
    	
    	return encodeUri(response);
    }
    
    /**
     * Removes a queued entry. Under the paid system it also refunds the cost to sing to the
     * entry's singer and lowers the song credits used total by the same amount. The singer hash is
     * read before removal, while the entry is still in the playlist.
     */
    private String requestRemoveQueuedSong(String entryHash) {
    	boolean success = false;
    	String singerHash = ple.getSingerHash(entryHash);
    	success = ple.removeQueuedSong(entryHash);
    	String msg;
    	if (success) {
    		if (Main.cp.kicp.USE_PAID_SYSTEM) {
    			SingerDatabaseEntry sdbe = ple.dbm.sdb.getUserByHash(singerHash);
    			if (sdbe != null) {
    				int creditBalance = sdbe.creditBalance;
    				sdbe.creditBalance = creditBalance + Main.cp.kicp.COST_TO_SING;
    				ple.dbm.sdb.updateExistingUser(sdbe);
    				// The total is adjusted only when the cost is at least 1, while the refund
    				// above is applied whatever the cost is.
    				if (Main.cp.kicp.COST_TO_SING >= 1) {
    					Main.accounting.addTotalSongCreditsUsed(-Main.cp.kicp.COST_TO_SING);
    				}
    			}
    		}
    		msg = "[STATUS]=SUCCESS";
    	} else {
    		msg = "[STATUS]=FAIL";
    	}

    	return encodeUri(msg);
    }
    
    /**
     * Accepts kiosk IDs 1 to 4 and answers FAIL for any other ID. Only the baddbvport error,
     * matched without case, is written to the error log, and every accepted report returns an
     * empty string.
     */
    private String processKioskError(String kioskID, String error) {
    	int kiosk = 0;
    	kiosk = safeParseInt(kioskID);
    	if (kiosk < 1 || kiosk > 4) {
    		return "FAIL";
    	}

    	if (error.toLowerCase().equalsIgnoreCase("baddbvport")) {
    		if (kiosk == 1) {
    			Main.addEntryToErrorLog("Kiosk1 reported a bad DBV port", true);
    		} else if (kiosk == 2) {
    			Main.addEntryToErrorLog("Kiosk2 reported a bad DBV port", true);
    		} else if (kiosk == 3) {
    			Main.addEntryToErrorLog("Kiosk3 reported a bad DBV port", true);
    		} else if (kiosk == 4) {
    			Main.addEntryToErrorLog("Kiosk4 reported a bad DBV port", true);
    		}
    	} 
    	
    	return "";
    }
    
    /**
     * Adds a song hash to the singer's favourites and reports the database result.
     */
    private String addToFavorites(String singerHash, String songHash) {
    	boolean success = false;
    	String msg;
    	success = dbm.sdb.addSongToFavorites(singerHash, songHash);
    	if (success) {
    		msg = "[STATUS]=SUCCESS";
    	} else {
    		msg = "[STATUS]=FAIL";
    	}

    	return encodeUri(msg);
    }
    
    /**
     * Collects session totals from Main.accounting and queue figures, and estimates when the
     * playlist ends as minutes after midnight. At 21:15 the current time is 1275, and 45 queued
     * minutes give a PLAYLISTENDTIME of 1320. Without a playlist engine the queue time is 0 and
     * SINGERSINQUEUE is -1.
     */
    private String getBarStats() {
    	int endTime = 0;
    	int queueTime = 0;
    	int singersInQueue = -1;
    	if (ple != null) {
    		queueTime = ple.getTotalSongQueuedTimeMinutes();
    		singersInQueue = ple.getPlaylistSize();
    	}
    	Date date = new Date();
        Format formatter  = new SimpleDateFormat("HH:mm:ss");
        String s  = formatter.format(date);
        String   patternStr = "\\:";
        String[] fields = s.split(patternStr);
        // Seconds are ignored, and the sum can pass 1440 when the queue runs past midnight.
        int currentTimeMinutes = (safeParseInt(fields[0]) * 60) + safeParseInt(fields[1]);
    	endTime = currentTimeMinutes + queueTime;
    	String t = "";
    	String r = new String();
    	
    	r += encodeUri("[TOTALSONGCREDITSUSED]=" + Main.accounting.getTotalSongCreditsUsed()) + "\n" +
    			encodeUri("[TOTALSONGPURCHASECREDITSUSED]=" + Main.accounting.getTotalSongPurchaseCreditsUsed()) + "\n" + 
    			encodeUri("[SONGPURCHASEPROFIT]=" + Main.accounting.getSongPurchaseProfit()) + "\n" +
    			encodeUri("[TOTALBARCREDITSADDED]=" + Main.accounting.getTotalBarCreditsAdded()) + "\n" +
    			encodeUri("[TOTALBRIBECREDITSUSED]=" + Main.accounting.getTotalBribeCredits()) + "\n" +
    			encodeUri("[QUEUEDTIME]=" + queueTime) + "\n" + 
    			encodeUri("[SINGERSINQUEUE]=" + singersInQueue) + "\n" +
    			encodeUri("[PLAYLISTENDTIME]=" + endTime) + "\n" + t + 
    			encodeUri(getClosingTime());
    	
    	return r;
    }
    
    /**
     * The first line gives the per-skip cost and the round multiplier, followed by one line per
     * table entry. A null table from the playlist engine gives FAIL.
     */
    private String getBribeCostTable(String entryHash) {
    	String r = new String();
    	
    	ArrayList <BribeTableEntry> bribeTable = ple.getBribeCostTable(entryHash);
    	
    	if (bribeTable == null) {
    		return encodeUri("[STATUS]=FAIL[MESSAGE]=ERROR PROCESSING BRIBE COST TABLE");
    	}
    	
    	r += encodeUri("[SKIPCOST]=" + Main.cp.bcp.COST_PER_SKIP + "[ROUNDMULTIPLIER]=" + Main.cp.bcp.ROUND_MULTIPLIER) + "\n";
    	for (int i = 0; i < bribeTable.size(); i++) {
    		//SET COST TO SKIP
    		int costToSkip;
    		// A zero skip cost stays 0. Otherwise the entry's cost is used only when it is above
    		// MIN_BRIBE_COST in cents; if not, the minimum is converted to whole units. With a
    		// minimum of 500 and an entry costing 300 cents, the reply shows 5.
    		if (bribeTable.get(i).costToSkip == 0) {
    			costToSkip = 0;
    		} else if (Main.cp.bcp.MIN_BRIBE_COST < bribeTable.get(i).costToSkipCents) {
    			costToSkip = bribeTable.get(i).costToSkip;
    		} else {
    			costToSkip = Main.cp.bcp.MIN_BRIBE_COST / 100;
    		}
    		//END SET COST TO SKIP
    		
    		r += encodeUri("[SINGER]=" + bribeTable.get(i).karaokeSingerName +
    				"[SONG]=" + bribeTable.get(i).songTitle +
    				"[ENTRYHASH]=" + bribeTable.get(i).entryHash + 
    				"[ROUND]=" + bribeTable.get(i).round + 
    				"[ROUNDINDEX]=" + bribeTable.get(i).roundIndex + 
    				"[INDEX]=" + bribeTable.get(i).index + 
    				"[BRIBEVALUE]=" + bribeTable.get(i).bribeValue + 
    				"[COSTTOSKIP]=" + costToSkip + 
    				"[ROUNDDIFFERENCE]=" + bribeTable.get(i).roundDifference + 
    				"[LOCKED]=" + bribeTable.get(i).locked + 
    				"[OVERRIDE]=" + bribeTable.get(i).override +
    				"[NEWSINGER]=" + bribeTable.get(i).newsinger) + "\n";
    	}
    	return r;
    }
    
    /**
     * Buys a Tricerasoft song for a singer. Outside party mode the singer must exist, and in every
     * mode the song must be found in the Tricerasoft database. The request is logged, credits are
     * checked when the paid system debits customers, and then the processor claims a credit and
     * starts the download. Replies distinguish success, duplicate, already queued and other
     * failures.
     */
    private String purchaseTricerasoftSong(String singerHash, String tricerasoftSongHash, String requestHash) {
    	// With testMode true, a fixed sample song replaces the database lookup.
    	boolean testMode = false; //Do not test in production mode
    	Msg msg = null;
    	boolean success = true;
    	String response = "";
    	TricerasoftProcessor tsp = new TricerasoftProcessor(fp, singerHash, tricerasoftSongHash, requestHash);
    	TricerasoftSong tcs;
    	
    	if (testMode) {
        	tcs = new TricerasoftSong();
        	tcs.artist = "Test Artist";
        	tcs.trackcode = "TESTCODE-1234";
        	tcs.price = "100";
    	} else {
        	tcs = dbm.tdb.getSongByHash(tricerasoftSongHash);
    	}
    	
		String s = new String();
		
		s += "\n<------------------------------------------------------\n";
		Date d = new Date();
		s += d.toString() + "\n";
    	
    	SingerDatabaseEntry sdbe = null;
    	
    	if (!Main.cp.kicp.PARTY_MODE) {
    		sdbe = dbm.sdb.getUserByHash(singerHash);
    		if (sdbe == null) {
    			response = "[STATUS]=FAIL[MESSAGE]=Error: Singer Database Entry NULL";
    			tsp.logger.log(Level.SEVERE, response);
    			return response;
    		}
    	} 
    	
    	if (tcs == null) {
    		response = "[STATUS]=FAIL[MESSAGE]=Error: Tricerasoft Song Lookup Entry NULL";
			tsp.logger.log(Level.SEVERE, response);
    		return response;
    	}
    	
    	// sdbe is read only when party mode is off, and in that case it was checked for null
    	// above.
    	String s1 = (Main.cp.kicp.PARTY_MODE) ? "PARTYMODE" : sdbe.karaokeName;
    	s += "Purchase Song Request: \nSinger Hash = " +
	    	singerHash + "\nTricerasoft Song Hash = " +
	    	tricerasoftSongHash + "\nSinger Name = " +
	    	s1 + "\nSinger Credit Balance = " +
	    	((Main.cp.kicp.PARTY_MODE) ? "PARTYMODE" : sdbe.creditBalance) + "\nTricerasoft Song trackcode = " +
	    	tcs.trackcode + "\nTricerasoft Song Cost = " +
	    	tcs.price + "\nTricerasoft Song Sell Price = " +
	    	dbm.tdb.getTotalPrice(tcs.price) + "\n";
    	tsp.logger.log(Level.INFO, s);
    	
    	if (Main.cp.kicp.USE_PAID_SYSTEM && Main.cp.tcp.DEBIT_CUSTOMERS && !Main.cp.kicp.PARTY_MODE) {
    		// The sell price from getTotalPrice is compared with the singer's balance; this check
    		// takes no credits itself.
    		int cost = dbm.tdb.getTotalPrice(tcs.price);
        	if (sdbe.creditBalance < cost) {
        		response = "[STATUS]=FAIL[MESSAGE]=SINGER DOES NOT HAVE ENOUGH CREDITS";
        		tsp.logger.log(Level.SEVERE, response);
        		return response;
        	}
    	}
    	
    	msg = tsp.claimCredit();
    	
    	// On success the message and uri from claimCredit are handed to downloadSong, and the
    	// message is returned to the kiosk.
    	if (msg.status) {
    		tsp.downloadSong(msg.message, msg.uri);
    		return encodeUri("[STATUS]=SUCCESS[MESSAGE]=" + msg.message);
    	} else if (!msg.status && msg.message.toLowerCase().equals("duplicate")) {
    		return encodeUri("[STATUS]=FAIL[MESSAGE]=DUPLICATE[HASH]=" + msg.uri);
    	} else if (!msg.status && msg.message.toLowerCase().equals("purchasealreadyqueued")) {
    		return encodeUri("[STATUS]=FAIL[MESSAGE]=PURCHASEALDREADYQUEUED");
    	} else {
    		msg.message = "[STATUS]=FAIL[MESSAGE]=" + msg.message;
        	System.out.println(msg.message);
    		return encodeUri(msg.message); 
    	}
    	
    }
    
    /**
     * Looks up the download by hash through the file list pane's database manager, so
     * registerFilelistPane must have run first.
     */
    private String checkStatusOfTriceraDownload(String downloadHash, String singerHash) {
    	Msg msg = null;
    	boolean success = true;
    	String response = "";
    	msg = fp.dbm.tdb.tdsl.checkStatusOfTriceraDownload(downloadHash);
        return encodeUri(msg.message);
    }
    
    /**
     * Returns the download queue list as the Tricerasoft list gives it, without encoding.
     */
    private String getTricerasoftDownloadList() {
    	String s = new String();
    	s = fp.dbm.tdb.tdsl.getDownloadQueueList();
    	return s;
    }
    
    // URL utility methods
    /**
     * URL-encodes everything between "/"-characters.
     * Encodes spaces as '%20' instead of '+'.
     */
    private String encodeUri( String uri )
    {
    	String newUri = "";
    	// Splits on / and space while keeping the delimiters: / passes through, a space becomes
    	// %20 and every other run is URL-encoded. For example, [A]=B C becomes %5BA%5D%3DB%20C.
    	StringTokenizer st = new StringTokenizer( uri, "/ ", true );
    	while ( st.hasMoreTokens())
    	{
    		String tok = st.nextToken();
    		if ( tok.equals( "/" ))
    			newUri += "/";
    		else if ( tok.equals( " " ))
    			newUri += "%20";
    		else
    		{
    			// A token that fails to encode is left out of the result and reported on standard
    			// output.
    			try { newUri += URLEncoder.encode( tok, "UTF-8" ); } catch ( UnsupportedEncodingException uee ) { System.out.println( "Can't encode: " + uee ); }
    		}
    	}
    	
    	return newUri;
    }

    /**
     * Decodes the percent encoding scheme.
     */
    private String decodeUri( String str ) throws InterruptedException {
        // Walks the text once: + becomes a space and %XX becomes the character with that hex
        // value, so ab%20c+d gives ab c d. A truncated or non-hex escape, or null input, makes the
        // method return null.
        try {
            StringBuffer sb = new StringBuffer();
            for ( int i = 0; i < str.length(); i++ ) {
                char c = str.charAt( i );
                switch ( c ) {
                case '+':
                    sb.append( ' ' );
                    break;
                case '%':
                    sb.append((char)Integer.parseInt( str.substring( i+1, i+3 ), 16 ));
                    i += 2;
                    break;
                default:
                    sb.append( c );
                    break;
                }
            }
            // Each %XX has become a single char of that value; the string is then rebuilt from its
            // bytes in the platform default charset.
            return new String( sb.toString().getBytes());
        } catch( Exception e ) {
            return null;
        }
    }

    
    /**
     * Gives a kiosk a slot from 1 to 4. It first takes the slot whose last address equals this
     * one, ignoring case, then the first slot not yet active, and otherwise returns -1. The chosen
     * slot is marked active and its address fields are updated, so a new address arriving while
     * slots 1 and 2 are active gets 3.
     */
    public int getKioskIDAssignment(String ipAddress)
    {
    	int id = -1;
    	
    	//First, check if this kiosk already is entered
    	if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK1_LAST_IP_ADDRESS)) {
    		id = 1;
    	} else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK2_LAST_IP_ADDRESS)) {
    		id = 2;
    	} else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK3_LAST_IP_ADDRESS)) {
    		id = 3;
    	} else if (ipAddress.equalsIgnoreCase(Main.cp.kicp.KIOSK4_LAST_IP_ADDRESS)) {
    		id = 4;
    	} else if (!Main.cp.kicp.KIOSK1_IS_ACTIVE) {
    		id = 1;
    	} else if (!Main.cp.kicp.KIOSK2_IS_ACTIVE) {
    		id = 2;
    	} else if (!Main.cp.kicp.KIOSK3_IS_ACTIVE) {
    		id = 3;
    	} else if (!Main.cp.kicp.KIOSK4_IS_ACTIVE) {
    		id = 4;
    	}
    	
    	if (id == 1) {
    		Main.cp.kicp.KIOSK1_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK1_LAST_IP_ADDRESS = ipAddress;
    		Main.cp.kicp.KIOSK1_IP_ADDRESS = ipAddress;
    	} else if (id == 2) {
    		Main.cp.kicp.KIOSK2_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK2_LAST_IP_ADDRESS = ipAddress;
    		Main.cp.kicp.KIOSK2_IP_ADDRESS = ipAddress;
    	} else if (id == 3) {
    		Main.cp.kicp.KIOSK3_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK3_LAST_IP_ADDRESS = ipAddress;
    		Main.cp.kicp.KIOSK3_IP_ADDRESS = ipAddress;
    	} else if (id == 4) {
    		Main.cp.kicp.KIOSK4_IS_ACTIVE = true;
    		Main.cp.kicp.KIOSK4_LAST_IP_ADDRESS = ipAddress;
    		Main.cp.kicp.KIOSK4_IP_ADDRESS = ipAddress;
    	}

    	
    	return id;
    }


    // Register FilelistPane
    public void registerFilelistPane(FilelistPane fp) {
        // Each register method stores one collaborator; all of them should be called before the
        // server handles requests.
        this.fp = fp;
    }

    // Register DatabaseManager
    public void registerDatabaseManager(DatabaseManager dbm) {
        this.dbm = dbm;
    }

    // Register PlaylistEngine
    public void registerPlaylistEngine(PlaylistEngine ple) {
        this.ple = ple;
    }
    
    // Register RotationEngine
    public void registerRotationEngine(RotationEngine re) {
        this.re = re;
    }
    
    // Register EnqueueEngine
    public void registerEnqueueEngine(EnqueueEngine ee) {
        this.ee = ee;
    }
    
    //Register PlayerGUI
    public void registerPlayerGUI(PlayerGUI pg) {
    	this.pg = pg;
    }

    /**
     * True when the text parses as an int, including a leading minus sign. Values outside the int
     * range, empty text or null give false.
     */
    private static boolean validateNumber(String num)
    {
    	try {
    		Integer.parseInt(num);
    	} catch (Exception e) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Replaces a null artist, CD ID, hash or title with the text NULL, and returns the same object
     * it was given.
     */
    private Song checkSongForNull(Song s)
    {
    	if (s.getArtistName() == null) {
    		s.setArtistName("NULL");
    	}
    	
    	if (s.getCDID() == null) {
    		s.setCDID("NULL");
    	}
    	
    	if (s.getSongHash() == null) {
    		s.setSongHash("NULL");
    	}
    	
    	if (s.getSongTitle() == null) {
    		s.setSongTitle("NULL");
    	}
    	
    	return s;
    }
    
    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, so 12.5 gives 0; callers cannot
     * tell a real 0 from a bad value.
     */
    private int safeParseInt(String s)
    {
    	int i = 0;
    	try {
    		i = Integer.parseInt(s);
    	} catch (Exception e) {
    		i = 0;
    	};
    	
    	return i;
    }
    
    /**
     * Builds the HTML for the named playlist page, with the name matched without case. An unknown
     * name gives an empty string.
     */
    private String playList(String page)
    {
    	String s = new String();
    	if (page.equalsIgnoreCase("left")) {
    		s = plpg.left(re, ple, Main.cp, pg);
    	} else if (page.equalsIgnoreCase("rotation")) {
    		s = plpg.rotation(re, ple, Main.cp);
    	} else if (page.equalsIgnoreCase("kcombo")) {
    		s = plpg.kcombo();
    	}
    	return s;
    }
    
}
