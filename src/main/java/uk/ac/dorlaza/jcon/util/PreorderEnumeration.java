package uk.ac.dorlaza.jcon.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Enumerates a tree depth first, each node before its children. Subclasses change the order by
 * overriding walk.
 */
public class PreorderEnumeration implements Enumeration
{
    private Enumeration nodes;

    public PreorderEnumeration( TreeNode root )
    {
        Vector v = new Vector();
        walk( root, v );
        nodes = v.elements();
    }

    protected void walk( TreeNode node, Vector v )
    {
        v.add( node );
        for( Enumeration e = node.children(); e.hasMoreElements(); )
            walk( (TreeNode) e.nextElement(), v );
    }

    public boolean hasMoreElements()
    {
        return nodes.hasMoreElements();
    }

    public Object nextElement()
    {
        return nodes.nextElement();
    }
}
