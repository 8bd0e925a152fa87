//
// dynamic compression specific
//
public final class HttpProtocol {
    public static final String[] headers = {
        /* 0 */Config.placeholder, "GET ", "HEAD ", "POST ", "CONNECT ", "HTTP/1.1", "HTTP/1.0", "Accept: */*\r\n", "Accept: ", "Accept-Language: en",
        /* 10 */"Accept-Language: ", "Accept-Encoding: gzip, deflate", "Accept-Encoding: ", "Accept-Charset: ", "Accept-Ranges: ", "Authorization: ", "Age: ", "Expires: ", "ETag: ", "Expect: ",
        /* 20 */"User-Agent: Mozilla/", "User-Agent: ", "Host: ", "Server: ", "Set-Cookie: ", "Proxy-Connection: ", 
        "Proxy-Authorization: ", "Pragma: ", "Cookie: ",
        "Content-Length: ", "Content-Type: ", "Content-Location: ", "Connection: ",
        /* 33 */"Cache-Control: ",
        /* 34 */"From: ", "Date: ", "Vary: ", "If-Match: ", "If-Modified-Since: ", "If-None-Match: ", "If-Range: ",
        /* 41 */"If-Unmodified-Since: ", "Last-Modified: ", "Max-Forwards: ", "Range: ", "Referer: ",
        /* 46 */"X-Cache: ", "X-Cache: MISS from proxy.example\r\n",

        // 48
        "Apache", "Unix", "Windows", "Microsoft", "Safari", "(Unix)", "(Linux)", "Macintosh", "PPC Mac OS X", "AppleWebKit", "Linux", "MSIE",
        "Opera", "Symbian OS", "SonyEricsson", ".NET",
        
        // 64
        "http://www.", "http://", "www.", ".com/", ".com", ".org/", ".org", ".net/", ".net",
        
        // 73
        "GMT", "Mon, ", "Tue, ", "Wed, ", "Thu, ", "Fri, ", "Sat, ", "Sun, ", " Jan ", " Feb ", " Mar ", " Apr ", " May ",
        " Jun ", " Jul ", " Aug ", " Sep ", " Oct ", " Nov ", " Dec ", "2004", "2005",
        
        // 95
        "image/gif", "image/jpeg", "image/pjpeg", "image/png", "image/", "text/html", "text/", "application/", "msword", "x-shockwave-flash",
        "*/*",
        
        "negotiate", "accept",
        
        // 108
        "compatible", "gzip", "deflate", "bytes",
        
        // 112
        "200 OK", "304 Not Modified", "302 Moved Temporarily", "from", "keep-alive", "Keep-Alive", "close",
        "no-cache", "charset", "PHP", "iso-8859-1", "windows", "utf-8",

        /* 125 */"\r\n"
    };
}
