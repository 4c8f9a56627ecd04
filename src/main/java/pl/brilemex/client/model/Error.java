/*
 * Extracts the error string from a JSON response; null means no error was reported. If the text is
 * not valid JSON, the parser's message becomes the error instead.
 */
package pl.brilemex.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
	
	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public static Error parse(String data){
		Error error = new Error();
		
		try {
			JSONObject json = new JSONObject(data);
			
			try{
				String errorString = json.getString("error");
				// The literal text null leaves the field at its default null, so a JSON null reads
				// as "no error".
				if(!errorString.equals("null")){
					error.setError(errorString);
				}
			}catch(JSONException e){
				error.setError(null);
			}
			
		} catch (JSONException e){
			error.setError(e.getLocalizedMessage());
		}
		
		return error;
	}
	
}
