/*
 * Wraps an array of Vote so it can be passed around as one Serializable object.
 */
package com.dallenor.tryunderstand.remote.models;

import java.io.Serializable;

public class Votes implements Serializable {
	private static final long serialVersionUID = -7565378242525993744L;
	private Vote[] votes;

	public Votes(Vote[] votes) {
		this.votes = votes;
	}

	public Vote[] getList() {
		return votes;
	}
}
