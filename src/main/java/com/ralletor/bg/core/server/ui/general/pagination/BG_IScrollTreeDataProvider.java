package com.ralletor.bg.core.server.ui.general.pagination;

/**
 * Tree form of paged loading: a parent's children are fetched in pages. Children not yet fetched
 * are shown as placeholder nodes, one per index. isPlaceholderNode must return true for every node
 * that createPlaceholderNode returns, and the hidden root returned by getRoot is never displayed
 * itself.
 */
public interface BG_IScrollTreeDataProvider<T>
{
    /**
     * Returns the hidden root of the tree.
     *
     * @return the hidden root of the tree
     */
    public T getRoot();

    /**
     * Returns a page of data hits. An example is given. Consider a table model
     * that implements this interface to return a list of objects. Initially
     * the table model may call this method with a {@code aFrom} of {@code 0}
     * and a {@code aSize} of {@code 1000} to fetch the first 1000 rows. When
     * these objects are fetched, a special list backed by a data provider could
     * choose to cache the result. Thus, subsequent calls to {@code getElementAt}
     * will return the objects quickly.
     *
     * @param aParent the parent node
     * @param aFrom the number of hits to skip
     * @param aSize the maximum number of hits to fetch
     * @return a page of hits
     */
    public BG_TScrollPage<T> getPage(T aParent, int aFrom, int aSize);

    /**
     * Returns whether the node is a leaf or not.
     *
     * @param aValue the node to check
     * @return true when it is a leaf node, otherwise false
     */
    public boolean isLeaf(T aValue);

    /**
     * Creates a place holder node for the given parent. The node must
     * be consistent with the user object of the parent. A parent can
     * have many place holder nodes, all with a different index.
     *
     * @param aParent the parent node
     * @param aIndex  the index of the place holder node to create
     * @return the place holder node
     */
    public T createPlaceholderNode(T aParent, int aIndex);

    /**
     * Returns whether the given value is a place holder node or not.
     *
     * @param aParent the node to check
     * @return true when the node is a place holder node, otherwise false
     */
    public boolean isPlaceholderNode(T aParent);

}
