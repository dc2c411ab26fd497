/*
 * Summarises one day of logging in a date spinner and two boxes. The spinner reaches back 90 days
 * up to today. listBox holds QSO, entity, mode and band lines, and listBox2 holds XOTA and contest
 * lines. createContent rebuilds both boxes on the FX thread from ActivityDayUtils queries for the
 * spinner's date; it runs from initialize, from updateDays and on every spinner value change.
 * setupDateSpinner builds a fresh value factory that keeps the shown date and records today in
 * currentDate. A one-thread scheduler reruns it each midnight so the allowed range moves forward,
 * and shutdown stops that scheduler.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.pojo.XotaActivity;
import uk.co.ralsavik.picondo.view.util.ActivityDayUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ActivityDayController implements Initializable,ActivityView {

    /**
     * Created in scheduleMidnightUpdate and stopped only through shutdown.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Day on which the spinner was last set up; updateDays compares it with today to know whether
     * the range is stale.
     */
    private LocalDate currentDate;

    /**
     * Reset on each rebuild so the contest box gets top padding only when an XOTA box sits above
     * it.
     */
    private boolean hasXota;

    /**
     * Held as one field so setupDateSpinner can remove exactly this listener before re-adding it;
     * a new lambda on each call could not be removed.
     */
    private final ChangeListener<LocalDate> dateListener = (obs, oldValue, newValue) -> createContent();

    @FXML
    private Spinner<LocalDate> dateSpinner;

    @FXML
    private VBox listBox;

    @FXML
    private VBox listBox2;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Order matters: both calls queue runLater tasks, so the spinner has its value factory
        // before createContent reads dateSpinner.getValue().
        setupDateSpinner();
        createContent();
        scheduleMidnightUpdate();
    }

    private void createContent() {
        Platform.runLater(()->{
            // Empty list box content pane
            listBox.getChildren().clear();
            listBox2.getChildren().clear();

            // With no QSOs on the date only the 'none' label is shown and listBox2 stays empty.
            int qsoCount = ActivityDayUtils.getQSOCountForDate(dateSpinner.getValue());

            if(qsoCount>0) {
                // Add QSO count
                listBox.getChildren().add(getQSOCountForDate());

                // Add entities count
                listBox.getChildren().add(getDxccEntitiesCountForDate());

                // Add modes used
                listBox.getChildren().add(getModesForDate());

                // Add bands used
                listBox.getChildren().add(getBandsForDate());

                hasXota = false;
                VBox xotasVBox = getXotasForDate();
                if(xotasVBox != null) {
                    // Add XOTA data
                    listBox2.getChildren().add(xotasVBox);
                    hasXota = true;
                }

                VBox contestVBox = getContestForDate();
                if(contestVBox != null) {
                    // Add CONTEST data
                    if(hasXota) {
                        contestVBox.setPadding(new Insets(10,0,0,0));
                    }

                    listBox2.getChildren().add(contestVBox);
                }
            }else {
                // Nothing to report
                listBox.getChildren().add(getNone());
            }
        });
    }

    @Override
    public void updateDays(int days) {
        Platform.runLater(()->{
            // currentDate is set by the task queued during initialize, which runs before this one.
            // If the day has changed the spinner is rebuilt. That rebuild is itself queued, so it
            // runs after the content task below and keeps the date already shown.
            if(!currentDate.isEqual(LocalDate.now())) {
                // Need to update date spinner
                setupDateSpinner();
            }
        });

        createContent();
    }

    private Label getNone() {
        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("x"));
        label.setGraphic(image);
        label.setText(I18NUtils.get("activity.day.none"));

        return label;
    }

    private String getXotaText(XotaActivity xotaActivity) {
        if(xotaActivity.isActivator()) {
            // P2P contacts are looked up by the activity's date and own reference; when found the
            // text gains a suffix such as ', 5 P2P', otherwise nothing.
            XotaActivity p2pXota = ActivityDayUtils.getP2PXotasForDateAndRef(
                    xotaActivity.getLocalDate(),xotaActivity.getMyXotaRef());

            String p2pText = p2pXota!=null ?
                    String.format(", %d P2P", p2pXota.getQsoCount()) : "";

            // QOTA is shown as the quoted profile text; every other Xota uses its enum name.
            String xotaName = xotaActivity.getXota()!=Xota.QOTA ?
                    xotaActivity.getXota().name() :
                    "'" + Profile.QOTA.getText()+"'";

            // The two format strings take their arguments in different orders. Activated uses
            // name, reference, count and the P2P suffix. Not activated uses count, name, and the
            // reference with the suffix joined. Translations must keep these orders.
            if(xotaActivity.isActivated()) {
                // Activated reference
                return String.format(I18NUtils.get("activity.day.activated"),
                                xotaName,
                                xotaActivity.getMyXotaRef(),
                                xotaActivity.getQsoCount(),
                                p2pText);
            }else {
                // No activation
                return String.format(I18NUtils.get("activity.day.not_activated"),
                        xotaActivity.getQsoCount(),
                        xotaName,
                        xotaActivity.getMyXotaRef()+p2pText);
            }

        }else {
            // Hunted
            String qsoText = xotaActivity.getQsoCount() == 1 ? "QSO" : "QSOs";

            // The plural word is chosen here rather than in the translation: a count of 1 gives
            // 'QSO', a count of 3 gives 'QSOs'.
            return String.format(I18NUtils.get("activity.day.hunted"),
                    xotaActivity.getQsoCount(),
                    qsoText);
        }
    }

    private VBox getXotasForDate() {
        VBox vbox = new VBox();
        vbox.setSpacing(10.0);

        List<XotaActivity> xotas = ActivityDayUtils.getXotasForDate(dateSpinner.getValue());

        for(XotaActivity x : xotas) {
            Label label = new Label();
            ImageView image = new ImageView();
            image.setImage(FXUtils.getSmallImage("check"));
            label.setGraphic(image);
            label.setText(getXotaText(x));
            vbox.getChildren().add(label);
        }

        // Returns null when there are no activities, so createContent adds nothing and leaves
        // hasXota false.
        return !xotas.isEmpty() ? vbox : null;
    }

    private VBox getContestForDate() {
        VBox vbox = new VBox();
        vbox.setSpacing(10.0);

        int count = ActivityDayUtils.getContestCountForDate(dateSpinner.getValue());

        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("check"));
        label.setGraphic(image);
        label.setText(String.format(I18NUtils.get("activity.day.qsos_contest"),count));

        vbox.getChildren().add(label);

        // The label is always built, but the box is returned only for a positive count.
        return count>0 ? vbox : null;
    }

    private Label getQSOCountForDate() {
        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("check"));
        label.setGraphic(image);

        String text;
        int count = ActivityDayUtils.getQSOCountForDate(dateSpinner.getValue());

        // The singular text takes no count argument; every other count, zero included, fills the
        // plural format.
        if(count == 1) {
            // Singular text
            text = I18NUtils.get("activity.day.qso");
        }else {
            // Plural text
            text = String.format(I18NUtils.get("activity.day.qsos"),count);
        }

        label.setText(text);

        return label;
    }

    private Label getDxccEntitiesCountForDate() {
        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("check"));
        label.setGraphic(image);

        String text;
        int count = ActivityDayUtils.getDxccEntitiesForDate(dateSpinner.getValue()).size();

        if(count == 1) {
            // Singular text
            text = I18NUtils.get("activity.day.entity");
        }else {
            // Plural text
            text = String.format(I18NUtils.get("activity.day.entities"),count);
        }

        label.setText(text);

        return label;
    }

    private Label getModesForDate() {
        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("check"));
        label.setGraphic(image);

        List<String> modes = ActivityDayUtils.getModesForDate(dateSpinner.getValue());
        label.setText(String.format(I18NUtils.get("activity.day.modes"),getListText(modes)));

        return label;
    }

    private Label getBandsForDate() {
        Label label = new Label();
        ImageView image = new ImageView();
        image.setImage(FXUtils.getSmallImage("check"));
        label.setGraphic(image);

        List<String> bands = ActivityDayUtils.getBandsForDate(dateSpinner.getValue());
        label.setText(String.format(I18NUtils.get("activity.day.bands"),getListText(bands)));

        return label;
    }

    private String getListText(List<String> content) {
        StringBuilder builder = new StringBuilder();
        int count = 0;

        for(String c : content) {
            builder.append(c);
            count++;
            // A separator goes only between items: 20m, 40m, 15m gives '20m, 40m, 15m', one item
            // gives no comma, and an empty list gives an empty string.
            if(count<content.size()) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private void setupDateSpinner() {
        // Wrapped in runLater because the midnight scheduler calls this from its own thread.
        Platform.runLater(() -> {
            // Get current date
            LocalDate today = LocalDate.now();

            // Set max days history
            LocalDate minDate = today.minusDays(90);

            // Assigned inside the task, so currentDate stays null until the first such task has
            // run.
            currentDate = today;

            // Get LocalDate component of spinner to a variable
            LocalDate currentValue = dateSpinner.getValue();

            SpinnerValueFactory<LocalDate> valueFactory = new SpinnerValueFactory<>() {
                {
                    // Keeps the date the user was viewing; only the first setup, when the spinner
                    // has no value, starts at today.
                    setValue(currentValue!=null ? currentValue : today);
                }

                @Override
                public void decrement(int steps) {
                    LocalDate newDate = getValue().minusDays(steps);
                    // The lower bound is fixed at setup time: with today minus 90 as minDate, a
                    // value 3 days above it stepped down 5 stops at minDate.
                    if (newDate.isBefore(minDate)) {
                        newDate = minDate;
                    }
                    setValue(newDate);
                }

                @Override
                public void increment(int steps) {
                    LocalDate newDate = getValue().plusDays(steps);
                    // The upper bound is read on each step, so it follows the clock even before
                    // the midnight rebuild.
                    LocalDate maxDate = LocalDate.now();

                    if (newDate.isAfter(maxDate)) {
                        newDate = maxDate;
                    }
                    setValue(newDate);
                }
            };

            DateTimeFormatter formatter =
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);

            valueFactory.setConverter(new StringConverter<>() {
                @Override
                public String toString(LocalDate date) {
                    return date == null ? "" : date.format(formatter);
                }

                @Override
                public LocalDate fromString(String string) {
                    // An empty or null string gives null; other text must match the long localized
                    // pattern or LocalDate.parse throws.
                    return string == null || string.isEmpty() ? null :
                            LocalDate.parse(string, formatter);
                }
            });

            // Disable editing of date in date spinner
            dateSpinner.setEditable(false);

            // Remove old listener to avoid duplicate triggers
            dateSpinner.valueProperty().removeListener(dateListener);

            // Set new ValueFactory
            dateSpinner.setValueFactory(valueFactory);

            // Add listener to handle date changes
            dateSpinner.valueProperty().addListener(dateListener);
        });
    }

    /**
     * Delays the first run until the next local midnight, for example 3600 seconds when called at
     * 23:00:00, then repeats every 86400 seconds on the scheduler thread. Each run only rebuilds
     * the spinner's value factory.
     */
    private void scheduleMidnightUpdate() {
        // Get the current date and time
        LocalDateTime now = LocalDateTime.now();

        // Get the next midnight
        LocalDateTime nextMidnight = now.toLocalDate()
                .plusDays(1).atStartOfDay();

        // Calculate the initial delay until the next midnight in seconds
        long secondsUntilMidnight = Duration.between(now,nextMidnight).getSeconds();

        // Create a scheduled executor service
        scheduler = Executors.newScheduledThreadPool(1);

        // Schedule the task to run at midnight
        scheduler.scheduleAtFixedRate(this::setupDateSpinner, secondsUntilMidnight,
                24 * 60 * 60, // Run it every 24 hours
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        if(scheduler!=null) {
            // Stops future midnight runs while letting a run already in progress finish; the null
            // check allows a call before initialize has created the scheduler.
            scheduler.shutdown();
        }
    }
}
