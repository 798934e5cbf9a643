// Stand-in of the host framework's JSON helper, handing on to Jackson.
package cn.sharesdk.framework.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class d {
	private static final ObjectMapper mapper = new ObjectMapper();

	/** The JSON object in text, or null for text that is no JSON object. */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> a(String text) {
		try {
			return mapper.readValue(text, HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}

	/** The map as compact JSON. */
	public String a(HashMap<String, Object> map) throws Exception {
		return mapper.writeValueAsString(map);
	}
}
