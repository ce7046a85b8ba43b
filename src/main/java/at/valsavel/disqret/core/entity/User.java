/*
 * Holds a user's name, key and qr string as public fields.
 */
package at.valsavel.disqret.core.entity;

public class User {
	public String name;
	public String key;
	public String qr;
	
	public User() {
	}
}
