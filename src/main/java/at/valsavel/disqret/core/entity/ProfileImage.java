/*
 * Pairs a key with a long timestamp, both public and set by the two-argument constructor.
 */
package at.valsavel.disqret.core.entity;

public class ProfileImage {
	public String key;
	public long timestamp;
	
	public ProfileImage() {
	}
	public ProfileImage(String key, long timestamp) {
		super();
		this.key = key;
		this.timestamp = timestamp;
	}
	
}
