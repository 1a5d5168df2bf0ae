package app.flow.path;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.PendingAction;
import app.railway.control.TrackRoute;
import app.util.DequeList;

/**
 * Detekuje a řeší překryvy tratí.
 */
public final class RouteOverlapResolver {
	
	/**
	 * Uzly trati, které se vztahují ke stejné koleji, seřadí podle vzdálenosti od zadané pozice.
	 * 
	 * Skupina takových uzlů zůstává na svých pozicích v seznamu, mění se jen jejich pořadí.
	 * 
	 * @param origin výchozí pozice
	 * @param nodes uzly trati
	 */
	public static void resolveOverlaps(DirectedElement origin, DequeList<PathNode> nodes) {
		// A list with fewer than two nodes cannot hold two nodes on the same track, so there is
		// nothing to reorder.
		int size = nodes.size();
		if (size < 2 /* trať se nedá vyhodnotit */) {
			return;
		}
		// vytvořit wrapper pro anotovaná data segmentů
		RouteOverlapResolver.Candidate[] items = new RouteOverlapResolver.Candidate[size];
		{
			int i = 0;
			for (PathNode sg : nodes) {
				items[i++] = new RouteOverlapResolver.Candidate(sg);
			}
		}
		// sekvenčně procházet segmenty trati a evidovat jejich ekvivalence
		DequeList<PendingAction> actions = null;
		// The working collections are created only when the first group turns up and are then
		// reused for every later group.
		DequeList<Candidate> deque = null;

		for (int i = 0; i < size; i++) {
			final RouteOverlapResolver.Candidate current = items[i];
			// Every member of a group already handled was measured, so this skips it; a node with
			// no partner is never measured.
			if (current.isMeasured())
				continue;
			Block coll = current.getEdge();
			// vyhledat segmenty trati, které popisují stejnou kolej
			RouteOverlapResolver.Candidate previous = current;
			for (int j = i + 1; j < size; j++) {
			    RouteOverlapResolver.Candidate later = items[j];
			    // Blocks are matched by identity, not equals().
			    if (later.getEdge() == coll) {
			    	if (deque == null) {
			    		deque = DequeList.withCapacity(4); // pro běžný případ = 4
			    		actions = DequeList.empty();
			    	}
			    	later.measure(origin, actions);
			    	deque.add(later);
			    	// Links the group into a chain of positions. For members at 2, 5 and 7: 2
			    	// points to 5, 5 points to 7, and 7 keeps -1.
			    	previous.setIndex(j);
			    	previous = later;
			    }
			}
			if (deque != null && !deque.isEmpty()) {
				// The first member is added last, but the chain still starts at its position i.
				current.measure(origin, actions);
				deque.add(current);
				
				// seřadit kolekci podle vzdálenosti a umístit do nodes na pozice skupiny
				deque.sortNatural();
				int position = i;
				for (RouteOverlapResolver.Candidate ordered : deque) {
					nodes.set(position, ordered.getSegment());
					// Follows the chain, so only the group's own positions are written. The -1
					// after the last member is read but never used.
					position = items[position].getIndex();
				}
				deque.clear();
			}
		}
	}
	
	/*
	 * Pomocná třída zapouzdřující segment zpřístupňující dodatečné čtecí metody pro účely vyhodnocení překryvů.
	 */
	final static class Candidate implements Comparable<RouteOverlapResolver.Candidate> {
		
		/** Úsek trati, který je předmětem vyhodnocení. */
		private final PathNode segment;
		
		/** Kolej, která je předmětem vyhodnocení. */
		private final Block edge;
		
		/** Vzdálenost od výchozí pozice. */
		private float distance = Float.NaN;
		
		/** Index dalšího kandidáta se stejnou kolejí. */
		private int index = -1;

		/*
		 * Konstruktor.
		 * @param s segment
		 */
		public Candidate(PathNode s) {
			segment = s;
			edge = s.effectiveItem();
		}
		
		/*
		 * Getter.
		 */
		public Block getEdge() {
			return edge;
		}

		/*
		 * Getter.
		 */
		public boolean isMeasured() {
			// NaN serves as the "not yet measured" marker.
			return !Float.isNaN(distance);
		}

		/*
		 * Getter.
		 */
		public PathNode getSegment() {
			return segment;
		}
		
		/*
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(Candidate other) {
			// Float.compare gives a total order, so Float.MAX_VALUE sorts after every reachable
			// distance.
			return Float.compare(this.distance, other.distance);
		}
				
		/**
		 * Nastavit proměnnou distance od výchozí pozice.
		 * Nelze-li cestu najít, nastaví se Float.MAX_VALUE.
		 * @param origin výchozí pozice
		 * @param actions pracovní seznam pro vyhledání cesty
		 */
		public void measure(DirectedElement origin, DequeList<PendingAction> actions) {
			// The distance is the path length from origin to the segment's block plus the length
			// of each element passed before reaching edge. For example, path 10, element length 5,
			// next path 2, then edge reached: 17.
			PathNode cur = this.segment;
			DirectedElement p = cur.getBlock();

			if (RouteSearch.searchPath(origin.getElement(), origin.getDirection(), p.getElement(), p.getDirection(), actions) == null) {
				// cesta k segmentu neexistuje
				this.distance = Float.MAX_VALUE;
			} else {
				// cesta nalezena: délka k segmentu
				distance = TrackRoute.computeLength(actions);
				// akumulovat délky úseků až k hledané koleji
				for (;;) {
					// This is the only exit that keeps the computed distance. Every other route
					// ends at Float.MAX_VALUE.
					if (p.getElement() == this.edge) {
						return; // konec: korektně nastaveno
					}
					// nikoliv: hledat další prvek
					distance += p.getElement().getLength();
					// následník
					cur = cur.getChildren().first();
					// prvek
					DirectedElement r = cur.getBlock();

					if (RouteSearch.searchPath(p.getElement(), p.getDirection(), r.getElement(), r.getDirection(), actions) != null) {
						distance += TrackRoute.computeLength(actions);
						p = r;
					} else {
						// cesta k následníkovi nenalezena
						break;
					}
				}
			}
			distance = Float.MAX_VALUE;
		} // measure

		/*
		 * Nastavit index.
		 * @param k index dalšího kandidáta se stejnou kolejí
		 */
		public void setIndex(int k) {
			index = k;
		}

		/*
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			String s = this.edge.getName();
			if (!Float.isNaN(distance)) {
				s += "* " + distance;
			}
			return s;
		}

		/**
		 * Vrátit index.
		 * @return index
		 */
		public int getIndex() {
			return index;
		}

	} // class Candidate
}
