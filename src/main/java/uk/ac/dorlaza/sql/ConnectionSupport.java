package uk.ac.dorlaza.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * Closes, commits and rolls back JDBC resources. Every method accepts null and logs an
 * exception rather than throwing it.
 */
public class ConnectionSupport
{
    static Category cat = Category.getInstance( ConnectionSupport.class.getName() );

    /** Closes a ResultSet, Statement or Connection. */
    public void close( AutoCloseable resource )
    {
        try
        {
            if( resource != null )
                resource.close();
        }
        catch( Exception e )
        {
            cat.error( "Failed to close " + resource, e );
        }
    }

    public void commit( Connection c )
    {
        try
        {
            if( c != null )
                c.commit();
        }
        catch( SQLException e )
        {
            cat.error( "Failed to commit", e );
        }
    }

    public void rollback( Connection c )
    {
        try
        {
            if( c != null )
                c.rollback();
        }
        catch( SQLException e )
        {
            cat.error( "Failed to roll back", e );
        }
    }
}
