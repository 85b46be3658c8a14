/*
 * Builds a Task from a properties file and stores it in one call. First it loads the file named by
 * the CONFIG_KEY argument and reads the Owner by user name and the ready Status. Next it makes one
 * Job per numbered job entry, links each to its parent job, and wraps the root Jobs in a Task.
 * TaskDAO.createTask then stores the Task and all its Jobs, and the id it assigns is printed.
 */
package uk.ac.dorlaza.jcon.protocol;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import uk.ac.dorlaza.jcon.JSubmit;
import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.dao.ExecutableDAO;
import uk.ac.dorlaza.jcon.job.Executable;
import uk.ac.dorlaza.jcon.job.ExecutableDefaultImpl;
import uk.ac.dorlaza.jcon.job.Job;
import uk.ac.dorlaza.jcon.job.JobDefaultImpl;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.Status;
import uk.ac.dorlaza.jcon.job.Task;
import uk.ac.dorlaza.jcon.job.TaskDefaultImpl;

/**
 * Submits the Task that the user's configuration file describes: name, description and
 * priority, then jobs numbered from 1, each with job.N.executable and job.N.command and
 * optionally .input, .output, .error, .directory, .environment, .operator, .retries and .parent
 * (the number of its parent job). Prints the new Task's id.
 */
public class UserProtocol implements Protocol
{
    public void apply( String owner, Map args, String[] argv ) throws Exception
    {
        Properties config = new Properties();
        InputStream is = new FileInputStream( (String) args.get( JSubmit.CONFIG_KEY ) );
        try
        {
            // The stream is closed in the finally block even when loading fails.
            config.load( is );
        }
        finally
        {
            is.close();
        }

        JobControl jc = new JobControl();
        Owner o = jc.createOwnerDAO().readOwnerByUserName( owner );
        ExecutableDAO executableDAO = jc.createExecutableDAO();
        // This one ready Status object is shared by every Job of the Task.
        Status ready = jc.createStatusDAO().readStatusById( Status.READY );
        // For a queue setting of "long", this gives "LSB_DEFAULTQUEUE=long", which is appended to
        // every Job's environment.
        String queue = "LSB_DEFAULTQUEUE=" + args.get( JSubmit.QUEUE_KEY );

        List jobs = new ArrayList();
        // Numbering stops at the first n that has neither key. With jobs 1, 2 and 4, job 4 is
        // never read. If only one of the two keys is present, required throws.
        for( int n = 1; config.containsKey( "job." + n + ".executable" ) ||
                        config.containsKey( "job." + n + ".command" ); n++ )
        {
            String p = "job." + n + ".";
            String command = required( config, p + "command" );
            Job job = new JobDefaultImpl(
                readExecutable( executableDAO, required( config, p + "executable" ) ) );
            job.setStatus( ready );
            job.setCommandTemplate( command );
            if( config.containsKey( p + "input" ) )
                job.setInputName( config.getProperty( p + "input" ) );
            if( config.containsKey( p + "output" ) )
                job.setOutputName( config.getProperty( p + "output" ) );
            if( config.containsKey( p + "error" ) )
                job.setErrorName( config.getProperty( p + "error" ) );
            if( config.containsKey( p + "directory" ) )
                job.setWorkDirectoryName( config.getProperty( p + "directory" ) );
            if( config.containsKey( p + "operator" ) )
                job.setOperator( config.getProperty( p + "operator" ) );
            // A value that is not a number throws NumberFormatException.
            if( config.containsKey( p + "retries" ) )
                job.setMaxRetryCount( Integer.parseInt( config.getProperty( p + "retries" ) ) );
            // With job.1.environment set to "A=1" and the queue above, the environment becomes
            // "A=1 LSB_DEFAULTQUEUE=long"; without it, the queue setting alone.
            job.setEnvironment( config.containsKey( p + "environment" )
                                ? config.getProperty( p + "environment" ) + " " + queue
                                : queue );
            jobs.add( job );
        }

        // Children join their parents in the order of their numbers
        List roots = new ArrayList();
        for( int i = 0; i < jobs.size(); i++ )
        {
            // Job numbers are 1-based and the list is 0-based. Setting job.3.parent=1 adds job 3
            // as a child of the Job at index 0. A parent number outside 1..count throws
            // IndexOutOfBoundsException.
            String parent = config.getProperty( "job." + ( i + 1 ) + ".parent" );
            if( parent == null )
                roots.add( jobs.get( i ) );
            else
                ( (Job) jobs.get( Integer.parseInt( parent ) - 1 ) ).add( (Job) jobs.get( i ) );
        }

        Task task = new TaskDefaultImpl(
            required( config, "name" ),
            required( config, "description" ),
            o,
            (Job[]) roots.toArray( new Job[ roots.size() ] ) );
        // Without this key, priority is left at whatever TaskDefaultImpl starts with.
        if( config.containsKey( "priority" ) )
            task.setPriority( Integer.parseInt( config.getProperty( "priority" ) ) );
        task.setSubmissionTime( new Timestamp( System.currentTimeMillis() ) );

        // createTask sets the Task's and Jobs' ids, so the id printed below is the stored one.
        jc.createTaskDAO().createTask( task );
        System.out.println( task.getId() );
    }

    /**
     * The Executable with that name, created when there is none
     */
    private Executable readExecutable( ExecutableDAO executableDAO, String name ) throws Exception
    {
        // When several Executables share the name, the first one the Collection yields is used.
        Collection executables = executableDAO.readExecutablesByName( name );
        if( !executables.isEmpty() )
            return (Executable) executables.iterator().next();

        // A new Executable has only a name. Its version and description are null.
        Executable e = new ExecutableDefaultImpl( name, null, null );
        // The DAO sets the new Executable's id, which createJob later writes into each Job row.
        executableDAO.createExecutable( e );
        return e;
    }

    /**
     * Present but empty values are accepted. Only a missing key throws, and the message names that
     * key.
     */
    private String required( Properties config, String key )
    {
        String value = config.getProperty( key );
        if( value == null )
            throw new IllegalArgumentException( "Configuration is missing the key '" + key + "'" );
        return value;
    }
}
