package uk.ac.dorlaza.jcon.job;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import uk.ac.dorlaza.jcon.JobControl;
import uk.ac.dorlaza.jcon.util.PostorderEnumeration;
import uk.ac.dorlaza.jcon.util.PreorderEnumeration;
import uk.ac.dorlaza.util.AbstractPropertyChangeable;

/** Job implementation. */
public class JobDefaultImpl extends AbstractPropertyChangeable implements Job {

   /**
    * Nested-set bounds for this node, read and written through getLow/getHigh and setLow/setHigh;
    * nothing in this class keeps them consistent with the child list.
    */
   protected int low;
   protected int high;

   /** The order of operation for this job's children. */
   protected String operator;

   /** The executable for this job. */
   protected Executable executable;

   /** The status for this job. */
   protected Status status;

   /** The start time for this Job */
   protected Timestamp startTime;

   /** The completion time for this Job */
   protected Timestamp completionTime;

   /** The source file for this job. */
   protected String inputName;

   /** The output file for this job. */
   protected String outputName;

   /** The error file for this job. */
   protected String errorName;

   /** The working directory name for this job. */
   protected String workDirectoryName;

   /** The command template for this job. */
   protected String commandTemplate;

   /** The environment for this job. */
   protected String environment;

   /** This Jobs maximum retry count. */
   protected int maxRetryCount;

   /** This Jobs current retry count. */
   protected int retryCount;

   /** The exit value for this Job. */
   protected int exitValue;

   /** The Object associated with this Job node (for the DefaultMutableTreeNode interface). */
   protected transient Object userObject;

   /** PropertyChangeSupport for listeners. */
   protected PropertyChangeSupport changeSupport;

   /**
    * Kept in step with the parent's children Vector by insert and remove; setParent alone does not
    * touch either list.
    */
   protected MutableTreeNode parent;

   /**
    * Created lazily on the first insert, so null means no children; every reader checks for null
    * before use.
    */
   protected Vector children;

   /** Database assigned Job Id. */
   private int id;

   /**
    * Starts with no Executable or Status, which the other constructors and setters refuse to
    * accept as null; exitValue -1 marks a job that has not reported an exit value.
    */
   public JobDefaultImpl () {
      operator       = OPERATOR_AND;
      maxRetryCount  = DEFAULT_MAX_RETRY_COUNT;
      exitValue      = -1;
   }

   /** Constructor. */
   public JobDefaultImpl (
      Executable executable
   ) {
      if ( executable != null ) {
         this.operator       = OPERATOR_AND;
         this.executable     = executable;
         this.maxRetryCount  = DEFAULT_MAX_RETRY_COUNT;
         this.exitValue      = -1;
      } else {
         throw new IllegalArgumentException( "Failed to set Executable as it was null" );
      }
   }

