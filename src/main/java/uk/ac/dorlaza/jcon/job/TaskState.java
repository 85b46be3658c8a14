package uk.ac.dorlaza.jcon.job;

import java.util.HashMap;
import java.util.Iterator;

/** The number of a Task's Jobs in each Status, kept by Status id. */
public class TaskState {

   private int taskId;

   private HashMap jobCounts = new HashMap();

   public TaskState (
      int taskId
   ) {
      this.taskId = taskId;
   }

   public int getTaskId () {
      return taskId;
   }

   public void setJobCount (
      Status status,
      int    count
   ) {
      jobCounts.put( new Integer( status.getId() ), new Integer( count ) );
   }

   /** The number of Jobs in the given Status, 0 if none was set. */
   public int getJobCount (
      Status status
   ) {
      Integer count = (Integer) jobCounts.get( new Integer( status.getId() ) );
      return count == null ? 0 : count.intValue();
   }

   public int getTotalJobCount () {
      int total = 0;
      for ( Iterator i = jobCounts.values().iterator(); i.hasNext(); ) {
         total += ( (Integer) i.next() ).intValue();
      }
      return total;
   }

}
