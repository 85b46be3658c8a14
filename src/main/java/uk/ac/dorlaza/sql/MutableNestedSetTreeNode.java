package uk.ac.dorlaza.sql;

import javax.swing.tree.MutableTreeNode;

/**
 * A tree node stored as a nested set: every descendant's low and high bounds lie between this
 * node's low and high.
 */
public interface MutableNestedSetTreeNode extends MutableTreeNode
{
    public int getLow();

    public void setLow( int low );

    public int getHigh();

    public void setHigh( int high );
}
