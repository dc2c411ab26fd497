/*
 * Serves four CSV texts from a LocalServer and loads each one with
 * RemoteReadUtils.readCsvFromUrlAsync, using its list's processor and table name, then reads rows
 * back by reference. The server answers any other path with an empty body. The database is set up
 * once for the whole class, so the second test first loads POTA again, and the empty list must
 * then fail without emptying that table.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.dao.DbTestData;

/**
 * POTA, SOTA and WWFF lists downloaded into their tables as the data settings do it.
 */
class RemoteReadUtilsTest {

    /**
     * Each text has the header layout its processor reads: POTA with every field quoted, SOTA with
     * a title line above the header, WWFF with many columns. Names that contain a comma are
     * quoted, so that CSV quoting is tested.
     */
    private static final Map<String, String> LISTS = Map.of(
            "/pota.csv", """
                    "reference","name","active","entityId","locationDesc","latitude","longitude","grid"
                    "GB-0001","Mill Lane Country Park","1","223","GB-ENG","52.2050","-1.2100","IO92hf"
                    "GB-0002","Ridge Wood, North","1","223","GB-ENG","51.4800","-0.6100","IO91qm"
                    """,
            "/sota.csv", """
                    SOTA Summits List
                    SummitCode,AssociationName,RegionName,SummitName,AltM,AltFt,GridRef1,GridRef2,Longitude,Latitude,Points,BonusPoints,ValidFrom,ValidTo,ActivationCount,ActivationDate,ActivationCall
                    G/CE-001,England,Central England,Mill Hill,521,1709,-1.21,52.20,-1.21,52.20,2,0,01/01/2002,31/12/2099,12,01/06/2024,M0TST
                    """,
            "/wwff.csv", """
                    reference,status,name,program,dxcc,state,county,continent,iota,iaruLocator,latitude,longitude,IUCNcat,validFrom,validTo,notes,lastMod,changeLog,reviewFlag,specialFlags,website,country,region,dxccEnum,qsoCount,lastAct
                    FFF-0001,active,"Foret d'Orleans, Nord",FFF,F,,,EU,,JN07ua,47.98,2.10,VI,2012-01-01,,,2024-01-01,,0,,,France,,227,0,
                    """,
            "/empty.csv", "\"reference\",\"name\",\"active\",\"entityId\",\"locationDesc\",\"latitude\",\"longitude\",\"grid\"\n");

    private static LocalServer lists;

    @BeforeAll
    static void serve() throws Exception {
        DbTestData.setUpDatabase();
        lists = new LocalServer(request -> new Reply(200, LISTS.getOrDefault(request.uri(), "")));
    }

    @AfterAll
    static void stop() {
        lists.close();
    }

    @Test
    void eachListFillsItsTable() {
        // join waits for each load, so the three loads run one after another and the reads below
        // see finished tables.
        RemoteReadUtils.readCsvFromUrlAsync(new PotaUtils.PotaProcessor(), lists.url("/pota.csv"), 80, 1, "pota").join();
        RemoteReadUtils.readCsvFromUrlAsync(new SotaUtils.SotaProcessor(), lists.url("/sota.csv"), 80, 2, "sota").join();
        RemoteReadUtils.readCsvFromUrlAsync(new WwffUtils.WwffProcessor(), lists.url("/wwff.csv"), 80, 1, "wwff").join();

        // get(1) is the name entry of the row; the comma inside the quoted name must survive.
        assertEquals("Ridge Wood, North", PotaUtils.getPotaData("GB-0002").get(1).getValue());
        assertEquals("Mill Hill", SotaUtils.getSotaData("G/CE-001").get(1).getValue());
        assertEquals("Foret d'Orleans, Nord", WwffUtils.getWwffData("FFF-0001").get(1).getValue());
    }

    @Test
    void aListWithoutRowsFailsAndKeepsTheTable() {
        // Loaded first so that the table is known to hold GB-0001 before the failing load.
        RemoteReadUtils.readCsvFromUrlAsync(new PotaUtils.PotaProcessor(), lists.url("/pota.csv"), 1, 1, "pota").join();

        // The empty list has a header but no rows; the load completes exceptionally, and join
        // rethrows that as a CompletionException.
        assertThrows(CompletionException.class, () -> RemoteReadUtils.readCsvFromUrlAsync(
                new PotaUtils.PotaProcessor(), lists.url("/empty.csv"), 80, 1, "pota").join());
        // The old row is still there, so a failed load leaves the table as it was.
        assertEquals("Mill Lane Country Park", PotaUtils.getPotaData("GB-0001").get(1).getValue());
    }
}
