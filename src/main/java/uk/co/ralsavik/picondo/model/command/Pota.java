/*
 * Gives information for a POTA reference; isValidArg checks the reference format and execute
 * passes it on to CommandUtils.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Get information for the specified POTA reference
 */
public class Pota extends Command {

    /**
     * Constructor
     */
    public Pota() {
        super(
                "pota",
                "POTA information for the given reference [m:reference]");
    }

    @Override
    public List<ResultItem> execute() {
        return CommandUtils.potaCommand(arg);
    }

    @Override
    public boolean isValidArg() {
        // Only the validation copy is upper-cased, so execute still receives the argument in the
        // case it was typed; a missing argument is invalid.
        return ValidUtils.getIfPresent(arg) != null ?
                ValidUtils.isValidXota(Xota.POTA, arg.toUpperCase()) : false;
    }

}
