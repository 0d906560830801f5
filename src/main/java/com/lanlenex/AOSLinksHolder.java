/*
 * Collects path and encrypted URL pairs from the "links" array of a JSON string into a list of
 * Link objects. The list is read with getLinks and can be replaced with setLinks.
 */
package com.lanlenex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregate object which contains Link objects. 
 * @see AOS
 */
public class AOSLinksHolder extends AOSObject {
	
	 public class Link {
		public String path = null;
		public String uri = null;
		
		public Link(String _path, String _uri) {
			path = _path;
			uri = _uri;
		}
	}
	
	private ArrayList<Link> linksList = new ArrayList<Link>();
	
	/* Parses the path / encrypted URL pairs of the "links" array */
	@Override
	public Exception parse(String data) {
		StringBuilder s = new StringBuilder();
		JSONObject json = null;
		try {
			json = new JSONObject(data);
			JSONArray linksJSON = json.getJSONArray("links");
			
			// An entry missing path or encryptedUrl is printed and skipped, and the rest still
			// load. parse returns the exception only when the top-level object or its array cannot
			// be read. Entries are appended and never cleared.
			for (int i = 0; i < linksJSON.length(); i++) {
				try {
					linksList.add(
							new Link(
									linksJSON.getJSONObject(i).getString("path"), 
									linksJSON.getJSONObject(i).getString("encryptedUrl")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return e;
		}
		return null;
	}
	
    /**
     * Set and returns links
     */
	public void setLinks(ArrayList<Link> links) {
		this.linksList = links;
	}
	
	public ArrayList<Link> getLinks() {
		return linksList;
	}
}
