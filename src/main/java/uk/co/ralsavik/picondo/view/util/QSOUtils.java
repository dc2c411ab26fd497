/*
 * Backs up the QSO database to a JSON file and restores it from one chosen by the user. Backup
 * runs at once and reports the boolean result from DbUtils in an alert. Restore first shows a
 * warning and runs only through the RestoreAction callback, which restores the chosen file and, on
 * success, reloads the open logbook, the QSO list, the recent QSOs and the logbooks view. In both
 * paths an exception is shown to the user and then rethrown as an AppException.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.File;

import javafx.stage.FileChooser;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.DbUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

public class QSOUtils {

    public static void backup() {

        final FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_jsn"), "*.json");

        fileChooser.setInitialDirectory(ValidUtils.getValidFolder("EXPORT_FOLDER"));
        fileChooser.getExtensionFilters().add(extFilter);

        File file = fileChooser.showSaveDialog(App.getStage());
        // A cancelled dialog returns null and ends the backup with nothing written.
        if (file == null) {
            return;
        }
        file = ValidUtils.getValidFileExtension(file, ".json");

        boolean result;
        try {
            result = DbUtils.backupDb(file);
        } catch (Exception e) {
            AlertUtils.showError(I18NUtils.get("window.failed"), e.getMessage());
            // The error alert is shown first, then the rethrow stops the method, so the result
            // alerts below are not reached.
            throw new AppException(e.getMessage(), e);
        }
        
        // A false result from DbUtils counts as failure without an exception, and gets its own
        // message.
        if (result) {
            AlertUtils.showInfo(I18NUtils.get("window.success"), I18NUtils.get("app.backup_success"));
        } else {
            AlertUtils.showError(I18NUtils.get("window.failed"), I18NUtils.get("app.backup_fail"));
        }
    }

    public static void restore() {

        final FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_jsn"), "*.json");

        fileChooser.setInitialDirectory(ValidUtils.getValidFolder("IMPORT_FOLDER"));
        fileChooser.getExtensionFilters().add(extFilter);

        // An open dialog is used, so the file name is taken as chosen, with no extension check.
        File file = fileChooser.showOpenDialog(App.getStage());
        if (file == null) {
            return;
        }
        
        // Nothing is restored here; the file is kept in a RestoreAction that does the work when
        // AlertUtils calls onProceedAction.
        AlertUtils.showWarn(new RestoreAction(file),
                I18NUtils.get("app.qso_deletes"),
                String.format(I18NUtils.get("app.qso_deletes_confirm"))
        );
    }
    
    /**
     * Holds the file chosen in restore() until the user confirms the warning.
     */
    private static class RestoreAction implements AlertUtils.Callback {

        private final File file;
        
        RestoreAction(File file) {
            this.file = file;
        }
        
        @Override
        public void onProceedAction() {
            boolean result;
            try {
                result = DbUtils.restoreDb(file);
            } catch (Exception e) {
                AlertUtils.showError(I18NUtils.get("window.failed"), e.getMessage());
                throw new AppException(e.getMessage(), e);
            }

            if (result) {
                AlertUtils.showInfo(I18NUtils.get("window.success"), I18NUtils.get("app.restore_success"));
                
                // Views are refreshed only after a successful restore, starting with the open
                // logbook before the list is reloaded.
                ControllerRegistry.getInstance().getLogController().updateOpenLogbook();
                ControllerRegistry.getInstance().getListController().addQSOs();
                ControllerRegistry.getInstance().getListController().drawRecentQSOs();
                ControllerRegistry.getInstance().getLogbooksController().updateLogbooks();

            } else {
                // On failure the views are not refreshed and keep showing the data they held
                // before.
                AlertUtils.showError(I18NUtils.get("window.failed"), I18NUtils.get("app.restore_fail"));
            }
        }
    }
    
}
