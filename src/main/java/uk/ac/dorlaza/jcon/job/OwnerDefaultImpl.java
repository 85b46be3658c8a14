/*
 * Holds an Owner's names and contact details exactly as passed to the constructor. The database id
 * is filled in separately.
 */
package uk.ac.dorlaza.jcon.job;

/** Owner implementation; the id is set by the DAOs. */
public class OwnerDefaultImpl implements Owner {

   /**
    * There is no setter, so this stays 0 until a DAO writes the database id by reflection.
    * TaskSQLDAO stores this id with the Task.
    */
   private int id;

   protected String firstName;

   protected String lastName;

   protected String userName;

   protected String eMail;

   protected String telephone;

   public OwnerDefaultImpl (
      String firstName,
      String lastName,
      String userName,
      String eMail,
      String telephone
   ) {
      this.firstName = firstName;
      this.lastName  = lastName;
      this.userName  = userName;
      this.eMail     = eMail;
      this.telephone = telephone;
   }

   public int getId () {
      return id;
   }

   public String getFirstName () {
      return firstName;
   }

   public String getLastName () {
      return lastName;
   }

   public String getUserName () {
      return userName;
   }

   public String getEMail () {
      return eMail;
   }

   public String getTelephone () {
      return telephone;
   }

   /**
    * Shows the user name, the same value UserProtocol uses to find the Owner.
    */
   public String toString () {
      return userName;
   }

}
