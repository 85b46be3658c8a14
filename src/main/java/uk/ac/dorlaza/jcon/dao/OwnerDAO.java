/*
 * Declares the persistence calls for Owners: create, read all, read one by id or by user name, and
 * delete. UserProtocol finds a submitting user's Owner by user name.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.SQLException;
import java.util.Collection;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Owner;

/** Persists Owners. */
public interface OwnerDAO
{
    public void createOwner( Owner owner ) throws Exception;

    public Collection readAllOwners() throws SQLException;

    public Owner readOwnerById( int ownerId ) throws SQLException, JobControlException;

    public Owner readOwnerByUserName( String userName ) throws SQLException, JobControlException;

    public void deleteOwner( Owner owner ) throws SQLException;
}
