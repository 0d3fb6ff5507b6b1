package com.esri.handles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.corebounce.math.Vector3Df;

/*** Groups the items of a cluster into a binary tree by their distance along the
 * cluster normal. Neighbouring values with the smallest gap between them are merged
 * first, so every inner node covers a range of distances and knows the effective
 * half-space (sep) it spans. A plane is then looked up by walking down the tree
 * until the node's half-space is at least the requested throw distance.
 * Projection planes built from the nodes are cached until resetPlanes() is called. */
public class LODPlaneCluster {
	
	public Vector3Df normal;
	Node root;
	
	public LODPlaneCluster(ClusterResult clust) {
		normal = clust.normal;
		
		List<NodeWrapper> termNodes = new ArrayList<>(clust.items.size());
		
		// distance of each item along the normal
		for (Clusterable c : clust.items) {
			float dist = normal.dot(c.points()[0]);
			termNodes.add(new NodeWrapper(dist));
		}
		
		// sort by plane projection
		Collections.sort(termNodes, new Comparator<NodeWrapper>() {
			@Override
			public int compare(NodeWrapper o1, NodeWrapper o2) {
				return Float.compare(o1.node.min, o2.node.min);
			}
		});
		
		List<NodeWrapper> unique = new ArrayList<>(clust.items.size());
		float last = -Float.MAX_VALUE;
		//only add the unique ones
		for (NodeWrapper n : termNodes) {
			// Each value is compared with the last one kept, so 0, 0.05 and 0.11 keep 0 and 0.11.
			if (Math.abs(n.node.min-last) > 0.1) {
				unique.add(n);
				last = n.node.min;
			}
		}

		for (int i = 0; i < unique.size(); i++) {
			NodeWrapper termNode = unique.get(i);
			termNode.bigger = i == unique.size()-1 ? null : unique.get(i+1);
			termNode.smaller = i == 0 ? null : unique.get(i-1);
		}
		
		// Ordered by minDist(), which reads the bigger link. A neighbour whose links change must
		// be removed and re-added so the set reorders it.
		TreeSet<NodeWrapper> nodes = new TreeSet<>(unique);
	
		//check for problems
		for (int i = 0; i < unique.size(); i++) {
			NodeWrapper n = unique.get(i);
			if (i != 0 && n.smaller == null) 
				System.out.println("smaller is nulul");
			if (i != unique.size()-1 && n.bigger == null)
				System.out.println("bigger is nulul");
		}
		
		while (nodes.size() > 1 ) {
			//grab smallest space
			NodeWrapper termNode = nodes.first();
			nodes.remove(termNode);
			
			//gap to the bigger neighbour
			float space = termNode.bigger.node.min-termNode.node.max;
			
			// A leaf lying within 0.01 of the next value is unlinked and dropped rather than
			// merged.
			if (termNode.node.min == termNode.node.max && space < .01 && termNode.bigger != null) {
				//re-attach the lists and ignore this one
				termNode.bigger.smaller = termNode.smaller;
				if (termNode.smaller != null) {
					nodes.remove(termNode.smaller);
					termNode.smaller.bigger = termNode.bigger;
					nodes.add(termNode.smaller);
				}
				continue;
			}
			
			NodeWrapper next = termNode.bigger;
			nodes.remove(next);
			
			Node merged = new Node(termNode.node,next.node, space);
			NodeWrapper nmerged = new NodeWrapper(merged,termNode.smaller,next.bigger);
			if (termNode.smaller != null) {
				nodes.remove(termNode.smaller);
				termNode.smaller.bigger =  nmerged;
				nodes.add(termNode.smaller);
			}
			if (next.bigger != null)
				next.bigger.smaller = nmerged;
			nodes.add(nmerged);
		}
		
		// The items must not be empty, or first() throws on the empty set.
		root = nodes.first().node;
	}
	
	/**plane origin - not base point*/
	public ProjPlane getPlane(Vector3Df origin, Vector3Df base, float throwDist) {
		
		float dist = normal.dot(base);
		Node n = getNode(root, normal.dot(origin), throwDist);
		return n.toPlane(normal, dist);
	}

	private Node getNode(Node root, float dist, float throwdist) {
		
		//get node
		return root.get(dist,throwdist);
	
	}
	private static class Node {
		float sep = 0; //half-space (effective)
		float min; //bounds min
		float max; //bounds max
		Node left; //left node
		Node right; //right node
		ProjPlane projPlane = null;
		
		public Node(float max) {
			this.max = max;
			this.min = max;
		}
		
		public Node(Node left, Node right, float gap) {
			this.min = left.min;
			this.max = right.max;
			// Half of the span plus the gap. Merging 0..2 with 3..5 (gap 1) gives sep = (5-0+1)/2
			// = 3.
			this.sep = (this.max-this.min+gap)/2f;
			this.left = left;
			this.right = right;
		}
		
		public Node get(float value, float dist) {
			// Descends until the node's half-space is below the requested distance, or a leaf is
			// reached.
			if (this.sep < dist || left == null)
				return this;
			else  if (value <= left.max + 0.001)
				return left.get(value, dist);
			else
				return right.get(value, dist);
		}

		/**
		 * Once cached, this plane is returned for any origin until resetPlanes().
		 */
		public ProjPlane toPlane(Vector3Df normal, float baseDist) {
			if (projPlane != null) 
				return projPlane;
			
			float planeDist;
			if (baseDist < min)
				planeDist = min;
			else if (baseDist > max)
				planeDist = max;
			else if (Math.abs(baseDist-min) < Math.abs(baseDist-max))
				planeDist = max;
			else
				planeDist = min;
			
			projPlane = new ProjPlane(normal, planeDist);
			LODPlaneCluster.planesUsedThisFrame.add(this);
			return projPlane;
		}
	}
	
	private static class NodeWrapper implements Comparable<NodeWrapper> {
		Node node;
		NodeWrapper smaller;
		NodeWrapper bigger;

		float minDist() {
			// The gap to the bigger neighbour; the last node sorts after all others.
			if (bigger == null)  return Float.MAX_VALUE;
			return this.bigger.node.min-this.node.max;
		}

		public NodeWrapper(float dist) {
			this.node = new Node(dist);
		}
		
		public NodeWrapper(Node node, NodeWrapper smaller, NodeWrapper bigger) {
			this.node = node;
			this.smaller = smaller;
			this.bigger = bigger;
		}

		@Override
		public int compareTo(NodeWrapper other) {

			// Equal gaps are told apart by position, so the set keeps every node.
			int c = Float.compare(minDist(), other.minDist());
			return c != 0 ? c : Float.compare(node.min, other.node.min);
		}
	}
	
	/////// used projplanes cache /////////
	
	public static List<Node> planesUsedThisFrame = new ArrayList<>();
	/**
	 * Clears every plane cached since the last call, so the next lookup builds a new one.
	 */
	public static void resetPlanes() {
		for (Node n : planesUsedThisFrame) {
			n.projPlane = null;
		}
		planesUsedThisFrame.clear();
	}
}
