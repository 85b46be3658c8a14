package uk.ac.dorlaza.jcon.dao;

import uk.ac.dorlaza.jcon.job.Task;

/** Persists Tasks with their Jobs. */
public interface TaskDAO
{
    /** Stores the Task and its Jobs in one transaction, setting their new ids. */
    public void createTask( Task task ) throws Exception;

    /**
     * Reads a Task with its Owner and depth levels of each of its Job trees, 1 giving the root
     * Jobs only. An unknown id throws JobControlException.
     */
    public Task readTaskById( int taskId, int depth ) throws Exception;
}
