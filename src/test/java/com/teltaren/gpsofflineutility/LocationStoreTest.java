/*
 * Checks that LocationStore keeps its places sorted by name and that the selected target stays on
 * the same place through adds, removals, renames and group removal. It also checks the name and
 * distance orderings. add creates the store on first use. Each place gets a latitude equal to its
 * name's length and a group named by its first letter.
 */
package com.teltaren.gpsofflineutility;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;

import java.util.List;

public class LocationStoreTest extends AppTestBase {
    private LocationStore s;

    private void add(String... names) {
        if (s == null)
            s = LocationStore.getInstance(app);
        for (String n : names)
            s.addLocation(app, new GroupedLocation(n.length(), 0, 0, n, "", n.substring(0, 1)));
    }

    private String names(List<SavedLocation> list) {
        String out = "";
        for (SavedLocation l : list)
            out += l.name + " ";
        return out.trim();
    }

    private String target() {
        return s.getSelected() == null ? null : s.getSelected().name;
    }

    @Test
    public void addingKeepsTheTarget() {
        add("C");
        s.setSelected(0);
        add("B", "A", "D");
        // After B, A and D are added the list reads A B C D, so the target C has moved from index
        // 0 to index 2.
        assertEquals(2, s.indexOfLocation(s.getSelected()));
        assertEquals("C", target());
    }

    @Test
    public void removingShiftsOrClearsTheTarget() {
        add("A", "B", "C", "D");
        s.setSelected(2);
        // The list is A B C D with C selected. Removing D after it leaves C alone. Removing A
        // before it shifts C to index 1, and removing index 1 then removes C and clears the
        // target.
        s.removeLocation(app, 3);
        assertEquals("C", target());
        s.removeLocation(app, 0);
        assertEquals("C", target());
        s.removeLocation(app, 1);
        assertNull(target());
    }

    @Test
    public void renamingKeepsTheTarget() {
        add("B", "C");
        s.setSelected(1);
        // The list is B C with C selected. Renaming C to A moves it to the front, and the target
        // follows. Index 1 is then B, and renaming it to "0" sorts it before "A" (digits sort
        // before letters), leaving A as the target.
        s.updateLocation(app, 1, "A", "", "C");
        assertEquals("A", target());
        s.updateLocation(app, 1, "0", "", "B");
        assertEquals("A", target());
    }

    @Test
    public void removeGroupDeletesOrUngroupsItsPlaces() {
        add("G1", "G2", "H1");
        s.setSelected(2);
        s.addGroup(app, "H");
        s.addGroup(app, "G");
        // G was added after H yet is group 0, so the groups are sorted by name. Deleting G removes
        // G1 and G2, and the target H1 survives. Removing H without deleting keeps H1 and moves it
        // to the ungrouped group.
        s.removeGroup(app, 0, true);
        assertEquals("H1", names(s.getLocationsSortedByName()));
        assertEquals("H1", target());
        s.removeGroup(app, 0, false);
        assertEquals(0, s.groupCount());
        assertEquals(app.getString(R.string.ungrouped), ((GroupedLocation) s.getLocation(0)).group);
    }

    @Test
    public void sortedByNameAndByDistance() {
        add("Bob", "Al", "Tango");
        assertEquals("Al", s.getLocation(0).name);
        assertEquals("Al Bob Tango", names(s.getLocationsSortedByName()));
        Location here = new Location("gps");
        here.setLatitude(5.1);
        // From latitude 5.1 on the zero meridian the order is Tango at 5, then Bob at 3, then Al
        // at 2.
        assertEquals("Tango Bob Al", names(s.getLocationsSortedByDistance(here)));
    }
}
