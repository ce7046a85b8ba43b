/*
 * Plain data holder for one chat message: id, text, date string, whether the local user sent it,
 * whether it is unread, and an int image value.
 */
package at.valsavel.disqret.core.entity;

public class Chat {
	public long id;
	public String text;
	public String date;
	public boolean self;
	public boolean unread;
	public int image;
	
	public static final int CHAT = 0b0001;
	public static final int IMAGE = 0b0010;

	/**
	 * Both flags start false; the other fields keep Java defaults.
	 */
	public Chat() {
		this.self = false;
		this.unread = false;
	}

	public Chat(long id, String text, String date, boolean self,
			boolean unread, int image) {
		super();
		this.id = id;
		this.text = text;
		this.date = date;
		this.self = self;
		this.unread = unread;
		this.image = image;
	}
}
