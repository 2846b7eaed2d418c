/*
 * Builds a machine identifier by hashing the network adapter hardware address of the local host.
 * It also builds a license key by hashing the venue, email and that identifier together. Both go
 * through Hash.SHA1 and log failures instead of throwing.
 */
package DrabeRel.License;

import DrabeRel.Main;
import DrabeRel.Utils.Hash;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetUniqueIdentifier {

    InetAddress ip;
    StringBuilder sb = new StringBuilder();

    Logger logger = Main.logNoticeToWebserver;

    public String returnUniqueIdentifier() {

        try {
            ip = InetAddress.getLocalHost();

            // getByInetAddress returns null when no interface owns the address, and the exception
            // that follows lands in the catch below.
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            byte[] mac = network.getHardwareAddress();

            // Each byte becomes two uppercase hex digits, joined by dashes. A six-byte address
            // gives 17 characters, such as 00-1A-2B-3C-4D-5E.
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception was thrown!", e);
            e.printStackTrace(System.err);
        }

        // Anything under 15 characters, including an empty builder after a lookup failure, returns
        // an empty string instead of a hash.
        if (!(sb == null || sb.toString() == null || sb.toString().length() < 15)) {
            String s = new String();
            try {
                s = Hash.SHA1(sb.toString());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "An exception was thrown!", e);
                e.printStackTrace(System.err);
            }

            return s;
        }

        return new String("");

    }

    public String getLicenseKey (String venueName, String emailAddress, String uniqueId) {

        String s = new String();
        try {
            s = Hash.SHA1(venueName + emailAddress + uniqueId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception was thrown!", e);
            e.printStackTrace(System.err);
        }

        return s;

    }

}
