/*
 * Shows NOAA space weather in a JavaFX view: current indicators as table rows and circled letter
 * labels, and today's 3-hour Kp forecast as a bar chart labelled in local time. initialize sets up
 * the table columns and the tab-preference listener, then checks that two NOAA remotes can be
 * reached. If they can, it schedules an indicator refresh every 30 minutes, schedules a forecast
 * refresh at 00:35 and 12:35 UTC, and fetches the forecast once straight away. Each refresh runs a
 * Task on a new thread and hands the parsed result to the FX thread. The same indicatorList, chart
 * and axes are reused by every refresh.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.weather.KpDayForecast;
import uk.co.ralsavik.picondo.model.weather.KpForecastData;
import uk.co.ralsavik.picondo.model.weather.NoaaKpIndexParser;
import uk.co.ralsavik.picondo.model.weather.NoaaSpaceWeatherParser;
import uk.co.ralsavik.picondo.model.weather.SpaceWeatherData;
import uk.co.ralsavik.picondo.view.data.WeatherIndicatorData;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.WeatherUtils;

public class WeatherController implements Initializable {

    /**
     * Backing list of indicatorTable; setupIndicators clears and refills it on the FX thread at
     * each refresh.
     */
    private final ObservableList<WeatherIndicatorData> indicatorList = FXCollections.observableArrayList();
    private final CategoryAxis xAxis = new CategoryAxis();
    private final NumberAxis yAxis = new NumberAxis();
    /**
     * The chart and its axes are built once; initialize adds the chart to chartHBox, and
     * createGraph reconfigures it and replaces its series on each forecast refresh.
     */
    private final BarChart<String, Number> barChart = new BarChart<>(xAxis, yAxis);

    /**
     * Each refresh kind has its own single-thread scheduler, so runs of one kind queue only behind
     * their own kind.
     */
    private final ScheduledExecutorService currentScheduler = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService forecastScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Eight consecutive three-hour UTC windows covering one day; the last wraps to "00", which
     * both range methods read as midnight of the next day. Position i here is the x slot for
     * kpValues[i].
     */
    private final String[] utcRanges = {"00-03", "03-06", "06-09", "09-12", "12-15", "15-18", "18-21", "21-00"};

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private Tab graphTab;
    @FXML
    private Tab tableTab;
    @FXML
    private TabPane tabPane;
    @FXML
    private VBox latestVBox;
    @FXML
    private HBox chartHBox;
    @FXML
    private Tooltip indicatorTooltip;
    @FXML
    private TableView<WeatherIndicatorData> indicatorTable;
    @FXML
    private TableColumn<WeatherIndicatorData, String> indicatorColumn;
    @FXML
    private TableColumn<WeatherIndicatorData, String> valueColumn;
    @FXML
    private TableColumn<WeatherIndicatorData, String> scaleColumn;
    @FXML
    private TableColumn<WeatherIndicatorData, String> measureColumn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        graphTab.setGraphic(new ImageView(FXUtils.getSmallImage("chart-column")));
        tableTab.setGraphic(new ImageView(FXUtils.getSmallImage("table")));

        chartHBox.getChildren().add(barChart);

        // PropertyValueFactory finds values by property name at runtime, so these strings must
        // match accessors of WeatherIndicatorData.
        indicatorTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        indicatorColumn.setCellValueFactory(new PropertyValueFactory<>("indicator"));
        measureColumn.setCellValueFactory(new PropertyValueFactory<>("measure"));
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        scaleColumn.setCellValueFactory(new PropertyValueFactory<>("scale"));

        // Colours the scale text with the row's own colour string; cells are reused across rows,
        // so the empty branch clears text and graphic.
        scaleColumn.setCellFactory(column -> {
            return new TableCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        WeatherIndicatorData row = getTableRow().getItem();
                        setStyle("-fx-text-fill: " + row.getColor());
                        setText(item);
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });

        // Stores the index of the chosen tab under "VIEW_TAB"; newTab can be null when the
        // selection is cleared, so that case is skipped.
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab != null) {
                PreferUtils.put("VIEW_TAB", tabPane.getTabs().indexOf(newTab));
            }
        });

        indicatorTable.setItems(indicatorList);

        // CHECK REACHABILITY OF THE NOAA SERVICES
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.NOAA_WWV)) {
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("weather.no_connect"));
            return;
        }
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.NOAA_3DAY)) {
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("weather.no_connect"));
            return;
        }

        // Initial delay is zero, so the indicators also load immediately.
        scheduleCurrentAtFixedTimes(() -> {
            setupIndicators();
            LOGGER.info("Refreshed current condition indicators");
        });

        scheduleForecastAtFixedTimes(() -> {
            setupForecast();
            LOGGER.info("Refreshed forecast indicators");
        });

        // The forecast scheduler's first run waits for the next 00:35 or 12:35 UTC, so the chart
        // is filled once now.
        setupForecast();
        LOGGER.info("Refreshed forecast indicators");


    }

    /**
     * I/O and interrupt errors are logged and turned into a null result, so the task still
     * succeeds and the handler below returns early, leaving the previous display in place.
     */
    private void setupIndicators() {
        Task<SpaceWeatherData> task = new Task<>() {
            @Override
            protected SpaceWeatherData call() throws Exception {
                try {
                    return NoaaSpaceWeatherParser.readSpaceWeatherData();
                } catch (IOException | InterruptedException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                return null;
            }
        };

        task.setOnSucceeded(event ->
                Platform.runLater(() -> {
                    SpaceWeatherData spaceWeatherData = task.getValue();

                    if (spaceWeatherData == null) {
                        return;
                    }

                    // The list and the label column are both cleared before the rebuild, so
                    // repeated refreshes don't stack duplicates; the heading label is added back
                    // first.
                    indicatorList.clear();
                    latestVBox.getChildren().clear();

                    Label currLabel = new Label(I18NUtils.get("weather.current"));
                    currLabel.setFont(new Font("Ubuntu", 18));
                    latestVBox.getChildren().add(currLabel);

                    // A value of -1 marks a missing reading; that indicator is then left out of
                    // both the table and the label column.
                    if (spaceWeatherData.getPlanetaryKIndex() != -1) {
                        WeatherIndicatorData kidx = WeatherUtils.getKappaIndicator(spaceWeatherData.getPlanetaryKIndex());
                        indicatorList.add(kidx);
                        latestVBox.getChildren().add(FXUtils.createCircledLetterLabel("K", Color.valueOf(kidx.getColor()), kidx.getMeasure()));
                    }

                    if (spaceWeatherData.getPlanetaryAIndex() != -1) {
                        WeatherIndicatorData aidx = WeatherUtils.getAlphaIndicator(spaceWeatherData.getPlanetaryAIndex());
                        indicatorList.add(aidx);
                        latestVBox.getChildren().add(FXUtils.createCircledLetterLabel("A", Color.valueOf(aidx.getColor()), aidx.getMeasure()));
                    }

                    if (spaceWeatherData.getSolarFlux() != -1) {
                        WeatherIndicatorData sfi = WeatherUtils.getSolarFluxIndicator(spaceWeatherData.getSolarFlux());
                        indicatorList.add(sfi);
                        latestVBox.getChildren().add(FXUtils.createCircledLetterLabel("SF", Color.valueOf(sfi.getColor()), sfi.getMeasure()));
                    }

                    // S and R levels appear only in the table and only when above 0; the boolean
                    // picks the S variant (true) or the R variant (false).
                    if (spaceWeatherData.getSLevel() > 0) {
                        indicatorList.add(WeatherUtils.getSRIndicator(spaceWeatherData.getSLevel(), true));
                    }

                    if (spaceWeatherData.getRLevel() > 0) {
                        indicatorList.add(WeatherUtils.getSRIndicator(spaceWeatherData.getRLevel(), false));
                    }

                    // The tooltip shows the data's UTC timestamp converted to local time, followed
                    // by the zone id, e.g. "... Europe/London Time".
                    LocalDateTime lt = TimeUtils.getLocalDateTimeFromUTC(spaceWeatherData.getUtcDateTime());
                    String lText = TimeUtils.dateTimeFormatter.format(lt);
                    indicatorTooltip.setText(String.format("%s %s %s Time", I18NUtils.get("weather.updated_on"), lText, ZoneId.systemDefault()));
                }));

        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> LOGGER.error(event.getSource().getException().getMessage()));
        });

        Thread currentThread = new Thread(task, "Picondo NOAA 3-Day Forecast Thread");

        currentThread.start();

    }

    /**
     * Unlike setupIndicators, fetch errors are wrapped in AppException, so the task fails and only
     * the onFailed logger runs.
     */
    private void setupForecast() {
        Task<KpForecastData> task = new Task<>() {
            @Override
            protected KpForecastData call() throws Exception {
                try {
                    return NoaaKpIndexParser.fetchAndParse();
                } catch (IOException | InterruptedException e) {
                    throw new AppException(e.getMessage(), e);
                }
            }
        };

        task.setOnSucceeded(event -> Platform.runLater(() -> {
            KpForecastData forecastData = task.getValue();
            KpDayForecast kpDayForecastForToday = null;

            // Matches against the local date from LocalDate.now(); if several entries share that
            // date, the last one wins.
            for (KpDayForecast dayForecast : forecastData.getDailyForecasts()) {
                if (dayForecast.getDate().equals(LocalDate.now())) {
                    kpDayForecastForToday = dayForecast;
                }
            }

            // With no entry for today the chart keeps whatever it showed before.
            if (kpDayForecastForToday == null) {
                return;
            }

            // Values are stored in the order getUtcRanges returns them, and slot i is drawn under
            // the local label of utcRanges[i], so both orders must agree.
            Number[] kpValues = new Number[8]; // A value for each 3 hours
            int count = 0;
            for (String range : kpDayForecastForToday.getUtcRanges()) {
                kpValues[count++] = kpDayForecastForToday.getKpValue(range);
            }

            createGraph(kpValues);

        }));

        task.setOnFailed(event -> LOGGER.error(task.getException()));

        new Thread(task, "Picondo NOAA 3-Day Forecast Thread").start();
    }

    private void createGraph(Number[] kpValues) {
        // The y axis is fixed to the 0–9 Kp scale with one tick per unit, so bars stay comparable
        // between refreshes.
        xAxis.setLabel(String.format("%s, %s Time", TimeUtils.dateFormatter.format(LocalDateTime.now()), ZoneId.systemDefault()));
        yAxis.setLabel("K");
        yAxis.setLowerBound(0);
        yAxis.setUpperBound(9);
        yAxis.setTickUnit(1);
        yAxis.setAutoRanging(false);

        barChart.setTitle(I18NUtils.get("weather.forecast"));
        barChart.setLegendVisible(false);
        barChart.setPrefWidth(400);
        barChart.setPrefHeight(300);

        XYChart.Series<String, Number> series = new XYChart.Series<>();

        // Labels are rebuilt on every call because the local offset, and with it each label, can
        // change with daylight saving time.
        String[] localTimeRanges = convertUtcToLocalTimeRanges(utcRanges);
        int currentTimeIndex = getCurrentHourRangeIndex();

        // Old data is removed first, so the chart holds only the one new series.
        barChart.getData().clear();
        series.getData().clear();

        series.getData().add(new XYChart.Data<>(localTimeRanges[0], kpValues[0]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[1], kpValues[1]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[2], kpValues[2]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[3], kpValues[3]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[4], kpValues[4]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[5], kpValues[5]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[6], kpValues[6]));
        series.getData().add(new XYChart.Data<>(localTimeRanges[7], kpValues[7]));

        barChart.getData().add(series);

        // Bar nodes exist only once the series is in the chart; styling is queued to a later FX
        // pulse, and applyBarColors skips any point whose node is still null.
        Platform.runLater(() -> applyBarColors(series, currentTimeIndex));

    }

    /**
     * Finds today's UTC window for the current hour. Hour 4 lies in "03-06" and gives 1. Hour 22
     * hits the wrapping "21-00" (start 21 > end 0), where 22 >= 21 holds, giving 7. If no window
     * matched, the count utcRanges.length would come back, which matches no bar.
     */
    private int getCurrentHourRangeIndex() {
        int currentHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        String currentRange = null;
        int count = 0;
        for (String range : utcRanges) {
            String[] parts = range.split("-");
            int start = Integer.parseInt(parts[0]);
            int end = Integer.parseInt(parts[1]);

            if (start < end) {
                if (currentHour >= start && currentHour < end) {
                    currentRange = range;
                    return count;
                }
            } else {
                if (currentHour >= start || currentHour < end) {
                    currentRange = range;
                    return count;
                }
            }
            count++;
        }

        return count;
    }

    /**
     * Each bar gets the colour that getKappaIndicator gives for its value; the bar for the current
     * slot also gets a border, white under the dark theme and grey otherwise.
     */
    private void applyBarColors(XYChart.Series<String, Number> series, int currentIndex) {
        for (int i = 0; i < series.getData().size(); i++) {
            XYChart.Data<String, Number> data = series.getData().get(i);
            double value = data.getYValue().doubleValue();
            String color = WeatherUtils.getKappaIndicator(value).getColor();

            String currentWithBorder = "";

            if (i == currentIndex) {
                String currentColor = PreferUtils.getBool("DARK_THEME") ? "#FFFFFF" : "#535353";
                currentWithBorder = " -fx-border-color: " + currentColor + "; -fx-border-width: 1px; -fx-border-radius: 5;";
            }

            if (data.getNode() != null) {
                data.getNode().setStyle("-fx-bar-fill: " + color + "; -fx-background-radius: 5;" + currentWithBorder);
            }
        }
    }

    /**
     * Uses the JVM default zone as the local zone.
     */
    public static String[] convertUtcToLocalTimeRanges(String[] utcRanges) {
        return convertUtcToLocalTimeRanges(utcRanges, ZoneId.systemDefault());
    }

    /**
     * Hours are shifted through today's UTC date into the given zone. Under UTC+1, "21-00" becomes
     * start 22 and end 01, so the label is "22-01". Minutes of non-whole-hour offsets are dropped:
     * under UTC+5:30, "00-03" gives 05:30 to 08:30 and the label "05-08".
     */
    public static String[] convertUtcToLocalTimeRanges(String[] utcRanges, ZoneId localTimeZone) {
        String[] localRanges = new String[utcRanges.length];
        ZonedDateTime referenceUtc = ZonedDateTime.now(ZoneOffset.UTC);

        for (int i = 0; i < utcRanges.length; i++) {
            String utcRange = utcRanges[i];
            String[] parts = utcRange.split("-");
            // Throws AppException unless the range has exactly one dash; non-numeric parts throw
            // NumberFormatException from parseInt.
            if (parts.length != 2) {
                throw new AppException("Invalid time range format: " + utcRange);
            }

            int startHour = Integer.parseInt(parts[0]);
            int endHour = Integer.parseInt(parts[1]);

            // An end of "00" after a non-zero start means midnight closing the day; it becomes 24
            // so the end below is moved to the next day instead of falling before the start.
            if (endHour == 0 && startHour > 0) {
                endHour = 24;
            }

            ZonedDateTime utcStart = referenceUtc.withHour(startHour).withMinute(0).withSecond(0);
            ZonedDateTime localStart = utcStart.withZoneSameInstant(localTimeZone);

            ZonedDateTime utcEnd = referenceUtc.withHour(endHour % 24).withMinute(0).withSecond(0);
            if (endHour == 24) {
                utcEnd = utcEnd.plusDays(1);
            }
            ZonedDateTime localEnd = utcEnd.withZoneSameInstant(localTimeZone);

            String localStartStr = String.format("%02d", localStart.getHour());
            String localEndStr = String.format("%02d", localEnd.getHour());

            if (localEnd.getHour() == 0 && (localEnd.getDayOfYear() != localStart.getDayOfYear())) {
                localEndStr = "00";
            }

            localRanges[i] = localStartStr + "-" + localEndStr;
        }

        return localRanges;
    }

    /**
     * Runs at once and then every 30 minutes from each start; the runnable only starts a fetch
     * thread and returns, so network time does not delay the next run.
     */
    public void scheduleCurrentAtFixedTimes(Runnable task) {
        currentScheduler.scheduleAtFixedRate(task, 0, 30, TimeUnit.MINUTES);
    }

    /**
     * After the first run at the next 00:35 or 12:35 UTC, the task repeats every 12 hours (43200
     * s), which keeps it on those two times; dt exists only for the log line.
     */
    public void scheduleForecastAtFixedTimes(Runnable task) {
        long initialDelay = computeInitialDelay();
        long period = Duration.ofHours(12).toSeconds();

        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
        dt = dt.plusSeconds(initialDelay);

        forecastScheduler.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.SECONDS);
        LOGGER.info("Next forecast refresh at {}", TimeUtils.fullDateTimeFormatter.format(dt.toLocalDateTime()));
    }

    /**
     * Picks the next 00:35 or 12:35 UTC after now. At 10:00 today's 00:35 has passed, so the
     * target is 12:35 and the delay is 9300 s. At 13:00 both have passed, so the target moves to
     * 00:35 tomorrow and the delay is 41700 s. At exactly 12:35 the >= test also moves the target
     * to the next day.
     */
    private long computeInitialDelay() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime next = now.withHour(0).withMinute(35).withSecond(0).withNano(0);
        if (now.compareTo(next) >= 0) {
            next = now.withHour(12).withMinute(35).withSecond(0).withNano(0);
            if (now.compareTo(next) >= 0) {
                next = next.plusDays(1).withHour(0);
            }
        }
        return Duration.between(now, next).toSeconds();
    }

}
