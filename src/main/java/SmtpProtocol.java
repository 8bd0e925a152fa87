//
// dynamic compression specific
//
public final class SmtpProtocol {
    /**
     * As in the HTTP table, an entry's position is its identifier, and entry 0 comes from Config.
     * The trailing comma after the last entry adds no element, so the array holds 126 entries with
     * CRLF at 125. Entries 1 to 52 hold mail-transfer and mailbox-retrieval strings, and entries
     * 53 to 124 hold mailbox-access keywords. Near-duplicates that differ only in a trailing space
     * keep their own indexes, such as "LIST" at 14 and "LIST " at 70, or "TEXT " at 83 and "TEXT"
     * at 98.
     */
    public static final String[] commands = {
        /* 0 */Config.placeholder, "HELO ", "EHLO ", "RSET", "MAIL FROM:<", "RCPT TO:<", "DATA", "QUIT", "SEND FROM:<", "VRFY ",
        "EXPN ", "USER ", "PASS ", "STAT", "LIST", "RETR ", "DELE ", "TOP ", "UIDL ", "APOP",

        /* 20 */"+OK ", "+OK", "-ERR ", "-ERR",

        // 24
        "Subject:", "Return-Path:", "Received: from", "MIME-Version:", "Message-ID:",
        "Content-Transfer-Encoding:", "Content-Type:", "Content-Length:",
        "Return-Receipt-To:", "multipart/report;", "report-type=", "X-MimeOLE:",

        // 36
        "POP3", "mail", "server", "send", "message", "250", "assword ", "octets", "required", "visible",
        "hidden", "ready", "command", "accepted", "deleted", "authorization",

        // 52
        "+OK 0 0\r\n",

        // IMAP

        // 53
        "CHECK", "CLOSE", "EXPUNGE", "EXISTS", "RECENT", "NOOP", "APPEND ", "AUTHENTICATE ", "BAD ", "BYE ", "CAPABILITY ", "COPY ",
        "CREATE ", "DELETE ", "EXAMINE ", "FETCH ", "FLAGS ", "LIST ", "LOGOUT ", "LOGIN ", "LSUB ", "NO ", "OK ", "PREAUTH ",
        "RENAME ", "SEARCH ", "SELECT ", "SUBSCRIBE ", "STATUS ", "STORE ", "TEXT ", "UID ", "UNSUBSCRIBE ",
        
        // 86
        "ALERT", "ALL", "ANSWERED", "DELETED", "FIELDS", "FLAGGED", "HEADER", "MESSAGES", "PARSE", "READ-ONLY", "READ-WRITE",
        "SEEN", "TEXT", "TRYCREATE", "UIDNEXT", "UIDVALIDITY", "UNANSWERED", "UNDELETED", "UNFLAGGED", "UNSEEN", 
        
        // 106
        "BCC ", "BEFORE ", "BODY ", "CC ", "CHARSET ", "FROM ", "LARGER ", "INTERNALDATE ",
        "MAILBOX ", "PERMANENTFLAGS ", "SENTBEFORE ", "SENTON ", "SENTSINCE ", "SMALLER ",
        "SUBJECT ", "TO ", "UIDVALIDITY ", "UNKEYWORD ", "UNSEEN ",

        /* 125 */"\r\n",
    };
}
