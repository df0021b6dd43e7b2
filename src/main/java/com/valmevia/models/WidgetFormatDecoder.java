/*
 * Parses widget text as a JSON object, or as an escaped JSON array of name/value pairs when it
 * contains "annotation", and looks up values by key in either form.
 */
package com.valmevia.models;

import com.valmevia.tools.l;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetFormatDecoder {
	enum Type{
		JSON,
		MULTIPARFORM
	}
	private JSONObject jsonObject;
	private JSONArray jsonArray;
	private Type type;
	
	public WidgetFormatDecoder(String sInput) throws Exception{
		try{
			if(sInput.contains("annotation")){
				this.type = Type.MULTIPARFORM;
				// Drops the first and last characters, turns "\\" into "\" through the $$$
				// placeholder, and removes every other backslash. A $$$ already present in the
				// text also becomes a backslash.
				String sInputJSON = sInput.substring(1, sInput.length()-1)
					.replace("\\\\", "$$$")
					.replace("\\", "")
					.replace("$$$", "\\");
				this.jsonArray = new JSONArray(sInputJSON);
			}
			else{
				this.type = Type.JSON;
				this.jsonObject = new JSONObject(sInput);
			}
		}catch(Exception e){
			l.e("ModelMultiPart: " + e.toString() );
			e.printStackTrace();
			throw e;
		}
	}
	
	public String getString(String _key){
		if (this.type == Type.JSON){
			try {
				return  this.jsonObject.getString(_key);
			} catch (JSONException e) {
				l.e("getString, JSON : " + e.toString());
			}
		}
		else{
			try {
				for(int i = 0; i < this.jsonArray.length(); i++){
					JSONObject o = this.jsonArray.getJSONObject(i);
					String sKey = o.getString("name");
					String sValue = o.getString("value");
					// An entry lacking name or value stops the scan, even before a later match,
					// and null is returned.
					if(sKey.equals(_key)){
						return sValue;
					}
				}
			} catch (JSONException e) {
				l.e("getString, type ModelMultiPart: " + e.toString());
			}
		}
		return null;
	}

	
}
