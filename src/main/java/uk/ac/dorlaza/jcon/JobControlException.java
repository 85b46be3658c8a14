package uk.ac.dorlaza.jcon;

/**
 * Thrown when job control is asked for something it does not hold.
 */
public class JobControlException extends Exception
{
    public JobControlException( String message )
    {
        super( message );
    }
}
