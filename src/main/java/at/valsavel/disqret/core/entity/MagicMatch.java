/*
 * Profile of a matched user: id, key, name, salt_qr, about-me and looking-for texts, and location
 * with coordinates kept as strings; identity is the numeric id alone.
 */
package at.valsavel.disqret.core.entity;

public class MagicMatch {

	public long id;
	public String key;
	public String name;
	public String salt_qr;
	public String aboutme;
	public String lookingfor;
	public String location;
	public String lat;
	public String lng;
	
	public MagicMatch() {
	
	}

	public MagicMatch(long id, String key, String name, String salt_qr,
			String aboutme, String lookingfor, String location, String lat,
			String lng) {
		super();
		this.id = id;
		this.key = key;
		this.name = name;
		this.salt_qr = salt_qr;
		this.aboutme = aboutme;
		this.lookingfor = lookingfor;
		this.location = location;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its upper and lower halves; id 1 gives 31 + 1
		// = 32.
		result = prime * result + (int) (id ^ (id >>> 32));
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
		MagicMatch other = (MagicMatch) obj;
		// Only id is compared, so matches with equal ids but different names or keys are equal.
		if (id != other.id)
			return false;
		
		return true;
	}
	
}
