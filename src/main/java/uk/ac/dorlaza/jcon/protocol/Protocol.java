package uk.ac.dorlaza.jcon.protocol;

import java.util.Map;

/**
 * Turns a submission into a Task and stores it. Implementations are named in the resource
 * /protocol.properties and need a public no-argument constructor.
 */
public interface Protocol
{
    /**
     * @param owner the user name of the Task's Owner
     * @param args the command line settings, keyed by JSubmit's *_KEY constants
     * @param argv the arguments left after the options
     */
    public void apply( String owner, Map args, String[] argv ) throws Exception;
}
