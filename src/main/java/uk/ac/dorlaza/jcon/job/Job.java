package uk.ac.dorlaza.jcon.job;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;

import uk.ac.dorlaza.sql.MutableNestedSetTreeNode;
import uk.ac.dorlaza.util.PropertyChangeable;

/** Job interface. */
public interface Job extends Serializable,
                             MutableTreeNode,
                             MutableNestedSetTreeNode,
                             PropertyChangeable {

   /** We are dependant upon the children executing in the same order as submitted AND all complete successfully. */
   static final String OPERATOR_AND = "AND";

   /** We are dependant upon the children executing in the same order as submitted AND any executing successfully. */
   static final String OPERATOR_OR  = "OR";

   /** Maximum possible maximum retry count. */
   static final int MAX_MAX_RETRY_COUNT = 4;

   /** Default maximum retry count. */
   static final int DEFAULT_MAX_RETRY_COUNT = 1;

   /** Maximum IO name length. */
   static final int MAX_IO_NAME_LEN = 255;

   /** Maximum Command Template length. */
   static final int MAX_CMD_TMPL_LEN = 255;

   /** Maximum Working Directory name length. */
   static final int MAX_WORK_DIR_LEN = 255;

   /** Maximum Environment length. */
   static final int MAX_ENV_LEN = 255;

   /** AMD prefix configuration key. */
   static final String AMD_PREFIX_KEY = "jobcontrol.job.amd_prefix";

   /** Get the id for this Job. */
   public int getId();

   /** Get the operator for this Job. */
   public String getOperator();

   /** Set the operator for this Job. */
   public void setOperator( String operator );

   /** Get the Executable for this Job. */
   public Executable getExecutable();

   /** Set the Executable for this Job. */
   public void setExecutable( Executable executable );

   /** Get the Status for this Job. */
   public Status getStatus();

   /** Set the Status for this Job. */
   public void setStatus( Status status );

   /** Get the startTime for this Job. */
   public Timestamp getStartTime();

   /** Set the startTime for this Job. */
   public void setStartTime( Timestamp startTime );

   /** Get the completionTime for this Job. */
   public Timestamp getCompletionTime();

   /** Set the completionTime for this Job. */
   public void setCompletionTime( Timestamp completionTime );

   /** Get the inputName for this Job. */
   public String getInputName();

   /** Set the inputName for this Job. */
   public void setInputName( String inputName );

   /** Get the outputName for this Job. */
   public String getOutputName();

   /** Set the outputName for this Job. */
   public void setOutputName( String outputName );

   /** Get the errorName for this Job. */
   public String getErrorName();

   /** Set the errorName for this Job. */
   public void setErrorName( String errorName );

   /** Get the commandTemplate for this Job. */
   public String getCommandTemplate();

   /** Set the commandTemplate for this Job. */
   public void setCommandTemplate( String commandTemplate );

   /** Get the workDirectoryName for this Job. */
   public String getWorkDirectoryName();

   /** Set the workDirectoryName for this Job. */
   public void setWorkDirectoryName( String workDirectoryName );

   /** Get the environment for this Job. */
   public String getEnvironment();

   /** Set the environment for this Job. */
   public void setEnvironment( String environment );

   /** Get the maximum retry count for this Job. */
   public int getMaxRetryCount();

   /** Set the maximum retry count for this Job. */
   public void setMaxRetryCount( int maxRetryCount );

   /** Get the retry count for this Job. */
   public int getRetryCount();

   /** Set the retry count for this Job. */
   public void setRetryCount( int retryCount );

   /** Get the exit value for this Job. */
   public int getExitValue();

   /** Set the exit value for this Job. */
   public void setExitValue( int exitValue );

   /** Enumerate the nodes of a tree in pre-order depth-first traversal order. */
   public Enumeration preorderEnumeration();

   /** Enumerate the nodes of a tree in post-order depth-first traversal order. */
   public Enumeration postorderEnumeration();

   /** Add a child. */
   public void add( Job child );

}
