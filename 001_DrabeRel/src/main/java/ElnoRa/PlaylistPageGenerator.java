/*
 * Builds the karaoke kiosk's HTML pages as strings. left renders the song queue, rotation renders
 * the singer list and kcombo returns a frameset that shows left.html and rotation.html side by
 * side. The pages read live state from PlaylistEngine and RotationEngine and static settings from
 * the config panes. They share private helpers that escape text and format seconds. left's inline
 * script ticks the current song's shown time every 950 ms and reloads left.html once that time
 * passes the song's total, so the page file names must match those used in the frameset.
 */
package ElnoRa;

import DrabeRel.BuildInfo;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.KioskConfigPane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;

import FensaLix.PlayerGUI;

import java.util.Date;
import java.util.List;

public class PlaylistPageGenerator {

	/**
	 * Returns a complete XHTML page. It contains a head with the timer and hover scripts, a
	 * seats-left notice, an optional now-singing photo block, a table with the current song and
	 * every unplayed song, and a footer with build info. Parts are built in separate strings and
	 * joined at the end.
	 */
	public String left(RotationEngine re, PlaylistEngine pe, ConfigPane cp, PlayerGUI pg) {

		String retValue = new String();
		String body = new String();
		String e = new String();
		String footer = new String();
		String title = "Welcome to the 7B Karaoke";

		String scripts = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-US\" lang=\"en-US\">\n"
				+ "<head profile=\"http://www.w3.org/2000/08/w3c-synd/#\">\n"
        + "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\" />\n"
        + "<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\n"
        + "<link rel=\"stylesheet\" href=\"playlist_style.css\" type=\"text/css\" />\n"
        + "<title>Karaoke Rotation</title><script type='text/javascript'>\n"
        + "// Original Javascript courtesy of Alex Example, modified by Sam Sample\n"
        + "var pt = new Date(0);\n"
        + "var tt = new Date(0);\n"
        + "function startTime() {\n"
        + "\tvar t = document.getElementById(\"playTime\").innerHTML.split(\":\");\n"
        + "\tpt.setMinutes( t[0], t[1] );\n"
        + "  pt.setTime(pt.getTime() + 1000);\n"
        		+ "\tvar t = document.getElementById(\"totalTime\").innerHTML;\n"
        		+ "  if (t != \"?\") {\n"
        		+ "      t = t.split(\":\");\n"
                + "\t    tt.setMinutes( t[0], t[1] );\n"
        		+ "  } else {\n"
        		+ "      tt = null;\n"
        		+ "  }\n"
        + "\tsetTimeout(\"updateTime()\",950);\n"
        + "}\n"
        + "function updateTime() {\n"
        + "\tpt.setTime( pt.getTime() + 1000 );\n"
        + "\tif( tt != null)\n"
        + "     if (pt.getTime() > tt.getTime() )\n"
        + "\t\t window.location = 'left.html';\n"
        + "\tvar s = pt.getSeconds();\n"
        + "\tif( s < 10 )\n"
        + "\t\ts = \"0\" + s;\n"
        + "document.getElementById(\"playTime\").innerHTML=pt.getMinutes()+\":\"+s;\n"
        + "\tsetTimeout(\"updateTime()\",950);\n"
        + "}\n"
        + "function hoveron(id) {\n"
        + "   if (document.getElementById) {\n"
        + "       var elem = document.getElementById(id);\n"
        + "       elem.className += ' mouse_over';\n"
        + "   }}\n"
        + "function hoveroff(id) {\n"
        + "   if (document.getElementById) {\n"
        + "      var elem = document.getElementById(id);\n"
        + "      elem.className = elem.className.replace(' mouse_over', '');\n"
        + "   }\n"
        + "}\n"
        + "</script>\n" + "<script type=\"text/javascript\" src=\"update.js\">\n" + "</script>\n"
        + "</head>";

        // Now the body
        body = "<body>\n";
		body = body + "<div id=all>\n";

		KaraokeConfigPane kcp = ConfigPane.kcp;
		// The venue name is read from a static field of the karaoke config pane.
		body = body + "<DIV id=menu_div>" + KaraokeConfigPane.VENUE_NAME + " Karaoke Customer Song List</DIV>\n"
				+ "<DIV id=playlist>";

		// More than 3 free slots gives the relaxed message, 1 to 3 the urgent one, and 0 or less
		// the sold-out one; a value of 3 prints "HURRY! We only have room for 3 more singers!".
		int sqleft = pe.songQueuesLeft();
		if (sqleft > 3)
			body = body + "We have room for another " + sqleft + " singers!";
		else if (sqleft >= 1)
			body = body + "HURRY! We only have room for " + sqleft + " more singers!";
		else
			body = body + "Sorry! We're sold out!";

		// The photo block needs a non-null player that is playing and photos turned on. It
		// dereferences pe.lastEntryPlayed, whose singerHash names the image file under photos/.
		if (pg != null) {
			if (pg.isPlaying()) {
				if (KioskConfigPane.USE_PHOTOS) {
					body = body + "<table class=list cellspacing=0 cellpadding=0 border=0>";
					body = body + "<tr>";
					body = body + "<td><img src=\"photos/" + pe.lastEntryPlayed.singerHash
							+ ".jpg\" WIDTH=200 HEIGHT=160></td><td style=\"font-size : 24pt\" align=\"left\">Now Singing - "
							+ escapeHtml(pe.lastEntryPlayed.karaokeSingerName) + "</br>Song - "
							+ escapeHtml(pe.lastEntryPlayed.songTitle)
							+ "</td>";
					body = body + "</tr></table>";
				}
			}
		}

		int sl = re.getRotationSize();

		// The heading count is the whole playlist size, so played entries and the current song are
		// included.
		body = body + "<table class=list cellspacing=0 cellpadding=0 border=0>\n" + "<tr class=heading>\n"
				+ "<TH class=track_number></TH><TH class=track_name>" + pe.getPlaylistSize() + " Songs </TH>\n"
				+ "<TH class=track_name>Repeat</TH>\n" + "<TH class=track_length>Round</TH>\n"
				+ "<TH class=track_length>Tuning</TH>\n" + "<TH class=track_length>Bribe $</TH>\n"
				+ "<TH class=track_length>Length</TH>\n" + "<TH class=track_length>Wait Time</TH>\n"
				+ "<TH class=delete></TH>\n" + "<TH class=jumpto></TH>\n" + "<TH class=stream></TH>\n"
				+ "<TH class=download></TH></TR>\n";

		List<PlaylistEntry> playList = pe.getCurrentPlaylist();
		// A value of -1 means nothing is playing; any other value indexes playList for the NOW
		// row.
		int r = pe.getCurrentSongPlaying();
		if (r > -1) {
			e = e + "<TD class=track_number>NOW</TD>\n" + "<TD class=track_name>"
					+ escapeHtml(playList.get(r).karaokeSingerName) + " - " + escapeHtml(playList.get(r).songTitle)
					+ "</TD>\n";
			e = e + "<TD class=track_name>";
			// A repeat value of 1 shows FIRST; other values get an English ordinal suffix based on
			// their decimal text. The 11–13 endings are checked first, so 12 becomes 12th, 22
			// becomes 22nd and 111 becomes 111th.
			if (playList.get(r).singerRepeatValue == 1)
				e = e + "FIRST";
			else {
				String rep = Integer.toString(playList.get(r).singerRepeatValue);
				e = e + rep;
				if (rep.endsWith("11") || rep.endsWith("12") || rep.endsWith("13"))
					e = e + "th";
				else if (rep.endsWith("1"))
					e = e + "st";
				else if (rep.endsWith("2"))
					e = e + "nd";
				else if (rep.endsWith("3"))
					e = e + "rd";
				else
					e = e + "th";
			}

			e = e + "</TD>\n";
			e = e + "<TD class=track_length>R" + playList.get(r).targetRotation + "</TD>\n"
					+ "<TD class=track_length>" + playList.get(r).pitchTweak + " st</TD>\n"
					+ "<TD class=track_length>" + playList.get(r).bribeValue + "</TD>\n"
					+ "<TD class=track_length>[" + secsToMinSecs(playList.get(r).songLength) + "]</TD>\n"
					+ "<td class='track_length'>[<span id=\"playTime\">"
					+ secsToMinSecs(pe.getCurrentSongPlayingLength() - pe.getCurrentSongPlayingPosition())
					+ "</span>/<span id=\"totalTime\">"
					+ secsToMinSecs(pe.getCurrentSongPlayingLength()) + "</span>]\n"
					+ "<script type=\"text/javascript\">\n" + "startTime();\n" + "</script>\n" + "<TD class=delete></TD>\n"
					+ "<TD class=jumpto></TD>\n"
					+ "<TD class=stream></TD>\n"
					+ "<TD class=download></TD></TR>\n";
		}

		// The wait shown for each queued row is the current song's position plus the lengths of
		// the unplayed rows before it. With position 90 and unplayed songs of 200 and 180 seconds,
		// the first three queued rows show the rounded minutes of 90, 290 and 470 seconds.
		int waitSeconds = 0;
		if (pe.getCurrentSongPlaying() > -1) {
			waitSeconds += pe.getCurrentSongPlayingPosition();
		}
		int index = 1;
		for (int i = 0; i < playList.size(); i++) {
			// Played entries are skipped and index counts only listed rows, so numbering runs 1,
			// 2, 3 even when played entries sit between them.
			if (playList.get(i).played != true) {
				e = e + "<TD class=track_number>" + index + "</TD>\n" + "<TD class=track_name>"
						+ escapeHtml(playList.get(i).karaokeSingerName) + " - " + escapeHtml(playList.get(i).songTitle)
						+ "</TD>\n";
				e = e + "<TD class=track_name>";
				if (playList.get(i).singerRepeatValue == 1)
					e = e + "FIRST";
				else {
					String rep = Integer.toString(playList.get(i).singerRepeatValue);
					e = e + rep;
					if (rep.endsWith("11") || rep.endsWith("12") || rep.endsWith("13"))
						e = e + "th";
					else if (rep.endsWith("1"))
						e = e + "st";
					else if (rep.endsWith("2"))
						e = e + "nd";
					else if (rep.endsWith("3"))
						e = e + "rd";
					else
						e = e + "th";
				}
				e = e + "</TD>\n";
				e = e + "<TD class=track_length>R" + playList.get(i).targetRotation + "</TD>\n"
						+ "<TD class=track_length>" + playList.get(i).pitchTweak + " st</TD>\n"
						+ "<TD class=track_length>" + playList.get(i).bribeValue + "</TD>\n"
						+ "<TD class=track_length>[" + secsToMinSecs(playList.get(i).songLength) + "]</TD>\n"
						+ "<TD class=track_length>[" + approxMins(waitSeconds) + " mins!]</TD>\n"
						+ "<TD class=delete></TD>\n"
						+ "<TD class=jumpto></TD>\n" + "<TD class=stream></TD>\n"
						+ "<TD class=download></TD></TR>\n";
				index++;
				// The length is added after the row is written, so each row's wait excludes its
				// own song.
				waitSeconds += playList.get(i).songLength;
			}
		}
		e = e + "</TBODY></TABLE></DIV>\n";

		// Version and build date come from static BuildInfo fields.
		footer = footer + "<DIV id=footer>\n"
				+ "<P>Created by DrabeRel<BR><FONT size=-2>Version " + BuildInfo.version + ".<BR>built on "
				+ BuildInfo.date + "</FONT></P></DIV>" + "</DIV>" + "</BODY>" + "</HTML>";

		// The join order is head, opening body and notices, table rows, then footer.
		retValue = scripts + body + e + footer;
		return (retValue);
	}

