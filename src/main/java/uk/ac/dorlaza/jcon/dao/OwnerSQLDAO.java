/*
 * Stores and reads job owners in a database, turning each row into an Owner with populateOwner and
 * keeping one shared instance per owner ID in a per-instance map. Reads by ID or by user name
 * check that map first and add what they fetch. deleteOwner evicts the entry after commit, and
 * createOwner writes the row and stamps the new ID onto the caller's object without caching it.
 * Because the map hands the same Owner to every caller, a change to a cached object is seen by all
 * later reads. Public methods are synchronized, and connections are closed only when
 * isManagingConnections() is true.
 */
package uk.ac.dorlaza.jcon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import org.apache.log4j.Category;

import uk.ac.dorlaza.jcon.JobControlException;
import uk.ac.dorlaza.jcon.job.Owner;
import uk.ac.dorlaza.jcon.job.OwnerDefaultImpl;

public class OwnerSQLDAO extends SQLDAOBaseImpl implements OwnerDAO {

  static Category cat;
  static ResourceBundle sqlStatements;
  /**
   * Cache from Integer owner ID to Owner; each DAO instance has its own.
   */
  private HashMap canonical;
  
  static {
    cat = Category.getInstance(OwnerSQLDAO.class.getName());
    sqlStatements = ResourceBundle.getBundle(OwnerSQLDAO.class.getName());
  }

  public OwnerSQLDAO() {
    super();
    this.canonical = new HashMap(50);
  }

  public OwnerSQLDAO(DataSource datasource) {
    super(datasource);
    this.canonical = new HashMap(50);  // Initial capacity for 50 owners
  }

/*******************************************************************************
 * Interface methods
 ******************************************************************************/
  public synchronized void createOwner(Owner owner) throws Exception {
    String sql = sqlStatements.getString("createOwner");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    boolean rollback = false;
    try {
      int newId = this.createNewOwnerId();
      // The ID is written into the owner before binding, so getId() on the next lines returns
      // newId and the caller's object carries it after the call.
      this.setObjectIntField(owner, "id", newId);
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      // Parameter order is ID, user name, first name, last name, e-mail, telephone, and must match
      // the placeholders of the "createOwner" statement.
      ps.setInt(1, owner.getId());
      ps.setString(2, owner.getUserName());
      ps.setString(3, owner.getFirstName());
      ps.setString(4, owner.getLastName());
      ps.setString(5, owner.getEMail());
      ps.setString(6, owner.getTelephone());
      cat.debug("Executing SQL: " + ps);
      ps.executeUpdate();
    } catch (Exception e) {
      cat.error("Caught an Exception; rolling back transaction", e);
      rollback = true;
      // Rethrowing hands the original exception to the caller, while the finally block still
      // closes the statement and rolls back.
      throw e;
    } finally {
      cSupport.close(ps);
      if (rollback) cSupport.rollback(c);
      else cSupport.commit(c);
      if (isManagingConnections()) cSupport.close(c);
    }
  }

  public synchronized Collection readAllOwners() throws SQLException {
    String sql = sqlStatements.getString("readAllOwners");
    Connection c = getManagedConnection();
    Statement s = null;
    ResultSet r = null;
    List owners = new ArrayList();
    try {
      cat.debug("Preparing SQL: " + sql);
      s = c.createStatement();
      cat.debug("Executing SQL: " + s);
      r = s.executeQuery(sql);
      while (r.next()) {
        // Each row becomes a new Owner; this path neither reads nor fills the cache, so its
        // objects are distinct from those readOwnerById returns.
        owners.add(this.populateOwner(r));
      }
    } finally {
      cSupport.close(r);
      cSupport.close(s);
      if (isManagingConnections()) cSupport.close(c);
    }
    return owners;
  }

