/*
 * Holds an Executable's name, version and description as given to the constructor. The id is
 * filled in separately.
 */
package uk.ac.dorlaza.jcon.job;

/** Executable implementation; the id is set by the DAOs. */
public class ExecutableDefaultImpl implements Executable {

   /**
    * There is no setter, so this stays 0 until a DAO writes the database id by reflection;
    * JobSQLDAO stores this id with each Job.
    */
   private int id;

   protected String name;

   protected String version;

   protected String description;

   public ExecutableDefaultImpl (
      String name,
      String version,
      String description
   ) {
      this.name        = name;
      this.version     = version;
      this.description = description;
   }

   public int getId () {
      return id;
   }

   public String getName () {
      return name;
   }

   public String getVersion () {
      return version;
   }

   public String getDescription () {
      return description;
   }

   /**
    * Returns only the name, which UserProtocol also uses to look Executables up.
    */
   public String toString () {
      return name;
   }

}
