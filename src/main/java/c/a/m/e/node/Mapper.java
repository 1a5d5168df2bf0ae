/*
 * Single transformation applied to a node by the visitor methods.
 */
package c.a.m.e.node;

public interface Mapper<N> {
  N map(N node);
}