  public synchronized Owner readOwnerById(int ownerId) throws SQLException, JobControlException {
    Integer canonKey = new Integer(ownerId);
    Owner owner = null;
    // A cache hit returns the shared instance; a miss queries, caches the result under this key
    // and returns the new object.
    if (this.canonical.containsKey(canonKey)) {
      cat.debug("Fetching canonical Owner ["+canonKey+"] from cache");
      return (Owner) this.canonical.get(canonKey);
    }

    String sql = sqlStatements.getString("readOwnerById");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, ownerId);
      cat.debug("Executing SQL: " + ps);
      r = ps.executeQuery();
      if (r.next()) {
        owner = this.populateOwner(r);
        this.canonical.put(canonKey, owner);
      } else {
        // An absent ID is an error rather than a null result, and it leaves the cache unchanged.
        throw new JobControlException("Requested a non-existent Owner"
          + " with ID \'"+ownerId+"\'");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(ps);
      if (isManagingConnections()) cSupport.close(c);
    }
    return owner;
  }

  public synchronized Owner readOwnerByUserName(String userName) throws SQLException, JobControlException {
    // Check local canonical cache for the Owner
    Iterator oi = this.canonical.values().iterator();
    while (oi.hasNext()) {
      Owner owner = (Owner) oi.next();
      if (userName.equals(owner.getUserName())) {
        cat.debug("Fetching canonical Owner ["+owner.getId()+"] from cache");
        return owner;
      }
    }
    // Not in the cache, so go to the datastore
    String sql = sqlStatements.getString("readOwnerByUserName");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    ResultSet r = null;
    Owner owner = null;
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setString(1, userName);
      cat.debug("Executing SQL: " + ps);
      r = ps.executeQuery();
      if (r.next()) {
        owner = this.populateOwner(r);
        // Keyed by the ID from the row, so a later readOwnerById for that ID is a cache hit.
        this.canonical.put(new Integer(owner.getId()), owner);
      } else {
        throw new JobControlException("Requested a non-existent Owner with user name \'"+userName+"\'");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(ps);
      if (isManagingConnections()) cSupport.close(c);
    }
    return owner;
  }

  public synchronized void deleteOwner(Owner owner) throws SQLException {
    String sql = sqlStatements.getString("deleteOwner");
    Connection c = getManagedConnection();
    PreparedStatement ps = null;
    boolean rollback = false;
    // Only the ID of the passed owner is used; its other fields are ignored.
    int ownerId = owner.getId();
    try {
      cat.debug("Preparing SQL: " + sql);
      ps = c.prepareStatement(sql);
      ps.setInt(1, ownerId);
      cat.debug("Executing SQL: " + ps);
      ps.executeUpdate();
    } catch (SQLException se) {
      cat.error("Caught an Exception; rolling back transaction", se);
      rollback = true;
      throw se;
    } finally {
      cSupport.close(ps);
      if (rollback) cSupport.rollback(c);
      else {
        cSupport.commit(c);
        // Evicting only after commit keeps the cache in step with the table when the delete fails.
        this.canonical.remove(new Integer(ownerId));
      }
      if (isManagingConnections()) cSupport.close(c);
    }
  }

/*******************************************************************************
 * Private methods
 ******************************************************************************/
  private Owner populateOwner(ResultSet r) throws SQLException {
    // Constructor order is first name, last name, user name, e-mail, telephone, which differs from
    // the parameter order used in createOwner.
    Owner owner = new OwnerDefaultImpl(r.getString("first_name"),
                                       r.getString("last_name"),
                                       r.getString("user_name"),
                                       r.getString("email"),
                                       r.getString("telephone"));
    // The ID is not a constructor argument, so it is set afterwards through the same
    // setObjectIntField call that createOwner uses.
    this.setObjectIntField(owner, "id", r.getInt("owner_id"));
    return owner;
  }

  private int createNewOwnerId() throws Exception {
    String sql = sqlStatements.getString("createNewOwnerId");
    // Takes getConnection() rather than the managed one and reads owner_id from the first row; an
    // empty result throws, which createOwner turns into a rollback.
    Connection c = getConnection();
    Statement s = null;
    ResultSet r = null;
    int id = 0;
    try {
      cat.debug("Preparing SQL: " + sql);
      s = c.createStatement();
      cat.debug("Executing SQL: " + s);
      r = s.executeQuery(sql);
      if (r.next()) {
        id = r.getInt("owner_id");
      } else {
        throw new Exception("Failed to retrieve a new Owner ID");
      }
    } finally {
      cSupport.close(r);
      cSupport.close(s);
    }
    return id;
  }

}
