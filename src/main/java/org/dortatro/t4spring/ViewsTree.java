/*
 * A node of the views tree: a folder has a name and child nodes, a view is a leaf named without
 * its extension.
 */
package org.dortatro.t4spring;

import java.util.ArrayList;
import java.util.Collection;

public class ViewsTree
{

    String Name;
    Collection<ViewsTree> Children;
    boolean IsLeaf;

    public ViewsTree()
    {
        this.Children = new ArrayList<>();
    }

    @Override
    public String toString()
    {
        return "ViewsTree{" + Name + ", Children=" + Children.size() + '}';
    }

}
