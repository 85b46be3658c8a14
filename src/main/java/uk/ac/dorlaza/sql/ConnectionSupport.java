package uk.ac.dorlaza.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * Closes, commits and rolls back JDBC resources. Every method accepts null and logs an
 * SQLException rather than throwing it.
 */
public class ConnectionSupport
{
    static Category cat = Category.getInstance( ConnectionSupport.class.getName() );

    public void close( ResultSet r )
    {
        try
        {
            if( r != null )
                r.close();
        }
        catch( SQLException e )
        {
            cat.error( "Failed to close ResultSet", e );
        }
    }

    public void close( Statement s )
    {
        try
        {
            if( s != null )
                s.close();
        }
        catch( SQLException e )
        {
            cat.error( "Failed to close Statement", e );
        }
    }

    public void close( Connection c )
    {
        try
        {
            if( c != null )
                c.close();
        }
        catch( SQLException e )
        {
            cat.error( "Failed to close Connection", e );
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