	/**
	 * Renders every rotation entry in list order as a flex row. The first row is styled as the
	 * current singer, with a large avatar and a NOW SINGING badge, and the rest are numbered from
	 * 2 with small avatars. All styling is inline in the head, so no stylesheet request is needed.
	 */
	public String rotation(RotationEngine re, PlaylistEngine pe, ConfigPane cp) {
		List<RotationEntry> rl = re.getSingerNamesList();
		boolean usePhotos = KioskConfigPane.USE_PHOTOS;
		// The build time is added to photo URLs as a query string, so each page build gives the
		// browser a new URL and it fetches the photo again instead of using a cached copy.
		long ts = new java.util.Date().getTime();

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		  .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">")
		  .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-US\" lang=\"en-US\">")
		  .append("<head>")
		  .append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">")
		  .append("<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"/>")
		  .append("<script type=\"text/javascript\" src=\"update.js\"></script>")
		  .append("<title>Rotation</title>")
		  .append("<style>")
		  .append("*{box-sizing:border-box;margin:0;padding:0}")
		  .append("body{background:#0a0f1a;font-family:Verdana,Helvetica,sans-serif;color:#00ff00;width:100%;overflow-x:hidden}")
		  .append(".rotation-list{width:100%;border-collapse:collapse}")
		  .append(".row-now{display:flex;align-items:center;background:#0d2200;border-bottom:2px solid #00ff00;padding:8px 10px;min-height:120px}")
		  .append(".row-now .pos{font-size:28px;font-weight:bold;color:#00ff00;min-width:36px;text-align:center}")
		  .append(".row-now .avatar{width:96px;height:96px;border-radius:50%;overflow:hidden;flex-shrink:0;margin:0 14px;border:3px solid #00ff00;background:#1a3300;display:flex;align-items:center;justify-content:center;font-size:36px;font-weight:bold;color:#00ff00}")
		  .append(".row-now .avatar img{width:100%;height:100%;object-fit:cover}")
		  .append(".row-now .info{flex:1;min-width:0}")
		  .append(".row-now .name{font-size:22px;font-weight:bold;color:#00ff00;word-break:break-word}")
		  .append(".row-now .badge{display:inline-block;margin-top:4px;font-size:11px;color:#0a0f1a;background:#00ff00;border-radius:4px;padding:2px 7px;font-weight:bold;letter-spacing:1px}")
		  .append(".row-reg{display:flex;align-items:center;border-bottom:1px solid #1a3300;padding:5px 10px;min-height:58px}")
		  .append(".row-reg:nth-child(even){background:#0c1a0c}")
		  .append(".row-reg:nth-child(odd){background:#0a150a}")
		  .append(".row-reg .pos{font-size:16px;font-weight:bold;color:#00aa00;min-width:36px;text-align:center}")
		  .append(".row-reg .avatar{width:44px;height:44px;border-radius:50%;overflow:hidden;flex-shrink:0;margin:0 10px;border:2px solid #00aa00;background:#1a3300;display:flex;align-items:center;justify-content:center;font-size:18px;font-weight:bold;color:#00ff00}")
		  .append(".row-reg .avatar img{width:100%;height:100%;object-fit:cover}")
		  .append(".row-reg .name{flex:1;font-size:14px;color:#00ff00;word-break:break-word}")
		  .append(".heading{padding:6px 10px;background:#061006;color:#007700;font-size:11px;text-align:right;border-bottom:1px solid #1a3300}")
		  .append("</style>")
		  .append("</head>")
		  .append("<body>");

		sb.append("<div class=\"heading\">").append(rl.size()).append(" singers in rotation</div>");

		for (int j = 0; j < rl.size(); j++) {
			RotationEntry entry = rl.get(j);
			String name = entry.getSingerName();
			String hash = entry.singerHash;
			// The fallback avatar is the uppercased first character of the name, or "?" when the
			// name is null or empty.
			String initial = (name != null && name.length() > 0) ? String.valueOf(name.charAt(0)).toUpperCase() : "?";
			String photoUrl = "photos/" + hash + ".jpg?" + ts;

			if (j == 0) {
				sb.append("<div class=\"row-now\">")
				  .append("<div class=\"pos\">1</div>")
				  .append("<div class=\"avatar\">");
				// A photo is used only when photos are on and the entry has a non-empty hash;
				// otherwise the escaped initial is shown.
				if (usePhotos && hash != null && !hash.isEmpty()) {
					sb.append("<img src=\"").append(photoUrl).append("\" alt=\"\"/>");
				} else {
					sb.append(escapeHtml(initial));
				}
				sb.append("</div>")
				  .append("<div class=\"info\">")
				  .append("<div class=\"name\">").append(escapeHtml(name)).append("</div>")
				  .append("<div class=\"badge\">NOW SINGING</div>")
				  .append("</div>")
				  .append("</div>");
			} else {
				sb.append("<div class=\"row-reg\">")
				  .append("<div class=\"pos\">").append(j + 1).append("</div>")
				  .append("<div class=\"avatar\">");
				if (usePhotos && hash != null && !hash.isEmpty()) {
					sb.append("<img src=\"").append(photoUrl).append("\" alt=\"\"/>");
				} else {
					sb.append(escapeHtml(initial));
				}
				sb.append("</div>")
				  .append("<div class=\"name\">").append(escapeHtml(name)).append("</div>")
				  .append("</div>");
			}
		}

		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Returns a fixed frameset in which left.html takes 90% of the width and rotation.html the
	 * rest; no state is read, so every call returns the same text.
	 */
	public String kcombo() {

		String page = "";

		page = page + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\"+ \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-US\" lang=\"en-US\">\n"
				+ "<head profile=\"http://www.w3.org/2000/08/w3c-synd/#\">\n"
				+ "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\" />\n"
				+ "<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\n"
				+ "<link rel=\"stylesheet\" href=\"frame_style.css\" type=\"text/css\" />"
				+ "<title> Playlist & Rotation Combination Page </title>\n" + "<script type='text/javascript'>\n"
				+ "</script>\n" + "</head>\n" + "<frameset cols=\"90%,*\" class=\"FSCLASS\">\n"
				+ "<frame src=\"left.html\" name=\"wwLeft\" class=\"FSLCLASS\" />\n"
				+ "<frame src=\"rotation.html\" name=\"wwRight\" class=\"FSRCLASS\" target=\"wwLeft\"/>\n" + "</frameset>\n"
				+ "</html>\n";

		return page;

	}

	/**
	 * Returns a constant plain string with no markup.
	 */
	public String buildTestPage() {
		String test = "Hello!";
		return test;
	}

	/**
	 * Parses a decimal int and maps any failure, such as null, non-numeric text or a value outside
	 * int range, to 0; a result of 0 therefore does not show whether the input was "0" or
	 * unparseable.
	 */
	private int safeParseInt(String s) {
		int i = 0;

		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
			i = 0;
		}
		;
		return i;
	}

	// Escapes text for inclusion in HTML; null becomes "null" as in plain concatenation
	private String escapeHtml(String s) {
		// String.valueOf makes a null argument the text "null", the same as plain concatenation
		// would.
		String text = String.valueOf(s);
		// The length is only a starting capacity; the builder grows as entities are appended.
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Replaces the five characters that can open a tag or end a quoted attribute, so the
			// text stays literal in element content and in single- or double-quoted attributes;
			// Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	// Converts seconds to mm:ss
	private String secsToMinSecs(int seconds) {
		// Minutes are neither capped nor padded, so 3725 seconds gives 62:05.
		int min = (int) Math.floor(seconds / 60);
		int sec = (int) seconds % 60;
		String minSt = Integer.toString(min);

		String secSt = new String();
		// Seconds are zero-padded to two digits; 5 seconds becomes "05".
		if (sec < 10)
			secSt = "0" + Integer.toString(sec);
		else
			secSt = Integer.toString(sec);

		return minSt + ":" + secSt;
	}

	private String approxMins(int seconds) {

		// seconds / 60 is int division, so the value is already whole minutes, truncated. The
		// two-decimal rounding that follows keeps it unchanged and the int cast returns it, so 299
		// seconds gives "4".
		double roundedValue = seconds / 60;
		roundedValue = (double) roundedValue * 100;
		roundedValue = Math.rint(roundedValue);
		roundedValue = roundedValue / 100;

		int min = (int) roundedValue;

		return "" + min;

	}

}
