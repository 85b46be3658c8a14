/*
 * Checks that a new Task defaults to priority 4 and rejects priority 11, a 33-character name and
 * an empty Job array, and that construction rejects a null description or a null Job array.
 */
package uk.ac.dorlaza.jcon.job;

import static org.junit.Assert.*;

import org.junit.Test;

/** The field checks of a Task. */
public class TaskDefaultImplTest
{
    @Test
    public void testChecks()
    {
        final Owner o = new OwnerDefaultImpl( "Ann", "Lee", "ann", null, null );
        final Job[] jobs = { new JobDefaultImpl() };
        final Task t = new TaskDefaultImpl( "n", "d", o, jobs );
        assertEquals( 4, t.getPriority() );
        assertThrows( IllegalArgumentException.class, () -> t.setPriority( 11 ) );
        assertThrows( IllegalArgumentException.class, () -> t.setName( "x".repeat( 33 ) ) );
        assertThrows( IllegalArgumentException.class, () -> t.setJobs( new Job[0] ) );
        assertThrows( IllegalArgumentException.class, () -> new TaskDefaultImpl( "n", null, o, jobs ) );
        assertThrows( IllegalArgumentException.class, () -> new TaskDefaultImpl( "n", "d", o, null ) );
    }
}
