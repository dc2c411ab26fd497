/*
 * Looks up the DXCC entity for a callsign prefix; execute hands the checked argument to
 * CommandUtils.
 */
package uk.co.ralsavik.picondo.model.command;

import java.util.List;

import uk.co.ralsavik.picondo.model.util.CommandUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Get DXCC number for the given DXCC prefix
 */
public class DxccPrefix extends Command {

    /**
     * Constructor
     */
    public DxccPrefix() {
        super(
                "dxcc-prefix",
                "DXCC for the given callsign prefix [m:prefix]");
    }

    @Override
    public List<ResultItem> execute() {
        // Rows come straight from CommandUtils, so the inherited items list stays empty.
        return CommandUtils.dxccPrefixCommand(arg);
    }

    @Override
    public boolean isValidArg() {
        // Two or three letters or digits, so "VK" and "9A1" pass but "G" and "G4AB" fail.
        return ValidUtils.getIfPresent(arg) != null && arg.matches("^[A-Za-z0-9]{2,3}$");
    }

}
