package uk.co.ralsavik.picondo.model.entity;

import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * ON THE AIR (OTA) programs: Parks on the Air (POTA), Summits on the Air (SOTA), 
 * Worldwide Flora and Fauna (WWFF), and QOTA
 *
 */
public enum Xota {
    /**
     * ids start at 1 and differ from ordinal(), e.g. POTA has ordinal 0 but id 1. getXota looks up
     * by id, so store getId.
     */
    POTA(1),
    SOTA(2),
    WWFF(3),
    QOTA(4);

    private final int id;

    Xota(int id) {
        this.id = id;
    }

    /**
     * Get the ID of the Xota enum
     * 
     * @return The ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get the Xota enum by ID
     * 
     * @param id The ID of the Xota enum
     * @return The Xota enum matching the ID, or null if none matches
     */
    public static Xota getXota(int id) {
        // Linear scan. Ids outside 1 to 4, such as 0 or 5, return null, which callers must handle.
        for (Xota x : Xota.values()) {
            if (x.getId() == id) {
                return x;
            }
        }
        return null;
    }

    /**
     * Get the Xota enum associated with the profile
     * 
     * @param profile The profile to check
     * @return The Xota enum associated with the profile, or null if not an Xota-supported profile
     */
    public static Xota fromProfile(Profile profile) {
        // A null profile throws NullPointerException here. Any Profile other than the four matched
        // ones returns null.
        int profileId = profile.ordinal();

        if (profileId == Profile.POTA.ordinal()) {
            return POTA;
        } else if (profileId == Profile.SOTA.ordinal()) {
            return SOTA;
        } else if (profileId == Profile.WWFF.ordinal()) {
            return WWFF;
        } else if (profileId == Profile.QOTA.ordinal()) {
            return QOTA;
        }

        return null;
    }
    
    /**
     * Get the activation count for the selected award program
     * 
     * @param xotaId The Xota ID to check
     * @return The activation count for the program, otherwise 0
     */
    public static int getActivationCount(int xotaId) {
        // Unknown ids fall through to 0. Only the QOTA count is read from preferences, on every
        // call.
        Xota pota = getXota(xotaId);

        if (pota == Xota.POTA) {
            return 10;
            
        } else if (pota == Xota.SOTA) {
            return 4;

        } else if (pota == Xota.WWFF) {
            return 44;

        } else if (pota == Xota.QOTA) {
            return PreferUtils.getInt("QOTA_ACTIVE_NUM");
        }

        return 0;
    }
    
    /**
     * Check if the activation count for a program only uses QSOs from today.
     * 
     * @param id The Xota ID to check
     * @return True if only today's QSOs should be counted, otherwise false
     */
    public static boolean isCountTodayOnly(int id) {
        // POTA, SOTA and unknown ids all default to true. QOTA is today-only unless
        // QOTA_MULTI_DAYS is true.
        Xota pota = getXota(id);

        if (pota == Xota.WWFF) {
            return false;

        } else if (pota == Xota.QOTA) {
            return !PreferUtils.getBool("QOTA_MULTI_DAYS");
        }
        
        return true;
    }
}
