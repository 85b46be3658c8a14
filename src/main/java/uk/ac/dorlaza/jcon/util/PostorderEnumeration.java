package uk.ac.dorlaza.jcon.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/** Enumerates a tree depth first, each node after its children. */
public class PostorderEnumeration extends PreorderEnumeration
{
    public PostorderEnumeration( TreeNode root )
    {
        super( root );
    }

    protected void walk( TreeNode node, Vector v )
    {
        for( Enumeration e = node.children(); e.hasMoreElements(); )
            walk( (TreeNode) e.nextElement(), v );
        v.add( node );
    }
}
