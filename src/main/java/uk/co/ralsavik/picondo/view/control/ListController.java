/*
 * Shows the QSOs of the current logbook in a multi-select table and keeps the map in step with
 * that table. The QSOs are loaded from the repository and converted to QSOData rows, each with a
 * computed distance and bearing, and shown newest first. The columns use custom cells for the
 * flag, the bearing arrow, the status icons and the profile icon. Changes to the list add or
 * remove lines and markers through MapViewUtils, always queued on the FX thread with
 * Platform.runLater. The fields qsoList, searchData and the marker fields are shared by all
 * methods, and initialize must run before anything else because it creates the country lookup and
 * binds the list to the table.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.country.CountryLookupService;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.pojo.XotaInfo;
import uk.co.ralsavik.picondo.model.util.GeoUtils;
import uk.co.ralsavik.picondo.model.util.MapViewUtils;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.ColumnUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ListController implements Initializable {

	/**
	 * Created in initialize before the columns get their cell factories, because every callsign
	 * cell calls it to find a flag.
	 */
	private CountryLookupService countryLookupService;

	/**
	 * Backs the table through setupTableView, so any change here shows at once; index 0 always
	 * holds the newest QSO because refreshQSOData fills it in reverse order and addQSO inserts at
	 * the front.
	 */
	private final ObservableList<QSOData> qsoList = FXCollections.observableArrayList();
	/**
	 * Row whose station marker was selected by a right-click on a single selection; it is kept so
	 * the next click can deselect that marker again.
	 */
	private QSOData lastSelectedQSO;
	/**
	 * Set by refreshQSODataWithSearch and reset only by clearSearch; while true, addQSO clears the
	 * search instead of inserting a row.
	 */
	private boolean searchData = false;
	/**
	 * Callsign of the target marker on the map; it is set and cleared inside FX-thread tasks.
	 */
	private String targetMarker;
	/**
	 * Reference of the XOTA that should stay on the map; while non-null, refreshQSOData redraws it
	 * after each reload.
	 */
	private String xotaMarker;
	/**
	 * Reference of the XOTA marker actually added to the map, used to remove it before another is
	 * drawn.
	 */
	private String lastXotaRef = null; // Ham radio term "REFERENCE"
	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
	private TableView<QSOData> logTableView;

	@FXML
	private TableColumn<QSOData, LocalDateTime> dateTime;

	@FXML
	private TableColumn<QSOData, String> callsign, freq, band, mode, sent, received, name, comment, qth, country, distance, bearing;

	@FXML
	private TableColumn<QSOData, Integer> lotw, qslCard, clublog, qrz;

	@FXML
	private TableColumn<QSOData, String> myRef, ref;

	@FXML
	private TableColumn<QSOData, Integer> profile;

	@FXML
	private Tooltip logTooltip;

	/**
	 * Order matters: the columns need the lookup service, the view binds qsoList, and only then
	 * addQSOs fills the list.
	 */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		countryLookupService = new CountryLookup();
		setupTableColumns();
		setupTableView();
		setupActionSettings();
		addQSOs();
	}

	/**
	 * The flag stays set after this call, so later additions clear the search until clearSearch is
	 * called.
	 */
	public void refreshQSODataWithSearch(List<QSO> qsos) {
		searchData = true;
		refreshQSOData(qsos);
	}

	/**
	 * The list is rebuilt from scratch and its order reversed, so input [A, B, C] becomes rows [C,
	 * B, A].
	 */
	public void refreshQSOData(List<QSO> qsos) {
		qsoList.clear();
		// Populate the qsoList with formatted QSO data (most recent first)
		for (int i = qsos.size() - 1; i >= 0; i--) {
			QSO inputQSO = qsos.get(i);
			qsoList.add(getQSOData(inputQSO));
		}
		// If there is an outdoors XOTA selected, draw again
		if (xotaMarker != null) {
			drawXotaMarker();
		}
	}

	/**
	 * Builds a display row from an entity, joining the date and start time into one LocalDateTime;
	 * distance and bearing stay unset when the QSO has no gridsquare.
	 */
	private QSOData getQSOData(QSO inputQSO) {
		QSOData qsoData = new QSOData(inputQSO.getId());
		qsoData.setDateTime(LocalDateTime.of(inputQSO.getQsoDate(), inputQSO.getTimeOn()));
		qsoData.setCallsign(inputQSO.getCall());
		qsoData.setFreq(inputQSO.getFreq());
		qsoData.setBand(inputQSO.getBand());
		String displayedMode = ModeUtils.getDisplayedMode(inputQSO);
		qsoData.setMode(displayedMode);
		qsoData.setSent(inputQSO.getRstSent());
		qsoData.setReceived(inputQSO.getRstRcvd());
		qsoData.setQth(inputQSO.getQth());
		qsoData.setCountry(inputQSO.getCountry());
		qsoData.setName(inputQSO.getName());
		qsoData.setComment(inputQSO.getComment());
		qsoData.setGridsquare(inputQSO.getGridsquare());
		qsoData.setLotw(inputQSO.getLotwUpload());
		qsoData.setQslCard(inputQSO.getQslCard());
		qsoData.setClublog(inputQSO.getClublogUpload());
		qsoData.setQrz(inputQSO.getQrzUpload());
		logDistanceBearing(qsoData, inputQSO.getGridsquare());
		qsoData.setMyRef(inputQSO.getMyXotaRef());
		qsoData.setRef(inputQSO.getXotaRef());
		qsoData.setProfileId(inputQSO.getProfileId());
		return qsoData;
	}

	/**
	 * In search mode the search controller is told to clear, and no row is inserted; otherwise the
	 * row goes to the front unless an equal row is already present (contains uses equals).
	 */
	public void addQSO(QSOData qso) {
		if (searchData) {
			ControllerRegistry.getInstance().getSearchController().onClearAction();
		} else if (!qsoList.contains(qso)) {
			qsoList.addFirst(qso);
		}
		// Row 0 is selected in both branches.
		logTableView.getSelectionModel().clearAndSelect(0); // Select the added QSO
	}

	/**
	 * Leaves search mode and reloads the whole current logbook.
	 */
	public void clearSearch() {
		searchData = false;
		addQSOs();
	}

	/**
	 * The logbook id comes from the CURRENT_LOGBOOK_ID preference, 1 if unset; a failed load
	 * empties the table, while a null result leaves it unchanged.
	 */
	public void addQSOs() {
		List<QSO> qsos = null;
		try {
			qsos = Access.getQSOSearchRepository().findByLogbookId(PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1L), true);
		} catch (Exception e) {
			LOGGER.error("Failed to load QSOs for logbook", e);
			qsoList.clear();
			return;
		}
		if (qsos != null) {
			refreshQSOData(qsos);
		}
	}

	/**
	 * Converts our own gridsquare (read from preferences on every call) and the remote one to
	 * latitude/longitude pairs, then computes distance and bearing. Distance is formatted with
	 * grouping and one decimal, so 1234.56 gives "1,234.6 km" in an English locale. The bearing is
	 * stored as a raw number string so the bearing cell can parse it back.
	 */
	private void logDistanceBearing(QSOData listQSOData, String remoteGridsquare) {
		if (remoteGridsquare == null || remoteGridsquare.isBlank()) return;
		double[] myGeo = GeoUtils.maidenheadToLatLon(PreferUtils.getMyGridsquare());
		double[] remoteGeo = GeoUtils.maidenheadToLatLon(remoteGridsquare);
		double distance = GeoUtils.distance(myGeo[0], myGeo[1], remoteGeo[0], remoteGeo[1]);
		double bearing = GeoUtils.bearing(myGeo[0], myGeo[1], remoteGeo[0], remoteGeo[1]);
		listQSOData.setDistance(String.format("%,.1f km", distance));
		listQSOData.setBearing(String.valueOf(bearing));
	}

	/**
	 * Builds an arrow pointing up (shaft from y 0 to -20, head from -25 to -15), so a rotation of
	 * 0 means north; JavaFX rotates clockwise, so a bearing of 90 points right, to the east. The
	 * arrow is drawn in a light colour when the dark theme is on.
	 */
	public StackPane drawBearing(double bearing) {
		// Shaft (thicker & more visible)
		Line shaft = new Line(0, 0, 0, -20);
		Color color = Color.BLACK;
		if (PreferUtils.getBool("DARK_THEME")) {
			color = Color.web("#cdd6f4");
		}
		shaft.setStroke(color);
		shaft.setStrokeWidth(2); // Thicker

		// Arrow head (bigger for clarity)
		Polygon head = new Polygon(
				0, -25, // top
				-5, -15, // bottom left
				5, -15  // bottom right
		);
		head.setFill(color);

		// Combine arrow
		StackPane arrow = new StackPane(shaft, head);

		// Set bearing
		arrow.setRotate(bearing);
		return arrow;
	}

	/**
	 * Each upload column is visible only while its service preference is true; settingsChanged
	 * calls this again after the settings change.
	 */
	public void setupActionSettings() {
		boolean lotwOn = PreferUtils.getBool("LOTW_VALID_INPUT");
		lotw.setVisible(lotwOn);
		boolean clublogOn = PreferUtils.getBool("CLUBLOG_VALID_INPUT");
		clublog.setVisible(clublogOn);
		boolean qrzOn = PreferUtils.getBool("QRZ_VALID_INPUT");
		qrz.setVisible(qrzOn);
	}

	public void settingsChanged() {
		setupActionSettings();
	}

	/**
	 * The PropertyValueFactory names must match the QSOData property getters, or the cells stay
	 * blank; the profile column reads "profileId".
	 */
	private void setupTableColumns() {

		dateTime.setCellValueFactory(new PropertyValueFactory<>("dateTime"));
		callsign.setCellValueFactory(new PropertyValueFactory<>("callsign"));
		freq.setCellValueFactory(new PropertyValueFactory<>("freq"));
		band.setCellValueFactory(new PropertyValueFactory<>("band"));
		mode.setCellValueFactory(new PropertyValueFactory<>("mode"));
		sent.setCellValueFactory(new PropertyValueFactory<>("sent"));
		received.setCellValueFactory(new PropertyValueFactory<>("received"));
		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		comment.setCellValueFactory(new PropertyValueFactory<>("comment"));
		qth.setCellValueFactory(new PropertyValueFactory<>("qth"));
		country.setCellValueFactory(new PropertyValueFactory<>("country"));
		distance.setCellValueFactory(new PropertyValueFactory<>("distance"));
		bearing.setCellValueFactory(new PropertyValueFactory<>("bearing"));

		lotw.setCellValueFactory(new PropertyValueFactory<>("lotw"));
		qslCard.setCellValueFactory(new PropertyValueFactory<>("qslCard"));
		clublog.setCellValueFactory(new PropertyValueFactory<>("clublog"));
		qrz.setCellValueFactory(new PropertyValueFactory<>("qrz"));

		myRef.setCellValueFactory(new PropertyValueFactory<>("myRef"));
		ref.setCellValueFactory(new PropertyValueFactory<>("ref"));
		profile.setCellValueFactory(new PropertyValueFactory<>("profileId"));

		// The profile cell ignores its own value and reads the profile id from the row item.
		profile.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				profileCellFactoryUpdateItem(this, item, empty);
			}
		});

		// LoTW, Club Log and QRZ use the upload icon set (upload = true); only the QSL card column
		// below uses the card icon set.
		lotw.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				statusCellFactoryUpdateItem(this, item, empty, true);
			}
		});

		clublog.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				statusCellFactoryUpdateItem(this, item, empty, true);
			}
		});

		qrz.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				statusCellFactoryUpdateItem(this, item, empty, true);
			}
		});

		qslCard.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				statusCellFactoryUpdateItem(this, item, empty, false);
			}
		});

		// Dates are formatted by TimeUtils instead of LocalDateTime.toString.
		dateTime.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(TimeUtils.getFormattedRecentDates(item));
				} else {
					setText(null);
				}
			}
		});

		// The text is set before the lookup, so the callsign still shows when the lookup fails;
		// each failure path also clears the graphic so a reused cell does not keep an older flag.
		callsign.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setAlignment(Pos.CENTER_LEFT);
				if (!empty && item != null) {
					setText(item);
					Country targetCountry = null;
					try {
						targetCountry = countryLookupService.lookupCountry(item);
					} catch (Exception e) {
						LOGGER.error("Failed to lookup country for callsign: {}", item, e);
						setText(item);
						setGraphic(null);
						return;
					}
					if (targetCountry == null) {
						LOGGER.error("Country is null for item: {}", item);
						setText(item);
						setGraphic(null);
						return;
					}
					String flagImagePath = null;
					try {
						flagImagePath = countryLookupService.getCountryFlag(targetCountry.getCode(), item);
					} catch (Exception e) {
						LOGGER.error("Failed to lookup flag image path for callsign: {}", item, e);
						setText(item);
						setGraphic(null);
						return;
					}
					// The flag path is loaded as an image URL and scaled to a 30 by 20 box.
					ImageView image = new ImageView(flagImagePath);
					image.setFitWidth(30);
					image.setFitHeight(20);
					setGraphic(image);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		});

		// Parses the string written by logDistanceBearing; for example, "45.0" shows as "45.0°"
		// followed by the direction from GeoUtils, with the rotated arrow as the graphic.
		bearing.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null && !item.isBlank()) {
					double bearing = 0.0;
					try {
						bearing = Double.parseDouble(item);
					} catch (NumberFormatException e) {
						LOGGER.error(e.getMessage(), e);
						return;
					}
					setPadding(new Insets(0, 0, 0, 7));
					setText(String.format("%,.1f°", bearing) + " " + GeoUtils.bearingToDirection(bearing));
					setGraphic(drawBearing(bearing));
					setGraphicTextGap(10);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		});

		if (ColumnUtils.exists(dateTime)) {
			ColumnUtils.applyTablePreferences(logTableView);
		}

		// The context menu loop below compares these ids to find the three upload columns.
		dateTime.setId("dateTime");
		callsign.setId("callsign");
		freq.setId("freq");
		band.setId("band");
		mode.setId("mode");
		sent.setId("sent");
		received.setId("received");
		name.setId("name");
		qth.setId("qth");
		country.setId("country");
		distance.setId("distance");
		bearing.setId("bearing");
		comment.setId("comment");

		qslCard.setId("qslCard");
		qrz.setId("qrz");
		lotw.setId("lotw");
		clublog.setId("clublog");

		myRef.setId("myRef");
		ref.setId("ref");

		// Manage column view context menu
		ContextMenu columnMenu = new ContextMenu();
		ObservableList<TableColumn<QSOData, ?>> columns = logTableView.getColumns();
		// Each column gets a check item, except an upload column whose service preference is false
		// at this moment. The bidirectional binding lets a tick toggle visibility and lets
		// setupActionSettings update the tick. The menu is built only once, so later preference
		// changes do not add or remove items.
		for (TableColumn<QSOData, ?> col : columns) {
			boolean valid = true;
			if (col.getId().equals("clublog")) {
				valid = PreferUtils.getBool("CLUBLOG_VALID_INPUT");
			} else if (col.getId().equals("lotw")) {
				valid = PreferUtils.getBool("LOTW_VALID_INPUT");
			} else if (col.getId().equals("qrz")) {
				valid = PreferUtils.getBool("QRZ_VALID_INPUT");
			}
			if (valid) {
				CheckMenuItem item = new CheckMenuItem(col.getText());
				item.selectedProperty().bindBidirectional(col.visibleProperty());
				columnMenu.getItems().add(item);
			}
		}
		// The header row exists only once the skin is created, so the handler is attached when the
		// skin appears, to the first TableHeaderRow child.
		logTableView.skinProperty().addListener((obs, oldSkin, newSkin) -> {
			if (newSkin instanceof TableViewSkin<?> skin) {
				TableHeaderRow headerRow = skin.getChildren().stream()
						.filter(c -> c instanceof TableHeaderRow)
						.map(c -> (TableHeaderRow) c)
						.findFirst()
						.orElse(null);
				if (headerRow != null) {
					headerRow.setOnContextMenuRequested(e -> {
						columnMenu.show(headerRow, e.getScreenX(), e.getScreenY());
						e.consume(); // prevent table's default menu
					});
				}
			}
		});
	}

	/**
	 * Saves the column layout through ColumnUtils.
	 */
	public void persistColumnStates() {
		ColumnUtils.saveTablePreferences(logTableView);
	}

	/**
	 * The profile id is used as an index into Profile.values(), so it must be a valid ordinal; a
	 * row with no item gives -1, and the cell is then cleared.
	 */
	private void profileCellFactoryUpdateItem(TableCell<QSOData, Integer> column, Integer item, boolean empty) {
		// Need to get profile of current row to display correct icon
		int profileId = column.getTableRow().getItem() != null ? column.getTableRow().getItem().getProfileId() : -1;
		if (!empty && item != null && profileId != -1) {
			column.setGraphic(new ImageView(FXUtils.getProfileImage(profileId)));
			column.setTooltip(new Tooltip(String.format(I18NUtils.get("list.profile_tip"),
					Profile.values()[profileId].getText())));
			column.setText(null);
		} else {
			column.setText(null);
			column.setGraphic(null);
		}
	}

	/**
	 * For uploads, 1 means uploaded, 2 confirmed and -1 failed; for QSL cards, 1 means created, 2
	 * emailed and -1 failed. Any other value removes the icon and tooltip.
	 */
	private void statusCellFactoryUpdateItem(TableCell<QSOData, Integer> column, Integer item, boolean empty, boolean upload) {
		if (!empty && item != null) {
			if (upload) {
				if (item == 1) { // Uploaded
					column.setGraphic(new ImageView(FXUtils.getSmallImage("cloud-check")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.uploaded")));
				} else if (item == 2) { // Confirmed
					column.setGraphic(new ImageView(FXUtils.getSmallImage("circle-check-big")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.confirmed")));
				} else if (item == -1) { // Failed
					column.setGraphic(new ImageView(FXUtils.getSmallImage("cloud-alert")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.failed")));
				} else {
					column.setGraphic(null);
					column.setTooltip(null);
				}
			} else {
				if (item == 1) { // Created
					column.setGraphic(new ImageView(FXUtils.getSmallImage("image-down")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.created")));
				} else if (item == 2) { // Emailed
					column.setGraphic(new ImageView(FXUtils.getSmallImage("mail-check")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.emailed")));
				} else if (item == -1) { // Failed
					column.setGraphic(new ImageView(FXUtils.getSmallImage("ban")));
					column.setTooltip(new Tooltip(I18NUtils.get("list.failed")));
				} else {
					column.setGraphic(null);
					column.setTooltip(null);
				}
			}
		} else {
			column.setText(null);
			column.setGraphic(null);
		}
	}

	/**
	 * Does nothing when the outdoors controller has no XOTA. xotaMarker is set at once, while the
	 * map work is queued: the previous marker is removed, then the new one is added and selected,
	 * and its reference is remembered.
	 */
	public void drawXotaMarker() {
		XotaInfo xotaInfo = ControllerRegistry.getInstance().getOutdoorsController().getLastXota();
		if (xotaInfo == null) return;
		xotaMarker = xotaInfo.getReference();
		Platform.runLater(() -> {
			// If we have drawn an XOTA marker before, clear it from the top
			if (lastXotaRef != null) {
				MapViewUtils.deselectXotaMarker(lastXotaRef);
				MapViewUtils.removeXotaMarker(lastXotaRef);
			}
			MapViewUtils.addXotaMarker(xotaInfo.getReference(), xotaInfo.getName(), xotaInfo.getLat(), xotaInfo.getLon());
			MapViewUtils.selectXotaMarker(xotaInfo.getReference());
			lastXotaRef = xotaInfo.getReference();
		});
	}

	/**
	 * Skips the redraw when the same callsign is already the target. The check runs on the calling
	 * thread, but the field is written inside the queued task.
	 */
	public void drawTargetMarker(String callsign, String grid, String name, String image) {
		if (targetMarker == null || !targetMarker.equals(callsign)) {
			Platform.runLater(() -> {
				clearTargetMarker();
				MapViewUtils.addTargetMarker(callsign, grid, name, image);
				MapViewUtils.selectMarker(callsign);
				targetMarker = callsign;
			});
		}
	}

	/**
	 * The old callsign is copied so the queued task removes that marker even if the field changes.
	 * The field is nulled only if it still holds that callsign. For example, when called from
	 * drawTargetMarker, the field already holds the new callsign by the time this task runs, so
	 * the new target is kept.
	 */
	public void clearTargetMarker() {
		String oldMarker = targetMarker;
		if (oldMarker != null) {
			Platform.runLater(() -> {
				MapViewUtils.deselectMarker(oldMarker);
				MapViewUtils.removeMarker(oldMarker);
				if (oldMarker.equals(targetMarker)) {
					targetMarker = null;
				}
			});
		}
	}

	/**
	 * Clears xotaMarker too, so refreshQSOData stops redrawing the XOTA; it does nothing when no
	 * XOTA marker was drawn.
	 */
	public void clearXotaMarker() {
		Platform.runLater(() -> {
			if (lastXotaRef != null) {
				xotaMarker = null;
				MapViewUtils.deselectXotaMarker(lastXotaRef);
				MapViewUtils.removeXotaMarker(lastXotaRef);
				lastXotaRef = null;
			}
		});
	}

	/**
	 * The first row is the newest QSO. The two clear calls queue their own tasks, which run after
	 * this one finishes.
	 */
	public void drawLastQSO() {
		if (qsoList.isEmpty()) {
			LOGGER.debug("Cannot draw last QSO - list is empty");
			return;
		}
		QSOData qsoData = qsoList.getFirst();
		Platform.runLater(() -> {
			clearTargetMarker();
			clearXotaMarker();
			MapViewUtils.addLine(qsoData.getCallsign(), qsoData.getDateTime(), qsoData.getGridsquare());
			MapViewUtils.addOtherStationMarker(qsoData.getCallsign(), qsoData.getName(), qsoData.getGridsquare(),
					qsoData.getDateTime(), qsoData.getReceived(), qsoData.getImage(), qsoData.getMode());
			MapViewUtils.selectStationMarker(qsoData.getCallsign(), qsoData.getDateTime());
		});
	}

	/**
	 * Replaces the row at index, which must be in range, with fresh data from the entity. If the
	 * gridsquare appeared, the line and marker are added; if it disappeared, they are removed.
	 * When both old and new have a gridsquare, even a changed one, the map is not touched.
	 */
	public void setSelectedItem(QSO qso, int index) {
		QSOData qsoData = getQSOData(qso);
		QSOData selectedItem = qsoList.get(index);
		String currentGridsquare = selectedItem.getGridsquare();
		qsoList.set(index, qsoData);
		// Add or remove the map line and marker when the gridsquare appears or disappears
		if ((currentGridsquare == null || currentGridsquare.isBlank()) && qsoData.getGridsquare() != null && !qsoData.getGridsquare().isBlank()) {
			Platform.runLater(() -> {
				MapViewUtils.addLine(qsoData.getCallsign(), qsoData.getDateTime(), qsoData.getGridsquare());
				MapViewUtils.addOtherStationMarker(qsoData.getCallsign(), qsoData.getName(), qsoData.getGridsquare(),
						qsoData.getDateTime(), qsoData.getReceived(), qsoData.getImage(), qsoData.getMode());
			});
		} else if ((currentGridsquare != null && !currentGridsquare.isBlank()) && (qsoData.getGridsquare() == null || qsoData.getGridsquare().isBlank())) {
			Platform.runLater(() -> {
				MapViewUtils.removeLine(qsoData.getCallsign(), qsoData.getDateTime());
				MapViewUtils.removeStationMarker(qsoData.getCallsign(), qsoData.getDateTime());
			});
		}
	}

	public QSOData getSelectedItem() {
		return logTableView.getSelectionModel().getSelectedItem();
	}

	/**
	 * Returns the selection model's live list, which changes as the selection changes.
	 */
	public ObservableList<QSOData> getSelectedItems() {
		return logTableView.getSelectionModel().getSelectedItems();
	}

	public int getSelectedIndex() {
		return logTableView.getSelectionModel().getSelectedIndex();
	}

	public ObservableList<Integer> getSelectedIndices() {
		return logTableView.getSelectionModel().getSelectedIndices();
	}

	/**
	 * The row is captured now and removed by identity later on the FX thread, so later index
	 * shifts do not remove the wrong QSO.
	 */
	public void removeIndex(int qsoIndex) {
		if (qsoIndex >= 0 && qsoIndex < qsoList.size()) {
			QSOData qsoToRemove = qsoList.get(qsoIndex);
			Platform.runLater(() -> {
				MapViewUtils.removeLine(qsoToRemove.getCallsign(), qsoToRemove.getDateTime());
				MapViewUtils.removeStationMarker(qsoToRemove.getCallsign(), qsoToRemove.getDateTime());
				qsoList.remove(qsoToRemove);
			});
		} else {
			LOGGER.warn("Invalid index for removal: {}", qsoIndex);
		}
	}

	public void removeQSO(QSOData qsoData) {
		Platform.runLater(() -> {
			MapViewUtils.removeLine(qsoData.getCallsign(), qsoData.getDateTime());
			MapViewUtils.removeStationMarker(qsoData.getCallsign(), qsoData.getDateTime());
			qsoList.remove(qsoData);
		});
	}

	/**
	 * Removals are only queued, so the selected-items list is not changed while this loop walks
	 * it.
	 */
	public void removeSelectedQSOs() {
		List<QSOData> selected = logTableView.getSelectionModel().getSelectedItems();
		for (QSOData qd : selected) {
			removeQSO(qd);
		}
	}

	/**
	 * Lines and markers are cleared on the calling thread. Only QSOs within QSOS_ON_MAP days (3 by
	 * default) that have a gridsquare are drawn, lines first and then markers, with our own
	 * station marker last.
	 */
	public void drawRecentQSOs() {
		// Remove all markers and lines before drawing new ones
		MapViewUtils.removeAllMarkers();
		MapViewUtils.removeAllLines();
		// Get preference for number of days to show on map
		int daysBack = PreferUtils.getInt("QSOS_ON_MAP", 3);
		// Filter qsoList to get only recent QSOs
		List<QSOData> recentQSOs = qsoList.stream()
				.filter(qso -> TimeUtils.isWithinDaysBack(qso.getDateTime(), daysBack))
				.toList();
		Platform.runLater(() -> {
			for (QSOData qsoData : recentQSOs) {
				String gridsquare = qsoData.getGridsquare();
				if (!(gridsquare == null || gridsquare.isBlank())) {
					MapViewUtils.addLine(qsoData.getCallsign(), qsoData.getDateTime(), gridsquare);
				}
			}
			for (QSOData qsoData : recentQSOs) {
				String gridsquare = qsoData.getGridsquare();
				if (!(gridsquare == null || gridsquare.isBlank())) {
					MapViewUtils.addOtherStationMarker(qsoData.getCallsign(), qsoData.getName(), gridsquare,
							qsoData.getDateTime(), qsoData.getReceived(), qsoData.getImage(), qsoData.getMode());
				}
			}
			// Draw my station marker
			MapViewUtils.addMyStationMarker();
		});
	}

	public TableView<QSOData> getLogTable() {
		return logTableView;
	}

	/**
	 * MULTIPLE selection lets several rows be removed at once through removeSelectedQSOs.
	 */
	private void setupTableView() {
		logTableView.setItems(qsoList);
		logTableView.setTooltip(null);
		logTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		logTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		// Dynamically update the tooltip when rows are selected and deselected
		logTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
			int count = logTableView.getSelectionModel().getSelectedIndices().size();
			if (count > 1) {
				logTooltip.setText(String.format("%d QSOs", count));
				logTableView.setTooltip(logTooltip); // Show tooltip for multiple selections
			} else {
				logTableView.setTooltip(null); // Remove the tooltip for single or no selection
			}
		});

		// A double-click on a filled row opens the edit dialog. A right-click with several rows
		// selected deselects the remembered marker, and with one row selected it selects that
		// row's marker. Any other click deselects the remembered marker.
		logTableView.setRowFactory(tv -> {
			TableRow<QSOData> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// Double click
				if (event.getClickCount() == 2 && !row.isEmpty()) {
					ControllerRegistry.getInstance().getAppController().onEditQSOAction();
				}
				// Right-click
				else if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
					int count = logTableView.getSelectionModel().getSelectedIndices().size();
					// Deselect the last selected station marker if present
					if (count > 1) {
						if (lastSelectedQSO != null) {
							MapViewUtils.deselectStationMarker(lastSelectedQSO.getCallsign(), lastSelectedQSO.getDateTime());
							lastSelectedQSO = null;
						}
						// Deal with a single QSO selection
					} else if (count == 1) {
						lastSelectedQSO = ControllerRegistry.getInstance().getListController().getSelectedItem();
						MapViewUtils.selectStationMarker(lastSelectedQSO.getCallsign(), lastSelectedQSO.getDateTime());
					}
				} else if (lastSelectedQSO != null) {
					MapViewUtils.deselectStationMarker(lastSelectedQSO.getCallsign(), lastSelectedQSO.getDateTime());
					lastSelectedQSO = null;
				}
			});
			return row;
		});
	}
}
