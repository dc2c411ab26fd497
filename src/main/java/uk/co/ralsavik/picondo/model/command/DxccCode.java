/*
 * Looks up the DXCC entity for a two-letter country code; execute hands the checked argument to
 * CommandUtils.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Get DXCC number for the given two-character country code
 */
public class DxccCode extends Command {

    /**
     * Constructor
     */
    public DxccCode() {
        super(
                "dxcc-code",
                "DXCC for the given two-digit country ISO code [m:code]");
    }

    @Override
    public List<ResultItem> execute() {
        // The result rows come wholly from CommandUtils; the inherited items list is not used
        // here.
        return CommandUtils.dxccCodeCommand(arg);
    }

    @Override
    public boolean isValidArg() {
        // Exactly two ASCII letters in either case, such as "gb" or "DE".
        return ValidUtils.getIfPresent(arg) != null && arg.matches("^[A-Za-z]{2}$");
    }

}
