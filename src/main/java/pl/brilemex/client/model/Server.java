/*
 * Reads a JSON array of objects with name and wage into a list of servers, in array order.
 */
package pl.brilemex.client.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of a login response's server lists, with its weight.
 */
public class Server {

	private String name;
	/**
	 * The entry's weight from the reply; parse does not check its range.
	 */
	private int wage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWage() {
		return wage;
	}

	public void setWage(int wage) {
		this.wage = wage;
	}

	public static List<Server> parse(JSONArray array) throws JSONException {
		List<Server> servers = new ArrayList<Server>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject json = array.getJSONObject(i);
			Server server = new Server();
			// getString and getInt throw JSONException on a missing key, so one bad object fails
			// the whole list. An empty array gives an empty list.
			server.setName(json.getString("name"));
			server.setWage(json.getInt("wage"));
			servers.add(server);
		}
		return servers;
	}
}
