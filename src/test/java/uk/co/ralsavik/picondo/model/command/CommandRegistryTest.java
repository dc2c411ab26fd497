/*
 * Runs registry commands on the JavaFX thread the way the command pane does: fetch by name, set
 * the argument, check it, execute, then read the returned rows by field, value and subject flag.
 * The main window and the station gridsquare preference are set up once for the class and shared
 * by every test. The distance and sun-time commands read that gridsquare, and the xota commands
 * also change the outdoors controller's state.
 */
package uk.co.ralsavik.picondo.model.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Pota;
import uk.co.ralsavik.picondo.model.entity.Sota;
import uk.co.ralsavik.picondo.model.entity.Wwff;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

/**
 * The command tool's commands, run the way CommandController runs them, in the main window whose
 * outdoors pane and map they update. The station is in IO91WM.
 */
class CommandRegistryTest {

    /**
     * One registry instance from getInstance serves every test, so all tests reach the same
     * command objects by name.
     */
    private static final CommandRegistry REGISTRY = CommandRegistry.getInstance();

    @BeforeAll
    static void setUp() throws Exception {
        // Loaded before any test runs, so the window and controllers that commands reach already
        // exist when the first command executes.
        MainWindow.load();
        // Every distance and sun-time result is measured from this preference, so it must be in
        // place before any test.
        PreferUtils.put("MY_GRIDSQUARE", "IO91WM");
    }

    @Test
    void unknownCommandsAndMissingArgumentsAreRefused() {
        // The lookup is by name, and nothing is registered as "bearing".
        assertFalse(REGISTRY.contains("bearing"));
        // The distance command is expected to report an invalid argument when it is checked
        // without one being set here.
        assertFalse(REGISTRY.getCommand("distance").isValidArg());
    }

    @Test
    void distanceAndSunTimesComeFromTheStationGridsquare() throws Exception {
        // IO91WM to IO92WM is one gridsquare step north, which is one degree of latitude or about
        // 111.2 km. Row 0 comes before the Distance row.
        List<ResultItem> distance = run("distance", "io92wm");
        assertEquals("Distance", distance.get(1).getField());
        // The pattern accepts a dot or a comma because the decimal separator follows the locale.
        assertTrue(distance.get(1).getValue().matches("111[.,]2 km"), distance.get(1).getValue());

        // without an argument the station's own gridsquare is used
        List<ResultItem> sunrise = MainWindow.onFxThread(() -> REGISTRY.getCommand("sunrise").execute());
        // Row 0 echoes the gridsquare the command used, in upper case.
        assertEquals("IO91WM", sunrise.get(0).getValue());
        // Only the field names and their order are checked, because the times change with the
        // date.
        assertEquals(List.of("Sunrise", "Dawn"), fields(sunrise.subList(1, 3)));
        // A four-character gridsquare is also accepted as an argument.
        assertEquals(List.of("Sunset", "Dusk"), fields(run("sunset", "IO91").subList(1, 3)));
    }

    @Test
    void dxccCommandsListEveryEntityOfTheCodeOrPrefix() {
        // A lower-case code is accepted, and only subject rows are compared, one per entity with
        // that code.
        assertEquals(List.of("Japan", "Minami Torishima", "Ogasawara"), subjects(run("dxcc-code", "jp")));
        List<ResultItem> prefix = run("dxcc-prefix", "JA");
        assertEquals(List.of("Japan"), subjects(prefix));
        // Among Japan's rows, the DXCC field carries entity number 339.
        assertTrue(prefix.stream().anyMatch(i -> i.getField().equals("DXCC") && i.getValue().equals("339")));
        // An unmatched code gives a single "Unknown" subject rather than an empty list.
        assertEquals(List.of("Unknown"), subjects(run("dxcc-code", "QQ")));
    }

    @Test
    void xotaCommandsShowTheReferenceRowsAndFillTheOutdoorsPane() throws Exception {
        // Each reference is deleted before it is created, so a row left from an earlier run
        // against the same database cannot collide with the new one.
        Pota pota = new Pota();
        pota.setReference("ZZ-9001");
        pota.setName("Test Park");
        pota.setGrid("jj00aa");
        Access.getPotaAccess().delete("ZZ-9001");
        Access.getPotaAccess().create(pota);
        Sota sota = new Sota();
        sota.setSummitCode("ZZ/TS-001");
        sota.setSummitName("Test Hill");
        Access.getSotaAccess().delete("ZZ/TS-001");
        Access.getSotaAccess().create(sota);
        Wwff wwff = new Wwff();
        wwff.setReference("ZZFF-9001");
        wwff.setName("Test Reserve");
        Access.getWwffAccess().delete("ZZFF-9001");
        Access.getWwffAccess().create(wwff);

        List<ResultItem> potaRows = run("pota", "zz-9001");
        // The header row repeats the command name and the argument exactly as typed, still in
        // lower case.
        assertEquals(List.of("POTA", "zz-9001"), List.of(potaRows.get(0).getField(), potaRows.get(0).getValue()));
        // The lookup ignores case: "zz-9001" finds the stored upper-case reference, which is shown
        // as the subject.
        assertEquals(List.of("ZZ-9001"), subjects(potaRows));
        // The grid was stored as "jj00aa" and is shown upper-cased.
        assertTrue(potaRows.stream().anyMatch(i -> "JJ00AA".equals(i.getValue())));
        // Running pota also records the found reference as the outdoors controller's last xota.
        assertEquals("ZZ-9001", ControllerRegistry.getInstance().getOutdoorsController().getLastXota().getReference());

        assertTrue(run("sota", "ZZ/TS-001").stream().anyMatch(i -> "Test Hill".equals(i.getValue())));
        assertTrue(run("wwff", "ZZFF-9001").stream().anyMatch(i -> "Test Reserve".equals(i.getValue())));
        // an unknown reference gives the header row alone
        assertEquals(1, run("pota", "ZZ-9999").size());
    }

    /** Runs a command as the command pane does: choose, set and check the argument, execute. */
    private static List<ResultItem> run(String name, String arg) {
        try {
            // The lambda runs on the FX thread, and onFxThread hands back its result.
            return MainWindow.onFxThread(() -> {
                Command command = REGISTRY.getCommand(name);
                command.setArg(arg);
                // The assertion runs inside the FX lambda, and its message names both the command
                // and the argument.
                assertTrue(command.isValidArg(), name + " " + arg);
                return command.execute();
            });
        } catch (Exception e) {
            // Checked failures, including those thrown from the FX thread, are rethrown unchecked
            // so test methods need not declare them.
            throw new AssertionError(e);
        }
    }

    private static List<String> subjects(List<ResultItem> items) {
        // Keeps only the rows flagged as subject, in result order, and returns their values.
        return items.stream().filter(ResultItem::isSubject).map(ResultItem::getValue).toList();
    }

    private static List<String> fields(List<ResultItem> items) {
        return items.stream().map(ResultItem::getField).toList();
    }
}
