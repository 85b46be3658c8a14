package uk.ac.dorlaza.jcon.run;

import java.sql.SQLException;

/** Decides which submitted Task is scheduled next. */
public interface Policy
{
    /** @return the id of the next Task, or 0 when none is submitted */
    public int nextTaskId() throws SQLException;
}
