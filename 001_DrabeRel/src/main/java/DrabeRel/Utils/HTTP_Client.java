/*
 * Reports the venue's live playlist and session statistics to the venue portal, checks the venue
 * license there, and calls a second, separately configured server to create account codes, buy
 * credit packs and read credit balances. Each portal call builds an inner data object from Main's
 * configuration and accounting state and turns it into JSON with Gson. It then POSTs that JSON
 * form-encoded through one shared HttpClient, with a secret header loaded from api.properties when
 * the class initializes. The other server's calls build GET query strings with encodeUri, read
 * every response line through decodeUri, and judge success by a marker in the first line. Errors
 * inside each request are logged and turned into empty strings or failure messages instead of
 * being thrown.
 */
package DrabeRel.Utils;

import DrabeRel.BuildInfo;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.License.GetUniqueIdentifier;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEntry;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HTTP_Client
{
   /**
    * These are static, so every instance shares them. setBaseUrl overwrites them, and none of the
    * request methods below reads them.
    */
   public static String baseUrl;
   public static String protocol;
   public static String host;
   public static String port;
   /**
    * CTO is the connect timeout and RTO the request or read timeout, and both apply to the
    * HttpClient POSTs and the HttpURLConnection GETs alike.
    */
   static final int CTO = 10000; //10 seconds
   static final int RTO = 10000; //10 seconds

   /**
    * One client is reused by all portal POSTs. Only the connect timeout is set here, so each
    * request adds its own RTO timeout.
    */
   private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder()
         .connectTimeout(Duration.ofMillis(CTO))
         .build();

   // Addresses of the venue portal and the karaoke service (photos); api.properties may set venue_portal, karaoke_service.
   public static String VENUE_PORTAL = "https://www.venue-portal.example";
   public static String KARAOKE_SERVICE = "https://www.karaoke-service.example";

   // Shared secret for webserver API authentication.
   // Loaded from data/config/api.properties.
   public static final String API_SECRET = loadApiSecret();

   /**
    * Runs once during class initialization, after the two address fields above already hold their
    * defaults, so values read here replace them. If API_SECRET were declared above those fields,
    * their initializers would run afterwards and reset the addresses. A missing file or key, a
    * blank value or a read error all end in the empty string. A blank api_secret still lets the
    * two addresses be overridden, but a load failure leaves them at their defaults.
    */
   private static String loadApiSecret()
   {
      try {
         File f = DrabeRel.Main.appFile("data/config/api.properties");
         if (f.exists()) {
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(f)) {
               p.load(fis);
            }
            VENUE_PORTAL = p.getProperty("venue_portal", VENUE_PORTAL);
            KARAOKE_SERVICE = p.getProperty("karaoke_service", KARAOKE_SERVICE);
            // Trimming means a value of only spaces counts as not configured.
            String secret = p.getProperty("api_secret", "").trim();
            if (!secret.isEmpty()) return secret;
         }
      } catch (Exception e) {
         System.err.println("Warning: Could not load API secret from data/config/api.properties: " + e.getMessage());
      }
      // Fallback: no secret configured, an empty one is used
      System.err.println("WARNING: No API secret configured. Create data/config/api.properties with api_secret=<your-secret>");
      return "";
   }

   /**
    * Gates console printing of the request URL in the three GET methods.
    */
   boolean debug = true; //for trouble shooting - show's all url's and exchange strings to get to the tricerasoft server
   /**
    * Read from Main once per instance, so later changes to Main.logNoticeToWebserver don't reach
    * clients that already exist.
    */
   private Logger logger = Main.logNoticeToWebserver;

   // Hostname verifier for https
   HostnameVerifier hv =
   new HostnameVerifier()
   {
      @Override
      public boolean verify(String urlHostName, SSLSession session)
      {
         System.out.println("Warning: URL Host: " + urlHostName + " vs. " + session.getPeerHost());
         return true; //TODO: review this...
      }
   };

   /**
    * The host and port land in static fields, so a second client built with other values changes
    * them for every instance.
    */
   public HTTP_Client(String serverIP, String port)
   {
      setBaseUrl(serverIP, port);
      initHandler();
   }

   /**
    * Leaves the shared host, port and base URL as earlier code set them.
    */
   public HTTP_Client()
   {
      initHandler();
   }

   /**
    * Checks whether the engine is configured to allow usage statistics reporting.
    * Defaults to true if any exception occurs.
    */
   private boolean isUsageStatisticsEnabled()
   {
      try
      {
         // A null configuration object counts as disabled, and only an exception while reading
         // falls back to enabled. Both portal update methods return at once when this is false.
         return (Main.cp != null && Main.cp.kcp != null &&
                 Main.cp.kcp.ALLOW_USAGE_STATISTICS);
      }
      catch (Exception e)
      {
         return true; // default if config can't be read
      }
   }

   public void initHandler()
   {
   }

   public void setBaseUrl(String serverIP, String port)
   {
      protocol = "HTTP";
      this.host = serverIP;
      this.port = port;
      this.baseUrl = "Http://" + serverIP + ":" + port;
   }

   /**
    * Gson turns the private fields into the JSON keys the portal receives, so renaming a field
    * changes the payload. The constructor needs Main.cp.kcp to be non-null, and it starts the
    * object as closed and not playing until setPlaylist runs.
    */
   public class PlaylistObject
   {
      private String venueName;
      private String license;
      private int songSlotsLeft;
      private boolean sessionClosed;
      private boolean isPlaying;
      private int playlistSize;
      private List<SimplePlaylistEntry> playlist;
      private PlaylistEntry currentlyPlaying;

      public PlaylistObject()
      {
         this.venueName = Main.cp.kcp.VENUE_NAME;
         this.license = Main.cp.kcp.REGISTRATION_ID;
         this.sessionClosed = true;
         this.isPlaying = false;
      }

      /**
       * Must run before serialization, because the playlist field is null until then. playlistSize
       * counts the converted list, so it includes the current song whenever one is added.
       */
      public void setPlaylist(List<PlaylistEntry> playlist, int songSlotsLeft, boolean sessionClosed, boolean isPlaying, PlaylistEntry currentlyPlaying)
      {
         this.playlist = converPlaylist(playlist, isPlaying, currentlyPlaying);
         this.playlistSize = this.playlist.size();
         this.songSlotsLeft = songSlotsLeft;
         this.sessionClosed = sessionClosed;
         this.isPlaying = isPlaying;


      }

      /**
       * Builds the list that is sent. The current song goes first, but only when it is non-null
       * and isPlaying is true. After it comes every entry not yet marked played, in input order.
       * For example, a current song plus four entries, one of them played, gives four entries.
       */
      private List<SimplePlaylistEntry> converPlaylist(List<PlaylistEntry> playlist, boolean isPlaying, PlaylistEntry currentlyPlaying)
      {

         if ((currentlyPlaying != null) && (isPlaying == true))
            System.out.println("Currently Playing: " + currentlyPlaying.karaokeSingerName + currentlyPlaying.songTitle);

         List<SimplePlaylistEntry> simplePlaylist = new ArrayList<SimplePlaylistEntry>();
         if ((currentlyPlaying != null) && (isPlaying == true))
         {
            SimplePlaylistEntry sple = new SimplePlaylistEntry();
            sple.singerName = currentlyPlaying.karaokeSingerName;
            sple.singerHash = currentlyPlaying.singerHash;
            sple.singerRepeatValue = currentlyPlaying.getSingerRepeatValue();
            sple.song = currentlyPlaying.songTitle;
            sple.songLength = currentlyPlaying.songLength;
            simplePlaylist.add(sple);
         }

         // The playlist must be non-null because it is dereferenced here. setPlaylist is called
         // outside updateWebServerPlaylist's try block, so the resulting exception reaches that
         // method's caller.
         for (int i = 0; i < playlist.size(); i++)
         {
            if (!playlist.get(i).played)
            {
               SimplePlaylistEntry sple = new SimplePlaylistEntry();
               sple.singerName = playlist.get(i).karaokeSingerName;
               sple.singerHash = playlist.get(i).singerHash;
               sple.singerRepeatValue = playlist.get(i).getSingerRepeatValue();
               sple.song = playlist.get(i).songTitle;
               sple.songLength = playlist.get(i).songLength;
               simplePlaylist.add(sple);
            }
         }

         return simplePlaylist;
      }
   }

   /**
    * Field names are the upper-case JSON keys sent to updatesession.php. The constructor snapshots
    * accounting and kiosk configuration at the moment it runs. KIOSKCOUNT and
    * TOTALSINGERSINROTATION stay null here and are filled in by updateStats before serialization.
    */
   public class VenueStatsObject
   {
      private String SESSIONID;
      private String VENUENAME;
      private String VENUELICENSE;
      private String SERVERVERSION;
      private String LASTCHECKIN;
      private String SERVERUPTIME;
      private String SESSIONSTARTTIME;
      private String SESSIONENDTIME;
      private String TOTALSONGCREDITSUSED;
      private String TOTALBARCREDITSADDED;
      private String TOTALDBVCREDITSADDED;
      private String TOTALSONGPURCHASECREDITSUSED;
      private String TOTALBRIBECREDITSUSED;
      private String TOTALSINGERSINROTATION;
      private String KIOSKCOUNT;
      private String KIOSK1VERSION;
      private String KIOSK2VERSION;
      private String KIOSK3VERSION;
      private String KIOSK4VERSION;
      private String KIOSK1UPTIME;
      private String KIOSK2UPTIME;
      private String KIOSK3UPTIME;
      private String KIOSK4UPTIME;

      public VenueStatsObject()
      {
         // Both patterns use hh, the 1-to-12 hour field, and both format in the default time zone.
         DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh-mm-ss.SSS");
         DateFormat uptimeFormatter = new SimpleDateFormat("hh-mm-ss");

         // One Calendar is reused throughout, and each setTimeInMillis replaces its instant.
         // LASTCHECKIN must therefore be formatted before the first set, while the calendar still
         // holds the current time.
         Calendar calendar = Calendar.getInstance();
         this.SESSIONID		 		      = ""+Main.accounting.getSessionStartTime();
         this.VENUENAME		          = Main.cp.kcp.VENUE_NAME;
         this.VENUELICENSE            = Main.cp.kcp.REGISTRATION_ID;
         this.SERVERVERSION           = BuildInfo.version;
         this.LASTCHECKIN             = ""+formatter.format(calendar.getTime());
         // Uptime milliseconds are treated as an instant and printed with the hh-mm-ss pattern.
         calendar.setTimeInMillis(Main.getUptime());
         this.SERVERUPTIME            = ""+uptimeFormatter.format(calendar.getTime());
         calendar.setTimeInMillis(Main.accounting.getSessionStartTimeLong());
         this.SESSIONSTARTTIME        = ""+formatter.format(calendar.getTime());
         calendar.setTimeInMillis(Main.accounting.getSessionEndTimeLong());
         // A stored end time of 0 is sent as an empty string instead of a formatted instant.
         if (Main.accounting.getSessionEndTimeLong() == 0)
            this.SESSIONENDTIME          = "";
         else
            this.SESSIONENDTIME          = ""+formatter.format(calendar.getTime());

         this.TOTALSONGCREDITSUSED    = Main.accounting.getTotalSongCreditsUsed().replaceAll("\\D", ""); /* the method .replaceAll("\\D", "") replaces ALL Non Digit values with nothing. */
         // The same digit stripping applies to the remaining totals, so a value such as "1,250" is
         // sent as "1250".
         this.TOTALBARCREDITSADDED    = Main.accounting.getTotalBarCreditsAdded().replaceAll("\\D", "");;
         this.TOTALDBVCREDITSADDED    = Main.accounting.getTotalDBVCreditsAdded().replaceAll("\\D", "");;
         this.TOTALSONGPURCHASECREDITSUSED = Main.accounting.getTotalSongPurchaseCreditsUsed().replaceAll("\\D", "");;
         this.TOTALBRIBECREDITSUSED   = Main.accounting.getTotalBribeCredits().replaceAll("\\D", "");;
         this.KIOSK1VERSION           = Main.cp.kicp.KIOSK1_VERSION;
         this.KIOSK2VERSION           = Main.cp.kicp.KIOSK2_VERSION;
         this.KIOSK3VERSION           = Main.cp.kicp.KIOSK3_VERSION;
         this.KIOSK4VERSION           = Main.cp.kicp.KIOSK4_VERSION;
         // safeParseLong turns a null or non-numeric kiosk uptime into 0, so that kiosk is
         // formatted from the zero instant instead of failing.
         calendar.setTimeInMillis(safeParseLong(Main.cp.kicp.KIOSK1_UPTIME));
         this.KIOSK1UPTIME          = ""+uptimeFormatter.format(calendar.getTime());
         calendar.setTimeInMillis(safeParseLong(Main.cp.kicp.KIOSK2_UPTIME));
         this.KIOSK2UPTIME          = ""+uptimeFormatter.format(calendar.getTime());
         calendar.setTimeInMillis(safeParseLong(Main.cp.kicp.KIOSK3_UPTIME));
         this.KIOSK3UPTIME          = ""+uptimeFormatter.format(calendar.getTime());
         calendar.setTimeInMillis(safeParseLong(Main.cp.kicp.KIOSK4_UPTIME));
         this.KIOSK4UPTIME          = ""+uptimeFormatter.format(calendar.getTime());
      }
   }

   /**
    * Gson serializes these package-private fields too. Its default settings omit null fields, so
    * checkReg's JSON carries only uniqueId and registrationId.
    */
   public class RegObject
   {
      String emailAddress;
      String venueName;
      String uniqueId;
      String registrationId;

      public RegObject(String venueName, String emailAddress, String uniqueId, String registrationId)
      {
         this.emailAddress = emailAddress;
         this.venueName = venueName;
         this.uniqueId = uniqueId;
         this.registrationId = registrationId;
      }
   }

   /**
    * A flattened copy of a playlist entry that carries only singer name, hash, repeat value, title
    * and length. Unset values default to empty strings and zeros.
    */
   public class SimplePlaylistEntry
   {
      public String singerName = "";
      public String singerHash = "";
      public String song = "";
      public int songLength = 0;
      public int singerRepeatValue = 0;
   }

   /*
    * Send the list of songs
    */
   public String updateWebServerPlaylist (List<PlaylistEntry> playlist, int songSlotsLeft, boolean sessionClosed, boolean isPlaying, PlaylistEntry currentlyPlaying) throws Exception
   {
      // Returns the empty string on every path, whether gated off, sent or failed, because the
      // reply body is never read.
      if (!isUsageStatisticsEnabled()) return "";

      String str = new String();
      String s = "";
      int i = 0;
      PlaylistObject plo = new PlaylistObject();
      plo.setPlaylist(playlist, songSlotsLeft, sessionClosed, isPlaying, currentlyPlaying);

      Gson gson = new Gson();
      String json = gson.toJson(plo);

      try
      {
         // The JSON is URL-encoded and sent as the value of a single form field named json, with
         // the shared secret in X-QUP-Secret. updateStats and checkReg use the same body shape.
         HttpRequest request = HttpRequest.newBuilder()
               .uri(URI.create(VENUE_PORTAL + "/srvc/updatevenueplaylist.php"))
               .timeout(Duration.ofMillis(RTO))
               .header("content-type", "application/x-www-form-urlencoded")
               .header("X-QUP-Secret", API_SECRET)
               .POST(HttpRequest.BodyPublishers.ofString("json=" + URLEncoder.encode(json, "UTF-8")))
               .build();
         // HttpClient.send doesn't throw on an error status, so only connection, timeout or
         // interruption problems reach the catch below.
         SHARED_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()); // response is ignored
      }
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      return s;
   }

   /*
    * Send the venue session statistics
    */
   public void  updateStats (int rSize) throws Exception
   {
      if (!isUsageStatisticsEnabled()) return;

      String str = new String();
      VenueStatsObject vso = new VenueStatsObject();

      /* update the VenueStatsObject */
      try
      {
         // Counts how many of the four kiosk slots are flagged active. For example, slots 1 and 3
         // active gives "2".
         int kiosks = 0;
         if (Main.cp.kicp.KIOSK1_IS_ACTIVE ==true)
            kiosks++;
         if (Main.cp.kicp.KIOSK2_IS_ACTIVE==true)
            kiosks++;
         if (Main.cp.kicp.KIOSK3_IS_ACTIVE==true)
            kiosks++;
         if (Main.cp.kicp.KIOSK4_IS_ACTIVE==true)
            kiosks++;

         vso.KIOSKCOUNT = ""+kiosks;
         // rSize comes from the caller and is sent as a string.
         vso.TOTALSINGERSINROTATION = ""+rSize;

         Gson gson = new Gson();

         String json = gson.toJson(vso);

         HttpRequest request = HttpRequest.newBuilder()
               .uri(URI.create(VENUE_PORTAL + "/srvc/updatesession.php"))
               .timeout(Duration.ofMillis(RTO))
               .header("content-type", "application/x-www-form-urlencoded")
               .header("X-QUP-Secret", API_SECRET)
               .POST(HttpRequest.BodyPublishers.ofString("json=" + URLEncoder.encode(json, "UTF-8")))
               .build();
         SHARED_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()); // response is ignored
      }
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      return;
   }

   /*
    * Retired registration endpoint; always reports failure.
    */
   @Deprecated
   public Msg newReg(String venueName, String emailAddress) throws Exception
   {
      // No request is made and both arguments are ignored. The warning is logged on every call.
      logger.log(Level.WARNING, "HTTP_Client.newReg called — endpoint is defunct (v2.0.28). " +
            "Caller should migrate to CloudHttpClient.register().");
      return new Msg(false, "Legacy license-register endpoint has been retired. " +
            "Use CloudHttpClient for cloud registration.");
   }

   /*
    * registration
    */
   public Msg checkReg () throws Exception
   {
      Msg m = new Msg();
      String str = new String();
      Gson gson = new Gson();

      // GetUniqueIdentifier and the Main.cp.kcp lookup run outside the try block, so a failure
      // there propagates to the caller instead of producing the error Msg.
      GetUniqueIdentifier gni = new GetUniqueIdentifier();
      String uniqueId = new String();
      uniqueId = gni.returnUniqueIdentifier();
      String licenseKey = new String();
      licenseKey = Main.cp.kcp.REGISTRATION_ID;

      RegObject ro = new RegObject(null, null, uniqueId, licenseKey);
      String json = gson.toJson(ro);

      try
      {
         HttpRequest request = HttpRequest.newBuilder()
               .uri(URI.create(VENUE_PORTAL + "/srvc/checkvenuelicense.php"))
               .timeout(Duration.ofMillis(RTO))
               .header("content-type", "application/x-www-form-urlencoded")
               .header("X-QUP-Secret", API_SECRET)
               .POST(HttpRequest.BodyPublishers.ofString("json=" + URLEncoder.encode(json, "UTF-8")))
               .build();
         HttpResponse<String> httpResp = SHARED_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
         // A non-2xx status returns at once with the code in the message, before the body is
         // examined.
         if (httpResp.statusCode() < 200 || httpResp.statusCode() >= 300)
            return new Msg(false, "Server returned HTTP " + httpResp.statusCode());
         str = httpResp.body();
         if (str != null)
         {
            // The body is checked for SUCCESS first, and FAIL is looked at only when SUCCESS is
            // absent. A body with neither marker, or a key of 10 characters or fewer, falls
            // through to the generic error.
            if (str.contains("SUCCESS"))
            {
               // The offset of 12 skips the "[SUCCESS]CK=" marker. For example, that marker
               // followed by 16 key characters yields those 16 characters, which passes the length
               // check.
               String ck = str.substring(str.indexOf("[SUCCESS]CK=")+12);
               if (ck != null && ck.length()>10)
               {
                  // The received key replaces CIPHERKEY and is persisted through savePreferences
                  // before the success Msg is returned.
                  Main.cp.kcp.CIPHERKEY = ck;
                  Main.cp.kcp.savePreferences();
                  return new Msg(true, "[SUCCESS]");
               }
            }
            else if (str.contains("FAIL"))
            {
               return new Msg(false, "[FAIL]");
            }
         }
      }
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      // Reached after an exception, a null body, or a body that matches none of the accepted
      // cases.
      return new Msg(false, "ERROR COMMUNICATING WITH REGISTRATION SERVER");
   }

   /*
    *  Contact Tricerasoft and return a TCM code which is used to make purchases.
    */
   public String getNewTricerasoftTCMCode (   String firstName,
         String lastName,
         String country,
         String phone,
         String email)
   {
      String str = new String();
      String s = "";
      int i = 0;
      ArrayList<String> stringVector = new ArrayList<String>();

      try
      {
         // Each parameter goes through encodeUri, so spaces become %20 and slashes stay literal. A
         // null parameter makes encodeUri throw, and the method then returns the empty string.
         URL url = new URL(TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Reseller/createaccount.asp" +
                     "?bill_first_name=" + encodeUri(firstName) +
                     "&bill_last_name=" + encodeUri(lastName) +
                     "&bill_country_code=" + encodeUri(country) +
                     "&bill_phone=" + encodeUri(phone) +
                     "&bill_email=" + encodeUri(email)
               );
         if(debug) System.out.println("getNewTCMCode - : " + url);
         HttpURLConnection c = (HttpURLConnection) url.openConnection();
         
         c.setRequestMethod("GET");
         c.setConnectTimeout(CTO);
         c.setReadTimeout(RTO);
         c.setDoOutput(true);
         c.connect();             

         BufferedReader in = new BufferedReader(
               new InputStreamReader(c.getInputStream()));      
         // Every line is decoded and kept, but only the first one decides the result.
         while ((str = in.readLine()) != null)
         {
            stringVector.add(decodeUri(str));
            System.out.println(decodeUri(str));
            i++;
         }
         in.close();   
         // The returned code is the text after the 8-character "Account:" marker, trimmed, so a
         // first line "Account: AB12" gives "AB12". Any other first line is returned prefixed with
         // "ERROR - ", and an empty response gives "ERROR - NULL". An exception, including a first
         // line that decoded to null, returns the empty string, so callers face three kinds of
         // outcome.
         if (stringVector != null && stringVector.size() >=1 && stringVector.get(0).indexOf("Account:") >=0)
         {
            s = stringVector.get(0);
            s = s.substring(s.indexOf("Account:") + 8);
            s = s.trim();
         }
         else
            s = "ERROR - " + ( (stringVector!=null && stringVector.size() >=1) ? stringVector.get(0) : "NULL" );
      }  
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      return s;

   }

   /*
    *  Contact Tricerasoft and purchase a credit pack for the given TCM code.
    */
   @Deprecated
   public String purchaseTricerasoftCreditPack (String tcm, 
         String  pack, 
         String  firstName, 
         String  lastName, 
         String  ccnum, 
         String  expmm, 
         String  expyyyy, 
         String  cvv, 
         String  street, 
         String  state,
         String  city,
         String  zip, 
         String  country, 
         String  email)
   {
      String str = new String();
      String s = "";
      int i = 0;
      ArrayList<String> stringVector = new ArrayList<String>();

      try
      {
         // Each of the fourteen values is passed through encodeUri separately before being joined
         // into the query string.
         URL url = new URL(TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Reseller/purchasecredits.asp" +
                     "?uniqueID=" + encodeUri(tcm) + 
                     "&packnumber=" + encodeUri(pack) +
                     "&EMAIL=" + encodeUri(email) +
                     "&FIRSTNAME=" + encodeUri(firstName) +
                     "&LASTNAME=" + encodeUri(lastName) +
                     "&CCNUM=" + encodeUri(ccnum) +
                     "&EXPMM=" + encodeUri(expmm) +
                     "&EXPYYYY=" + encodeUri(expyyyy) +
                     "&CVV=" + encodeUri(cvv) +
                     "&STREET=" + encodeUri(street) +
                     "&STATE=" + encodeUri(state) +
                     "&CITY=" + encodeUri(city) +
                     "&ZIP=" + encodeUri(zip) +
                     "&COUNTRY=" + encodeUri(country)
               );
         // the query holds card data, so only the path is printed
         if(debug) System.out.println("purchasePack - : " + url.getProtocol() + "://" + url.getHost() + url.getPath());
         HttpURLConnection c = (HttpURLConnection) url.openConnection();
         c.setRequestMethod("GET");
         c.setConnectTimeout(CTO);
         c.setReadTimeout(RTO);
         c.setDoOutput(true);
         c.connect();             

         BufferedReader in = new BufferedReader(
               new InputStreamReader(c.getInputStream()));      
         while ((str = in.readLine()) != null)
         {
            stringVector.add(decodeUri(str));
            System.out.println(decodeUri(str));
            i++;
         }
         in.close();    
         // On success the whole first line containing "Credit(s):" is returned, with the marker
         // left in. Other outcomes match getNewTricerasoftTCMCode: "ERROR - " plus the first line,
         // "ERROR - NULL", or the empty string after an exception.
         if (stringVector != null && stringVector.size() >=1 && stringVector.get(0).indexOf("Credit(s):") >=0)
         {
            s = stringVector.get(0);
         }
         else
            s = "ERROR - " + ( (stringVector!=null && stringVector.size() >=1) ? stringVector.get(0) : "NULL" );  
      }  
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      return s;
   }

   /*
    * Ask Tricerasoft how many credits remain for the given TCM code.
    */
   public String getTricersoftCreditsRemaining (String tcm )
   {
      String str = new String();
      String s = "";
      int i = 0;
      ArrayList<String> stringVector = new ArrayList<String>();

      try
      {
         URL url = new URL(TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Reseller/checkcredits.asp" +
                     "?uniqueID=" + encodeUri(tcm)
               );
         if(debug) System.out.println("checkTCMCredits - : " + url);
         HttpURLConnection c = (HttpURLConnection) url.openConnection();
         c.setRequestMethod("GET");
         c.setConnectTimeout(CTO);
         c.setReadTimeout(RTO);
         c.setDoOutput(true);
         c.connect();             

         BufferedReader in = new BufferedReader(
               new InputStreamReader(c.getInputStream()));      
         while ((str = in.readLine()) != null)
         {
            stringVector.add(decodeUri(str));
            System.out.println(decodeUri(str));
            i++;
         }
         in.close();  
         // Same rule as the purchase call: the full first line containing "Credit(s):" is returned
         // unchanged, and no number is extracted here.
         if (stringVector != null && stringVector.size() >=1 && stringVector.get(0).indexOf("Credit(s):") >=0)
         {
            s = stringVector.get(0);
         }
         else
            s = "ERROR - " + ( (stringVector!=null && stringVector.size() >=1) ? stringVector.get(0) : "NULL" );  
      }  
      catch (Exception e)
      {
         logger.log(Level.SEVERE, "An exception was thrown!", e);
         e.printStackTrace(System.err);
      }
      return s;
   }

   /**
    * Splits on slash and space and keeps those delimiters as tokens, because URLEncoder would turn
    * a space into "+" and a slash into "%2F". Here spaces become "%20" and slashes pass through.
    * For example, "a b/c&d" gives "a%20b/c%26d", and an empty input gives an empty string.
    */
   private String encodeUri(String uri)
   {
      String newUri = "";
      StringTokenizer st = new StringTokenizer(uri, "/ ", true);
      while (st.hasMoreTokens())
      {
         String tok = st.nextToken();
         if (tok.equals("/"))
            newUri += "/";
         else if (tok.equals(" "))
            newUri += "%20";
         else
         {
            try
            {
               newUri += URLEncoder.encode(tok, "UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
               System.out.println("Can't encode: " + uee);
            }
         }
      }
      return newUri;
   }

   /**
    * A '+' becomes a space, and each "%XX" becomes the character with that hexadecimal code, with
    * i advanced past both digits. For example, "A%41+B" gives "AA B". A '%' followed by fewer than
    * two characters or by non-hex digits throws, and the whole line decodes to null.
    */
   private String decodeUri(String str)
   {
      try 
      {
         StringBuffer sb = new StringBuffer();

         for (int i = 0; i < str.length(); i++) 
         {
            char c = str.charAt(i);
            switch (c) 
            {
            case '+':
               sb.append(' ');
               break;
            case '%':
               sb.append((char) Integer.parseInt(str.substring(i+1, i+3), 16));
               i += 2;
               break;
            default:
               sb.append(c);
            break;
            }
         }
         // The result is round-tripped through the platform default charset by getBytes and new
         // String.
         return new String(sb.toString().getBytes());
      } 
      catch(Exception e) 
      {
         return null;
      }
   }

   /**
    * Null, empty or non-numeric input, and values outside the int range, all give 0.
    */
   private int safeParseInt(String s)
   {
      int i = 0;
      try
      {
         i = Integer.parseInt(s);
      }
      catch (Exception e)
      {
         i = 0;
      }

      return i;
   }

   /**
    * Null, empty or non-numeric input, and values outside the long range, all give 0. This is what
    * lets missing kiosk uptimes format without failing.
    */
   private long safeParseLong(String s)
   {
      long i = 0;
      try
      {
         i = Long.parseLong(s);
      }
      catch (Exception e)
      {
         i = 0;
      }

      return i;
   }
}
