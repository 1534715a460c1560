/*
 * Keeps one process-wide store of saved locations and group names. Both lists are written by Java
 * serialization to a private app file, and the selected location's index is kept in shared
 * preferences. Each mutator takes the selected object with getSelected() first, changes and sorts
 * the lists, then finds that object again with indexOf and calls save. This keeps selectedIndex on
 * the same location even as positions move. load runs once, from the constructor, and falls back
 * to empty lists when the file can't be read. exportToSd and importFromSd move data through an
 * external-storage file as parallel lists, and filterGroup is read and written by the dialogs.
 */
package com.teltaren.gpsofflineutility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

// this should be common for all fragments
public class LocationStore {
	/**
	 * Created on the first getInstance call; the context passed to any later call is ignored.
	 */
	private static LocationStore instance = null;

	private ArrayList<SavedLocation> locations;
	private ArrayList<String> groups;
	/**
	 * Index into locations, or -1 when no location is selected.
	 */
	private int selectedIndex;
	private SharedPreferences prefs;
	Context appContext;
	/**
	 * Group name used as a view filter; null means all locations. load resets it to null.
	 */
	String filterGroup;

	private LocationStore(Context ctx) {
		load(ctx);
	}

	public static LocationStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocationStore(ctx);
			return instance;
		} else
			return instance;
	}

	/**
	 * saves all data to file
	 * @param ctx
	 */
	private void save(Context ctx) {
		try {
			// The whole file is rewritten each time: locations first, then groups. load reads them
			// back in that same order.
			ctx.deleteFile(ctx.getString(R.string.filename));
			FileOutputStream fos = ctx.openFileOutput(
					ctx.getString(R.string.filename), Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(locations);
			os.writeObject(groups);
			os.flush();
			fos.close();
		} catch (Exception e) {
			Toast.makeText(ctx, R.string.saveNotSuccessful, Toast.LENGTH_SHORT)
					.show();
		}
		// Uses appContext and prefs, so load must have set them before save runs. load sets both
		// before any call to save it makes. The index is stored even when the file write failed.
		prefs.edit().putInt(appContext.getString(R.string.targetKey), selectedIndex).apply();
	}

	public int indexOfLocation(SavedLocation loc) {
		return locations.indexOf(loc);
	}

	public SavedLocation getSelected() {
		if ((selectedIndex >= 0) && (selectedIndex < locations.size()))
			return locations.get(selectedIndex);
		return null;
	}
	
	/**
	 * Keeps the old coordinates and accuracy but replaces name, description and group with a new
	 * GroupedLocation object. If index was the selected one, the new object becomes the selection,
	 * so the selection follows the edited entry through the sort. The returned object may end up
	 * at a different index.
	 */
	public SavedLocation updateLocation(Context ctx, int index, String name, String desc, String group) {
		GroupedLocation loc = new GroupedLocation(locations.get(index).latitude,
				locations.get(index).longitude, locations.get(index).accuracy,
				name, desc, group);
		SavedLocation selected = index == selectedIndex ? loc : getSelected();

		locations.set(index, loc);
		Collections.sort(locations);
		selectedIndex = locations.indexOf(selected);
		save(ctx);
		return loc;
	}
	
	public String getGroup(int index){
		if ((index >= 0) && (index < groups.size()))
			return groups.get(index);
		return null;
	}

	/**
	 * returns all unfiltered locations, sorted by distance
	 * WARNING: does not copy the SavedLocation objects!
	 * @param yourLocation your current location to compare distances to
	 * @return ArrayList of all SavedLocation objects
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<SavedLocation> getLocationsSortedByDistance(final Location yourLocation) {
		// Shallow copy: sorting it leaves the store's own order alone, but the elements are the
		// same objects.
		final ArrayList<SavedLocation> out = (ArrayList<SavedLocation>) locations.clone();
		// One Location object is reused for every comparison. Its coordinates are set to each side
		// in turn, and the two distances to yourLocation are compared. For example, 120 m against
		// 80 m gives a positive result, so rhs sorts first.
		final Location loc = new Location("Manual");

		Collections.sort(out, new Comparator<SavedLocation>() {
			public int compare(SavedLocation lhs, SavedLocation rhs) {
				loc.setLatitude(lhs.latitude);
				loc.setLongitude(lhs.longitude);
				double leftDistance = loc.distanceTo(yourLocation);
				loc.setLatitude(rhs.latitude);
				loc.setLongitude(rhs.longitude);
				return Double.compare(leftDistance, loc.distanceTo(yourLocation));
			}
		});
		return out;
	}
	
	/**
	 * returns all unfiltered locations, sorted by name
	 * @return ArrayList of all SavedLocation objects
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<SavedLocation> getLocationsSortedByName() {
		final ArrayList<SavedLocation> out = (ArrayList<SavedLocation>) locations.clone();

		Collections.sort(out, new Comparator<SavedLocation>() {
			public int compare(SavedLocation lhs, SavedLocation rhs) {
				// String.compareTo is case-sensitive, so every uppercase initial sorts before any
				// lowercase one.
				return lhs.name.compareTo(rhs.name);
			}
		});
		return out;
	}

	/**
	 * Removes a location from the list
	 * DOES NOT update the list!
	 * @param ctx
	 * @param index
	 */
	public void removeLocation(Context ctx, int index) {
		// An index out of range does nothing and saves nothing. With selectedIndex 5: removing 2
		// makes it 4, removing 5 makes it -1, and removing 7 leaves it at 5.
		if (index >= 0 && index < locations.size()) {
			locations.remove(index);
			if (index < selectedIndex)
				selectedIndex--;
			else if (index == selectedIndex)
				selectedIndex = -1;
			save(ctx);
		}
	}

	/**
	 * removes the specified group from the list and either removes all its locations
	 * or sets them to ungrouped
	 * DOES NOT update the list!
	 * @param ctx
	 * @param groupIndex
	 */
	public void removeGroup(Context ctx, int groupIndex, boolean deleteLocations) {
		// groupIndex must be a valid index, or groups.get throws. GroupSelectDialog only passes
		// ids below groupCount.
		String grp = groups.get(groupIndex);
		// Taken before any removal, so the selection can be found again afterwards. If the
		// selected location is deleted, indexOf gives -1.
		SavedLocation selected = getSelected();
		groups.remove(groupIndex);
		for (int i = 0; i < locations.size(); i++){
			if (locations.get(i) instanceof GroupedLocation){
				GroupedLocation loc = ((GroupedLocation) locations.get(i));
				if (loc.group != null){
					if (loc.group.equals(grp)){
						if (deleteLocations){
							// i is stepped back because removal shifts the next element into slot
							// i, which must still be checked.
							locations.remove(loc);
							i--;
				}	else 
								loc.group = ctx.getString(R.string.ungrouped);
					
			
		            }
	}
	}
		}
		selectedIndex = locations.indexOf(selected);
		save(ctx);
	}

	/**
	 * Adds a location to the list.
	 * Updates list and maintains "currently selected" location after adding
	 * @param ctx
	 * @param loc
	 */
	public void addLocation(Context ctx, SavedLocation loc) {
		// If nothing valid is selected, selectedIndex keeps its old value, for example -1.
		SavedLocation selected = null;
		if (selectedIndex >= 0 && selectedIndex < locations.size())
			selected = locations.get(selectedIndex);

		locations.add(loc);
		Collections.sort(locations);

		if (selected != null)
			selectedIndex = locations.indexOf(selected);
		save(ctx);
	}

	public void addGroup(Context ctx, String group) {
		groups.add(group);
		// Kept sorted so radio ids in GroupSelectDialog match sorted positions. Duplicates are not
		// checked here; GroupSelectDialog calls hasGroup first.
		Collections.sort(groups);
		save(ctx);
	}

	public boolean hasGroup(String group) {
		return groups.contains(group);
	}

	public int groupCount() {
		return groups.size();
	}

	/**
	 * returns a location from the stored arraylist.
	 * PLEASE DO NOT ROTATE WITH RETRIEVED LOCATION OBJECT.
	 * @param index
	 */
	public SavedLocation getLocation(int index) {
		if ((index >= 0) && (index < locations.size()))
			return locations.get(index);
		return null;
	}

	/**
	 * loads all locations and groups from file
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	public void load(Context ctx) {
		filterGroup = null;
		prefs = ctx.getSharedPreferences("MemManagerPrefs", Context.MODE_PRIVATE);
		appContext = ctx.getApplicationContext();
		
		try {
			FileInputStream fis = ctx.openFileInput(ctx
					.getString(R.string.filename));
			ObjectInputStream is = new ObjectInputStream(fis);
			// The file must hold the locations list first and the groups list second, as save
			// writes them.
			Object tmp = is.readObject();
			if (tmp instanceof ArrayList<?>) {
				locations = (ArrayList<SavedLocation>) tmp;
			} else
				throw new IOException("savedLocations");
			
			// Any failure reading the second object becomes an IOException with the message
			// "groups". The handler below uses that message to keep the locations that were
			// already loaded.
			try { 
				tmp = is.readObject();
				if (tmp instanceof ArrayList<?>)
				groups = (ArrayList<String>) tmp;
				else 
					throw new IOException();
			} catch (Exception e) {
				throw new IOException("groups");
			}
				
			
			is.close();
			fis.close();
		} catch (Exception e) {
			// If only the groups failed, the file is rewritten with the loaded locations and empty
			// groups. Any other failure resets both lists and rewrites the file.
			if (e.getMessage() == "groups"){
				e.printStackTrace();
				groups = new ArrayList<String>();
				save(ctx);
			} else {
			e.printStackTrace();
			locations = new ArrayList<SavedLocation>();
			groups = new ArrayList<String>();
			save(ctx);
			}
		}
		// A stored index outside the loaded list becomes -1. For example, 10 with 4 locations
		// gives -1.
		int index = prefs.getInt(ctx.getString(R.string.targetKey), -1);
		if ((index >= 0) && (index < locations.size()))
			selectedIndex = index;
		else
			selectedIndex = -1;
	}

	public int locationCount() {
		return locations.size();
	}

	/**
	 * No range check is made here; getSelected returns null for an index out of range. The
	 * preference is written at once.
	 */
	public void setSelected(int index) {
		selectedIndex = index;
		prefs.edit().putInt(appContext.getString(R.string.targetKey), index).apply();
	}

	/**
	 * Dump all location data to SD card
	 */
	protected void exportToSd(Context c) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// exportToSd and importFromSd use the same fixed file name in the external storage
			// root.
			File locFile = new File(Environment.getExternalStorageDirectory(),
					"GPS offline data");
			try {
				FileOutputStream fos = new FileOutputStream(locFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);

				ArrayList<Double> latitudes = new ArrayList<Double>();
				ArrayList<Double> longitudes = new ArrayList<Double>();
				ArrayList<Double> accuracies = new ArrayList<Double>();
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> descriptions = new ArrayList<String>();
				ArrayList<String> groups = new ArrayList<String>();

				// Builds one list per field, all indexed by location position. A location that is
				// not a GroupedLocation gets the ungrouped label as its group.
				for (int i = 0; i < locations.size(); i++) {
					latitudes.add(locations.get(i).latitude);
					longitudes.add(locations.get(i).longitude);
					accuracies.add(locations.get(i).accuracy);
					names.add(locations.get(i).name);
					descriptions.add(locations.get(i).description);
					if (locations.get(i) instanceof GroupedLocation)
						groups.add(((GroupedLocation) locations.get(i)).group);
					else
						groups.add(c.getString(R.string.ungrouped));
				}
				// The seven objects are written in a fixed order that importFromSd reads back one
				// by one. The last one is the store's own group list, not the per-location list.
				os.writeObject(latitudes);
				os.writeObject(longitudes);
				os.writeObject(accuracies);
				os.writeObject(names);
				os.writeObject(descriptions);
				os.writeObject(groups);
				os.writeObject(this.groups);
				os.close();
				Toast.makeText(c, R.string.dataSuccessfullyExported,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(c, R.string.failureToWriteFile,
						Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(c, R.string.couldNotAccessSd, Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so the single instance can't be copied.
		throw new CloneNotSupportedException();
	}

	/**
	 * Add locations from file to current stored locations
	 * @param c
	 */
	@SuppressWarnings("unchecked")
	protected void importFromSd(Context c) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File locFile = new File(Environment.getExternalStorageDirectory(),
					"GPS offline data");
			if (locFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(locFile);
					ObjectInputStream is = new ObjectInputStream(fis) {
						// Any app may write this file: only the lists of numbers and texts that
						// exportToSd writes are read, no other class.
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if (!Arrays.asList("java.util.ArrayList", "java.lang.Double", "java.lang.Number").contains(desc.getName()))
								throw new InvalidClassException(desc.getName(), "not in an export file");
							return super.resolveClass(desc);
						}
					};

					ArrayList<Double> latitudes = (ArrayList<Double>) is
							.readObject();
					ArrayList<Double> longitudes = (ArrayList<Double>) is
							.readObject();
					ArrayList<Double> accuracies = (ArrayList<Double>) is
							.readObject();
					ArrayList<String> names = (ArrayList<String>) is.readObject();
					ArrayList<String> descriptions = (ArrayList<String>) is
							.readObject();
					ArrayList<String> groups = (ArrayList<String>) is
							.readObject();
					ArrayList<String> newGroups = (ArrayList<String>) is
							.readObject();

					// Adds only group names not already present, then sorts. The sort keeps radio
					// ids in GroupSelectDialog matching sorted positions.
					for (int i = 0; i < newGroups.size(); i++) {
						if (!this.groups.contains(newGroups.get(i)))
							this.groups.add(newGroups.get(i));
					}
					Collections.sort(this.groups);
					// Taken before new locations are added and sorted, so the selection can be
					// found again afterwards.
					SavedLocation selected = getSelected();

					// The loop length comes from latitudes. If another list is shorter, get
					// throws, the error toast is shown, and the method returns before save.
					for (int i = 0; i < latitudes.size(); i++) {
						GroupedLocation loc = new GroupedLocation(latitudes
								.get(i), longitudes.get(i), accuracies.get(i),
								names.get(i), descriptions.get(i),
								groups.get(i));
						locations.add(loc);
					}
					Collections.sort(locations);
					selectedIndex = locations.indexOf(selected);
					is.close();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(c, R.string.errorReadingFromFile, Toast.LENGTH_SHORT).show();
					return;
				}
				// Reached only after every object has been read, so the imported data is written
				// just once.
				save(c);
				Toast.makeText(c, R.string.dataSuccessfullyImported, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(c, R.string.noLocationsFileFound,
						Toast.LENGTH_SHORT).show();

		} else
			Toast.makeText(c, c.getString(R.string.couldNotAccessSd),
					Toast.LENGTH_SHORT).show();
	}
}
