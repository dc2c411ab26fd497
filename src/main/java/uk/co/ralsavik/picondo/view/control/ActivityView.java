package uk.co.ralsavik.picondo.view.control;

/**
 * Interface for ActivityView instances that contain data tables.
 */
public interface ActivityView {

    /**
     * For activity views that support this, update the displayed data for QSOs in
     * the last nn-days. 
     * @param days int
     */
	void updateDays(int days);
}
