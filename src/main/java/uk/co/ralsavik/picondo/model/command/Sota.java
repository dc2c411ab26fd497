/*
 * Gives information for a SOTA summit code; isValidArg checks the code format and execute passes
 * it on to CommandUtils.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Get information for the specified SOTA summit
 */
public class Sota extends Command {

    /**
     * Constructor
     */
    public Sota() {
        super(
                "sota",
                "SOTA information for the given summit code [m:code]");
    }

    @Override
    public List<ResultItem> execute() {
        return CommandUtils.sotaCommand(arg);
    }

    @Override
    public boolean isValidArg() {
        // The format check sees an upper-cased copy, while execute gets arg unchanged; a missing
        // argument is rejected.
        return ValidUtils.getIfPresent(arg) != null ? ValidUtils.isValidXota(Xota.SOTA, arg.toUpperCase()) : false;
    }

}
