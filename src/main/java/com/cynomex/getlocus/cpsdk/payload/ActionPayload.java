/*
 * Payload for an "action" message, keeping its action text and data. It is built with no
 * RemoteMessage.
 */
package com.cynomex.getlocus.cpsdk.payload;

import java.util.Map;

public class ActionPayload extends Payload {

	public final String placeholder;
	public final String text;
	private final boolean isPlaceholder;
	private ActionPayload(Map map, String placeholder, String text, boolean isPlaceholder) {
		super(null);
		this.placeholder = placeholder;
		this.text = text;
		this.isPlaceholder=isPlaceholder;
	}

	/**
	 * A non-empty "action" value becomes placeholder, and "data" becomes text. An empty action
	 * gives the fixed "No Title"/"No Text" pair and marks the payload as a placeholder.
	 */
	static ActionPayload create(Map map, String url) {
		String title, text;
		boolean isPlaceholder=false;
		if (!map.get("action").equals("")) {
			title = map.get("action").toString();
			text = map.get("data").toString();
		} else {
			title = "No Title";
			text = "No Text";
			isPlaceholder=true;
		}
		return new ActionPayload(map, title, text,isPlaceholder);
	}


	@Override
	protected String getType() {
		return "action";
	}

}
