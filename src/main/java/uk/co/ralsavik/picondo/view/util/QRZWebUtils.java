/*
 * Keeps an embedded JavaFX browser signed in to qrz.com across application runs by saving its
 * cookies, localStorage, sessionStorage and current URL to a serialized file in the application
 * folder. handleCookieManager must be called before setupQrzWebEngine, because saving and loading
 * both read and write the static cookieManager. setupQrzWebEngine stores the engine, adds a
 * listener that saves the session after each successful page load, and restores the last saved
 * session. Loading puts the saved cookies back into the store, opens the saved URL and writes the
 * saved web storage back once that page has loaded. Every failure is swallowed, and a missing or
 * unreadable file falls back to the qrz.com home page.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import com.fasterxml.jackson.core.type.TypeReference;

import uk.co.ralsavik.picondo.model.util.DbPathUtils;
import uk.co.ralsavik.picondo.model.util.JsonUtils;

public class QRZWebUtils {

    /**
     * The file sits in the application path returned by DbPathUtils, and every save overwrites it.
     */
    private static final String SESSION_FILE = DbPathUtils.getApplicationPathName() + File.separator + "qrz_session.ser";
    private static CookieManager cookieManager;
    private static WebEngine webEngine;
    
    public static void handleCookieManager() {
        
        cookieManager = new CookieManager();
        // Accepting all cookies and making this manager the JVM default lets the WebEngine's
        // requests store and send cookies through it, which is where saveSession reads them from.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }
    
    public static void setupQrzWebEngine(WebEngine engine) {
        
        webEngine = engine;
        
        webEngine.setJavaScriptEnabled(true);
        webEngine.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"); // Add realistic user agent
        
        // Add state change listener to save session after successful login
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // The save is deferred through two event cycles after a load succeeds, so it runs
                // only after the events already queued behind the load have been handled.
                Platform.runLater(() -> {
                    Platform.runLater(() -> saveSession());
                });
            }
        });
                
        // Load saved session
        loadSession();

    }
   
    /**
     * Captures cookies, both web storages and the location of the current page, so it reflects
     * whatever page the engine last finished loading.
     */
    public static void saveSession() {
        
        try {
            SessionData session = new SessionData();
            
            // Get cookies for qrz.com domain
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            session.cookies = new ArrayList<SerializableCookie>();
            for (HttpCookie cookie : cookies) {
                // Only cookies whose domain contains "qrz.com" are kept, so cookies from other
                // sites the browser visited are not saved.
                if (cookie.getDomain() != null && cookie.getDomain().contains("qrz.com")) {
                    session.cookies.add(new SerializableCookie(cookie));
                }
            }
            
            // Extract localStorage and sessionStorage using JavaScript
            session.localStorage = extractWebStorage("localStorage");
            session.sessionStorage = extractWebStorage("sessionStorage");
            
            // Save current URL
            session.currentUrl = webEngine.getLocation();
            // The timestamp is written with the session but is not read when loading.
            session.timestamp = System.currentTimeMillis();
            
            // Write to file
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(SESSION_FILE))) {
                oos.writeObject(session);
            }
            
        } catch (Exception e) {
            // Session could not be saved; ignored
        }
    
    }
    
    private static void loadSession() {
        
        File sessionFile = new File(SESSION_FILE);
        // On the first run there is no file, so the plain home page loads and nothing is restored.
        if (!sessionFile.exists()) {
            webEngine.load("https://www.qrz.com");
            return;
        }
        
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sessionFile))) {
            SessionData session = (SessionData) ois.readObject();
            
            // Restore cookies
            for (SerializableCookie savedCookie : session.cookies) {
                HttpCookie cookie = savedCookie.toHttpCookie();
                
                // A max age of -1 marks a session cookie; giving it 24 * 60 * 60 = 86400 seconds
                // lets the store keep it as a cookie with a lifetime.
                if (cookie.getMaxAge() == -1) {
                    cookie.setMaxAge(24 * 60 * 60);
                }
                
                try {
                    String domain = savedCookie.domain;
                    if (domain != null && domain.startsWith(".")) {
                        domain = domain.substring(1);
                    }
                    if (domain == null || domain.isEmpty()) {
                        domain = "qrz.com";
                    }
                    
                    URI uri = new URI("https", domain, null, null);
                    cookieManager.getCookieStore().add(uri, cookie);
                } catch (Exception e) {
                    // Skip this cookie and continue
                }
            }
            
            String urlToLoad = (session.currentUrl != null && !session.currentUrl.isEmpty()) ? 
                               session.currentUrl : "https://www.qrz.com";
            
            // Load the page
            webEngine.load(urlToLoad);

            // Schedule localStorage/sessionStorage restoration for after page loads
            SessionData finalSession = session;
            // This listener stays registered, so the saved storage is written back after every
            // later successful load as well, not only after this one.
            webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    Platform.runLater(() -> {
                        restoreWebStorage("localStorage", finalSession.localStorage);
                        restoreWebStorage("sessionStorage", finalSession.sessionStorage);
                    });
                }
            });
            
        } catch (Exception e) {
            // Reached when the file cannot be read or cast, so a damaged session file behaves like
            // a missing one.
            webEngine.load("https://www.qrz.com");
        }
    }
    
    /**
     * The script gathers every key of the named storage into an object and returns it as a JSON
     * string, which is parsed into a map; any failure returns an empty map.
     */
    private static Map<String, String> extractWebStorage(String storageType) {
        
        Map<String, String> storage = new HashMap<>();
        try {
            // Execute JavaScript to extract storage
            String jsCode = "(function() {" +
                    "  var items = {};" +
                    "  if (typeof " + storageType + " !== 'undefined') {" +
                    "    for (var i = 0; i < " + storageType + ".length; i++) {" +
                    "      var key = " + storageType + ".key(i);" +
                    "      items[key] = " + storageType + ".getItem(key);" +
                    "    }" +
                    "  }" +
                    "  return JSON.stringify(items);" +
                    "})();";
            
            storage.putAll(JsonUtils.fromJson((String) webEngine.executeScript(jsCode),
                    new TypeReference<Map<String, String>>() {}));
            
        } catch (Exception e) {
            // Storage extraction failed
        }
        
        return storage;
    }

    private static void restoreWebStorage(String storageType, Map<String, String> items) {
        
        try {
            for (Map.Entry<String, String> entry : items.entrySet()) {
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote is not doubled again; e.g. it's becomes 'it\'s' inside the script.
                String jsCode = storageType + ".setItem('" +
                               entry.getKey().replace("\\", "\\\\").replace("'", "\\'") + "', '" +
                               entry.getValue().replace("\\", "\\\\").replace("'", "\\'") + "');";
                webEngine.executeScript(jsCode);
            }
        } catch (Exception e) {
            // Storage restoration failed
        }
    }
    
    // Data classes for serialization
    private static class SessionData implements Serializable {
        /**
         * A fixed serialVersionUID lets a file written by this class layout be read back after
         * recompiling.
         */
        private static final long serialVersionUID = 1L;
        List<SerializableCookie> cookies = new ArrayList<>();
        Map<String, String> localStorage = new HashMap<>();
        Map<String, String> sessionStorage = new HashMap<>();
        String currentUrl;
        long timestamp;
    }
    
    /**
     * Carries an HttpCookie's fields as plain values because HttpCookie itself does not implement
     * Serializable.
     */
    private static class SerializableCookie implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        String value;
        String domain;
        String path;
        String comment;
        String commentURL;
        String portlist;
        long maxAge;
        boolean secure;
        boolean httpOnly;
        boolean discard;
        int version;
        
        public SerializableCookie(HttpCookie cookie) {
            this.name = cookie.getName();
            this.value = cookie.getValue();
            this.domain = cookie.getDomain();
            this.path = cookie.getPath();
            this.maxAge = cookie.getMaxAge();
            this.secure = cookie.getSecure();
            this.httpOnly = cookie.isHttpOnly();
            this.comment = cookie.getComment();
            this.commentURL = cookie.getCommentURL();
            this.discard = cookie.getDiscard();
            this.portlist = cookie.getPortlist();
            this.version = cookie.getVersion();
        }
        
        /**
         * Nullable string fields are set only when present, while the numeric and boolean fields
         * are always copied back, so maxAge returns exactly as saved.
         */
        public HttpCookie toHttpCookie() {
            HttpCookie cookie = new HttpCookie(name, value);
            if (domain != null) cookie.setDomain(domain);
            if (path != null) cookie.setPath(path);
            cookie.setMaxAge(maxAge);
            cookie.setSecure(secure);
            cookie.setHttpOnly(httpOnly);
            if (comment != null) cookie.setComment(comment);
            if (commentURL != null) cookie.setCommentURL(commentURL);
            cookie.setDiscard(discard);
            if (portlist != null) cookie.setPortlist(portlist);
            cookie.setVersion(version);
            return cookie;
        }
    }

}