   /** Constructor. */
   public JobDefaultImpl (
      String     operator,
      Executable executable,
      Status     status,
      Timestamp  startTime,
      Timestamp  completionTime,
      String     inputName,
      String     outputName,
      String     errorName,
      String     commandTemplate,
      String     workDirectoryName,
      String     environment,
      int        maxRetryCount,
      int        retryCount,
      int        exitValue
   ) {
      // Checks run in a fixed order: retry range, operator, executable, status, command template.
      // A null operator throws NullPointerException here rather than IllegalArgumentException.
      if ( maxRetryCount >= 0 && maxRetryCount <= MAX_MAX_RETRY_COUNT ) {
         if ( operator.equals( OPERATOR_AND ) || operator.equals( OPERATOR_OR ) ) {
            if ( executable != null ) {
               if ( status != null ) {
                  if ( commandTemplate != null ) {
                     // Check maximum field lengths
                     checkFieldLength( inputName,          MAX_IO_NAME_LEN );
                     // Names passed here are stored as given; unlike the setters, the constructor
                     // does not run them through fixName, and environment is not length-checked.
                     checkFieldLength( outputName,         MAX_IO_NAME_LEN );
                     checkFieldLength( errorName,          MAX_IO_NAME_LEN );
                     checkFieldLength( commandTemplate,    MAX_CMD_TMPL_LEN );
                     checkFieldLength( workDirectoryName,  MAX_WORK_DIR_LEN );

                     this.operator          = operator;
                     this.executable        = executable;
                     this.status            = status;
                     this.startTime         = startTime;
                     this.completionTime    = completionTime;
                     this.inputName         = inputName;
                     this.outputName        = outputName;
                     this.errorName         = errorName;
                     this.commandTemplate   = commandTemplate;
                     this.workDirectoryName = workDirectoryName;
                     this.environment       = environment;
                     this.maxRetryCount     = maxRetryCount;
                     this.retryCount        = retryCount;
                     this.exitValue         = exitValue;
                  } else {
                     throw new IllegalArgumentException( "Failed to set commandTemplate as it was null" );
                  }
               } else {
                  throw new IllegalArgumentException( "Failed to set Status as it was null" );
               }
            } else {
               throw new IllegalArgumentException( "Failed to set Executable as it was null" );
            }
         } else {
            throw new IllegalArgumentException(
               "Invalid operator '" + operator +
               "' passed to constructor. " +
               "Valid options are: '" + OPERATOR_AND + "', '" +
               OPERATOR_OR + "'"
            );
         }
      } else {
         throw new IllegalArgumentException(
            "Invalid maxRetryCount '" + maxRetryCount +
            "' passed to constructor. " +
            "Valid range is " + "0 >= id <= " + MAX_MAX_RETRY_COUNT
         );
      }
   }

   /** Get the id for this Job. */
   public int getId () {
      return id;
   }

   /** Get the operator for this Job. */
   public String getOperator () {
      return operator;
   }

   /** Set the operator for this Job. */
   public void setOperator (
      String operator
   ) {
      if ( operator.equals( OPERATOR_AND ) || operator.equals( OPERATOR_OR ) ) {
         this.operator = operator;
      } else {
         throw new IllegalArgumentException(
            "Invalid operator '" + operator +
            "' passed to method. " +
            "Valid options are: '" + OPERATOR_AND + "', '" +
            OPERATOR_OR + "'"
         );
      }
   }

   /** Get the Executable for this Job. */
   public Executable getExecutable () {
      return executable;
   }

   /** Set the Executable for this Job. */
   public void setExecutable (
      Executable executable
   ) {
      if ( executable != null ) {
         this.executable = executable;
      } else {
         throw new IllegalArgumentException( "Failed to set Executable as it was null" );
      }
   }

   /** Get the Status for this Job. */
   public Status getStatus () {
      return status;
   }

   /** Set the Status for this Job. */
   public void setStatus (
      Status status
   ) {
      if ( status != null ) {
         if ( this.hasListeners() ) {
            getPropertyChangeSupport().firePropertyChange( "status", this.status, status );
         }
         this.status = status;
      } else {
         throw new IllegalArgumentException( "Failed to set Status as it was null" );
      }
   }

   /** Get the startTime for this Job. */
   public Timestamp getStartTime () {
      return startTime;
   }

   /** Set the startTime for this Job. */
   public void setStartTime (
      Timestamp startTime
   ) {
      this.startTime = startTime;
   }

   /** Get the completionTime for this Job. */
   public Timestamp getCompletionTime () {
      return completionTime;
   }

   /** Set the completionTime for this Job. */
   public void setCompletionTime (
      Timestamp completionTime
   ) {
      this.completionTime = completionTime;
   }

