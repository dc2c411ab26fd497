/*
 * Carries the JSON body the API returns for queries and errors: a success flag, a message, the QSO
 * list and its size.
 */
package uk.co.ralsavik.picondo.model.api;

import java.util.List;

/**
 * API response wrapper for queries
 * 
 */
public class ApiQueryResponse {
	
    private final boolean success;
    private final String message;
    private final List<QSOData> qsos;
    private final int count;

    public ApiQueryResponse(final boolean success, final String message, final List<QSOData> qsos) {
        this.success = success;
        this.message = message;
        this.qsos = qsos;
        // The count is fixed here from the list size, or 0 for a null list, so later changes to a
        // mutable list are not reflected.
        this.count = qsos != null ? qsos.size() : 0;
    }

    public static ApiQueryResponse success(final List<QSOData> qsos) {
        return new ApiQueryResponse(true, "Query successful", qsos);
    }

    public static ApiQueryResponse error(final String message) {
        // Errors carry an empty list, so their count is 0.
        return new ApiQueryResponse(false, message, List.of());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<QSOData> getQsos() {
        return qsos;
    }

    public int getCount() {
        return count;
    }
}
