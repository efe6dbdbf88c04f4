/*
 * Keeps and queries the adjacency of street-graph edges and nodes, and derives curve handles,
 * difference vectors and slopes from node positions. GraphContext keeps a list of incident edges
 * for each node. It re-sorts a node's list by the angle of each edge's curve handle only when that
 * node has been marked dirty and the map is read. findContinuousEdges walks these lists across
 * layers to collect edges that continue each other almost straight, using DirectedEdge to track
 * the direction of travel. compCurve, getDiffVector and getEdgeSlope write intermediate values
 * into static scratch vectors shared by every call, so they must not run concurrently.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.math.Vector3Df;

public class GraphUtilities {

  /**
   * Registers every edge under both of its nodes, so the new context starts with all those nodes
   * dirty and the first map read sorts them.
   */
  public static <E extends CEGraphEdge<N>, N extends CEGraphNode> GraphContext<E, N> createGraphContext(Collection<E> edges) {
    GraphContext<E, N> graphContext = new GraphContext<E, N>();
    graphContext.addAll(edges);
    return graphContext;
  }

  /**
   * @param angleTolerance radians
   */
  @SuppressWarnings("unchecked")
  public static Set<CEGraphEdge<?>> findContinuousEdges(Collection<CEGraphEdge<?>> edges, ArrayList<CEGraphLayer<?, ?>> layers, float angleTolerance) {
    // Each edge is seeded in both directions so the walk grows from both of its ends; the list
    // doubles as the work queue and grows while the loop below reads it.
    ArrayList<DirectedEdge> stack = new ArrayList<DirectedEdge>();

    for (CEGraphEdge<?> seg : edges) {
      DirectedEdge es1 = new DirectedEdge(seg, true);
      DirectedEdge es2 = new DirectedEdge(seg, false);
      stack.add(es1);
      stack.add(es2);
    }

    // The TreeSet removes duplicates by DirectedEdge.compareTo, that is by edge UUID plus
    // direction, so an edge can be queued at most once per direction.
    TreeSet<DirectedEdge> visited = new TreeSet<DirectedEdge>(stack);

    for (int i = 0; i < stack.size(); ++i) {
      DirectedEdge d0 = stack.get(i);
      // v0 is the node this directed edge points at, where continuing edges are looked for.
      CEGraphNode v0 = d0.getNext();

      for (CEGraphEdge seg : getNodeSegs(v0, layers)) {
        if (seg == d0.edge) continue;

        // A neighbour is followed only when the two edges meet at nearly a straight angle, e.g.
        // with a tolerance of 0.1 an angle of 3.09 rad passes and 3.0 rad does not.
        if (Math.abs(d0.edge.getNodeAngle2d(seg) - Math.PI) < angleTolerance) {
          // Built from v0, so the new direction leads away from v0 toward the seg's other node,
          // and the walk continues beyond it.
          DirectedEdge rev = new DirectedEdge(seg, v0);
          if (visited.add(rev)) {
            stack.add(rev);
          }
        }
      }
    }

    // Both directions of an edge collapse into one entry, compared by identity.
    IdentityHashSet<CEGraphEdge<?>> contSet = new IdentityHashSet<CEGraphEdge<?>>();
    for (DirectedEdge e : stack) {
      contSet.add(e.edge);
    }

    return contSet;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static List<CEGraphEdge<?>> getNodeSegs(CEGraphNode v0, ArrayList<CEGraphLayer<?, ?>> layers) {
    List<CEGraphEdge<?>> list;
    // Layers are tried in order, and the first layer whose context lists v0 wins; _getNode2Seg
    // re-sorts dirty lists and returns the live list. Null means no layer knows the node.
    for (CEGraphLayer layer : layers) {
      GraphContext context = layer.getGraphContext();
      list = (List<CEGraphEdge<?>>) context._getNode2Seg().get(v0);
      if (list != null) {
        return list;
      }
    }
    return null;
  }

  public static <T extends CEGraphNode> IdentityHashSet<T> getNodes(Collection<? extends CEGraphEdge<T>> stack) {
    IdentityHashSet<T> nodes = new IdentityHashSet<T>();
    for (CEGraphEdge<T> e : stack) {
      nodes.add(e.getNode0());
      nodes.add(e.getNode1());
    }
    return nodes;
  }

  public static float getNodeAngle(CEGraphEdge<?> s1, CEGraphEdge<?> s2) {
    // The edges must share a node (asserted); the angle is taken between the vectors from that
    // node to each edge's other end, e.g. edges leaving at right angles give about PI/2.
    CEGraphNode v = s1.getCommonNode(s2);
    assert v != null;
    Vector3Df p = new Vector3Df(v.getPosition());
    Vector3Df v0 = new Vector3Df(s1.getOtherNode(v).getPosition());
    Vector3Df v1 = new Vector3Df(s2.getOtherNode(v).getPosition());
    return v0.sub(p).angle(v1.sub(p));
  }

  public static void expand(Iterable<? extends CEGraphNode> iterable // input nodes
      , Map<? extends CEGraphNode, ? extends List<? extends CEGraphEdge<?>>> node2seg
      , Set<IDerivableSource> result) {
    // For each input node, every node of every incident edge and all edges at those nodes are
    // added; node2seg needs an entry for each node reached.
    for (CEGraphNode v : iterable) {
      List<? extends CEGraphEdge<?>> stack = node2seg.get(v);
      for (CEGraphEdge<?> s : stack) {
        for (CEGraphNode v1 : s.getNodes()) {
          result.add(v1);
          result.addAll(node2seg.get(v1));
        }
      }
    }
  }

  public static <E extends CEGraphEdge<?>> void expand1(Set<E> edges, Map<? extends CEGraphNode, ? extends List<E>> node2seg) {
    // Endpoints are collected first so edges is not changed while it is iterated; then every edge
    // touching them is added, growing the set by one ring.
    IdentityHashSet<CEGraphNode> nodes = new IdentityHashSet<CEGraphNode>();
    for (CEGraphEdge<?> s : edges) {
      nodes.add(s.getNode0());
      nodes.add(s.getNode1());
    }
    for (CEGraphNode v : nodes) {
      CollectionUtilities.addAll(edges, node2seg.get(v));
    }
  }

  //---------------------------------------------------------------------------
  // curvature at the connection point of the edge
  //---------------------------------------------------------------------------
  private static final float HANDLE_LENGTH = 0.33f;
  private static final Vector3Df start = new Vector3Df();
  private static final Vector3Df end = new Vector3Df();
  private static final Vector3Df dir0 = new Vector3Df();
  private static final Vector3Df dir1 = new Vector3Df();
  
  public static  Vector3Df compCurve(CEGraphEdge edge, boolean orient, Vector3Df c) {
    CEGraphNode v = orient ? edge.getNode0() : edge.getNode1();
    CEGraphLayer layer = v.getLayer();
    // A node outside any layer is treated as an edge end with no neighbour.
    if (layer == null) {
     return compCurve(edge, orient, null, 1, c);
    }
    int neigh = layer.getGraphContext().adjacentEdgeCount(v);
    // Only a node joining exactly two edges has a neighbour to blend with; dead ends and junctions
    // of three or more edges use the edge's own direction.
    CEGraphEdge neighbour = neigh != 2 ? null : layer.getGraphContext().getAnyAdjacent(v, edge);
    return compCurve(edge, orient, neighbour, neigh, c);
  }
  
  private static Vector3Df compCurve(CEGraphEdge<?> edge, boolean orient, CEGraphEdge<?> neighbour, int neigh, Vector3Df c) {
    // c is the output: null allocates a new vector, otherwise c is overwritten and returned.
    if (c == null) {
      c = new Vector3Df();
    }
    
    assert c != null;
    assert neighbour == null || neighbour.getCommonNode(edge) != null;
    CEGraphNode v0 = orient ? edge.getNode0() : edge.getNode1();
    start.set(v0.getPosition());
    end.set(edge.getOtherNode(v0).getPosition());
    end.sub(start, dir0); // considered to be an out tangent

    if (neighbour == null || edge.getCurveHandleState(orient) == CEGraphEdge.CurveHandleState.STRAIGHT) {
      // edge without neighbor
      c.set(dir0);
      // When other edges meet at v0, the index-1 component is zeroed before normalising, so the
      // handle has length HANDLE_LENGTH in the remaining components.
      if (neigh > 1) {
        c.c[1] = 0f;
      }
      c.normalize();
      c.mulEq(HANDLE_LENGTH);
    } else {
      // edge with neighbor
      end.set(neighbour.getOtherNode(v0).getPosition());
      // dir1 runs from the neighbour's far node to v0, pointing onward along this edge.
      start.sub(end, dir1); // antiparallel to the in tangent
      dir1.normalize();
      
      boolean orientNeighbour = neighbour.getNode0() == v0;
      CEGraphEdge.CurveHandleState stateNeigh = neighbour.getCurveHandleState(orientNeighbour);
      
      // A smooth neighbour gives the bisector of both unit directions: a straight continuation
      // with dir0 and dir1 both (1,0,0) sums to (2,0,0), which becomes (0.33,0,0).
      if (stateNeigh == CEGraphEdge.CurveHandleState.SMOOTH) {
        dir0.normalize();
        dir0.add(dir1, c);
        c.normalize();
        c.mulEq(HANDLE_LENGTH);
        
      } else if (stateNeigh == CEGraphEdge.CurveHandleState.STRAIGHT) {
        // A straight neighbour makes this handle continue the neighbour's own direction.
        dir1.mul(HANDLE_LENGTH, c);
        
      } else {
        // mirror the neighbour's handle, scaled by the length ratio
        neighbour.getCurveHandle(c, neighbour.getNode0() == v0);
        // The negative factor reverses the neighbour's handle, e.g. a neighbour of length 20 and
        // this edge of length 10 scale it by -2.
        c.mulEq(-neighbour.length() / edge.length());
      }
    }
    
    // A zero handle results from coinciding nodes or from a smooth blend that cancels out (dir0
    // and dir1 opposite); a fixed diagonal handle replaces it.
    if (c.length() == 0) {
      c.set(HANDLE_LENGTH, 0, HANDLE_LENGTH);
    }
    
    return c;
  }
  
  //---------------------------------------------------------------------------
  private static final Vector3Df origin = new Vector3Df();
  private static final Vector3Df diff = new Vector3Df();

  /**
   * Writes node1 minus node0 into c, allocating c when it is null; origin is a shared scratch
   * vector.
   */
  public static Vector3Df getDiffVector(CEGraphEdge<?> edge, Vector3Df c) {
    if (c == null) {
      c = new Vector3Df();
    }
    origin.set(edge.getNode0().getPosition());
    c.set(edge.getNode1().getPosition());
    return c.sub(origin, c);
  }
  
  public static float getEdgeSlope(CEGraphEdge<?> edge) {
    getDiffVector(edge, diff);
    // Divides the index-1 component of the node0-to-node1 vector by its length2d(2); when that
    // length is zero, float division gives infinity or NaN.
    return diff.c[1] / diff.length2d(2);
  }
  
  //---------------------------------------------------------------------------
  public static class GraphContext<E extends CEGraphEdge<N>, N extends CEGraphNode> {

    /**
     * Identity map from node to incident edges; an edge is listed once under each of its nodes,
     * and twice when both of its ends are the same node.
     */
    private Map<N, List<E>> node2seg = new IdentityHashMap<N, List<E>>();
    /**
     * Nodes whose lists may be out of angular order; clean() empties this set.
     */
    private Set<N> dirtyNodes = new IdentityHashSet<N>();
    /**
     * A single comparator, re-targeted by init before each sort.
     */
    private NodeOrderComparator comparator = new NodeOrderComparator();

    // -------------------------------------------------------------------------
    public void addAll(Iterable<E> col) {
      for (E e : col) {
        add(e);
      }
    }

    public void add(E e) {
      add(e.getNode0(), e);
      add(e.getNode1(), e);
    }

    public void removeAll(Iterable<E> col) {
      for (E e : col) {
        remove(e);
      }
    }

    public void remove(E e) {
      remove(e.getNode0(), e);
      remove(e.getNode1(), e);
    }

    /**
     * Moving a node changes the handle angles seen at its neighbours too, so those are marked for
     * re-sorting as well; v must already have incident edges.
     */
    public void moved(N v) {
      dirtyNodes.add(v);
      for (E e : node2seg.get(v)) {
        dirtyNodes.add(e.getOtherNode(v));
      }
    }

    //--------------------------------------------------------------------------
    public Map<N, List<E>> _getNode2Seg() {
      // Returns the live map after sorting, so changes made by callers change the context.
      if (!dirtyNodes.isEmpty()) {
        clean();
      }
      return node2seg;
    }

    public Map<N, List<E>> getNode2Seg() {
      if (!dirtyNodes.isEmpty()) {
        clean();
      }
      // The map and its lists are copied, but the edges themselves are shared.
      Map<N, List<E>> copy = new IdentityHashMap<N, List<E>>();
      List<E> col;
      for (Map.Entry<N, List<E>> e : node2seg.entrySet()) {
        col = new ArrayList<E>(e.getValue());
        copy.put(e.getKey(), col);
      }
      return copy;
    }

    //--------------------------------------------------------------------------
    private void add(N next, E e) {
      List<E> stack = node2seg.get(next);
      if (stack == null) {
        stack = new ArrayList<E>();
        node2seg.put(next, stack);
      }

      stack.add(e);
      dirtyNodes.add(next);
    }

    private void remove(N next, E e) {
      List<E> stack = node2seg.get(next);
      assert stack != null;
      if (stack == null) return;

      stack.remove(e);

      // A node with no edges leaves both the map and the dirty set, so clean never visits it.
      if (stack.isEmpty()) {
        node2seg.remove(next);
        dirtyNodes.remove(next);
      } else {
        dirtyNodes.add(next);
      }
    }

    public void clean() {
      List<E> list;
      for (N next : dirtyNodes) {
        list = node2seg.get(next);
        if (list != null) {
          // init binds the comparator to this node before its list is sorted.
          Collections.sort(list, comparator.init(next));
        }
      }
      dirtyNodes.clear();
    }

    // utility methods
    int adjacentEdgeCount(N v) {
      // Reads the list without cleaning; only its size matters here.
      List<E> col = node2seg.get(v);
      return col == null ? 0 : col.size();
    }

    E getAnyAdjacent(N v, E s) {
      // Returns the first edge other than s in the current list order, which may predate the last
      // change, or null when s is the only edge.
      List<E> list = node2seg.get(v);
      if (list == null) return null;
      for (E s1 : list) {
        if (s1 != s) {
          return s1;
        }
      }
      return null;
    }

    public void addEdges(Collection<E> segs, Collection<N> freshJuncs) {
      List<E> stack;
      for (E seg : segs) {
        for (N v : seg.getNodes()) {
          stack = node2seg.get(v);
          // A node counts as fresh only when no list existed before this seg was added, so a node
          // shared by two new segs is reported once.
          if (stack == null) {
            freshJuncs.add(v);
          }
        }
        add(seg);
      }
    }

    public void removeEdges(Collection<E> segs, Collection<N> deadJuncs) {
      List<E> stack;
      for (E seg : segs) {
        for (N v : seg.getNodes()) {
          stack = node2seg.get(v);
          // Detects nodes left without edges; remove(seg) then drops their empty lists from the
          // map.
          if (stack.remove(seg) && node2seg.get(v).isEmpty()) {
            deadJuncs.add(v);
          }

        }
        remove(seg);
      }
    }

    public boolean hasStreet(E s) {
      // Checking node0's list is enough because add always lists an edge under both of its nodes.
      List<E> stack = node2seg.get(s.getNode0());
      if (stack == null) return false;
      return stack.contains(s);
    }

    //--------------------------------------------------------------------------
    private class NodeOrderComparator implements Comparator<E> {

      private CEGraphNode junction;
      private Vector3Df e1c = new Vector3Df();
      private Vector3Df e2c = new Vector3Df();

      public NodeOrderComparator() {
      }

      public NodeOrderComparator init(N v) {
        this.junction = v;
        return this;
      }

      @Override
      @SuppressWarnings("null")
      public int compare(E o1, E o2) {
        if (junction == null) {
          // With no junction set, edges are ordered by their node0.
          return o1.getNode0().compareTo(o2.getNode0());
        }

        o1.getCurveHandle(e1c, o1.getNode0() == junction);
        o2.getCurveHandle(e2c, o2.getNode0() == junction);
        // angle from 180: -PI to 180:PI
        double a1 = atan2(e1c.c[2], e1c.c[0]);
        double a2 = atan2(e2c.c[2], e2c.c[0]);
        if (a1 < a2) return 1;
        if (a1 > a2) return -1;

        // in case the angles are the same, use UUID order
        return o1.getUUID().compareTo(o2.getUUID());
      }
      
      private double atan2(double y, double x) {
        double a = Math.atan2(y, x);
        // Angles above the threshold are changed to -PI before comparison.
        if (a > 3.141592653489793) {
          a = -Math.PI;
        }
        return a;
      }
    }

  }

  //---------------------------------------------------------------------------
  public static class DirectedEdge implements Comparable<DirectedEdge> {

    public CEGraphEdge<?> edge;
    public boolean forward;

    public DirectedEdge(CEGraphEdge<?> seg, CEGraphNode next) {
      this.edge = seg;
      // The given node becomes the start: forward is true when it is node0, so getNext returns the
      // other end.
      forward = next == seg.getNode0();
    }

    public DirectedEdge(CEGraphEdge<?> seg, boolean forward) {
      this.edge = seg;
      this.forward = forward;
    }

    public CEGraphNode getNode0() {
      return forward ? edge.getNode0() : edge.getNode1();
    }

    public CEGraphNode getNode1() {
      return forward ? edge.getNode1() : edge.getNode0();
    }

    public CEGraphNode getNext() {
      return getNode1();
    }

    @Override
    public int compareTo(DirectedEdge o) {
      // Orders by edge UUID, with forward before backward; two objects for the same edge and
      // direction compare equal.
      int n = edge.getUUID().compareTo(o.edge.getUUID());
      if (n != 0) return n;
      if (forward == o.forward) return 0;
      if (forward) return -1;
      return 1;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof DirectedEdge && compareTo((DirectedEdge) obj) == 0) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // The hash uses only the UUID, so both directions of an edge share a bucket while equals
      // still tells them apart.
      return edge.getUUID().hashCode();
    }

  }
}