   /**
    * Strips the first configured prefix, taken from any key starting with AMD_PREFIX_KEY, that
    * begins the name. For example, with a prefix of "/a/b", "/a/b/x" becomes "/x". A null name
    * throws NullPointerException at the first startsWith.
    */
   public String fixName (String name) {

      // If it starts with /yeastpub4 then re-map it by prefixing it with /nfs/disk222
      if ( name.startsWith("/yeastpub4") ) {
         System.err.println("setting name to: /nfs/disk222/" + name);
         // This branch returns before the configured prefixes are looked at, so such names are
         // never stripped.
         return "/nfs/disk222" + name;
      }

      ResourceBundle bundle   = JobControl.getConfiguration();
      Enumeration    e        = bundle.getKeys();

      // Key order follows the ResourceBundle, so when two prefixes both match, which one is
      // removed is not fixed.
      while ( e.hasMoreElements() ) {

         String key = (String) e.nextElement();

         if ( key.startsWith( AMD_PREFIX_KEY ) ) {

            try {

               // Found AMD prefix property name, check whether it prefixes name.
               String val = bundle.getString( key );

               if ( name.startsWith( val ) ) {
                  name = name.substring( val.length() );
                  // Only one prefix is ever removed, even if the result begins with another
                  // configured prefix.
                  break;
               }
            } catch ( NullPointerException npe ) {
               throw new Error( "Malformed configuration ResourceBundle contains key '" +
                                key + "' missing a corresponding value" );
            }
         }
      }

      return name;
   }

   /** Get the inputName for this Job. */
   public String getInputName () {
      return inputName;
   }

   /** Set the inputName for this Job. */
   public void setInputName (
      String inputName
   ) {
      // The length limit is checked after prefix removal, so a name over the limit may still be
      // accepted once it is shortened.
      inputName = fixName(inputName);
      checkFieldLength( inputName, MAX_IO_NAME_LEN );
      this.inputName = inputName;
   }

   /** Get the outputName for this Job. */
   public String getOutputName () {
      return outputName;
   }

   /** Set the outputName for this Job. */
   public void setOutputName (
      String outputName
   ) {
      outputName = fixName(outputName);
      checkFieldLength( outputName, MAX_IO_NAME_LEN );
      this.outputName = outputName;
   }

   /** Get the errorName for this Job. */
   public String getErrorName () {
      return errorName;
   }

   /** Set the errorName for this Job. */
   public void setErrorName (
      String errorName
   ) {
      errorName = fixName(errorName);
      checkFieldLength( errorName, MAX_IO_NAME_LEN );
      this.errorName = errorName;
   }

   /** Get the commandTemplate for this Job. */
   public String getCommandTemplate () {
      return commandTemplate;
   }

   /** Set the commandTemplate for this Job. */
   public void setCommandTemplate (
      String commandTemplate
   ) {
      if ( commandTemplate != null ) {
         checkFieldLength( commandTemplate, MAX_CMD_TMPL_LEN );
         this.commandTemplate = commandTemplate;
      } else {
         throw new IllegalArgumentException( "Failed to set commandTemplate as it was null" );
      }
   }

   /** Get the workDirectoryName for this Job. */
   public String getWorkDirectoryName () {
      return workDirectoryName;
   }

   /** Set the workDirectoryName for this Job. */
   public void setWorkDirectoryName (
      String workDirectoryName
   ) {
      workDirectoryName = fixName(workDirectoryName);
      checkFieldLength( workDirectoryName, MAX_WORK_DIR_LEN );
      this.workDirectoryName = workDirectoryName;
   }

   /** Get the environment for this Job. */
   public String getEnvironment () {
      return environment;
   }

   /** Set the environment for this Job. */
   public void setEnvironment (
      String environment
   ) {
      checkFieldLength( environment, MAX_ENV_LEN );
      this.environment = environment;
   }

   /** Get the maximum retry count for this Job. */
   public int getMaxRetryCount () {
      return maxRetryCount;
   }

   /** Set the maximum retry count for this Job. */
   public void setMaxRetryCount (
      int maxRetryCount
   ) throws IllegalArgumentException {
      if ( maxRetryCount >= 0 && maxRetryCount <= MAX_MAX_RETRY_COUNT ) {
         this.maxRetryCount = maxRetryCount;
      } else {
         throw new IllegalArgumentException(
            "Invalid maxRetryCount '" + maxRetryCount +
            "' passed to method. " +
            "Valid range is " + "0 >= priority <= " + MAX_MAX_RETRY_COUNT
         );
      }
   }

