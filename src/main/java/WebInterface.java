/*
 * Serves a small HTML configuration site from inside the proxy. handleRequest takes a raw HTTP
 * request; if it names the configuration host, it picks a page by path, may first apply a change
 * encoded in the query, and returns a full HTTP/1.0 response (headers, blank line, body) as a
 * StringBuffer, or null when it does not answer. Pages are joined from static head and tail
 * fragments plus parts built from Config, the shared entries vector of PortMapping objects and the
 * ByteCounter statistics. Every applied change to mappings or settings is written back through
 * ConfigStore.save. The statistics page overwrites blank slots in a fixed template, and the slot
 * offsets are found once and cached in static fields.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class WebInterface {
    /**
     * Each run of spaces after a label is a fixed-width slot that buildStatsPage overwrites in
     * place: 15 spaces after the size labels, 5 after the ratio labels, 4 after open tunnels. The
     * slots are found by searching for these exact space runs, so editing a label's spacing breaks
     * the offset search.
     */
    static String statsTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" +
            "\"http://www.w3.org/TR/html4/loose.dtd\">" +

            "<html><head><title>vendor.example Web Interface</title></head>" +
            "<body><a href=\"http://toonel.cfg/\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;" +
            "<a href=\"/map.html/\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;" +
            "<a href=\"/web.html/\" title=\"web\">web</a>&nbsp;|&nbsp;" +
            "<a href=\"/about.html/\" title=\"about\">about</a>" + "<br><tt>" +
            "<b>in</b><br>" +
            "..compressed:               <br>" +
            "uncompressed:               <br>" +
            "compr. ratio:     <br>" +
            "<b>out</b><br>" +
            "..compressed:               <br>" +
            "uncompressed:               <br>" +
            "compr. ratio:     <br>" +
            "<b>total</b><br>" +
            "..compressed:               <br>" +
            "uncompressed:               <br>" +
            "</tt>" +
            "compr. ratio:     <br>" +
            "open tunnels:    <br>" +
            "<br><a href=\"/shutdown.html/\" title=\"shutdown\">shutdown</a>" +
            "</body></html>";
    /**
     * The version is joined in once, at class initialisation; buildAboutPage copies this text and
     * appends the proxy help part on each request.
     */
    static final StringBuffer aboutPage = new StringBuffer(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">" +

                    "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" +
                    "<title>vendor.example Web Interface - about</title></head><body>" +
                    "<a href=\"http://toonel.cfg/\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;" +
                    "<a href=\"/map.html/\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;" +
                    "<a href=\"/web.html/\" title=\"Web\">web</a>&nbsp;|&nbsp;" +
                    "about" +
                    "<br><br>" +
                    "vendor.example client Version: " + AppInfo.version + "&nbsp;" +
                    "<a href=\"http://www.vendor.example/\">www.vendor.example</a>");
    /**
     * handleRequest appends the exception message and pageFooter to a copy of this to form the
     * error page.
     */
    static final StringBuffer errorPageHead = new StringBuffer(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html><head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" +
                    "<title>vendor.example Web Interface - error</title></head><body>");
    static final StringBuffer pageFooter = new StringBuffer(
            "</body></html>");
    /**
     * The script's filldata splits the selected option value "host;local;remote|ssl..." into the
     * form fields and hides or disables the SSL row when the server is 127.0.0.1. The select
     * element is left open so the options from buildEntryOptions go inside it, before mapPageTail
     * closes it.
     */
    static final StringBuffer mapPageHead = new StringBuffer(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html><head><title>vendor.example Web Interface - port mapping</title><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></head>" + "<script type=\"text/javascript\">\r\n" +
                    "<!--\r\n" +
                    "var type = \"IE\";\r\n" +
                    "BrowserSniffer();\r\n" +
                    "function BrowserSniffer() {\r\n" +
                    "if (navigator.userAgent.indexOf(\"Opera\")!=-1 && document.getElementById) type=\"OP\";\r\n" +
                    "else if (document.all) type=\"IE\";\r\n" +
                    "else if (document.layers) type=\"NN\";\r\n" +
                    "else if (!document.all && document.getElementById) type=\"MO\";}\r\n" +
                    "function ShowLayer(id, action){\r\n" +
                    "if (type==\"IE\") eval(\"document.all.\" + id + \".style.visibility='\" + action + \"'\");\r\n" +
                    "if (type==\"NN\") eval(\"document.\" + id + \".visibility='\" + action + \"'\");\r\n" +
                    "if (type==\"MO\" || type==\"OP\") eval(\"document.getElementById('\" + id + \"').style.visibility='\" + action + \"'\");}\r\n" +
                    "function filldata(form){\r\n" +
                    "var str = form.selectlist.options[form.selectlist.selectedIndex].value;\r\n" +
                    "var pos = str.indexOf(\";\");\r\n" +
                    "form.server.value = str.substr(0, pos);\r\n" +
                    "form.localport.value = str.substr(pos + 1, str.indexOf(\";\", pos + 1) - pos - 1);\r\n" +
                    "form.remoteport.value = str.substring(str.lastIndexOf(\";\") + 1, str.indexOf(\"|\"));\r\n" +
                    "form.usessl.checked = (str.substr(str.indexOf(\"|\") + 1, 1)==0)?0:1;\r\n" +
                    "if(navigator.userAgent.indexOf(\"Symbian\")!=-1)\r\n" +
                    "{form.usessl.disabled = (form.server.value==\"127.0.0.1\")?true:false;\r\n" +
                    "}else\r\n" +
                    "{ShowLayer('ssl1', (form.server.value==\"127.0.0.1\")?'hidden':'visible');\r\n" +
                    "}}//--></script>\r\n" +
                    "<body onLoad=\"document.formname.selectlist.selectedIndex=0\">" +
                    "<a href=\"http://toonel.cfg/\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;" +
                    "port mapping&nbsp;|&nbsp;" +
                    "<a href=\"/web.html/\" title=\"Web\">web</a>&nbsp;|&nbsp;" +
                    "<a href=\"/about.html/\" title=\"about\">about</a>" +
                    "<br><br><table><tr><td align=\"center\" valign=\"top\">\r\n" +
                    "<form name=formname>\r\n" +
                    "<select size=\"5\" name=\"selectlist\" onchange=\"filldata(this.form);\">\r\n" +
                    "");
    /**
     * The buttons navigate to /map.html/?d;index and /map.html/?a;index;server;local;remote|ssl,
     * the two formats that deleteEntry and applyMapping parse; index is the list position, where 0
     * is the new-entry option.
     */
    static final StringBuffer mapPageTail = new StringBuffer(
            "\r\n</select>" +
                    "<br><table><tr><td>Server:</td><td><input name=server maxlength=50><br>" +
                    "</td></tr><tr><td>Local Port: </td><td><input name=localport maxlength=5><br>" +
                    "</td></tr><tr><td>Remote Port: </td><td><input name=remoteport maxlength=5><br>" +
                    "</td></tr><tr id=\"ssl1\"><td>Use SSL:</td><td><input type=checkbox name=usessl><br>" +
                    "</td></tr><tr><td><input type=button value=Delete " +
                    "OnClick=\"location = '/map.html/?d;' + selectlist.selectedIndex;\">" +
                    "</td><td><input type=button value=Apply " +
                    "OnClick=\"location = '/map.html/?a;' + selectlist.selectedIndex + ';' + server.value + ';' + localport.value + ';' + remoteport.value + '|' + ((usessl.checked==false)?0:1).toString();\">" +
                    "</td></tr></table>" +
                    "</form></td></tr></table></body></html>");
    /**
     * Opens the form and table; buildQualityForm supplies the rows and webPageTail closes them.
     */
    static final StringBuffer webPageHead = new StringBuffer(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html><head><title>vendor.example Web Interface - port mapping</title><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></head>" +
                    "<body><a href=\"http://toonel.cfg/\" title=\"refresh stat\">statistics (refresh)</a>&nbsp;|&nbsp;" +
                    "<a href=\"/map.html/\" title=\"port mapping\">port mapping</a>&nbsp;|&nbsp;" +
                    "web&nbsp;|&nbsp;" +
                    "<a href=\"/about.html/\" title=\"about\">about</a>" +
                    "<br><br>\r\n" +
                    "<form name=formname>\r\n" +
                    "<br><table>");
    /**
     * Sends /web.html/?a;jpeg;gifIndex;memIndex, which applyWebSettings splits on semicolons; the
     * field names pictqual, selectlist and selectlistmem must match the inputs built by
     * buildQualityForm.
     */
    static final StringBuffer webPageTail = new StringBuffer(
            "<td><input type=button value=Apply " +
                    "OnClick=\"location = '/web.html/?a;' + pictqual.value + ';' + selectlist.selectedIndex + ';' + selectlistmem.selectedIndex;\">" +
                    "</td></tr></table>" +
                    "</form></body></html>");
    static StringBuffer shutdownPage = new StringBuffer("<html><head><title>vendor.example</title>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head>" +
            "<body><pre><TT>bye...</TT></pre></BODY></HTML>");
    /**
     * Last generated body and header, overwritten on each answered request.
     */
    StringBuffer response = null;
    StringBuffer header = null;
    public ByteCounter stats = null;
    /**
     * Shared list of PortMapping objects; the mapping at list option n is element n-1, and the
     * whole vector is what ConfigStore.save stores.
     */
    public Vector entries;

    /**
     * Builds the settings rows from the current Config values. The GIF option whose value equals
     * getGifCompression (0 to 3) is marked SELECTED; for memory, a value above 8 selects High,
     * exactly 8 Medium and below 8 Low, so exactly one memory option is marked. The option values
     * are list indices that applyWebSettings maps back.
     */
    private static StringBuffer buildQualityForm() {
        StringBuffer str = new StringBuffer("<tr><td>JPEG Quality, %: </td><td><input name=pictqual value=" + Config.getPictureQuality() + " maxlength=5><br>" +
                "</td></tr>");
        str.append("<tr><td>GIF Quality:</td><td><select size=\"1\" name=\"selectlist\">" +
                "<option value=0 " + ((Config.getGifCompression() == 0) ? "SELECTED" : "") + ">Original" +
                "<option value=1 " + ((Config.getGifCompression() == 1) ? "SELECTED" : "") + ">Good" +
                "<option value=2 " + ((Config.getGifCompression() == 2) ? "SELECTED" : "") + ">Medium" +
                "<option value=3 " + ((Config.getGifCompression() == 3) ? "SELECTED" : "") + ">Low" +
                "</select>" +
                "</td></tr>");
        
        str.append("<tr><td>Memory usage : </td><td><select size=\"1\" name=\"selectlistmem\">" +
                "<option value=0 " + ((Config.getMemoryUsage() > 8) ? "SELECTED" : "") + ">Hight" +
                "<option value=1 " + ((Config.getMemoryUsage() == 8) ? "SELECTED" : "") + ">Medium" +
                "<option value=2 " + ((Config.getMemoryUsage() < 8) ? "SELECTED" : "") + ">Low" +
                "</select>" +
                "</td></tr>");
        
        str.append("<tr><td>(more memory, better compression)" +
                "</td></tr>");
        
        return str;
    }

    /**
     * The tunnel value is escaped because it lands inside a quoted attribute. Apply sends
     * /about.html/?a;value; and the trailing semicolon is needed, since applyTunnelOption reads
     * the value between the first two semicolons. The returned text already closes body and html,
     * so buildAboutPage adds no footer.
     */
    private static StringBuffer buildProxyHelpPage() {
        return new StringBuffer(
                "<br>Please set the following proxy settings for the connection you wish to use: <u>127.0.0.1 port " + Config.proxyPort + "</u>." +
                        "<br>" +
                        "Please refer to your system help or to " + "vendor.example" + " " +
                        "<a href=\"http://www.vendor.example/support.html\" title=\"\">support</a>" +
                        " page on how to change proxy settings." +
                        "<form name=formname>" +
                        "<table><tr><td>" +
                        "TUN:" +
                        "</td><td>" +
                        "<input name=tun value=\"" + escapeHtml(Config.getTunnel()) + "\" maxlength=16>" +
                        "</td>" +
                        "<td><input type=button value=Apply " +
                        "OnClick=\"location = '" +
                        "/about.html/" +
                        "?a;' + tun.value + ';';\">" +
                        "</td></tr></table></form>" +
                        "<br>" +
                        "<a href=\"http://www.vendor.example/termsofuse.html\">terms of use</a>" +
                        "</body></html>");
    }

    /**
     * Takes the body length and ends with the last header line only; each caller appends the extra
     * "\r\n" that ends the header block before the body.
     */
    private static StringBuffer buildHttpHeader(int length) {
        return new StringBuffer(
                "HTTP/1.0 200" +
                        "\r\n" +
                        "Content-length: " + length +
                        "\r\n" +
                        "Content-type: text/html" +
                        "\r\n" +
                        "Pragma: no-cache" +
                        "\r\n" +
                        "Cache-Control: no-cache" +
                        "\r\n" +
                        "Expires: 0" +
                        "\r\n" +
                        "Connection: close" +
                        "\r\n" +
                        "Proxy-Connection: close" +
                        "\r\n");
    }

    /**
     * Null comes back as null; otherwise each markup-special character is replaced by its entity,
     * e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // overwrites the characters starting at index with val
    private static void writeAt(StringBuffer str, int index, String val) {
        // The buffer's length stays the same: exactly val.length() characters from index onward
        // are replaced, and setCharAt throws if that runs past the end.
        for (int i = 0, j = val.length(); i < j; i++) {
            str.setCharAt(i + index, val.charAt(i));
        }
    }

    /**
     * -1 means the slot offsets in statsTemplate are not yet found; buildStatsPage sets all ten on
     * its first call and reuses them, shared by all instances.
     */
    static int inComprPos = -1;
    static int outComprPos = -1;
    static int totalComprPos = -1;
    static int inUncomprPos = -1;
    static int outUncomprPos = -1;
    static int totalUncomprPos = -1;
    static int inRatioPos = -1;
    static int outRatioPos = -1;
    static int totalRatioPos = -1;
    static int tunnelsPos = -1;
    /**
     * Once set, every later configuration request gets the shutdown page whatever its path.
     */
    boolean shutdownRequested = false;

    /**
     * The first option has the value ";;|0" so that filldata clears the fields for a new entry.
     * Each mapping then adds an option whose value is host;local;remote|ssl|quality, in vector
     * order, which is the order deleteEntry and applyMapping rely on when they subtract one from
     * the list index.
     */
    private StringBuffer buildEntryOptions() {
        StringBuffer res = new StringBuffer("\r\n<option value=\";;|0\">\r\n" +
                "--New Entry--" +
                "\r\n");
        if (entries != null) {
            for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();) {
                PortMapping entry = (PortMapping) enumeration.nextElement();
                res.append("<option value=\"").
                        append(escapeHtml(String.valueOf(entry.host))).append(";").
                        append(escapeHtml(String.valueOf(entry.localPort))).append(";").
                        append(escapeHtml(String.valueOf(entry.remotePort))).append("|").
                        append((entry.useSsl) ? 1 : 0).append("|").
                        append(Config.getPictureQuality()).append("\">\r\n");
                // The label is prefixed "inactive:" when the mapping has no dispatcher or its
                // dispatcher is no longer alive.
                if (entry.dispatcher == null) {
                    res.append("inactive:");
                } else if (!entry.dispatcher.isAlive()) {
                    res.append("inactive:");
                }
                res.append(escapeHtml(String.valueOf(entry.host))).append("\r\n");
            }
        }
        return res;
    }

    /**
     * Fills the template with the ByteCounter totals: compressed, uncompressed and saved
     * percentage for in, out and total, plus the stats status in the tunnels slot.
     */
    private StringBuffer buildStatsPage() {
        // locate the value slots in the template once
        if (inComprPos == -1) {
            String statusInStr = ":               <br>";
            String statusRatStr = ":     <br>";

            // indexOf finds the colon and +2 skips it and one space. The next search starts 15
            // characters later so it passes the slot just found and lands on the following size
            // line.
            inComprPos = statsTemplate.indexOf(statusInStr) + 2;
            inUncomprPos = statsTemplate.indexOf(statusInStr, inComprPos + 15) + 2;
            // The ratio pattern (colon, 5 spaces, <br>) cannot match a 15-space size slot, so this
            // finds the next ratio line only.
            inRatioPos = statsTemplate.indexOf(statusRatStr, inUncomprPos + 15) + 2;

            // Searching from the in ratio slot moves on to the out block; the total block below
            // follows the same way.
            outComprPos = statsTemplate.indexOf(statusInStr, inRatioPos) + 2;
            outUncomprPos = statsTemplate.indexOf(statusInStr, outComprPos + 15) + 2;
            outRatioPos = statsTemplate.indexOf(statusRatStr, outUncomprPos + 15) + 2;

            totalComprPos = statsTemplate.indexOf(statusInStr, outRatioPos) + 2;
            totalUncomprPos = statsTemplate.indexOf(statusInStr, totalComprPos + 15) + 2;
            totalRatioPos = statsTemplate.indexOf(statusRatStr, totalUncomprPos + 15) + 2;

            // open tunnels: is 13 characters, so +14 skips it and one space.
            tunnelsPos = statsTemplate.indexOf("open tunnels:") + 14;
        }

        long inCompr = stats.getBytesReceived();
        long inUncompr = stats.getBytesIn();
        long outCompr = stats.getBytesSent();
        long outUncompr = stats.getBytesOut();
        // Percentage saved, in integer arithmetic: inCompr 300 and inUncompr 1000 give 100 -
        // 30000/1000 = 70. A zero uncompressed count gives 0 rather than dividing by zero.
        long inRatio = inUncompr == 0 ? 0 : (100 - (100 * inCompr) / (inUncompr));
        long outRatio = outUncompr == 0 ? 0 : (100 - (100 * outCompr) / (outUncompr));
        long totalRatio = inUncompr + outUncompr == 0 ? 0 : (100 - (100 * (inCompr + outCompr)) / (inUncompr + outUncompr));

        // Works on a copy so the static template keeps its blank slots for the next call.
        StringBuffer str = new StringBuffer(statsTemplate);

        // Each size slot gets the scaled value from Config.sizeValue followed by the unit string
        // from Config.sizeUnit.
        writeAt(str, inComprPos, "" + Config.sizeValue(inCompr) + Config.sizeUnit(inCompr));
        writeAt(str, outComprPos, "" + Config.sizeValue(outCompr) + Config.sizeUnit(outCompr));
        writeAt(str, totalComprPos, "" + Config.sizeValue(inCompr + outCompr) + Config.sizeUnit(inCompr + outCompr));

        writeAt(str, inUncomprPos, "" + Config.sizeValue(inUncompr) + Config.sizeUnit(inUncompr));
        writeAt(str, outUncomprPos, "" + Config.sizeValue(outUncompr) + Config.sizeUnit(outUncompr));
        writeAt(str, totalUncomprPos, "" + Config.sizeValue(inUncompr + outUncompr) + Config.sizeUnit(inUncompr + outUncompr));

        writeAt(str, inRatioPos, inRatio + "" + "%");
        writeAt(str, outRatioPos, outRatio + "" + "%");
        writeAt(str, totalRatioPos, totalRatio + "" + "%");
        writeAt(str, tunnelsPos, "" + stats.getStatus() + "");

        return str;
    }

    /**
     * Rebuilt on every request so the list reflects the entries as they are after any delete or
     * apply.
     */
    private StringBuffer buildMapPage() {
        StringBuffer str = new StringBuffer();
        str.append(mapPageHead);
        str.append(buildEntryOptions());
        str.append(mapPageTail);
        return str;
    }

    private StringBuffer buildWebPage() {
        StringBuffer str = new StringBuffer();
        str.append(webPageHead);
        str.append(buildQualityForm());
        str.append(webPageTail);
        return str;
    }

    private static StringBuffer buildAboutPage() {
        StringBuffer str = new StringBuffer();
        str.append(aboutPage);
        str.append(buildProxyHelpPage());
        return str;
    }

    // list index 0 is the "new entry" option, index 1 the first (fixed) mapping
    private void deleteEntry(String request) throws IOException, RecordStoreException {
        // Everything after the first semicolon is the list index; "/map.html/?d;3" gives 3, which
        // stops and removes entries element 2 and saves. Non-numeric text returns with no change,
        // and 0 and 1 are never deleted. An index past the end makes elementAt throw, which
        // handleRequest turns into the error page.
        String entryIndexStr = request.substring(request.indexOf(";") + 1, request.length());
        int entryIndex = 0;
        try {
            entryIndex = Integer.parseInt(entryIndexStr);
        } catch (NumberFormatException nfe) {
            return;
        }
        if (entryIndex == 1 || entryIndex == 0) {
            return;
        }
        PortMapping entry;
        if ((entry = (PortMapping) entries.elementAt(entryIndex - 1)) != null) {
            entry.stop();
            entries.removeElement(entry);
            ConfigStore.save(entries);
        }
    }

    /**
     * Tail text is always copied from the original str, so off records how far sb has shifted from
     * str after each replacement. "a%20b%20c" with %20 to space: first pass gives "a b%20c" and
     * off 2; second pass finds position 3 and copies str from 3+3+2=8, giving "a b c".
     */
    private static String replaceAll(String str, String fnd, String rpl) {
        StringBuffer sb = new StringBuffer(str);
        int pos;
        int off = 0;
        while ((pos = sb.toString().indexOf(fnd)) != -1) {
            sb.setLength(pos);
            sb.append(rpl).append(str.substring(pos + fnd.length() + off));
            off += (fnd.length() - rpl.length());
        }
        return sb.toString();
    }

    /**
     * Parses /map.html/?a;index;server;local;remote|ssl: v1 is the semicolon after ?a, v2 to v4
     * end the index, server and local port, and v5 is the bar before the SSL flag.
     */
    private void applyMapping(String request) throws IOException, RecordStoreException {
        int v1 = request.indexOf(";");
        int v2 = request.indexOf(";", v1 + 1);
        int v3 = request.indexOf(";", v2 + 1);
        int v4 = request.indexOf(";", v3 + 1);
        int v5 = request.indexOf("|", v4 + 1);
        // Any missing separator leaves the mappings unchanged.
        if (v1 < 0 || v2 < 0 || v3 < 0 || v4 < 0 || v5 < 0) {
            return;
        }
        String entryIndexStr = request.substring(v1 + 1, v2);
        int entryIndex = 0;
        try {
            entryIndex = Integer.parseInt(entryIndexStr);
        } catch (NumberFormatException nfe) {
            return;
        }
        String serverIP = request.substring(v2 + 1, v3).trim();
        String localPort = request.substring(v3 + 1, v4).trim();
        // The remote port ends at the first bar anywhere in the request.
        String remotePort = request.substring(v4 + 1, request.indexOf("|")).trim();
        String SSL = request.substring(v5 + 1, request.length()).trim();
        // A blank server, local port or remote port leaves the mappings unchanged.
        if (serverIP.trim().length() == 0 || localPort.trim().length() == 0 || remotePort.trim().length() == 0) {
            return;
        }
        // The browser sends spaces in the server field as %20.
        String serverName = replaceAll(serverIP, "%20", " ");
        PortMapping entry;
        // Index 0 creates a new mapping and adds it only after connect succeeds, so a failed
        // connect neither adds nor saves it.
        if (entryIndex == 0) {
            entry = new PortMapping(localPort, serverName, remotePort, SSL.equals("1"));
            try {
                entry.connect(stats);
            } catch (IOException e) {
                return;
            }
            entries.addElement(entry);
        } else {
            if ((entry = (PortMapping) entries.elementAt(entryIndex - 1)) == null) {
                return;
            }
            // Entry 1 is the fixed mapping: its host is kept and SSL is forced off; only its ports
            // change.
            if (entryIndex != 1) {
                entry.host = serverName;
            }
            entry.localPort = localPort;
            entry.remotePort = remotePort;
            if (entryIndex == 1) {
                entry.useSsl = false;
            } else {
                entry.useSsl = SSL.equals("1");
            }
            try {
                entry.connect(stats);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        // Reached only when the new or edited mapping connected.
        ConfigStore.save(entries);
    }

    private void applyWebSettings(String request) {
        // Parses /web.html/?a;jpeg;gif;mem, where gif and mem are list indices.
        int v1 = request.indexOf(";");
        int v2 = request.indexOf(";", v1 + 1);
        int v3 = request.indexOf(";", v2 + 1);
        if (v1 < 0 || v2 < 0 || v3 < 0) {
            return;
        }
        String img_val = request.substring(v1 + 1, v2).trim();
        String gif_val = request.substring(v2 + 1, v3).trim();
        String mem_val = request.substring(v3 + 1, request.length()).trim();
        
        // Any exception from the Config setters or from saving is swallowed, and the caller still
        // rebuilds the page from the current Config values.
        try
        {
          Config.setPictureQuality(img_val);
          Config.setGifCompression(gif_val);
          // memory list index 2 (low), 1 (medium), otherwise high
          Config.setMemoryUsage(mem_val.equals("2") ? "1" : (mem_val.equals("1") ? "8" : "64"));
          
          ConfigStore.save(entries);
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void applyTunnelOption(String request) {
        // Takes the text between the first two semicolons: "/about.html/?a;abc;" gives "abc". It
        // is saved only when Config.setTunnel returns true.
        int v1 = request.indexOf(";");
        int v2 = request.indexOf(";", v1 + 1);
        if (v1 < 0 || v2 < 0) {
            return;
        }
        String tunStr = request.substring(v1 + 1, v2).trim();
        try {
            if (Config.setTunnel(tunStr)) {
                ConfigStore.save(entries);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns null for a null request, one not naming the configuration host, one not starting
     * with "GET " or a path that matches no page; every other case returns headers, blank line and
     * body. Exceptions from parsing or applying become an error page.
     */
    final StringBuffer handleRequest(final String request) {
        if (request == null) {
            return null;
        }
        // The host name may appear anywhere in the request text.
        if (request.indexOf("toonel.cfg") == -1) {
            return null;
        }

        if (shutdownRequested) {
            header = buildHttpHeader(shutdownPage.length());
            shutdownRequested = true;
            return header.append("\r\n").append(shutdownPage);
        }

        if (request.startsWith("GET ")) {
            String URLpart;
            try {
                // The URL is the text between the first and second spaces; with no second space,
                // substring throws and the error page is returned.
                URLpart = request.substring(request.indexOf(" ") + 1, request.indexOf(" ", request.indexOf(" ") + 1)).trim();
                // An absolute URL is cut to its path; length-1 keeps the slash, so the absolute
                // form of /map.html/ becomes /map.html/.
                if (URLpart.startsWith("http://toonel.cfg/")) {
                    URLpart = URLpart.substring("http://toonel.cfg/".length() - 1);
                }
                if (URLpart.equals("/") || URLpart.equals("http://toonel.cfg/")) {
                    response = buildStatsPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.equals("/shutdown.html/")) {
                    header = buildHttpHeader(shutdownPage.length());
                    shutdownRequested = true;
                    for (Enumeration e = entries.elements(); e.hasMoreElements();)
                        ((PortMapping) e.nextElement()).stop();
                    return header.append("\r\n").append(shutdownPage);
                } else if (URLpart.equals("/about.html/")) {
                    response = buildAboutPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);

                } else if (URLpart.equals("/map.html/")) {
                    response = buildMapPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.startsWith("/map.html/?d;")) {
                    deleteEntry(URLpart);
                    response = buildMapPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.startsWith("/map.html/?a;")) {
                    applyMapping(URLpart);
                    response = buildMapPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.startsWith("/web.html/?a;")) {
                    applyWebSettings(URLpart);
                    response = buildWebPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.equals("/web.html/")) {
                    response = buildWebPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                } else if (URLpart.startsWith("/about.html/?a;")) {
                    applyTunnelOption(URLpart);
                    response = buildAboutPage();
                    header = buildHttpHeader(response.length());
                    return header.append("\r\n").append(response);
                }
            } catch (Exception e) {
                // The body is the exception's message; a null message is appended as the text
                // "null".
                response = new StringBuffer().append(errorPageHead);
                response = response.append(e.getMessage());
                response = response.append(pageFooter);
                header = buildHttpHeader(response.length());
                return header.append("\r\n").append(response);
            }
        }
        return null;
    }

    /**
     * Keeps the given vector and counter; the pages and every applied change use these same
     * objects.
     */
    public WebInterface(Vector entries, ByteCounter stats) {
        this.entries = entries;
        this.stats = stats;
    }
}
