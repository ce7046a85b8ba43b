/*
 * Contact record with a key, display name, image reference, unread message count and a state flag;
 * equality and hashing use the key alone.
 */
package at.valsavel.disqret.core.entity;

public class Kontakt {
	public String key;
	public String name;
	public String image;
	public int new_messages;
	public int state;
	
	/**
	 * Deleted is zero, so a Kontakt made with the no-argument constructor starts in STATE_DELETED
	 * until state is set.
	 */
	public static final int STATE_DELETED = 0b0000;
	public static final int STATE_OK = 0b0001;
	public static final int STATE_BLOCKED = 0b0010;
	
	public Kontakt() {
	}

	public Kontakt(String name, String key, int new_messages, String image,
			int state) {
		super();
		this.name = name;
		this.key = key;
		this.new_messages = new_messages;
		this.image = image;
		this.state = state;
	}

	/**
	 * Hashes only the key, matching equals; a null key gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Kontakt other = (Kontakt) obj;
		// Two contacts with null keys count as equal.
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
	
}
