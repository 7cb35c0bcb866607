/*
 * Stand-in for NearestOwnerFinder of the database common library: of a resource's direct owners,
 * the nearest owner that they all share, walking IsOwnedBy upwards from each of them.
 */
package org.daldaren.db.common.utils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.layer0.Layer0;

public class NearestOwnerFinder {

    /**
     * The owner reached from every direct owner (each counts as reached from itself) whose
     * farthest distance is least; null when there is none, or when two tie.
     */
    public static Resource getNearestOwnerFromDirectOwners(ReadGraph graph, List<Resource> owners) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Map<Resource, int[]> reached = new HashMap<>();
        for (int i = 0; i < owners.size(); i++) {
            Map<Resource, Integer> distances = new HashMap<>();
            ArrayDeque<Resource> queue = new ArrayDeque<>();
            distances.put(owners.get(i), 0);
            queue.add(owners.get(i));
            while (!queue.isEmpty()) {
                Resource r = queue.poll();
                int d = distances.get(r);
                int[] seen = reached.computeIfAbsent(r, x -> new int[] { 0, 0 });
                seen[0]++;
                seen[1] = Math.max(seen[1], d);
                for (Resource owner : graph.getObjects(r, L0.IsOwnedBy))
                    if (distances.putIfAbsent(owner, d + 1) == null) queue.add(owner);
            }
        }
        Resource nearest = null;
        int best = Integer.MAX_VALUE;
        boolean tie = false;
        for (Map.Entry<Resource, int[]> e : reached.entrySet()) {
            if (e.getValue()[0] < owners.size()) continue;
            int d = e.getValue()[1];
            if (d < best) {
                best = d;
                nearest = e.getKey();
                tie = false;
            } else if (d == best) {
                tie = true;
            }
        }
        return tie ? null : nearest;
    }

}
