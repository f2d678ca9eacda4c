/*
 * Holds one ticket task; text fields start empty and TaskChkd starts as "0", shown unchecked.
 */
package br.com.brilabex.qualitor.helpers;

public class TicketTaskEntity {
	public String ItemCode;
	public String Title;
	public String Desc; 
	public String TaskId; 
	public String TaskChkd;
	
	public TicketTaskEntity () {
		this.ItemCode = "";
		this.Title = "";
		this.Desc = ""; 
		this.TaskId = ""; 
		this.TaskChkd = "0";
	}
}
