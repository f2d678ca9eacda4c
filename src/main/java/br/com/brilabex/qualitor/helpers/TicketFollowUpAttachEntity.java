/*
 * Plain data holder for one follow-up attachment; fields start as null, Private as false.
 */
package br.com.brilabex.qualitor.helpers;

public class TicketFollowUpAttachEntity {
	public String Name;
	public String Path;
	public String MimeType;
	public String AttClassId;
	public String AttClassName;
	public boolean Private;
}
