/*
 * Serializable container that holds every saved profile in one list.
 */
package br.com.brilabex.qualitor.helpers;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfilesEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<ProfileEntity> Profiles = new ArrayList<ProfileEntity>();
}
