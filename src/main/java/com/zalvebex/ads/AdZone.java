/*
 * Immutable ad zone record holding an id, a name lower-cased for case-insensitive lookup, and a
 * Waterfall built from the provider id array.
 */
package com.zalvebex.ads;

public class AdZone {
	public final int id;
	public final String name;
	public final Waterfall waterfall;
	
	public AdZone(int id, String name, int[] waterfall) {
		this.id = id;
		this.name = name != null ? name.toLowerCase() : null;
		this.waterfall = new Waterfall(waterfall);
	}

	@Override
	public String toString() {
		return "AdZone: "+id + ": " + name + ": " + waterfall.toString();
	}
}
