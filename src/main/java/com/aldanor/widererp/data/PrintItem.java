package com.aldanor.widererp.data;

/**
 * One bill line inside PrintData, filled by Gson. Quantities and amounts are kept as strings
 * exactly as sent; a field missing from the JSON stays null.
 */
public class PrintItem {
    private String name;
    private String localName;
    private String hsn;
    private String qty;
    private String uom;
    private String rate;
    private String amount;

    public String getName() { return name; }
    public String getLocalName() { return localName; }
    public String getHsn() { return hsn; }
    public String getQty() { return qty; }
    public String getUom() { return uom; }
    public String getRate() { return rate; }
    public String getAmount() { return amount; }
}
