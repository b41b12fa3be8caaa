package game;

import java.util.Vector;

/**
 * List of routes ordered by priority.
 */
final class TargetList extends Vector {
    
    /**
     * Checks whether a route to the same position is already present.
     *
     * @param route Route to check
     * @return True when already present
     */
    public final boolean containsPosition(Route route) {
        // Positions are compared by their first two elements only; priority plays no part in the
        // match.
        if (this.size() <= 0) {
            return false;
        }
        int index = 0;
        while (index < this.size()) {
            Route existing = (Route) this.elementAt(index);
            // Returns on the first route with the same position.
            if (samePosition(route.position, existing.position)) return true;
            index++;
        }
        return false;
    }
    
    /**
     * Checks whether two positions match.
     *
     * @param a First position
     * @param b Second position
     * @return True when equal
     */
    private static boolean samePosition(int[] a, int[] b) {
        // Both arrays must have at least two elements.
        return a[0] == b[0] && a[1] == b[1];
    }
    
    /**
     * Removes the route at the selected position.
     *
     * @param position Selected position
     * @return Removed route, or null when none matches
     */
    public final Route takeAt(int[] position) {
        int index = 0;
        while (index < this.size()) {
            Route route = (Route) this.elementAt(index);
            // Takes the first match in list order, which is the lowest priority among routes at
            // that position.
            if (samePosition(position, route.position)) {
                this.removeElement(route);
                return route;
            }
            index++;
        }
        return null;
    }
    
    /**
     * Inserts a route in priority order.
     *
     * @param route Route to insert
     */
    public final void insertSorted(Route route) {
        if (this.size() == 0) {
            this.addElement(route);
        } else {
            int index = 0;
            while (index < this.size()) {
                Route existing = (Route) this.elementAt(index);
                // The list stays sorted by ascending priority. Using >= places a new route ahead
                // of existing routes with equal priority: inserting 5 into [2, 5, 5] puts it at
                // index 1.
                if (existing.priority >= route.priority) {
                    this.insertElementAt(route, index);
                    return;
                }
                index++;
            }
            // A priority above every existing one goes at the end.
            this.addElement(route);
        }
    }
}
