package uk.co.ralsavik.picondo.model.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store the spotter commands
 */
public class CommandRegistry {

    /**
     * Keyed by each command's toString, which is its name. There is one shared instance per
     * command.
     */
    private final Map<String, Command> commands;
    private static final CommandRegistry commandRegistry;

    static {
        // The singleton is built eagerly at class load, so every caller shares the same command
        // instances and their state.
        commandRegistry = new CommandRegistry();
    }

    /**
     * Constructor
     */
    private CommandRegistry() {

        commands = new HashMap<>();

        DxccCode dxccCode = new DxccCode();
        commands.put(dxccCode.toString(), dxccCode);

        DxccPrefix countryPrefix = new DxccPrefix();
        commands.put(countryPrefix.toString(), countryPrefix);

        Distance distance = new Distance();
        commands.put(distance.toString(), distance);

        Pota pota = new Pota();
        commands.put(pota.toString(), pota);

        Sota sota = new Sota();
        commands.put(sota.toString(), sota);

        Sunrise sunrise = new Sunrise();
        commands.put(sunrise.toString(), sunrise);

        Sunset sunset = new Sunset();
        commands.put(sunset.toString(), sunset);

        Wwff wwff = new Wwff();
        commands.put(wwff.toString(), wwff);

    }

    /**
     * Get an instance of CommandRegistry
     *
     * @return instance of CommandRegistry
     */
    public static CommandRegistry getInstance() {
        return commandRegistry;
    }

    /**
     * Get a list of the available commands
     *
     * @return list of available commands
     */
    public List<String> getCommands() {
        // HashMap iteration order is unspecified, so the order of this list is not stable. The
        // copy keeps callers from altering the key set.
        return new ArrayList<>(commands.keySet());
    }

    /**
     * Check if the specified command exists in the registry
     *
     * @param input command name
     * @return true if exists otherwise false
     */
    public boolean contains(String input) {
        // Exact, case-sensitive match on the command name.
        return commands.containsKey(input);
    }

    /**
     * Get the specified command
     *
     * @param choice command name
     * @return command
     */
    public Command getCommand(String choice) {
        // choice must be a registered name; otherwise get returns null and this line throws, so
        // check with contains first. Resetting here clears the argument and results left by the
        // previous use of the shared instance.
        commands.get(choice).initialise();
        return commands.get(choice);
    }

    /**
     * Get the help description for the specified command
     *
     * @param choice command name
     * @return command description
     */
    public String getDescription(String choice) {
        // Same precondition as getCommand: an unregistered name throws.
        return commands.get(choice).getDescription();
    }

}
