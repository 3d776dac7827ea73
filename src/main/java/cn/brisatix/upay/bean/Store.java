/*
 * Serializable bean of a merchant store's ids, key, manager password and orientation flag, carried
 * between screens inside an intent extra.
 */
package cn.brisatix.upay.bean;

import java.io.Serializable;

/**
 * The merchant's store, filled by the merchant app and passed as the extra "arg_store".
 */
public class Store implements Serializable {
	/**
	 * Fixed, so that a Store written by one build still reads in another as long as the fields
	 * keep their names and types.
	 */
	private static final long serialVersionUID = 1L;

	private String brisatix_store_id;
	private String brisatix_appid;
	private String brisatix_appkey;
	private String brisatix_manager_password;
	/**
	 * Stays false when the merchant app never sets it.
	 */
	private boolean is_landscape;

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public void setBrisatix_store_id(String brisatix_store_id) {
		this.brisatix_store_id = brisatix_store_id;
	}

	public String getBrisatix_appid() {
		return brisatix_appid;
	}

	public void setBrisatix_appid(String brisatix_appid) {
		this.brisatix_appid = brisatix_appid;
	}

	public String getBrisatix_appkey() {
		return brisatix_appkey;
	}

	public void setBrisatix_appkey(String brisatix_appkey) {
		this.brisatix_appkey = brisatix_appkey;
	}

	public String getBrisatix_manager_password() {
		return brisatix_manager_password;
	}

	public void setBrisatix_manager_password(String brisatix_manager_password) {
		this.brisatix_manager_password = brisatix_manager_password;
	}

	public boolean isIs_landscape() {
		return is_landscape;
	}

	public void setIs_landscape(boolean is_landscape) {
		this.is_landscape = is_landscape;
	}
}
