/*
 * Holds one reference to each view controller in a single shared object, so code such as
 * CustomController.onOKAction can reach another controller through it. getInstance creates the
 * object lazily on its first call and returns that same object afterwards, and the private
 * constructor allows no other instance. Every slot starts as null and is filled only by its
 * setter, so a getter returns null until the matching setter has been called. Setting a slot again
 * replaces the earlier reference; nothing here checks for null or for the same controller being
 * set twice.
 */
package uk.co.ralsavik.picondo.view.control;

public class ControllerRegistry {

	/**
	 * Each field holds the controller most recently passed to its setter, or null if its setter
	 * has not been called. Passing null to a setter empties the slot again.
	 */
	private AppController appController;
	private LogController logController;
	private ListController listController;
	private ToolController toolController;
	private MapController mapController;
	private CommandController commandController;
	private SettingsController settingsController;
	private StationController stationController;
	private RigController rigController;
	private CallbookController callbookController;
	private QSLCardController qslCardController;
	private EmailsController emailsController;
	private CustomController customController;
	private DXClusterController dxClusterController;
	private DXClustersController dxClustersController;
	private LoTWController loTWController;
	private SearchController searchController;
	private ModeController modeController;
	private ClublogController clublogController;
	private WSJTXController wsjtxController;
	private ServicesController servicesController;
	private HamAwardController hamAwardController;
	private OutdoorsController outdoorsController;
	private DataController dataController;
	private ActivityController activityController;
	private ContestController contestController;
	private BandmapController bandmapController;
	private AccessController accessController;
	private IssueController issueController;
	private DXController dxController;
	private LogbooksController logbooksController;
	private RenameController renameController;
	private BattleRoyaleController battleRoyaleController;
	private CallsignsController callsignsController;

	/**
	 * Stays null until the first getInstance call and is never reset afterwards.
	 */
	private static ControllerRegistry INSTANCE = null;

	/**
	 * Private, so getInstance is the only way to obtain the registry.
	 */
	private ControllerRegistry() {

	}
	
	public BattleRoyaleController getBattleRoyaleController() {
		return battleRoyaleController;
	}

	/**
	 * Replaces any earlier reference without checks; every setter below works the same way.
	 */
	public void setBattleRoyaleController(BattleRoyaleController battleRoyaleController) {
		this.battleRoyaleController = battleRoyaleController;
	}
	
	public RenameController getRenameController() {
		return renameController;
	}

	public void setRenameController(RenameController renameController) {
		this.renameController = renameController;
	}

	public LogbooksController getLogbooksController() {
		return logbooksController;
	}

	public void setLogbooksController(LogbooksController logbooksController) {
		this.logbooksController = logbooksController;
	}

	public DXController getDxController() {
		return dxController;
	}

	public void setDxController(DXController dxController) {
		this.dxController = dxController;
	}

	public IssueController getIssueController() {
		return issueController;
	}

	public void setIssueController(IssueController issueController) {
		this.issueController = issueController;
	}

	public AccessController getAccessController() {
		return accessController;
	}

	public void setAccessController(AccessController accessController) {
		this.accessController = accessController;
	}

	public BandmapController getBandmapController() {
		return bandmapController;
	}

	public void setBandmapController(BandmapController bandmapController) {
		this.bandmapController = bandmapController;
	}

	public ContestController getContestController() {
		return contestController;
	}

	public void setContestController(ContestController contestController) {
		this.contestController = contestController;
	}

	public ActivityController getActivityController() {
		return activityController;
	}

	public void setActivityController(ActivityController activityController) {
		this.activityController = activityController;
	}

	public DataController getDataController() {
		return dataController;
	}

	public void setDataController(DataController dataController) {
		this.dataController = dataController;
	}
	
	public OutdoorsController getOutdoorsController() {
		return outdoorsController;
	}

	public void setOutdoorsController(OutdoorsController outdoorsController) {
		this.outdoorsController = outdoorsController;
	}

	public ServicesController getServicesController() {
		return servicesController;
	}
	
