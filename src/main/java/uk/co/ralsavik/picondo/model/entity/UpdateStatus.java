package uk.co.ralsavik.picondo.model.entity;

import java.time.LocalDateTime;

/**
 * UpdateStatus information.
 *
 */
public class UpdateStatus {

    /**
     * Codes are shared across kinds. 2 serves both QSL_RECEIVED_CODE and EMAILED_CODE, and 1
     * serves both UPLOADED_CODE and CREATED_CODE, so a code is read together with what it records.
     */
    public static final int QSL_RECEIVED_CODE = 2;

    public static final int UPLOADED_CODE = 1;
    public static final int FAILED_CODE = -1;
    public static final int EMAILED_CODE = 2;
    public static final int CREATED_CODE = 1;

    /**
     * Boxed and unchecked, so code and date may be null. Both are final and set only in the
     * constructor.
     */
    private final Integer code;
    private final LocalDateTime date;
    /**
     * Constructor for UpdateStatus
     * @param code Code indicating the status (e.g., -1 for Failed, 1 for Uploaded)
     * @param date Date and time of the update
     */
    public UpdateStatus(Integer code, LocalDateTime date) {
        this.code = code;
        this.date = date;
    }
    
    /**
     * Get the update code
     * @return Code indicating the status
     */
    public Integer getCode() {
        return code;
    }
    
    /**
     * Get the update date and time
     * @return Date and time of the update
     */
    public LocalDateTime getDate() {
        return date;
    }
}
