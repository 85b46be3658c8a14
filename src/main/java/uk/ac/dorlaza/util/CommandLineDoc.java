package uk.ac.dorlaza.util;

import java.io.PrintStream;
import java.util.ResourceBundle;

/**
 * Prints the usage of a command line program. The text comes from the keys usage.short and
 * usage.long of the program's resource bundle.
 */
public class CommandLineDoc
{
    private ResourceBundle resources;

    /**
     * Loads the usage text, for example from uk/ac/dorlaza/jcon/JSubmit.properties for the bundle
     * name uk.ac.dorlaza.jcon.JSubmit.
     */
    public void loadResources( String bundleName )
    {
        resources = ResourceBundle.getBundle( bundleName );
    }

    public void printShortUsage( PrintStream out )
    {
        out.println( resources.getString( "usage.short" ) );
    }

    public void printLongUsage( PrintStream out )
    {
        out.println( resources.getString( "usage.long" ) );
    }
}
