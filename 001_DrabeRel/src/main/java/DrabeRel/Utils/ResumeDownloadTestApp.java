/*
 * Downloads one fixed URL into Screenshots.zip on the user's Desktop, resuming from the partial
 * file's length with an HTTP Range request and retrying failed attempts. go() loops: each pass
 * checks the file, opens a connection, chooses append or overwrite from the response code, and
 * copies the body through a counting stream. That stream fires ProgressListener after every write,
 * which stores the bytes on disk in size. The fields resume and filesize are set by go() and read
 * by the listener.
 */
package DrabeRel.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class ResumeDownloadTestApp {
    /**
     * Set at the start of each pass from whether the target file already exists.
     */
    boolean resume;

    public ResumeDownloadTestApp(String url) {

    }

    /**
     * filesize is the partial file's length before this pass; size adds the bytes written, e.g.
     * 1,000 existing plus 500 written gives 1,500.
     */
    int filesize = 0;
    int size = 0;
    private class ProgressListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The event source is cast to DownloadCountingOutputStream, the only stream in this
            // class that sends these events.
            if (resume)
                 size = (int)((DownloadCountingOutputStream)e.getSource()).getByteCount() + filesize;
            else 
                 size = (int)((DownloadCountingOutputStream)e.getSource()).getByteCount();
        }
    }

    public void go() throws IOException {
        URL dl             = null;
        URLConnection cnx  = null;
        File fl            = null;
        String x           = null;
        OutputStream os    = null;
        InputStream  is    = null;
        ProgressListener progressListener = new ProgressListener();
        int readTimeOut    = 3000;
        int connectTimeOut = 5000;
        int responsecode   = 0;
        int count          = 0;
        int maxTries       = 5;

        // Each pass is one attempt: a complete file breaks out, exceptions count towards maxTries.
        while(true) {
            responsecode = 0;
            try {
                fl  = new File(System.getProperty("user.home").replace("\\", "/") + "/Desktop/Screenshots.zip");

                resume = fl.exists();

                if (resume)
                    filesize = (int)fl.length();

                dl  = new URL("https://downloads.example/cgi-bin/KaraokeDownloads/store/downloadsong.aspx?uniqueID=UNIQUE_ID_PLACEHOLDER&songcode=SFWS001-15");
                cnx = dl.openConnection();
                cnx.setReadTimeout(readTimeOut);
    			cnx.setConnectTimeout(connectTimeOut);             
                    
                // Ask the server to continue from the end of the partial file
                if (resume)
                    cnx.setRequestProperty("Range", "bytes="+filesize+"-");

                    // getResponseCode sends the request, so the Range header must be set before
                    // this call.
                    responsecode = ((HttpURLConnection)cnx).getResponseCode();
    
                    // 206 Partial Content: append; otherwise start the file over
                    if (responsecode == 206) {
                        os = new FileOutputStream(fl, true);
                    } else if (responsecode >= 400) {
                        throw new IOException("HTTP Response Code:" + responsecode);
                    } else {
                        os = new FileOutputStream(fl);
                    }
              
                System.out.println(cnx.getHeaderFields());
                System.out.println("HTTP Response Code:" + responsecode);
                is = cnx.getInputStream();    

                DownloadCountingOutputStream dcount = new DownloadCountingOutputStream(os);
                dcount.setListener(progressListener);

                // Content-Length comes from a second connection to the same URL sent without a
                // Range header.
                int len = Integer.parseInt(dl.openConnection().getHeaderField("Content-Length"));

                if (resume) {
                }

                IOUtils.copy(is, dcount);

                // A length mismatch loops again without raising count.
                if (fl.length() == len)
                    break;

            } catch (Exception e) {
                 System.out.println("Retry#=" + count);
                 if (os != null) os.close();
                 if (is != null) is.close();

                 // The fifth failed attempt prints the trace and ends the loop.
                 if (++count >= maxTries) {
                    e.printStackTrace();
                    System.out.println("Stack Trace Complete");
                    break;
                 }

            } finally {
                if (os != null) os.close();
                if (is != null) is.close();
            }
        }
        
        System.out.println("Done!");
   }

    class DownloadCountingOutputStream extends CountingOutputStream {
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
            if (listener != null) {
                listener.actionPerformed(new ActionEvent(this, 0, null));
            }
        }
    }
}
