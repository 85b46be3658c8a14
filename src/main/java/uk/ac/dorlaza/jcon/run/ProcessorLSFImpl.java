/*
 * Builds a bsub command line from a Job's fields, starts it in the Job's work directory with the
 * Job's extra environment, and blocks until bsub exits, returning that code as the Job's exit
 * value. Instances keep no state, and FACTORY returns a new one on each call.
 */
package uk.ac.dorlaza.jcon.run;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.job.Job;

/**
 * Runs a Job on LSF with bsub -K, which waits for the Job and exits with its exit value. bsub is
 * found on the PATH.
 */
public class ProcessorLSFImpl implements Processor
{
    static Category cat = Category.getInstance( ProcessorLSFImpl.class.getName() );

    public static final ProcessorFactory FACTORY = new ProcessorFactory()
    {
        public Processor createProcessor()
        {
            return new ProcessorLSFImpl();
        }
    };

    public int execute( Job job ) throws Exception
    {
        List command = new ArrayList();
        command.add( "bsub" );
        command.add( "-K" );
        addOption( command, "-i", job.getInputName() );
        addOption( command, "-o", job.getOutputName() );
        addOption( command, "-e", job.getErrorName() );
        // The template is added as a single argument, so a template with spaces, such as "echo
        // one", reaches bsub whole.
        command.add( job.getCommandTemplate() );

        ProcessBuilder pb = new ProcessBuilder( command );
        if( job.getWorkDirectoryName() != null )
            pb.directory( new File( job.getWorkDirectoryName() ) );

        // The environment holds space separated NAME=VALUE pairs
        if( job.getEnvironment() != null )
        {
            Map env = pb.environment();
            // Tokens split on whitespace. The name is the text before the first '=' and the value
            // is the rest, so B=x=y sets B to x=y; such entries add to or replace the inherited
            // variables.
            for( StringTokenizer st = new StringTokenizer( job.getEnvironment() ); st.hasMoreTokens(); )
            {
                String pair = st.nextToken();
                int eq = pair.indexOf( '=' );
                env.put( pair.substring( 0, eq ), pair.substring( eq + 1 ) );
            }
        }

        cat.info( "Running " + job + ": " + command );
        // bsub's own messages go to this JVM's stdout and stderr, not to the Job's output files.
        pb.redirectOutput( ProcessBuilder.Redirect.INHERIT );
        pb.redirectError( ProcessBuilder.Redirect.INHERIT );
        Process p = pb.start();
        // Closing the child's standard input lets it read end of input at once instead of waiting
        // on this JVM.
        p.getOutputStream().close();

        return p.waitFor();
    }

    private static void addOption( List command, String option, String value )
    {
        if( value != null )
        {
            command.add( option );
            command.add( value );
        }
    }
}
