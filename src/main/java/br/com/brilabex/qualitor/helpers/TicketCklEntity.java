/*
 * Holds a CklItem's ids and string fields, plus its TicketCklOptionEntity options, as plain public
 * fields without behavior.
 */
package br.com.brilabex.qualitor.helpers;

import java.util.List;

public class TicketCklEntity {
    public int CklId;
    public int CklItemId;

    public String CklItemName;
    public String CklItemDesc;
    public String CklItemDataType;
    public String CklItemReq;
    public String CklItemValue;

    public List<TicketCklOptionEntity> Options;
}
