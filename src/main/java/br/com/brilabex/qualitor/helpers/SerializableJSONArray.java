/*
 * Wraps a JSONArray for Java serialization: the array field is transient, so the private hooks
 * write it out as JSON text and rebuild it by parsing that text.
 */
package br.com.brilabex.qualitor.helpers;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class SerializableJSONArray implements Serializable {
	private static final long serialVersionUID = 4924371800375708754L;
	private transient JSONArray jsonArray; 

	public SerializableJSONArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}
	
	public JSONArray getJSONArray() {
		return this.jsonArray;
	}

	private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(this.jsonArray.toString());
	}

	private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, IOException, JSONException {
		stream.defaultReadObject();
		// Reads must mirror writeObject's order: default fields first, then the string.
		this.jsonArray = new JSONArray((String)stream.readObject());
	}

}
