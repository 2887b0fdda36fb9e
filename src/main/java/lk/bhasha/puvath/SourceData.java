/*
 * Tracks which news sources the user picked, as one set per language ID in a list indexed by that
 * ID, plus a table of checkable sources per language. add and remove grow the list on demand.
 * merge flattens the sets, while getSeletedOnly reads the checkbox table instead.
 */
package lk.bhasha.puvath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.NewsSourceCheckable;

public class SourceData {
	
	
	private static ArrayList<HashSet<NewsSource>> selected;
	
	public static ArrayList<HashSet<NewsSource>> getSelected() {
		if (selected == null) {
			selected = new ArrayList<>();
		}
		return selected;
	}
	
	public static Hashtable<Integer, ArrayList<NewsSourceCheckable>> categorizedSources;
	
	
	public static boolean add(int languageID, NewsSource source) {
		
		// Pads with empty sets so the index is valid; for example, languageID 3 on an empty list
		// adds four sets, indices 0 to 3.
		while (languageID >= getSelected().size()) {
			getSelected().add(new HashSet<NewsSource>());
		}
		
		return getSelected().get(languageID).add(source);
	}
	
	public static boolean remove(int languageID, NewsSource source) {
		while (languageID >= getSelected().size()) {
			getSelected().add(new HashSet<NewsSource>());
		}
		
		return getSelected().get(languageID).remove(source);
	}
	
	
	/**
	 * Languages come out in ID order, but within one language the order follows HashSet iteration,
	 * which is unspecified.
	 */
	public static ArrayList<NewsSource> merge() {
		ArrayList<NewsSource> result = new ArrayList<>();
		for (HashSet<NewsSource> set : getSelected()) {
			for (NewsSource source : set) {
				result.add(source);
			}
		}
		
		return result;
	}
	
	
	public static ArrayList<NewsSource> getSeletedOnly() {
		ArrayList<NewsSource> result = new ArrayList<>();
		
		// categorizedSources has no lazy default, so it must be assigned before this call.
		Set<Integer> keys = categorizedSources.keySet();
		
		for (Integer languageID : keys) {
			ArrayList<NewsSourceCheckable> temp = categorizedSources.get(languageID);
			
			for (NewsSourceCheckable checkable : temp) {
				if(checkable.isSelected()) {
					result.add(checkable.getSource());
				}
			}
		}
		
		return result;
	}

}
