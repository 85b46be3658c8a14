package uk.ac.dorlaza.jcon.job;

/** Executable interface: a program that Jobs run. */
public interface Executable {

   /** Get the database assigned id for this Executable. */
   public int getId();

   public String getName();

   public String getVersion();

   public String getDescription();

}
