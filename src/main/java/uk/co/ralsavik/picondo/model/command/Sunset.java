/*
 * Reports the next sunset and dusk in the system default time zone for a gridsquare. The argument
 * defaults to the MY_GRIDSQUARE preference, so the command also works with no argument.
 */
package uk.co.ralsavik.picondo.model.command;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Calculate the time of the next sunset for the operating station or the specified gridsquare
 */
public class Sunset extends Command {

    /**
     *  Constructor
     */
    public Sunset() {
        super("sunset",
                "Time of next sunset at the station or the given gridsquare [o:gridsquare]");
    }

    @Override
    public void initialise() {
        super.initialise();
        // Default value for the command argument
        setArg(PreferUtils.get("MY_GRIDSQUARE"));
    }

    @Override
    public List<ResultItem> execute() {

        LocalTime time = CommandUtils.sunsetCommand(arg, ZoneId.systemDefault());
        // Dusk is looked up for the same locator and zone as the sunset, keeping the pair
        // consistent.
        LocalTime duskTime = CommandUtils.duskCommand(arg, ZoneId.systemDefault());
        items.add(new ResultItem(name, arg));

        // Each row is added only for a time that is not null, so with both null the result holds
        // just the argument row.
        if (time != null)
            items.add(new ResultItem("Sunset", TimeUtils.timeFormatter.format(time), true));

        if (duskTime != null)
            items.add(new ResultItem("Dusk", TimeUtils.timeFormatter.format(duskTime), true));

        return items;
    }

    @Override
    public boolean isValidArg() {
        // A missing argument passes, since the preference default is used; a given one must be a
        // 2, 4 or 6 character locator.
        return ValidUtils.getIfPresent(arg) == null || arg.matches(
                "^(?i)(?:[A-R]{2}|[A-R]{2}[0-9]{2}|[A-R]{2}[0-9]{2}[A-X]{2})$");
    }

}
