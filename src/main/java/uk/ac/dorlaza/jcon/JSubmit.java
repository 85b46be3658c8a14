/*
 * Reads the command line of a job submission, checks that an owner, a queue and either a protocol
 * name or a config file were given, and exits with usage text otherwise. The protocol name is
 * looked up in a name-to-class table, which is loaded from a classpath resource when the class
 * initialises. The class found is then created by reflection and called with the owner, a map of
 * the options and the arguments that follow the options. Each failing stage ends the JVM with its
 * own exit code.
 */
package uk.ac.dorlaza.jcon;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import uk.ac.dorlaza.jcon.protocol.Protocol;
import uk.ac.dorlaza.util.CommandLineDoc;

/**
 * Main class for protocol application
 */
public class JSubmit
{      // Constants for the command line parameters
    /**
     * The leading slash makes getResourceAsStream look from the classpath root rather than beside
     * the uk/ac/dorlaza/jcon package.
     */
    public final static String PROTOCOL_PROPS = "/protocol.properties";
    /**
     * Besides naming the long options, PROTOCOL_KEY, QUEUE_KEY and CONFIG_KEY are also the keys of
     * the map handed to Protocol.apply.
     */
    public final static String HELP_KEY = "help";
    public final static String OWNER_KEY = "owner";
    public final static String PROTOCOL_KEY = "protocol";
    public final static String CONFIG_KEY = "config";
    public final static String QUEUE_KEY = "queue";

    // Constants for error codes
    public final static int GETOPT_CODE = 1;
    /**
     * Codes by stage: 10 means the protocol class could not be found, 20 means an unknown protocol
     * name or a failure to create the object, and 30 means apply threw.
     */
    public final static int LOCATION_CODE = 10;
    public final static int INSTANTIATION_CODE = 20;
    public final static int EXECUTION_CODE = 30;

    // Properties loading from the protocol.properties resource
    private static Properties protocolProps = loadProperties();

