/*
 * Plain public-field holder pairing an option's id with its name.
 */
package br.com.brilabex.qualitor.helpers;

public class TicketCklOptionEntity {
    public String CklItemOptId;
    public String CklItemOptName;
}