   /** Get the retry count for this Job. */
   public int getRetryCount () {
      return retryCount;
   }

   /** Set the retry count for this Job. */
   public void setRetryCount (
      int retryCount
   ) {
      // The event is only built when someone listens; the old value must be read before the field
      // is overwritten.
      if ( this.hasListeners() ) {
         getPropertyChangeSupport().firePropertyChange( "retryCount", this.retryCount, retryCount );
      }
      this.retryCount = retryCount;
   }

   /** Get the exit value for this Job. */
   public int getExitValue () {
      return exitValue;
   }

   /** Set the exit value for this Job. */
   public void setExitValue (
      int exitValue
   ) {
      if ( this.hasListeners() ) {
         getPropertyChangeSupport().firePropertyChange( "exitValue", this.exitValue, exitValue );
      }
      this.exitValue = exitValue;
   }

   /**
    * Returns a snapshot-free view of the Vector; changing children while enumerating follows
    * Vector's rules.
    */
   public Enumeration children () {
      if ( children == null ) {
         return DefaultMutableTreeNode.EMPTY_ENUMERATION;
      } else {
         return children.elements();
      }
   }

   /** Return false if child node or nodes are not allowed from this Job */
   public boolean getAllowsChildren () {
      return true;
   }

   public TreeNode getChildAt (int childIndex) {
      if ( children == null ) {
         throw new ArrayIndexOutOfBoundsException("Job has no children");
      } else {
         return (MutableTreeNode) children.get(childIndex);
      }
   }

   public int getChildCount () {
      if ( children == null ) {
         return 0;
      } else {
         return children.size();
      }
   }

   public int getIndex (
      TreeNode job
   ) {
      if ( job == null ) {
         throw new IllegalArgumentException("Job argument was null");
      }

      // The cast fails with ClassCastException for a TreeNode that is not a Job.
      if ( !isOurChild( (Job)job ) ) {
         return -1;
      } else {
         return children.indexOf(job);
      }
   }

   public TreeNode getParent () {
      return parent;
   }

   public void setParent (
      MutableTreeNode parent
   ) {
      this.parent = parent;
   }

   public boolean isLeaf () {
      return (getChildCount() == 0);
   }

   public void add (
      Job newChild
   ) {
      // Re-adding an existing child is refused here, though insert alone would move it to the end.
      if ( newChild.getParent() == this ) {
         throw new IllegalArgumentException(
            "Failed to added child Job as it is already a child of this Job"
         );
      }
      insert( newChild, getChildCount() );
   }

   public void insert (
      MutableTreeNode newChild,
      int             childIndex
   ) {
      if ( newChild instanceof Job ) {
         if ( newChild != null ) {
            // Blocks cycles: adding this node or any of its ancestors as a child would make the
            // tree loop back.
            if ( !isOurAncestor(newChild) ) {
               // newChild can not be a parent of ours, so remove it from
               // its current location before this Job
               MutableTreeNode oldParent = (MutableTreeNode) newChild.getParent();
               if ( oldParent != null ) {
                  // Detaching from the old parent first keeps a node from appearing in two child
                  // lists. If the old parent is this node, the index given may then be off by one.
                  oldParent.remove( newChild );
               }
               newChild.setParent(this);
               if ( children == null ) {
                  children = new Vector();
               }
               // An index outside 0 to the child count throws ArrayIndexOutOfBoundsException,
               // after the node has already been re-parented.
               children.insertElementAt( newChild, childIndex );
            } else {
               throw new IllegalArgumentException(
                  "Failed to add child Job as it is an ancestor"
               );
            }
         } else {
            throw new IllegalArgumentException(
               "Failed to add child Job as it was null"
            );
         }
      } else {
         throw new IllegalArgumentException(
            "Failed to add child Job as it was not an " +
            "instance of uk.ac.dorlaza.jcon.job.Job"
         );
      }
   }

   public void remove (
      int childIndex
   ) {
      // getChildAt throws when there are no children, so children is never null at the next line.
      MutableTreeNode child = (MutableTreeNode)getChildAt( childIndex );
      children.remove( childIndex );
      child.setParent(null);
   }

