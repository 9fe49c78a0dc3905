/* Stands in for Glide's RequestManagerTreeNode; no member is used. */
package com.bumptech.glide.manager;

/**
 * Lacks the getDescendants method Glide's interface declares.
 */
public interface RequestManagerTreeNode {
}
