/*
 * Gives information for a WWFF reference; isValidArg checks the reference format and execute
 * passes it on to CommandUtils.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Get information for the specified WWFF reference
 */
public class Wwff extends Command {

    /**
     * Constructor
     */
    public Wwff() {
        super(
                "wwff",
                "WWFF information for the given reference [m:reference]");
    }

    @Override
    public List<ResultItem> execute() {
        return CommandUtils.wwffCommand(arg);
    }

    @Override
    public boolean isValidArg() {
        // Validation runs on an upper-cased copy, while execute receives arg as typed; a missing
        // argument is rejected.
        return ValidUtils.getIfPresent(arg) != null ? ValidUtils.isValidXota(Xota.WWFF, arg.toUpperCase()) : false;
    }

}