   public void remove (
      MutableTreeNode child
   ) {
      if ( child != null ) {
         if ( isOurChild(child) ) {
            // Relies on getIndex, which re-checks parentage; isOurChild has already guaranteed a
            // valid index.
            remove(getIndex(child));
         } else {
            throw new IllegalArgumentException(
               "Failed to remove child as it the Job is not its parent"
            );
         }
      } else {
         throw new IllegalArgumentException(
            "Failed to remove child Job as it was null"
         );
      }
   }

   public void removeFromParent () {
      MutableTreeNode parent = (MutableTreeNode)getParent();
      if (parent != null) {
         parent.remove(this);
      }
   }

   public Object getUserObject () {
      return userObject;
   }

   public void setUserObject (
      Object userObject
   ) {
      this.userObject = userObject;
   }

   public Enumeration preorderEnumeration () {
      return new PreorderEnumeration(this);
   }

   public Enumeration postorderEnumeration () {
      return  new PostorderEnumeration(this);
   }

   public int getLow () {
      return low;
   }

   public void setLow(int low) {
      this.low = low;
   }

   public int getHigh() {
      return high;
   }

   public void setHigh(int high) {
      this.high = high;
   }

   public String toString () {
      StringBuffer sb = new StringBuffer( "Job [" );
      sb.append( id );
      sb.append( "]" );
      sb.append( " '" );
      sb.append( executable );
      sb.append( "', " );
      sb.append( status );

      return sb.substring(0);
   }

   /** Check the length of a field against a maximum value. */
   protected void checkFieldLength (
      String field,
      int    maxLength
   ) {
      if ( field != null && field.length() > maxLength ) {
         throw new IllegalArgumentException(
            "Field " + field +
            " is longer than the permitted maximum of " +
            maxLength + " characters"
         );
      }
   }

   /**
   * Returns true if <code>child</code> is a child of this
   * Job. Returns false if <code>child</code> is <code>null</code>,
   * this Job has no children, or if <code>child</code>
   * is not a child of this Job.
   */
   protected boolean isOurChild (
      TreeNode child
   ) {
      if ( child == null ) {
         return false;
      }

      if ( getChildCount() == 0 ) {
         return false;
      }

      // Parentage is judged by the child's parent pointer, not by looking inside the Vector.
      return child.getParent() == this;
   }

   /**
   * Returns true if <code>job</code> is an ancestor of this
   * Job -- either the parent, or an ancestor of the parent --
   * or if <code>job</code> is identical to this Job.
   * Returns false if <code>job</code> is <code>null</code>.
   */
   protected boolean isOurAncestor (
      TreeNode job
   ) {
      if ( job == null ) {
         return false;
      }

      TreeNode ancestor = this;

      // Walks from this node up to the root, so a node counts as its own ancestor.
      do {
         if ( ancestor == job ) {
            return true;
         }
      } while( (ancestor = ancestor.getParent()) != null );

      return false;
   }


   /** Serialize Serializable userObject only. */
   protected void writeObject (
      ObjectOutputStream s
   ) throws IOException {
      // The userObject is transient, so it is written separately, tagged by name, and only when it
      // is Serializable. An empty array means there is none.
      s.defaultWriteObject();
      // Write the userObject, if any, and if it is Serializable.
      Object[] objects = { };
      if ((userObject != null) && (userObject instanceof Serializable)) {
         objects = new Object[2];
         objects[0] = "userObject";
         objects[1] = userObject;
      }
      s.writeObject(objects);
   }

   /** Deserialize Serializable userObject only. */
   protected void readObject (
      ObjectInputStream s
   ) throws IOException, ClassNotFoundException {
      s.defaultReadObject();
      // Read an optional userObject.
      Object[] objects = (Object[])s.readObject();
      // The tag check lets readers accept a stream with no userObject.
      if ((objects.length > 0) && (objects[0].equals("userObject"))) {
         userObject = objects[1];
      }
   }

}
