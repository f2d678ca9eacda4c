/*
 * Reorders arrays of JSON records: sort copies the elements into a list, sorts them with a
 * supplied Comparator and puts them into a new JSONArray, so the input array is not reordered. The
 * two comparators read either a zipCode from a record's first contact entry or a parsed
 * ticketEndDate string. Missing or unreadable values become an empty string or null instead of
 * throwing.
 */
package br.com.brilabex.qualitor.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortHelper {
    public static Comparator RecordZipCodeComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			String o1ZipCode = "";
			String o2ZipCode = "";
			
			JSONObject objTicket1 = (JSONObject) o1;
			JSONObject objTicket2 = (JSONObject) o2;
			
			try {
				// A record without contact, with an empty contact array, or whose first contact
				// lacks zipCode compares as "", which sorts before any non-empty code.
				if(objTicket1.has("contact") && objTicket1.getJSONArray("contact").length() > 0) {
					o1ZipCode = objTicket1.getJSONArray("contact").getJSONObject(0).getString("zipCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(objTicket2.has("contact") && objTicket2.getJSONArray("contact").length() > 0) {
					o2ZipCode = objTicket2.getJSONArray("contact").getJSONObject(0).getString("zipCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return o1ZipCode.compareTo(o2ZipCode);
		}
		
	};

	public static Comparator RecordEndDateComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Date o1Date = null;
			Date o2Date = null;
			
			JSONObject objTicket1 = (JSONObject) o1;
			JSONObject objTicket2 = (JSONObject) o2;
			
			// Expects day/month/year followed by 24-hour time; a fresh formatter is built on each
			// comparison.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

			try {
				if(objTicket1.has("ticketEndDate") && objTicket1.getString("ticketEndDate").length() > 0) {
					try {
						o1Date = sdf.parse(objTicket1.getString("ticketEndDate"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(objTicket2.has("ticketEndDate") && objTicket2.getString("ticketEndDate").length() > 0) {
					try {
						o2Date = sdf.parse(objTicket2.getString("ticketEndDate"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	    	// Records with no parsable end date go after dated ones: undated versus dated returns
	    	// 1, so it sorts later.
	    	if(o1Date == null && o2Date == null) {
	    		return 0;
	    	} else if(o1Date == null && o2Date != null) {
	    		return 1;
	    	} else if(o1Date != null && o2Date == null) {
	    		return -1;
	    	} else {
	    		return o1Date.compareTo(o2Date);
	    	}
		}
	};
    
	/**
	 * Comparators cast each element to JSONObject, so an array holding other element types throws.
	 */
	public static JSONArray sort(JSONArray jsonArray, Comparator comparer) {
	    List<Object> jsonValues = new ArrayList<Object>(jsonArray.length());
	    for (int i = 0; i < jsonArray.length(); i++) {
	        jsonValues.add(jsonArray.opt(i));
	    }
        Collections.sort(jsonValues, comparer);
	    JSONArray sortedJsonArray = new JSONArray();
	    for (Object jsonValue : jsonValues) {
	        sortedJsonArray.put(jsonValue);
	    }
	    return sortedJsonArray;
	}
}
