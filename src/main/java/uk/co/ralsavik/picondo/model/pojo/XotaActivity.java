/*
 * Records one dated activity against a reference, holding both the reference strings and the
 * resolved Xota entity plus a contact count; the object is read-only after construction, and the
 * activator flag decides the role and whether activation can count.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.time.LocalDate;

import uk.co.ralsavik.picondo.model.entity.Xota;

public class XotaActivity {

    private LocalDate localDate;
    private boolean activator;
    private Xota xota;
    private String xotaRef;
    private String myXotaRef;
    private int qsoCount;

    public XotaActivity(LocalDate localDate, boolean activator, String myXotaRef, String xotaRef, Xota xota, int qsoCount) {
        this.localDate = localDate;
        this.activator = activator;
        this.myXotaRef = myXotaRef;
        this.xotaRef = xotaRef;
        this.xota = xota;
        this.qsoCount = qsoCount;
    }

    public String getXotaRef() {
        return xotaRef;
    }

    public String getMyXotaRef() {
        return myXotaRef;
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public boolean isActivator() {
        return activator;
    }

    public boolean isHunter() {
        return !activator;
    }

    public Xota getXota() {
        return xota;
    }

    public int getQsoCount() {
        return qsoCount;
    }

    /**
     * Short-circuits on the flag, so hunter records return false without touching xota; with a
     * threshold of, say, 4, counts of 3 and 4 give false and true.
     */
    public boolean isActivated() {
        return activator && (qsoCount >= Xota.getActivationCount(xota.getId()));
    }
}