    public static void main (String argv[]) 
    {
        CommandLineDoc clDoc = new CommandLineDoc();
        clDoc.loadResources( JSubmit.class.getName() );

        // Create the command line array
        LongOpt[] longopts = new LongOpt[5];
        longopts[0] = new LongOpt( CONFIG_KEY, LongOpt.REQUIRED_ARGUMENT, null, 'c' );
        longopts[1] = new LongOpt( HELP_KEY, LongOpt.NO_ARGUMENT, null, 'h' );
        longopts[2] = new LongOpt( OWNER_KEY, LongOpt.REQUIRED_ARGUMENT, null, 'o' );
        longopts[3] = new LongOpt( PROTOCOL_KEY, LongOpt.REQUIRED_ARGUMENT, null, 'p' );
        longopts[4] = new LongOpt( QUEUE_KEY, LongOpt.REQUIRED_ARGUMENT, null, 'q' );
        
        // Each letter followed by a colon takes a required argument, matching the
        // REQUIRED_ARGUMENT long options, so -h is the only flag without a value.
        Getopt g = new Getopt( "JSubmit", argv, "c:ho:p:q:", longopts );
        int c;
        String owner = null;
        String protocol = null;
        String queue = null;
        String config = null;
        
        // Filled as options arrive, so PROTOCOL_KEY is present only when -p was given, not when -c
        // alone implied UserProtocol.
        Map protoArgs = new HashMap();

        while ((c = g.getopt()) != -1)
        {
            switch (c)
            {
                // A config file implies the UserProtocol, unless -p named a protocol before it.
                case 'c':
                    config = g.getOptarg();
                    if ( protocol == null ) protocol = "UserProtocol";
                    break;
                    
                case 'h':
                    // Print the short usage
                    clDoc.printShortUsage( System.err );      
                    System.exit( 0 );
                    break;
                    
                case 'o':
                    owner = g.getOptarg();
                    break;
                    
                case 'p':
                    protocol = g.getOptarg();
                    
                    // Shove the protocol in the prototype args
                    protoArgs.put( PROTOCOL_KEY, protocol );
                    break;
                    
                case 'q':
                    queue = g.getOptarg();
                    protoArgs.put( QUEUE_KEY, queue );
                    break;
                    
                default:
                    // c is an int, so the printed option is its numeric code; for example,
                    // Getopt's '?' for an unknown option prints as 63.
                    System.err.println( "Failed to recognise option '" + c + "'" );
                    
                    // Print a longer usage
                    clDoc.printLongUsage( System.err );
                    System.exit( GETOPT_CODE );
                    break;
            }
        }
        
        // Need to check the owner was set
        if ( owner == null )
        {
            System.err.println( "Owner was not defined" );
            clDoc.printLongUsage( System.err );
            System.exit( GETOPT_CODE );
        }
        
        // Need to check that we have all the parameters for a protocol
        if ( ( config == null ) &&
              ( protocol == null ) )
        {
            // Reached only when neither -c nor -p appeared, because -c on its own already fills in
            // protocol.
            System.err.println( "Protocol was not defined" );
            clDoc.printLongUsage( System.err );
            System.exit( GETOPT_CODE );
        }
        
        // Need to check that we aren't over specifying
        if ( ( config != null ) &&
             ( protocol.equals( "UserProtocol" ) == false ) )
        {
            // protocol is never null here when config is set. For example, "-p Foo -c my.cfg"
            // leaves protocol as Foo and stops here, while "-c my.cfg -p Foo" also ends here
            // because -p overwrites the implied UserProtocol.
            System.err.println( "Both a user configuration and a Protocol were defined" );
            clDoc.printLongUsage( System.err );
            System.exit( GETOPT_CODE );    
        }
        
        // We also need a queue in all cases
        if ( queue == null )
        {
            System.err.println( "Batch queue was not defined" );
            clDoc.printLongUsage( System.err );
            System.exit( GETOPT_CODE );
        }
        
        // Matching protocol classes to names
        String protocolClass = protocolProps.getProperty( protocol );
        // If the resource failed to load, protocolProps is empty, so every name lands here and the
        // list of known protocols prints nothing.
        if ( protocolClass == null )
        {
            System.err.println( "Unknown protocol. Known protocols are:" );
            for (Enumeration e = protocolProps.propertyNames() ; e.hasMoreElements() ;) 
            {
                System.err.println( e.nextElement() );
            }
            
            System.exit( INSTANTIATION_CODE );
        }
        
        // Protocol... instantiate
        Protocol prot = null;
        try
        {
            // This needs an accessible no-argument constructor. A class that is not a Protocol
            // fails the cast with ClassCastException and falls into the generic handler, giving
            // INSTANTIATION_CODE.
            prot = (Protocol) Class.forName( protocolClass ).newInstance();
        }
        catch( ClassNotFoundException cnfe )
        {
            System.err.println( "Failed to find protocol" );
            cnfe.printStackTrace();

            System.exit( LOCATION_CODE );    
        }
        catch( Exception e )
        {
            System.err.println( "Failed to create protocol" );
            e.printStackTrace();

            System.exit( INSTANTIATION_CODE );    
        }
                
        // Protocol... extract arguments
        String[] protoArgv = new String[ argv.length - g.getOptind() ];
        // getOptind is the index of the first argument that is not an option. For example, with
        // "-o bob -q short f1 f2" it is 4, so protoArgv becomes {f1, f2}.
        System.arraycopy( argv, g.getOptind(),
                          protoArgv, 0,
                          protoArgv.length );
                          
        // Setup the command line configuration file
        protoArgs.put( CONFIG_KEY, config );
        // CONFIG_KEY is stored even when null, so a protocol sees the key with a null value when
        // no config file was given.
        protoArgs.put( QUEUE_KEY, queue );
        
        // Protocol... execute
        try
        {
            prot.apply( owner, protoArgs, protoArgv );
        }
        catch( Exception e )
        {
            System.err.println( "Failed to execute protocol" );
            e.printStackTrace();
            
            System.exit( EXECUTION_CODE );
        }
        
        // An explicit exit ends the JVM even if apply left other threads running.
        System.exit( 0 );        
    }
    
    /**
     * Loads the protocol name to class name mapping
     *
     */
    private static Properties loadProperties()
    {
        Properties props = new Properties();

        InputStream is = null;
        try
        {
            is = JSubmit.class.getResourceAsStream( PROTOCOL_PROPS );
            
            // getResourceAsStream returns null for a missing resource, so it is turned into an
            // IOException to share the same failure path.
            if( is == null )
                throw new IOException( "Failed to find resource '" + PROTOCOL_PROPS + "'" );
                
            props.load(is);
            is.close();
        }
        catch( IOException ioe )
        {
            System.err.println( "Failed to load resource '" + PROTOCOL_PROPS + "'" );
            
            try
            {
                if( is != null )
                    is.close();
                // The rethrown exception is caught by the handler just below, so the method still
                // returns props, which may be empty, and class initialisation carries on.
                throw ioe;
            }
            catch( IOException e )
            {
                System.err.println( "Failed to close '" + PROTOCOL_PROPS + "'" );
            }
        }
    
        return props;
    }    
}
