/*
 * Resolves a possibly relative URL fragment against a base URL string and answers protocol, host,
 * port and path questions about URL strings. resolve takes one of three paths: it returns absolute
 * fragments or anchors directly; it splices strings by slash counting for ftp, file, http, https
 * and about; or it replaces everything after the ':' for javascript and ecmascript. Other
 * protocols are delegated to java.net.URL. The result then passes through compactUrl, which
 * removes "." and ".." segments and canonicalizes absolute file paths. The getHost, getPort and
 * getPath accessors use java.net.URL when it parses the string, and otherwise fall back to
 * scanning the text by hand. The class keeps no mutable state.
 */
package ice.util.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.CharKit;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class URLResolver   {
    /**
     * Strategy codes returned by getResolveType and dispatched on in resolve.
     */
    protected static final int SLASH_URL_RESOLVE= 0;
    protected static final int REPLACE_URL_RESOLVE= 1;
    protected static final int JAVA_URL_RESOLVE= 2;

    public static String resolve(String base, String fragment) {
        
        String url;
        if (fragment == null) Debug.bug();
        String trimmedFragment = fragment.trim();

        // Handles cases that need no path resolution: no base, a fragment with its own protocol,
        // an empty fragment, or a pure "#anchor".
        if (base == null || getProtocolEnd(trimmedFragment) >= 0
                          ||trimmedFragment.length() == 0
                          || trimmedFragment.charAt(0) == '#')
        {
            if (base == null || getProtocolEnd(trimmedFragment) >= 0) {
                url = trimmedFragment;
            } else {
                int baseHash = base.indexOf('#');
                if (baseHash < 0) {
                    url = base+trimmedFragment;
                } else {
                    url = base.substring(0, baseHash)+trimmedFragment;
                }
            }
        } else {
            int protoEnd = getProtocolEnd(base);
            if (protoEnd < 0) {
                // A base without a recognizable protocol cannot anchor anything, so the fragment
                // is returned without compaction.
                return trimmedFragment;
            } else {
                switch (getResolveType(base, protoEnd)) {
                    case SLASH_URL_RESOLVE:
                        url = doSlashResolve(base,protoEnd,
                                             trimmedFragment);
                        break;
                    case REPLACE_URL_RESOLVE: {
                        // The base is kept through its ':'; the fragment takes the place of
                        // everything after it.
                        int length = trimmedFragment.length();
                        // Example: base "javascript:foo" with protoEnd 10 and fragment "bar"
                        // yields "javascript:bar".
                        char[] buf = new char[protoEnd+1+length];
                        base.getChars(0,protoEnd+1, buf, 0);
                        trimmedFragment.getChars(0, length, buf, protoEnd+1);
                        url = new String(buf);
                        break;
                    }
                    case JAVA_URL_RESOLVE:
                        url = doJavaResolve(base,trimmedFragment);
                        break;
                    // getResolveType returns only the three codes above, so this branch is not
                    // reached by the shown code.
                    default:
                        Debug.bug();
                        url = null;
                }
            }
        }
        return compactUrl(url);
    }

    /**
     * Compacts a URL String. Replaces ".." and "." with appropriate substitutions.
     * It cannot be assumed that the url passed in is valid; a string that
     * cannot be parsed as a URL is returned unchanged.
     *
     * @param url The full URL string to attempt to compact.
     * @return Returns the compacted String.
     */
    private static String compactUrl(String url) {
        String originalUrl = url;
        URL urlObj;
        try {
           urlObj = new URL(originalUrl);
        } catch (MalformedURLException e) {
           return originalUrl;
        }
        String filePath = urlObj.getFile();
        // Every file URL returns inside this branch, so it never reaches the generic "." and ".."
        // compaction below.
        if (urlObj.getProtocol().equals("file")) {
           originalUrl  = convertURLBackslashes(originalUrl);
           filePath     = convertURLBackslashes(filePath);
           File file    = new File(filePath);
           if (file.isAbsolute()) {
              // On older runtimes the whole text after "file:" is treated as the path instead of
              // URL.getFile.
              if (!JavaVersion.isV12orGreater()) {  
                  filePath = originalUrl.substring(5);
              }
              try {
                 // getCanonicalPath resolves "." and ".." through the file system, so the result
                 // can differ from a purely textual compaction.
                 String canonical = new File(filePath).getCanonicalPath();
                 canonical = convertURLBackslashes(canonical);
                 // Prefixes a '/' when the canonical path lacks one, for example a Windows path
                 // such as "C:/dir", so it stays a valid URL path.
                 if (!canonical.startsWith("/")) canonical = "/"+canonical;
                 if (originalUrl.endsWith("/") && !canonical.endsWith("/"))
                             canonical += "/";   // canonical path converted dir to a file name.
                 // The new path replaces the first occurrence of filePath in the URL text, keeping
                 // everything before and after it.
                 int filePathIndex = originalUrl.indexOf(filePath);
                 return originalUrl.substring(0, filePathIndex) +
                           canonical + originalUrl.substring(filePathIndex + filePath.length());   
              } catch (IOException e) {
                 return originalUrl;
              }
           }
           return originalUrl;
        } else {
           if (Defs.booleanProperty("ice.util.net.convertURLBackslashes")) {
              String protocol = urlObj.getProtocol();
              if (protocol.equals("http") || protocol.equals("https")) {
                 originalUrl = convertURLBackslashes(originalUrl);
                 filePath    = convertURLBackslashes(filePath);
              }
           }
        }
        /*
            Compact the URL. First check for "/./" and "/../"
            to see if it is even necessary, then remove the
            matching path elements and build the new URL.
        */
        if (filePath.indexOf("/./") == -1 && filePath.indexOf("/../") == -1) return originalUrl;    
        // Delimiters are returned as tokens, so the vector holds alternating "/" and segment
        // entries. For "/a/./b": "." drops the preceding "/", which leaves "/a/b". For "/a/../b":
        // ".." drops "/", "a" and "/", which leaves "/b". For a ".." with fewer than three entries
        // before it, as in "/../b", only one entry is dropped, which also yields "/b".
        StringTokenizer st = new StringTokenizer(filePath, "/", true);
        Vector pathVector = new Vector();    // build a vector holding the elements of the path
        int tkSize = st.countTokens();
        for (int i = 0; i < tkSize; i++) {
           String thisToken = st.nextToken();
           if (thisToken.equals(".")) pathVector.removeElementAt(pathVector.size()-1);
           else if (thisToken.equals("..")) {
              if (pathVector.size() < 3) pathVector.removeElementAt(pathVector.size()-1);
              else {
                 pathVector.removeElementAt(pathVector.size()-1);
                 pathVector.removeElementAt(pathVector.size()-1);
                 pathVector.removeElementAt(pathVector.size()-1);
              }
           } else pathVector.addElement(thisToken);
        }
        StringBuffer compactedPath = new StringBuffer();  // build the new path
        for (int i = 0; i < pathVector.size(); i++) {
           compactedPath.append((String) pathVector.elementAt(i));
        }
        int filePathIndex = originalUrl.indexOf(filePath);
        return originalUrl.substring(0, filePathIndex)+compactedPath.toString()+
           originalUrl.substring(filePathIndex + filePath.length());
    }

    /**
     * Convenience method to convert back slash characters in the URL.
     * @param url the url to convert, if necessary
     * @return a url with all backslashes replaced with forward slashes.
     */
    private static String convertURLBackslashes(String url) {
       if (url.indexOf('\\') != -1) url = url.replace('\\', '/');
       return url;
    }

    /**
     * cl is the protocol length. A case-insensitive match on length and first letter picks the
     * strategy. For example, "HTTPS" with length 5 gives SLASH_URL_RESOLVE, and "mailto" falls
     * through to JAVA_URL_RESOLVE.
     */
    protected static int getResolveType(String href, int cl) {
        switch (cl) {
            case 3:
                if (("ftp").regionMatches(true, 0, href, 0, cl)) { 
                    return SLASH_URL_RESOLVE; 
                }
                break;
            case 4:
                switch (href.charAt(0)) {
                    case 'f':
                    case 'F':
                        if (("file").regionMatches(true, 0, href, 0, cl)) {
                            return SLASH_URL_RESOLVE;
                        }
                        break;
                    case 'h':
                    case 'H':
                        if (("http").regionMatches(true, 0, href, 0, cl)) {
                            return SLASH_URL_RESOLVE;
                        }
                        break;
                }
                break;
            case 5:
                switch (href.charAt(0)) {
                    case 'a':
                    case 'A':
                        if (("about").regionMatches(true, 0, href, 0, cl)) {
                            return SLASH_URL_RESOLVE;
                        }
                        break;
                    case 'h':
                    case 'H':
                        if (("https").regionMatches(true, 0, href, 0, cl)) {
                            return SLASH_URL_RESOLVE;
                        }
                        break;
                }
                break;
            case 10:
                switch (href.charAt(0)) {
                    case 'j':
                    case 'J':
                        if (("javascript").regionMatches(true, 0, href, 0, cl)) {
                            return REPLACE_URL_RESOLVE;
                        }
                        break;
                    case 'e':
                    case 'E':
                        if (("ecmascript").regionMatches(true, 0, href, 0, cl)) {
                            return REPLACE_URL_RESOLVE;
                        }
                        break;
                }
                break;
        }
        return JAVA_URL_RESOLVE;
    }
    
    /**
     * Builds the result as a prefix of base kept up to resultEnd, then prefixInsertPosition
     * inserted slashes (zero or one), then the whole fragment. How many leading slashes the
     * fragment has decides how much of the base is kept.
     */
    private static String doSlashResolve(String base, int protoEnd,
                                         String fragment)
    {
        if (base.charAt(protoEnd) != ':') {
            Debug.bug();
        }

        int fragmentLength = fragment.length();
        int baseEnd = protoEnd+1;    //First character after protocol
        int basePathSeparatorStart = base.length();
                    // basePathSeparatorStart is the end of the base path:
                    // the position of '#' or '?', or the length of base
        int resultEnd;
        int prefixInsertPosition = 0;
        int i;

        {
            // The path part ends at the first '#' after the protocol, or at the first '?' that
            // comes before it.
            int hash = base.indexOf('#', baseEnd);
            if (baseEnd <= hash) { basePathSeparatorStart = hash; }
            int queryMark = base.indexOf('?', baseEnd);
            int qMark = fragment.indexOf('?');
            if (qMark == 0) {
                if (queryMark == -1) {
                    // the fragment is a query and the base has none -
                    // append the fragment to the base.
                    return new StringBuffer().append(base).
                    append(fragment).toString();
                } else if (queryMark != -1) {  
                    // replace the old base query with the fragment.
                    return new StringBuffer().append(base.substring(0, queryMark)).
                    append(fragment).toString();
                }             
            }
            if (baseEnd <= queryMark && queryMark < basePathSeparatorStart) {
                basePathSeparatorStart = queryMark;
            }
        }

        /* Count the leading slashes of the fragment */
        int slashCount = 0;
        while (slashCount != fragmentLength) {
            if ('/' == fragment.charAt(slashCount)) {
                ++slashCount;
            } else {
                break;
            }
        }
        /* resultEnd: number of base characters kept in the result,
           prefixInsertPosition: number of slashes inserted between
           the kept base part and the fragment */

        if (slashCount == 0) {
            int lastSlash = base.lastIndexOf('/', basePathSeparatorStart-1);
            if (lastSlash < baseEnd) {
               /* No slash in the base path before "?" or "#" */
               resultEnd = baseEnd;
            } else {
                /* We have at least one slash */
               if (base.charAt(lastSlash - 1) != '/') {
                   resultEnd = lastSlash + 1;
               } else {
                   resultEnd=basePathSeparatorStart;
                   if (lastSlash != (basePathSeparatorStart-1)) {
                      prefixInsertPosition = 1;
                   }
               }
            }
        } else if (slashCount == 1) {
            if (base.regionMatches(baseEnd, "//", 0, 2)) {
                // Skip the authority and replace the path starting
                // at the first single slash after it
                int slashes = 2;
                int offset = baseEnd + 2;
                while (true) {
                    if (offset != basePathSeparatorStart && '/' == base.charAt(offset)) {
                        ++offset;
                        ++slashes;
                        continue;
                    }
                    if (slashes == 1) {
                        break;
                    }
                    int nextSlash = base.indexOf('/', offset);
                    if (nextSlash < 0 || nextSlash >= basePathSeparatorStart) {
                        break;
                    }
                    slashes = 1;
                    offset = nextSlash + 1;
                }
                if (slashes == 1) {
                    resultEnd = offset-1;
                } else if (offset == basePathSeparatorStart) {
                    resultEnd = basePathSeparatorStart-1;
                } else {
                    resultEnd = basePathSeparatorStart;
                }
            } else {
                // No authority -- replace everything after the protocol
                resultEnd = baseEnd;
            }
        } else {
            if (base.regionMatches(protoEnd+1, fragment, 0, slashCount))
            {
                /* The base starts with the same slashes as the fragment:
                   find the last run of at least as many slashes in the
                   base path and replace from there.
                */
                int cursor = baseEnd;
                i = cursor + slashCount;
                while (i != basePathSeparatorStart && '/' == base.charAt(i)) {
                    ++i;
                }
                int stopPos;
                while (true) {
                    if (i == basePathSeparatorStart) {
                        stopPos = i;
                        break;
                    }
                    int nextSlash = base.indexOf('/', i+1);
                    if (nextSlash < 0 || nextSlash >= basePathSeparatorStart) {
                        stopPos = basePathSeparatorStart;
                        break;
                    }
                    int j = nextSlash + 1;
                    while (j != basePathSeparatorStart && '/' == base.charAt(j)) {
                        ++j;
                    }
                    if (j - nextSlash < slashCount) {
                        stopPos = nextSlash;
                        break;
                    }
                    cursor = nextSlash;
                    i = j;
                }
                if (i - cursor == slashCount) {
                    resultEnd = cursor;
                } else {
                    resultEnd = stopPos;
                }
            } else {
                /* The slashes of the fragment do not match the base:
                   replace everything after the protocol */
                resultEnd = baseEnd;
            }
        }

        // Have info about positions. Time to build a buffer.

        char[] buf = new char[resultEnd+prefixInsertPosition
                        +fragmentLength];
        base.getChars(0,resultEnd, buf, 0);
        for (i = 0; i != prefixInsertPosition; ++i)
        {
            buf[resultEnd+i]='/';
        }
        fragment.getChars(0, fragmentLength,
                          buf, resultEnd+prefixInsertPosition);
        return new String(buf);
    }

    /**
     * Falls back to returning the fragment unchanged when either the base or the combined URL
     * cannot be parsed.
     */
    private static String doJavaResolve(String base, String fragment) {
        URL baseURL = newURL(base);
        String url;
        if (baseURL == null) {
            url = fragment;
        } else {
            // When the base carries a query, resolution uses the base text before its first '?'.
            // The stripped form is used only if it still parses.
            if (0 <= baseURL.getFile().indexOf('?')) {
                int qMark = base.indexOf('?');
                if (0 <= qMark) {
                    URL no_question_mark_url = newURL(base.substring(0, qMark));
                    if (no_question_mark_url != null) {
                        baseURL = no_question_mark_url;
                    }
                }
            }
            URL newURL= newURL(baseURL, fragment);
            if (newURL != null) {
                url = newURL.toExternalForm();
            } else {
                url = fragment;
            }
        }
        return url;
    }

    private static int getProtocolEnd(String urlFragment) {
        int len = urlFragment.length();
        for (int i = 0; i != len; ++i) {
            int c = urlFragment.charAt(i);
            if (c == ':') {
                if (i != 0) {
                    return i;
                }
                else {
                    break;
                }
            }
            boolean valid = (('a' <= c && c <= 'z')
                             || ('A' <= c && c <= 'Z')
                             || ('0' <= c && c <= '9')
                             || c == '_' || c == '-');
            if (!valid) {
                break;
            }
        }
        return -1;
    }

    private static int getPathStart(String url, int protoEnd) {
        if (url.charAt(protoEnd) != ':') {
            Debug.bug();
        }
        
        int pathStart = protoEnd+1;
        int pathEnd = url.indexOf('#');
        if (pathEnd < 0) {
            pathEnd = url.length();
        }
            
        if ((pathStart+4 <= pathEnd)
            && url.charAt(pathStart) == '/'
            && url.charAt(pathStart+1) == '/'
            && url.charAt(pathStart+2) != '/')
        {
            int slash = url.indexOf('/',pathStart+3);
            if (0 <= slash && slash < pathEnd) {
                pathStart = slash;
            }
        }
        return pathStart;
    }

    public static String getProtocol(String url) {
        if (url == null) {
            Debug.bug();
        }

        int protoEnd = getProtocolEnd(url);
        String protocol;
        if (protoEnd >= 0) {
            protocol = url.substring(0, protoEnd);
        } else {
            protocol = null;
        }
        return protocol;
    }

    public static String getHost(String url) {
        if (url == null) {
            Debug.bug();
        }
        String host;
        
        // java.net.URL rejects protocols that have no registered handler, so such strings go
        // through the manual scanner instead.
        URL urlObj = newURL(url);
        if (urlObj != null) {
            host = urlObj.getHost();
            if (host == null) {
                host = "";
            }
        } else {
            host = noURL_getHost(url);
        }
        return host;
    }

    public static int getPort(String url) {
        if (url == null) {
            Debug.bug();
        }
        int port;
        
        URL urlObj = newURL(url);
        if (urlObj != null) {
            // URL.getPort returns -1 when the URL names no port.
            port = urlObj.getPort();
        } else {
            port = noURL_getPort(url);
        }
        return port;
    }
    
    public static String getPath(String url) {
        if (url == null) {
            Debug.bug();
        }
        String path;
        
        URL urlObj = newURL(url);
        if (urlObj != null) {
            // URL.getFile includes any query string, so the path may contain "?...".
            path = urlObj.getFile();
            if (path == null) {
                path = "";
            }
        } else {
            path = noURL_getPath(url);
        }
        return path;
    }

    private static String noURL_getHost(String url) {
        String host;
        int protoEnd = getProtocolEnd(url);
        if (protoEnd >= 0) {
            int hostStart = protoEnd+1;

            int hostEnd = getPathStart(url, protoEnd);
            
            if (hostStart == hostEnd) {
                host = "";
            } else {
                // getPathStart returns a later slash only when a non-slash char follows the
                // leading "//", so this loop stops inside the string.
                while (url.charAt(hostStart) == '/') {
                    ++hostStart;
                }
                int hostColon = url.lastIndexOf(':', hostEnd-1);
                if (hostColon >= hostStart) {
                    int port = parsePort(url, hostColon+1, hostEnd);
                    if (port != -1) {
                        hostEnd = hostColon;
                    }
                }
                host = url.substring(hostStart, hostEnd);
            }
        } else {
            host = null;
        }
        return host;
    }
    
    private static int noURL_getPort(String url) {
        int port = -1;
        
        int protoEnd = getProtocolEnd(url);
        if (protoEnd >= 0) {
            int hostStart = protoEnd+1;

            int hostEnd = getPathStart(url, protoEnd);
            
            if (hostStart != hostEnd) {
                while (url.charAt(hostStart) == '/') {
                    ++hostStart;
                }
                int hostColon = url.lastIndexOf(':', hostEnd-1);
                if (hostColon >= hostStart) {
                    port = parsePort(url, hostColon+1, hostEnd);
                }
            }
        }
        return port;
    }
    
    private static int parsePort(String url, int from, int to) {
        // A negative result is treated as no port. The char cast keeps only values 0 to 65535; for
        // example, 70000 casts to 4464, which differs, so -1 is returned.
        long n = CharKit.parseInt(url, from, to);
        if (0 <= n) {
            int port = (int)n;
            if (port == (char)port) {
                return port;
            }
        }
        return -1;
    }
    
    private static String noURL_getPath(String url) {
        String path;
        int protoEnd = getProtocolEnd(url);
        if (protoEnd >= 0) {
            int pathStart = getPathStart(url, protoEnd);

            // The path runs up to the first '#' after its start and keeps any query string.
            int pathEnd = url.indexOf('#', pathStart);
            if (pathEnd < 0) {
                pathEnd = url.length();
            }
            path = url.substring(pathStart, pathEnd);
        } else {
            path = null;
        }
        return path;
    }

    /**
     * Responsible for creating a new java.net.URL object given a url string.
     * A separate method so that we can trap the exception in one place.
     * @param urlString the url to use in the construction.
     * @return returns a URL object, or null if the url is malformed.
     */
    public static URL newURL(String urlString) {
       try {
           return new URL(urlString);
       } catch (MalformedURLException e) {
          Debug.trace("Cannot construct url from " + urlString);
          return null;
       }
    }

    /**
     * Responsible for creating a new java.net.URL object given a url string and a parent
     * URL.
     * A separate method so that we can trap the exception in one place.
     * @param parent the parent url to use in the construction.
     * @param urlFragment the url to use in the construction.
     * @return returns a URL object, or null if the url is malformed.
     */
    public static URL newURL(URL parent, String urlFragment) {
       try {
           return new URL(parent, urlFragment);
       } catch (MalformedURLException e) {
          Debug.trace("Cannot construct url from " + parent + " and " + urlFragment);
          return null;
       }
    }    
}
