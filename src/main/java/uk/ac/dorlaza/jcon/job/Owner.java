package uk.ac.dorlaza.jcon.job;

/** Owner interface: the user a Task belongs to. */
public interface Owner {

   /** Get the database assigned id for this Owner. */
   public int getId();

   public String getFirstName();

   public String getLastName();

   public String getUserName();

   public String getEMail();

   public String getTelephone();

}