	public HamAwardController getHamAwardController() {
		return hamAwardController;
	}
 
	public void setHamAwardController(HamAwardController hamAwardController) {
		this.hamAwardController = hamAwardController;
	}

	public void setServicesController(ServicesController servicesController) {
		this.servicesController = servicesController;
	}
	
	public WSJTXController getWsjtxController() {
		return wsjtxController;
	}

	public void setWsjtxController(WSJTXController wsjtxController) {
		this.wsjtxController = wsjtxController;
	}

	public ClublogController getClublogController() {
		return clublogController;
	}

	public void setClublogController(ClublogController clublogController) {
		this.clublogController = clublogController;
	}

	public ModeController getModeController() {
		return modeController;
	}

	public void setModeController(ModeController modeController) {
		this.modeController = modeController;
	}
	
	public SearchController getSearchController() {
		return searchController;
	}

	public void setSearchController(SearchController searchController) {
		this.searchController = searchController;
	}

	public LoTWController getLoTWController() {
		return loTWController;
	}

	public void setLoTWController(LoTWController loTWController) {
		this.loTWController = loTWController;
	}

	public DXClustersController getDxClustersController() {
		return dxClustersController;
	}

	public void setDxClustersController(DXClustersController dxClustersController) {
		this.dxClustersController = dxClustersController;
	}

	public DXClusterController getDxClusterController() {
		return dxClusterController;
	}

	public void setDxClusterController(DXClusterController dxClusterController) {
		this.dxClusterController = dxClusterController;
	}

	public CustomController getCustomController() {
		return customController;
	}

	public void setCustomController(CustomController customController) {
		this.customController = customController;
	}

	public QSLCardController getQslCardController() {
		return qslCardController;
	}

	public void setQslCardController(QSLCardController qslCardController) {
		this.qslCardController = qslCardController;
	}

	public EmailsController getEmailsController() {
		return emailsController;
	}

	public void setEmailsController(EmailsController emailsController) {
		this.emailsController = emailsController;
	}
	
	public CallbookController getCallbookController() {
		return callbookController;
	}

	public void setCallbookController(CallbookController callbookController) {
		this.callbookController = callbookController;
	}

	public CallsignsController getCallsignsController() {
		return callsignsController;
	}

	public void setCallsignsController(CallsignsController callsignsController) {
		this.callsignsController = callsignsController;
	}

	public RigController getRigController() {
		return rigController;
	}

	public void setRigController(RigController rigController) {
		this.rigController = rigController;
	}

	/**
	 * Creates the instance only when INSTANCE is still null. Every later call returns the same
	 * object, so all callers read and write one shared set of slots.
	 */
	public static ControllerRegistry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ControllerRegistry();
		}
		return INSTANCE;
	}

	public StationController getStationController() {
		return stationController;
	}

	public void setStationController(StationController stationController) {
		this.stationController = stationController;
	}

	public SettingsController getSettingsController() {
		return settingsController;
	}

	public void setSettingsController(SettingsController settingsController) {
		this.settingsController = settingsController;
	}

	public AppController getAppController() {
		return appController;
	}

	public void setAppController(AppController appController) {
		this.appController = appController;
	}

	public LogController getLogController() {
		return logController;
	}

	public void setLogController(LogController logController) {
		this.logController = logController;
	}

	public ListController getListController() {
		return listController;
	}

	public void setListController(ListController listController) {
		this.listController = listController;
	}

	/**
	 * CustomController.onOKAction calls methods on this result directly when the callsign option
	 * has changed. The tool controller must therefore be set before that settings dialog is
	 * confirmed.
	 */
	public ToolController getToolController() {
		return toolController;
	}

	public void setToolController(ToolController toolController) {
		this.toolController = toolController;
	}

	public MapController getMapController() {
		return mapController;
	}

	public void setMapController(MapController mapController) {
		this.mapController = mapController;
	}

	/**
	 * Returns null until setCommandController has been called.
	 */
	public CommandController getCommandController() {
		return commandController;
	}

	public void setCommandController(CommandController commandController) {
		this.commandController = commandController;
	}


}
