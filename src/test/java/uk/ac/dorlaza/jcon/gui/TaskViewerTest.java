/*
 * Drives the Swing TaskViewer against real Task rows. It stores three Tasks of three Jobs each,
 * builds a viewer for their ids and waits for the background refresh to update label texts and
 * progress bars. The viewer shows each listed Task as a description label, a progress label and a
 * progress bar. It leaves out the Task whose Jobs have all ended, so its six components cover the
 * other two. removeNotify and addNotify stop and restart polling, which the test detects from the
 * live threads' stack traces.
 */
package uk.ac.dorlaza.jcon.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.dao.StatusDAO;
import uk.ac.dorlaza.jcon.dao.TaskDAOTest;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.JobDefaultImpl;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskDefaultImpl;

/** TaskViewer on Tasks of three Jobs, refreshed as their Jobs end. */
public class TaskViewerTest
{
    private final String name = "t" + System.nanoTime();

    private JobControl jc;
    private Owner owner;
    private Executable exe;

    @After
    public void tearDown() throws Exception
    {
        TaskDAOTest.deleteOwned( owner, exe );
    }

    private Task submit( String description, Status[] statuses ) throws Exception
    {
        final Job[] jobs = new Job[ statuses.length ];
        for( int i = 0; i < jobs.length; i++ )
        {
            // Each Job gets only the executable, a status and a command.
            jobs[i] = new JobDefaultImpl( exe );
            jobs[i].setStatus( statuses[i] );
            jobs[i].setCommandTemplate( "true" );
        }
        final Task t = new TaskDefaultImpl( name, description, owner, jobs );
        // Setting the submission time is what makes the Task count as submitted.
        t.setSubmissionTime( new Timestamp( System.currentTimeMillis() ) );
        jc.createTaskDAO().createTask( t );
        return t;
    }

    /** Waits for the viewer's refresh to show the text */
    private static void awaitText( JLabel label, String text ) throws Exception
    {
        // Polls up to 100 times, 100 ms apart (about ten seconds), then asserts, so a timeout
        // reports the last text seen.
        for( int i = 0; i < 100 && !text.equals( label.getText() ); i++ )
            Thread.sleep( 100 );
        assertEquals( text, label.getText() );
    }

    /** Whether a thread runs the viewer's polling loop */
    private static boolean polling()
    {
        // Matches only frames of TaskViewer's own run method; a run in a nested or anonymous class
        // has a different class name and is not counted.
        return Thread.getAllStackTraces().values().stream().anyMatch( s -> Arrays.stream( s ).anyMatch(
            f -> f.getClassName().equals( TaskViewer.class.getName() ) && f.getMethodName().equals( "run" ) ) );
    }

    @Test
    public void testProgress() throws Exception
    {
        jc = new JobControl();
        owner = new OwnerDefaultImpl( "Ann", "Lee", name, null, null );
        jc.createOwnerDAO().createOwner( owner );
        exe = new ExecutableDefaultImpl( name, null, null );
        jc.createExecutableDAO().createExecutable( exe );
        final StatusDAO sd = jc.createStatusDAO();
        final Status ready = sd.readStatusById( Status.READY );
        final Status completed = sd.readStatusById( Status.COMPLETED );
        final Status failed = sd.readStatusById( Status.FAILED );

        final Task t1 = submit( "first", new Status[] { completed, failed, ready } );
        final Task t2 = submit( "second", new Status[] { ready, ready, ready } );
        final Task ended = submit( "ended", new Status[] { completed, completed, failed } );

        // The ended Task's id sits between the other two, yet only first and second get
        // components.
        final TaskViewer viewer = new TaskViewer( new int[] { t1.getId(), ended.getId(), t2.getId() } );
        final Component[] c = viewer.getComponents();
        assertEquals( 6, c.length );
        assertEquals( "first", ( (JLabel) c[0] ).getText() );
        assertEquals( "second", ( (JLabel) c[3] ).getText() );
        // Two of t1's three Jobs have ended, one completed and one failed, so both the label and
        // the bar count 2 of 3.
        awaitText( (JLabel) c[1], "(task #" + t1.getId() + ") completed 2/3" );
        assertEquals( 2, ( (JProgressBar) c[2] ).getValue() );
        assertEquals( 3, ( (JProgressBar) c[2] ).getMaximum() );
        awaitText( (JLabel) c[4], "(task #" + t2.getId() + ") completed 0/3" );

        // Once all its Jobs have ended, a Task is shown complete at the next refresh
        final Job last = t1.getJobs()[2];
        last.setStatus( completed );
        jc.createJobDAO().updateJob( last );
        // Once all three have ended the label drops the /3, and the bar reaches 3.
        awaitText( (JLabel) c[1], "(task #" + t1.getId() + ") completed 3" );
        assertEquals( 3, ( (JProgressBar) c[2] ).getValue() );

        // Polling stops once the panel is taken off screen, and starts again when it is shown
        viewer.removeNotify();
        // Gives the polling thread up to five seconds to leave run.
        for( int i = 0; i < 50 && polling(); i++ )
            Thread.sleep( 100 );
        assertFalse( polling() );
        // The change is made while polling is stopped, so only the refresh restarted by addNotify
        // can show it.
        final Job next = t2.getJobs()[0];
        next.setStatus( completed );
        jc.createJobDAO().updateJob( next );
        viewer.addNotify();
        awaitText( (JLabel) c[4], "(task #" + t2.getId() + ") completed 1/3" );
        // Stops polling again so no thread outlives the test.
        viewer.removeNotify();
    }
}
