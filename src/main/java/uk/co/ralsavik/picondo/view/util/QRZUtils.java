/*
 * Uploads the QSOs selected in the list to the QRZ logbook, one background thread per QSO, and
 * records each outcome both in the upload tracking table and on the matching QSOData row. The menu
 * action checks reachability, loads each selected QSO from the database, keeps only those not yet
 * uploaded and hands each pair to submitQSO. submitQSO runs the service call in a JavaFX Task, and
 * its success or failure handler writes 1 or -1 to the tracking repository and the row's qrz flag.
 * The class also builds a display name from a callsign record and can open a QRZ session from
 * stored preferences.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOUploadTrackingRepository;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.qrz.QRZException;
import uk.co.ralsavik.picondo.model.qrz.QRZServiceManager;
import uk.co.ralsavik.picondo.model.qrz.Session;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;

public class QRZUtils {
      
    /**
     * One shared service instance is used by every upload task and by authentication, so several
     * upload threads may call it at the same time.
     */
    private static final QRZServiceManager qrzService = new QRZServiceManager();
    /**
     * Set only by authoriseSession; it keeps its previous value when the stored credentials are
     * incomplete.
     */
    private static Session qrzSession;
        
    private static final Logger LOGGER = LogManager.getLogger();

    public static void submitQSOFromMenuAction() {
        
        // Exits before touching the selection, so an unreachable QRZ log leaves only the error
        // status and uploads nothing.
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.QRZ_LOG)) {
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("callbook.no_connect"));
            return;
        }
        
        ObservableList<QSOData> qsoSelectedList = ControllerRegistry.getInstance().getListController().getSelectedItems();
        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("callbook.update_running"));

        List<QSO> qsoUpload = new ArrayList<>();
        List<QSOData> qsoDataUpload = new ArrayList<>();
        for (QSOData selected : qsoSelectedList) {
            try {
                final Optional<QSO> oQSO = Access.getQSOAccess().findById(selected.getId());
                if (oQSO.isPresent()) {
                    final QSO qso = oQSO.get();
                    // A null or a value below 1 counts as not uploaded, so rows marked -1 after a
                    // failed upload are offered again.
                    if (qso.getQrzUpload() == null || qso.getQrzUpload() < 1) {
                        qsoUpload.add(qso);
                        // The two lists are filled together so that index i in one always matches
                        // index i in the other for the loop below.
                        qsoDataUpload.add(selected);
                    }
                }
            } catch (Exception e) {
                final AppException re = new AppException(e);
                LOGGER.error(String.format("Failed to submit QSO for callsign %s in QRZ for collection of %d", selected.getCallsign(), qsoSelectedList.size()), re);
                // Any lookup failure aborts the whole action before any upload thread starts, even
                // if earlier rows were already collected.
                throw re;
            }
        }
        
        for (int i=0; i<qsoUpload.size(); i++) {
            submitQSO(qsoUpload.get(i), qsoDataUpload.get(i));
        }
               
        // submitQSO only starts a thread and returns, so this status appears while uploads may
        // still be running; their results arrive later through the task handlers.
        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("callbook.update_completed"));

    }

    public static void submitQSO(final QSO qso, final QSOData qsoData) {
        
        final Task<Void> task = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                try {
                    // The check is repeated here because submitQSO is public; when it fails the
                    // task returns null, which still counts as success and marks the row 1.
                    if (qso.getQrzUpload() == null || qso.getQrzUpload() < 1) {
                        qrzService.submitQSO(qso, qsoData);
                    }
                    return null;
                } catch (QRZException | IOException e) {
                    throw new AppException(String.format("Failed to submit QSO for callsign %s in QRZ", qso.getCall()), e);
                }
            }
        };
        
        // Task handlers run on the JavaFX application thread after the call finishes; the tracking
        // update succeeds or throws before the row flag is changed, so a throw leaves qsoData
        // untouched.
        task.setOnSucceeded(event -> {
            
            LOGGER.debug("Successful QRZ submission for {} ", qso.getCall());
            
            try {
                Access.getQSOUploadTrackingRepository().updateServiceUpload(QSOUploadTrackingRepository.UploadService.QRZ, qso.getId(), 1, LocalDateTime.now());
            } catch (Exception e) {
                throw new AppException(e.getMessage(), e);
            }
            
            Platform.runLater(() -> {
                qsoData.setQrz(1);                
            });
        });
        task.setOnFailed(event -> {
            
            LOGGER.error("{} {}", I18NUtils.get("log.qrz_upload_fail"), qso.getCall());
            
            try {
                // -1 marks a failed upload; the menu action treats it like a missing value and
                // retries it.
                Access.getQSOUploadTrackingRepository().updateServiceUpload(QSOUploadTrackingRepository.UploadService.QRZ, qso.getId(), -1, LocalDateTime.now());
            } catch (Exception e) {
                throw new AppException(e.getMessage(), e);
            }
            
            Platform.runLater(() -> {
                ControllerRegistry.getInstance().getLogController().updateErrorStatus(MessageFormat.format("{0} {1}", I18NUtils.get("log.qrz_upload_fail"), qso.getCall()));
                qsoData.setQrz(-1);
            });
        });
        new Thread(task).start();
    
    }
    
    /**
     * Joins first name and name with a single space only when both exist, e.g. "Ann" and "Lee"
     * give "Ann Lee", only "Lee" gives "Lee", and neither gives an empty string.
     */
    public static String getFullName(Callsign cs) {
        StringBuilder builder = new StringBuilder();
        if (cs.getFname() != null) {
            builder.append(cs.getFname());
        }
        if (cs.getName() != null) {
            if (cs.getFname() != null) {
                builder.append(" ");
            }
            builder.append(cs.getName());
        }
        return builder.toString();
    }

    private static void authoriseSession() throws AppException {
        final CryptoUtils cryptoUtils = new CryptoUtils();
        final String qrzUsername = PreferUtils.get("QRZ_USER");
        final String qrzEncryptedPassword = PreferUtils.get("QRZ_PASSWORD");
        // Both the user name and the encrypted password must be stored; otherwise the method
        // returns quietly with no session change.
        if (qrzUsername!=null && qrzEncryptedPassword!=null) {
            try {
                // The stored password is decrypted with the APP_HASHCODE preference before
                // authentication, and any decryption or login failure becomes an AppException.
                final String qrzPassword = cryptoUtils.decrypt(qrzEncryptedPassword, PreferUtils.get("APP_HASHCODE"));
                qrzSession = qrzService.authenticate(qrzUsername, qrzPassword, App.APP_NAME);
            } catch(Exception e) {
                throw new AppException(e.getMessage(), e);
            }
        }
    }

}
