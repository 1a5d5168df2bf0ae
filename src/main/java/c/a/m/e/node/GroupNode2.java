package c.a.m.e.node;

import app.railway.control.Edge;
import app.railway.control.GroupSide;

/**
 * Node view of a group: its edge content, liveness and side.
 */
public interface GroupNode2 extends Node {
  Edge getContent();

  boolean isLive();

  GroupSide getSide();
}
