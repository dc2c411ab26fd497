/*
 * Reports the distance from the station's MY_GRIDSQUARE preference to a gridsquare argument.
 * isValidArg must pass before execute, which asks CommandUtils for the distance and returns an
 * argument row and a formatted kilometre row.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Calculate the distance between the operating station and the specified gridsquare
 */
public class Distance extends Command {

    /**
     *  Constructor
     */
    public Distance() {
        super(
                "distance",
                "Distance between the station and the given gridsquare [m:gridsquare]");
    }

    @Override
    public void initialise() {
        super.initialise();
        // Default value for the command argument
        setArg(null);
    }

    @Override
    public List<ResultItem> execute() {
        double distance = CommandUtils.distanceCommand(PreferUtils.get("MY_GRIDSQUARE"), arg);
        items.add(new ResultItem(name, arg));
        // Grouped with one decimal, so with a comma-grouping locale 1234.56 shows as "1,234.6 km".
        items.add(new ResultItem("Distance", String.format("%,.1f km", distance), true));
        return items;
    }

    @Override
    public boolean isValidArg() {
        // Case-insensitive 2, 4 or 6 character locator: for example "IO", "IO91" and "io91wm"
        // pass, while "IO9" and "IS91" fail.
        return ValidUtils.getIfPresent(arg) != null && arg.matches(
                "^(?i)(?:[A-R]{2}|[A-R]{2}[0-9]{2}|[A-R]{2}[0-9]{2}[A-X]{2})$");
    }
}
