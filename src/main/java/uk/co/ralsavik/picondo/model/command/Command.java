package uk.co.ralsavik.picondo.model.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all commands
 */
public abstract class Command {

    /**
     * Set through setArg before each run; subclasses read it directly in execute and isValidArg.
     */
    protected String name;
    protected String description;
    protected String arg;
    /**
     * Result rows build up here across execute calls until initialise replaces the list.
     */
    protected List<ResultItem> items;

    /**
     * Constructor
     *
     * @param name name of command
     * @param description description of command
     */
    public Command(String name, String description) {
        this.name = name;
        this.description = description;
        // This runs during construction, so subclass overrides of initialise run before any
        // subclass field initialisers.
        initialise();
    }

    /**
     * Command initialiser
     */
    public void initialise() {
        // This assigns a new list rather than clearing the old one, so a list returned by an
        // earlier execute is left as it was.
        items = new ArrayList<>();
    }

    /**
     * Command executor
     *
     * @return items to be added to the result table
     */
    public abstract List<ResultItem> execute();

    /**
     * Test if the argument for the command is valid
     *
     * @return true if valid otherwise false
     */
    public abstract boolean isValidArg();

    /**
     * Set the command argument
     *
     * @param arg command argument
     */
    public void setArg(String arg) {
        this.arg = arg;
    }

    /**
     * Get the command description
     *
     * @return command description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the string representation of this command
     *
     * @return string representation of this command
     */
    @Override
    public String toString() {
        return name;
    }

}
