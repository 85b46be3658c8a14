/*
 * Checks JobDefaultImpl as an in-memory tree node and bean, with no database involved. It covers
 * building and reshaping trees, preorder and postorder walks, rewriting of I/O names, rejected
 * values in setters and constructor, and the status change event. Every Job shares one Executable
 * built with no version or description.
 */
package uk.ac.dorlaza.jcon.job;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The Job model: trees, walks, name mapping, field checks and events. */
public class JobDefaultImplTest
{
    private final Executable exe = new ExecutableDefaultImpl( "exe", null, null );

    private Job job()
    {
        return new JobDefaultImpl( exe );
    }

    @Test
    public void testTreeBuilding()
    {
        final Job root = job(), a = job(), b = job(), c = job();
        root.add( a );
        root.add( c );
        // Inserting at index 1 places b between a and c.
        root.insert( b, 1 );
        assertEquals( List.of( a, b, c ), Collections.list( root.children() ) );
        assertSame( root, b.getParent() );
        assertEquals( 1, root.getIndex( b ) );

        root.remove( b );
        assertEquals( List.of( a, c ), Collections.list( root.children() ) );
        assertNull( b.getParent() );

        // Adding a node that is already a child, an ancestor or the node itself throws, and the
        // tree keeps its two children.
        assertThrows( IllegalArgumentException.class, () -> root.add( a ) );
        assertThrows( IllegalArgumentException.class, () -> a.add( root ) );
        assertThrows( IllegalArgumentException.class, () -> a.add( a ) );
        assertEquals( 2, root.getChildCount() );
        assertNull( root.getParent() );

        // Adding a child elsewhere moves it
        b.add( c );
        assertEquals( List.of( a ), Collections.list( root.children() ) );
        // Adding c to b detaches c from root first, so no Job has two parents.
        assertSame( b, c.getParent() );
    }

    @Test
    public void testEnumerations()
    {
        final Job root = job(), a = job(), a1 = job(), b = job();
        root.add( a );
        root.add( b );
        a.add( a1 );
        // Preorder visits a node before its children and postorder after them, both in child
        // order.
        assertEquals( List.of( root, a, a1, b ), Collections.list( root.preorderEnumeration() ) );
        assertEquals( List.of( a1, a, b, root ), Collections.list( root.postorderEnumeration() ) );
    }

    @Test
    public void testFixName()
    {
        final Job j = job();
        // A leading /tmp_mnt prefix is stripped; the same text later in the path is left alone.
        j.setOutputName( "/tmp_mnt/data/out" );
        assertEquals( "/data/out", j.getOutputName() );
        j.setInputName( "/data/tmp_mnt/in" );
        assertEquals( "/data/tmp_mnt/in", j.getInputName() );
    }

    @Test
    public void testFieldChecks()
    {
        final Job j = job();
        // A slash plus MAX_IO_NAME_LEN characters is one over the limit.
        final String longName = "/" + "x".repeat( Job.MAX_IO_NAME_LEN );
        assertThrows( IllegalArgumentException.class, () -> j.setErrorName( longName ) );
        // Only the AND and OR operators are accepted.
        assertThrows( IllegalArgumentException.class, () -> j.setOperator( "XOR" ) );
        assertThrows( IllegalArgumentException.class, () -> j.setMaxRetryCount( -1 ) );
        assertThrows( IllegalArgumentException.class,
            () -> j.setMaxRetryCount( Job.MAX_MAX_RETRY_COUNT + 1 ) );
        // The constructor applies the same retry limit as the setter.
        assertThrows( IllegalArgumentException.class, () -> new JobDefaultImpl( "AND", exe,
            new StatusDefaultImpl( "ready" ), null, null, null, null, null, "cmd", null, null,
            Job.MAX_MAX_RETRY_COUNT + 1, 0, -1 ) );
        // Each rejected value leaves its field unchanged: no error name, AND, and the default
        // retry count.
        assertNull( j.getErrorName() );
        assertEquals( Job.OPERATOR_AND, j.getOperator() );
        assertEquals( Job.DEFAULT_MAX_RETRY_COUNT, j.getMaxRetryCount() );
    }

    @Test
    public void testStatusEvent()
    {
        final Job j = job();
        final Status s = new StatusDefaultImpl( "started" );
        final List<PropertyChangeEvent> events = new ArrayList<>();
        j.addPropertyChangeListener( events::add );
        j.setStatus( s );
        // Exactly one event is fired, named status, and its new value is the very Status passed
        // in.
        assertEquals( 1, events.size() );
        assertEquals( "status", events.get( 0 ).getPropertyName() );
        assertSame( s, events.get( 0 ).getNewValue() );
        assertSame( s, j.getStatus() );
    }
}
