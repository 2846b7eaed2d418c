package ElnoRa.HTTP;

import DrabeRel.BuildInfo;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Enqueue.EnqueueEngine;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Rotation.RotationEngine;

import ElnoRa.PlaylistPageGenerator;
import ElnoRa.SSEBroadcaster;

import FensaLix.PlayerGUI;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HTTPServer extends NanoHTTPD {
    
FilelistPane fp = null;
DatabaseManager dbm = null;
PlaylistEngine ple = null;
RotationEngine re = null;
EnqueueEngine ee = null;
PlayerGUI pg = null;

PlaylistPageGenerator plpg = new PlaylistPageGenerator();

    public HTTPServer(int port) throws IOException
    {
        super(port);
        myFileDir = Main.appFile(".");        
    }

    @Override
    public Response serve( String uri, String method, Properties header, Properties parms, Socket socket)
    {
      // Strip "/-$...$-" prefix
      if (uri.startsWith("/-$") && uri.contains("$-")) {
         uri = uri.substring(uri.indexOf("$-")+2, uri.length());
         if (uri.length() == 0) {
           uri = "/";
         }
      }
      
    // Mobile    
      if (uri.toLowerCase().startsWith("/mobile/")) {
          String msg = new String();
          msg = processMobileRequest(parms, uri, header, socket);
          return new Response("200 OK", "text/plain", msg);
      }

      // Logic for left.html
      else if (uri.toLowerCase().endsWith("/left.html") || uri.toLowerCase().endsWith("/left")) {
          String msg = playList("left");
          return new Response( "200 OK", "text/html", msg);
      }

      // Logic for rotation.html
      else if (uri.toLowerCase().endsWith("/rotation.html") || uri.toLowerCase().endsWith("/rotation")) {
          String msg = playList("rotation");
          return new Response( "200 OK", "text/html", msg);
      }        

      // Claim-station folder selection
      else if (uri.toLowerCase().endsWith("/kcombo.html") || uri.toLowerCase().endsWith("/kcombo")) {
          return serveFile("/kcombo.html", header, Main.appFile("www"), false);
      }

      // QR code page — displays the current kiosk's claim URL as a
      // scannable QR image.
      // Uses api.qrserver.com to generate the image.
      else if (uri.toLowerCase().startsWith("/karaoke/qr")) {
          String claimUrl = KioskUrlResolver.getCurrentClaimUrl();
          if (claimUrl == null || claimUrl.isEmpty()) {
              return new Response("200 OK", "text/html",
                  "<html><body style='background:#111;color:#888;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh'>" +
                  "<p>Cloud sync is not ready yet.<br>Enable it in Settings &rarr; Cloud, then reload this page.</p></body></html>");
          }
          String qrImg = "https://api.qrserver.com/v1/create-qr-code/?size=300x300" +
                         "&bgcolor=111111&color=f0b429&data=" +
                         URLEncoder.encode(claimUrl, StandardCharsets.UTF_8);
          String html = "<!DOCTYPE html><html><head><meta charset='utf-8'>"
              + "<meta name='viewport' content='width=device-width'>"
              + "<style>body{margin:0;background:#111;color:#e8e6f0;font-family:'Segoe UI',sans-serif;"
              + "display:flex;flex-direction:column;align-items:center;justify-content:center;min-height:100vh}"
              + ".title{font-size:14px;color:#888;margin-bottom:12px;text-transform:uppercase;letter-spacing:2px}"
              + "img{border-radius:12px;border:2px solid #2a2a3a}"
              + ".url{font-size:11px;color:#555;margin-top:12px;word-break:break-all;max-width:300px;text-align:center}"
              + ".refresh{font-size:11px;color:#444;margin-top:8px}</style>"
              + "<script>setTimeout(()=>location.reload(), 60000);</script>"
              + "</head><body>"
              + "<div class='title'>Scan to Sing</div>"
              + "<img src='" + qrImg + "' width='300' height='300' alt='QR Code'>"
              + "<div class='url'>" + claimUrl + "</div>"
              + "<div class='refresh'>Refreshes automatically</div>"
              + "</body></html>";
          return new Response("200 OK", "text/html", html);
      }

      else if (uri.toLowerCase().endsWith("/karaoke.txt")) {
          String msg = "Welcome to " + BuildInfo.version + ". \n" + "HTTP Server is ready";            
          return new Response( "200 OK", "text/plain", msg);
      }

      // Welcome page
      else if (uri.toLowerCase().endsWith("/karaoke.html") || uri.equalsIgnoreCase("/karaoke")) {
          String msg = "<FONT COLOR=\"#800080\">Welcome to </FONT>" + "<FONT COLOR=\"#FF0000\">" + BuildInfo.version + "." + "</FONT>" + "<FONT COLOR=\"#008080\"><br>HTTP Server is ready</FONT>";            
          return new Response( "200 OK", "text/html", msg);
      }

      // SSE — Server-Sent Events push for kiosk pages (/karaoke/events)
      else if (uri.toLowerCase().startsWith("/karaoke/events")) {
          handleSSE(socket);
          return null; // handleSSE writes directly to socket and blocks
      }

      // Photos — serve from the application folder
      else if (uri.toLowerCase().startsWith("/photos/")) {
          return serveFile(uri, header, Main.appFile("."), false);
      }
      
      // All other files including generic files in www folder
      else return serveFile(uri, header, Main.appFile("www"),false);
    }
   
  //Mobile
    public String processMobileRequest(Properties parms, String uri, Properties header, Socket socket) {
        String msg = new String();
        
        if (parms.getProperty("AUTHID") != null) {
          return msg;
        };

        if (parms.getProperty("AUTHIDBAR") != null) {
          return msg;
        };

        msg = "Socket: " + socket.getRemoteSocketAddress();
         return msg;
    }
          
  // Register filelist pane for using in PlaylistPageGenerator
  public void registerFilelistPane(FilelistPane fp) {
      this.fp = fp;
  }

  // Register dbm for using in PlaylistPageGenerator
  public void registerDatabaseManager(DatabaseManager dbm) {
      this.dbm = dbm;
  }

  // Register ple for using in PlaylistPageGenerator
  public void registerPlaylistEngine(PlaylistEngine ple) {
      this.ple = ple;
      // Wire engines to SSEBroadcaster so it can build the state payload
      SSEBroadcaster.get().register(re, ple);
  }
  
  // Register re for using in PlaylistPageGenerator
  public void registerRotationEngine(RotationEngine re) {
      this.re = re;
      SSEBroadcaster.get().register(re, ple);
  }

  // Register ee
  public void registerEnqueueEngine(EnqueueEngine ee) {
      this.ee = ee;
  }

  // Register pg for using in PlaylistPageGenerator
  public void registerPlayerGui(PlayerGUI pg) {
      this.pg = pg;
  }
  
  private static boolean validateNumber(String num){
    try{
        Integer.parseInt(num);
        return true;
    }
    catch(Exception ex){
        return false;                
    }
  }

  private int safeParseInt(String s) {
      int i = 0;
      try {
        i = Integer.parseInt(s);
      } catch (Exception e) {
        i = 0;
      }
      return i;
  }
  
  private String playList(String page)
  {
      String s = new String();

      // Go call pagegenerator with appropriate template
      if (page.equalsIgnoreCase("left")) {
          s = plpg.left(re, ple, Main.cp, pg);
      } else if (page.equalsIgnoreCase("rotation")) {
          s = plpg.rotation(re, ple, Main.cp);
      } else if (page.equalsIgnoreCase("kcombo")) {
          s = plpg.kcombo();
      }

      return s;
  }


    // ── SSE handler ───────────────────────────────────────────────────────────
    // Holds the socket open and streams state updates whenever triggered by
    // broadcast(). Each kiosk page subscribes here on load.
    private void handleSSE(Socket socket) {
        try {
            PrintWriter pw = new PrintWriter(socket.getOutputStream(), true);

            // Standard SSE response headers
            pw.print("HTTP/1.1 200 OK\r\n");
            pw.print("Content-Type: text/event-stream\r\n");
            pw.print("Cache-Control: no-cache\r\n");
            pw.print("Connection: keep-alive\r\n");
            pw.print("Access-Control-Allow-Origin: *\r\n");
            pw.print("\r\n");
            pw.flush();

            // Hand off to broadcaster — sends the current state immediately
            SSEBroadcaster.get().addClient(pw);

            // Thread blocks here; broadcaster writes directly to pw from other threads
            while (!pw.checkError()) {
                try { Thread.sleep(500); } catch (InterruptedException ie) { break; }
            }
            // Client gone — remove from broadcaster list
            SSEBroadcaster.get().removeClient(pw);

        } catch (Exception e) {
            // Client disconnected — normal
        }
    }

    // ── Public broadcaster ────────────────────────────────────────────────────
    public static void broadcast() {
        SSEBroadcaster.get().broadcast();
    }


}
