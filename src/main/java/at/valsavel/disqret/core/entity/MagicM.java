/*
 * Data holder for a magic moment entry: location text, id, timestamp, number of new moments and an
 * int image value.
 */
package at.valsavel.disqret.core.entity;

public class MagicM {
	public String location;
	public long id;
	public long timestamp;
	public int new_moments;
	public int image;
	
	public MagicM() {
	}

	/**
	 * Timestamp is the last argument.
	 */
	public MagicM(String location, long id, int new_moments, int image,
			long timestamp) {
		super();
		this.location = location;
		this.id = id;
		this.new_moments = new_moments;
		this.image = image;
		this.timestamp = timestamp;
	}
	
}
