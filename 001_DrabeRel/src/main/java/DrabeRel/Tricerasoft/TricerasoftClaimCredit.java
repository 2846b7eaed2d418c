package DrabeRel.Tricerasoft;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Singer.Song;
import DrabeRel.Utils.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TricerasoftClaimCredit {
    FilelistPane fp = null;
    Logger logger;

    public TricerasoftClaimCredit(FilelistPane fp, Logger logger) {
        this.fp = fp;
        this.logger = logger;
    }

    public Msg claimCredit(String trackCode, boolean testMode) {
        if (testMode) {
            return new Msg(true, "", "http://www.karaoke-test.example/" + encodeUri("songs.zip"));
        }

        if (KaraokeConfigPane.GENERATE_SERVER_DEBUG && trackCode != null)
            logger.log(Level.INFO, "Tricerasoft Claim Credit Started - songcode= " + trackCode);

        Msg msg = new Msg();
        Song song = null;

        // Check to see if the song already exists in the karaoke server
        song = fp.dbm.mdb.getSongByTricerasoftTrackcode(trackCode);

        if (song != null) {
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.WARNING, "Duplicate file detected, send error to kiosk indicating error.");

            return new Msg(false, "Error: Duplicate");
        } else {
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.INFO, "No duplicate file found, proceeding with purchase request.");
        }

        // purchase is being made through our available credits
        if (Main.cp.tcp.USE_CREDITS) {
            msg = purchaseByCreditPack(trackCode);
            logger.log(Level.INFO, "Purchase is being made by Credit Pack credit claim.");
        }
        // Purchase is being made through their credit card info
        else {
            msg = purchaseByCreditCard(trackCode);
            logger.log(Level.INFO, "Purchase is being made by Credit Card Charge.");
        }

        return msg;
    }

    private Msg purchaseByCreditPack(String songCode) {
        Msg msg = new Msg();
        Msg cmsg = Main.cp.tcp.isCreditAvailable();
        if (!cmsg.status) {
            logger.log(Level.SEVERE,
                    "Venue does NOT have enough credits for purchase. Credit availabile = " + Main.cp.tcp
                            .isCreditAvailable());
            return (new Msg(false, cmsg.message));
        }

        String surl = "";
        String downloadLink = "";
        boolean success = true;

        // Pull timeouts from settings.
        int RTO = safeParseInt(TriceraConfigPane.TRICERA_READ_TIMEOUT);
        int CTO = safeParseInt(TriceraConfigPane.TRICERA_CONNECT_TIMEOUT);
        safeParseInt(TriceraConfigPane.TRICERA_MAX_RETRIES);

        RTO = convertToMillis(RTO);
        CTO = convertToMillis(CTO);

        // convert into the URL we will use to call tricerasoft
        surl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Vendor/claimcredit.asp?uniqueID="
                + TriceraConfigPane.TCM_CODE + "&songcode=" + songCode;

        // While non-confirmation messages are coming in, try to parse each line
        String text = new String();
        ArrayList<String> stringVector = new ArrayList<String>();
        int lineCount = 0;
        try {
            URL url = new URL(surl);
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG && url != null)
                logger.log(Level.INFO, "Claim Credit Purchase URL: " + url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CTO);
            conn.setReadTimeout(RTO);
            conn.setDoOutput(true);
            conn.connect();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((text = in.readLine()) != null) {
                    stringVector.add(decodeUri(text));
                    lineCount++;
                }
            }

        } catch (MalformedURLException mue) {
            mue.printStackTrace(System.err);
            success = false;
            logger.log(Level.SEVERE, "Error: Bad URL response when claiming credit.");
            return (new Msg(false, "Error: Bad URL response when claiming credit."));

        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
            success = false;
            logger.log(Level.SEVERE, "Error: IO Exception when claiming credit.");
            return (new Msg(false, "Error: IO Exception when claiming credit."));
        }

        if (stringVector == null || stringVector.isEmpty() || stringVector.size() < 1) {
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.SEVERE, "Error: No response from server when claiming credit");
            success = false;
            return (new Msg(false, "Error: No response from server when claiming credit."));
        }

        // if the transfer went well, now parse the response
        if (success) {
            // go to the next point only after we find confirmation response
            success = false;

            for (int j = 0; j < stringVector.size(); j++) {
                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.INFO, "Response from claim credit request follows: " + stringVector.get(j));

                // a line starting with Credit(s): confirms the claim
                if (stringVector.get(j).startsWith("Credit(s):")) {
                    // store the remaining number of credits
                    Main.cp.tcp.AVAIL_CREDITS = stringVector.get(j).substring(10).trim();

                    // update the available credits
                    Main.cp.tcp.updateAvailableCreditsExternal();

                    // record the successful claim in the Tricerasoft log
                    Main.addEntryToTriceraLog("Tricerasoft Credit Claimed successfully!\n", false);
                    Main.addEntryToTriceraLog("Total Tricerasoft Credits available is now "
                            + stringVector.get(j).substring(10).trim() + "\n", false);

                    success = true;
                    text = stringVector.get(j);
                    break;
                }
            }

            // if no confirmation found, assume error
            if (!success) {
                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, "ERROR - Tricerasoft Claim Credit failed!");

                text = "Error: ";

                // record the failure in the Tricerasoft log
                Main.addEntryToTriceraLog("Tricerasoft Credit Claimed was not successful!\n", true);

                // Then collect the original text of the response
                for (int j = 0; j < stringVector.size(); j++)
                    if (stringVector.get(j) != null && stringVector.get(j).length() > 1
                            && (!stringVector.get(j).toLowerCase().contains("html"))) {
                        Main.addEntryToTriceraLog(stringVector.get(j) + "\n", true);
                        text += stringVector.get(j);
                    }

                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, text);

                return (new Msg(false, text));
            }
        }

        // if success, then we can do the download
        if (success) {
            // get the link URL we will use to download
            downloadLink = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/KaraokeDownloads/Vendor/" + "downloadsong.aspx?uniqueID="
                    + TriceraConfigPane.TCM_CODE + "&songcode=" + songCode;

            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.INFO, "Download link = " + downloadLink);

            return (new Msg(true, "", downloadLink));
        }
        // otherwise,
        else {
            if (!success && (text.toLowerCase().contains("error") || text.toLowerCase().contains("warning"))) {
                // if the text already contains an error warning, then just leave as is.
                if (!text.startsWith("Error:"))
                    text = "Error: " + text;
            } else {
                // this would only happen if no message at all received from server
                // this could happen for multiple reasons, but must be sent back to
                // the client indicating the error
                success = false;
                text = "Error: (local)Unspecified error occured, no message or timeout from Tricerasoft server when claiming credit.\n"
                        + text;

                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, text);
            }
        }

        msg.status = success;
        msg.message = text;

        return msg;
    }

    // credit card payment over their API
    private Msg purchaseByCreditCard(String songCode) {
        Msg msg = new Msg();
        String surl = "";
        String downloadLink = "";
        boolean success = true;

        // Start of the purchase url
        String purchaseByCreditCardUrl = TriceraConfigPane.TRICERA_SERVER + "/cgi-bin/karaokedownloads/purchasexmlcc5.asp?";

        // Pull timeouts from settings.
        int RTO = safeParseInt(TriceraConfigPane.TRICERA_READ_TIMEOUT);
        int CTO = safeParseInt(TriceraConfigPane.TRICERA_CONNECT_TIMEOUT);
        safeParseInt(TriceraConfigPane.TRICERA_MAX_RETRIES);

        RTO = convertToMillis(RTO);
        CTO = convertToMillis(CTO);

        // Add each parameter of the purchase
        String resellerCode = TriceraConfigPane.RESELLER_CODE;
        String email = encodeUri(TriceraConfigPane.EMAIL);
        String firstName = encodeUri(TriceraConfigPane.FIRST_NAME);
        String lastName = encodeUri(TriceraConfigPane.LAST_NAME);
        String ccNumber = TriceraConfigPane.CREDITCARD_NUMBER;
        String expMonth = TriceraConfigPane.EXPIRATION_MONTH;
        String expYear = TriceraConfigPane.EXPIRATION_YEAR;
        String cvv = TriceraConfigPane.CVV;
        String street = encodeUri(TriceraConfigPane.ADDRESS);
        String state = TriceraConfigPane.STATE;
        String city = encodeUri(TriceraConfigPane.CITY);
        String zip = TriceraConfigPane.ZIPCODE;

        // convert into the URL we will use to call tricerasoft
        surl = purchaseByCreditCardUrl + "Song_Code=" + songCode + "&" + "Reseller_Code=" + resellerCode + "&" + "EMAIL="
                + email + "&" + "FIRSTNAME=" + firstName + "&" + "LASTNAME=" + lastName + "&" + "CCNUM="
                + ccNumber + "&" + "EXPMM=" + expMonth + "&" + "EXPYYYY=" + expYear + "&" + "CVV="
                + cvv + "&" + "STREET=" + street + "&" + "STATE=" + state + "&" + "CITY=" + city
                + "&" + "ZIP=" + zip + "&" + "COUNTRY=" + TriceraConfigPane.COUNTRY;

        // While non-confirmation messages are coming in, try to parse each line
        String text = new String();
        Vector<String> stringVector = new Vector<>();
        int lineCount = 0;
        try {
            URL url = new URL(surl);
            // card and personal data stay out of the log
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG && url != null)
                logger.log(Level.SEVERE, "Purchase URL: " + purchaseByCreditCardUrl + "Song_Code=" + songCode);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CTO);
            conn.setReadTimeout(RTO);
            conn.setDoOutput(true);
            conn.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((text = in.readLine()) != null) {
                stringVector.add(decodeUri(text));
                lineCount++;
            }
            in.close();

        } catch (MalformedURLException mue) {
            mue.printStackTrace(System.err);
            success = false;

        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
            success = false;
        }

        if (stringVector == null || stringVector.isEmpty() || stringVector.size() < 1) {
            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.SEVERE, "Error retrieving download link. Response from server size < 1");
            success = false;
        }

        // if the transfer went well, now parse the response
        if (success) {
            // go to the next point only after we find confirmation response
            success = false;

            for (int j = 0; j < stringVector.size(); j++) {
                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.INFO, "Response from purchase request follows: " + stringVector.get(j));

                // a line starting with DOWNLOAD: carries the download link
                if (stringVector.get(j).startsWith("DOWNLOAD:")) {
                    success = true;
                    text = stringVector.get(j);
                    break;
                }
            }

            // if no confirmation found, assume error
            if (!success) {
                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, "** ERROR - bad response from server.");
                text = "Error: ";
                for (int j = 0; j < stringVector.size(); j++)
                    if (stringVector.get(j) != null && stringVector.get(j).length() > 1
                            && (!stringVector.get(j).toLowerCase().contains("html")))
                        text += stringVector.get(j);

                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, text);
            }
        }

        // if success, then we can do the download
        if (success && text.startsWith("DOWNLOAD:")) {
            // get the link URL
            downloadLink = text.substring(text.indexOf("DOWNLOAD:") + 10);

            if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                logger.log(Level.INFO, "Download link = " + downloadLink);
        }
        // otherwise,
        else {
            if (!success && text.startsWith("Error:"))
                downloadLink = text;
            else {
                // this would only happen if no message at all received from server
                // this could happen for multiple reasons, but must be sent back to
                // the client indicating the error
                success = false;
                downloadLink = "Error: (local)Unspecified error occured, no message or timeout from Tricerasoft server.";

                if (KaraokeConfigPane.GENERATE_SERVER_DEBUG)
                    logger.log(Level.SEVERE, downloadLink);
            }
        }

        msg.status = success;
        msg.message = downloadLink;

        return msg;
    }

    private int convertToMillis(int x) {
        // small values are taken as seconds
        if (x > 1 && x < 900) {
            x *= 1000;
        }
        return x;
    }

    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            // this will already be set to 0
            i = 0;
        }

        return i;
    }

    private String encodeUri(String uri) {
        String newUri = "";
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/"))
                newUri += "/";
            else if (tok.equals(" "))
                newUri += "%20";
            else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    System.out.println("Can't encode: " + uee);
                }
            }
        }
        return newUri;
    }

    private String decodeUri(String encoded) {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < encoded.length(); ++i) {
                char c = encoded.charAt(i);
                switch (c) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        sb.append(
                                (char) // Give % and two
                                        // chars
                                        Integer.parseInt( // following it.
                                                encoded.substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            return (new String(sb.toString().getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

}
