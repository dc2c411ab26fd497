package uk.co.ralsavik.picondo.model.qrz;

/**
 * QRZ Authenticated Session
 * <p>
 * Holds the QRZ session details returned on authentication.
 */
public class Session {


    /**
     * Any field may be null. Sessions rebuilt from the cache carry only the key.
     */
    private final String sessionKey;
    private final String count;
    private final String subExp;
    private final String gmTime;
    private final String message;
    private final String error;

    /**
     * Construct Session
     *
     * @param sessionKey String
     * @param count      String
     * @param subExp     String
     * @param gmTime     String
     * @param message    String
     * @param error      String
     */
    public Session(String sessionKey, String count, String subExp, String gmTime, String message, String error) {
        this.sessionKey = sessionKey;
        this.count = count;
        this.subExp = subExp;
        this.gmTime = gmTime;
        this.message = message;
        this.error = error;
    }


    /**
     * @return String (Session Key)
     */
    public String getSessionKey() {
        return sessionKey;
    }


    /**
     * @return String (Count)
     */
    public String getCount() {
        return count;
    }


    /**
     * @return String (User Sub Expiry)
     */
    public String getSubExp() {
        return subExp;
    }


    /**
     * @return String (Greenwich Mean Time)
     */
    public String getGmTime() {
        return gmTime;
    }


    /**
     * @return String (Session Message)
     */
    public String getMessage() {
        return message;
    }


    /**
     * Get Session Error
     *
     * @return String
     */
    public String getError() {
        return error;
    }


    /**
     * @return BOOLEAN (Valid Session)
     */
    public boolean isValid() {
        // A session is valid only when it has a key and no error text.
        return sessionKey != null && error == null;
    }


    /**
     * Format Details
     * <p>
     * Concat values.
     *
     * @return String (Concat Values)
     */
    @Override
    public String toString() {
        // At most the first 8 characters of the key are shown, always followed by "...". A
        // 5-character key is shown whole plus "...".
        return String.format("Session{key='%s', valid=%s}",
                sessionKey != null ? sessionKey.substring(0, Math.min(8, sessionKey.length())) + "..." : null,
                isValid());
    }

}
