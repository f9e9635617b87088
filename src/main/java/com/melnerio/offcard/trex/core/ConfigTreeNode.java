/*
 * Builds a tree of non-empty string values: add attaches children, and seal then replaces each
 * child list, recursively, with an unmodifiable view. Equality and hashing use only the value. For
 * that reason add rejects a node whose value already appears below this node, and it also rejects
 * a node whose subtree contains this node's value, which keeps cycles out.
 */
package com.melnerio.offcard.trex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tree node for string based configuration items.
 * Structure of tree can be changed until being sealed via {@link #seal()}.
 */
final class ConfigTreeNode implements ConfigSection.TreeNode {
	
	ConfigTreeNode(final String val) {
		assert val != null : "configuration tree node cannot have <null> value";
		// an empty string is not accepted as node value
		if (val.length() == 0) {
			throw new UnsupportedOperationException("configuration tree node cannot have empty value");
		}
		
		value = val;
		// A null child list marks a leaf; add creates the list when the first child arrives.
		children = null;
	}

	@Override
    public String getValue() {
	    return value;
    }
	
	@Override
    public boolean isLeaf() {
	    return children == null;
    }
	
	@Override
    public Iterator<ConfigSection.TreeNode> iterator() {
	    // A leaf returns a fresh empty iterator, so callers can loop without checking isLeaf.
	    return children == null ? new ArrayList<ConfigSection.TreeNode>().iterator() : children.iterator();
    }

	@Override
    public int size() {
	    return children == null ? 0 : children.size();
    }

	@Override
	public boolean contains(final String val) {
		// Unlike contains(ConfigTreeNode), this string search counts the node's own value and then
		// searches the children depth first.
		if (value.equals(val)) {
			return true;
		}
		if (children != null) {
			for (final ConfigSection.TreeNode child : children) {
				if (child.contains(val)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
    public boolean equals(final Object obj) {
	    // Children are ignored, so two nodes with the same value but different subtrees are equal.
	    return (obj instanceof ConfigTreeNode) && value.equals(((ConfigTreeNode)obj).value);
    }
	
	@Override
    public int hashCode() {
	    return value.hashCode();
    }

	@Override
    public String toString() {
	    final int numChildren = children == null ? 0 : children.size();
	    return "ConfigTreeNode[" + value + '|' + numChildren +
	    		(numChildren == 1 ? " child]" : " children]");
    }
	
	void add(final ConfigTreeNode node) {
		assert node != null : "cannot add <null> tree node to " + this;
		// The duplicate check goes by value, so a different instance carrying a value already
		// present below this node is rejected.
		if (node == this || contains(node)) {
			throw new UnsupportedOperationException(node + "is already child of " + this);
		}
		if (node.contains(this)) {
			throw new UnsupportedOperationException(this + "is already child of " + node);
		}
		
		if (children == null) {
			children = new ArrayList<ConfigSection.TreeNode>(); 
		}
		children.add(node);
	}
	
	/**
	 * Matches only strict descendants by value and never this node itself.
	 */
	boolean contains(final ConfigTreeNode node) {
		if (children != null) {
			if (children.contains(node)) {
				return true;
			}
			for (final ConfigSection.TreeNode child : children) {
				if (((ConfigTreeNode)child).contains(node)) {
					return true;
				}
			}
		}
		return false;
	}
	
	ConfigTreeNode seal() {
		if (children != null) {
			for (final ConfigSection.TreeNode child : children) {
				((ConfigTreeNode)child).seal();
			}
			// Once sealed, a node with children fails on add because its list is unmodifiable. A
			// sealed leaf still has a null list, so it can still accept new children.
			children = Collections.unmodifiableList(children);
		}
		return this;
	}
	

	private String value;
	private List<ConfigSection.TreeNode> children;
	
	
}
