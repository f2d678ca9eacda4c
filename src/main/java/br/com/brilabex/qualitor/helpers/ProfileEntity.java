/*
 * Serializable record of one saved profile: its identity, server URL, login name and the company
 * or customer it belongs to.
 */
package br.com.brilabex.qualitor.helpers;

import java.io.Serializable;

public class ProfileEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as an empty string, which the list adapter relies on when it calls
	 * length() on the company and customer names.
	 */
	public String LocalId		= "";
	public String ProfileId		= "";
	public String ProfileName	= "";
	public String ProfileURL	= "";
	public String ModelId		= "";	// "1" technician (company), "2" user (customer)
	public String Username		= "";
	public String CompanyId		= "";
	public String CompanyName	= "";
	public String CustomerId	= "";
	public String CustomerName	= "";
}
