/*
 * Holds receipt print settings: section show and bold flags, compact mode, a print language, a
 * characters-per-line width, and a map of per-field settings keyed by label text. The constructor
 * fills the map through initializeDefaults, which only adds keys that are absent, so it can be
 * rerun on a configuration read back from storage to add newer fields without overwriting stored
 * ones. Callers read single entries through getField, which never returns null.
 */
package com.aldanor.widererp.templates;

import java.util.HashMap;
import java.util.Map;

public class TemplateConfig {

    /**
     * ENGLISH is the value printLanguage starts with; BOTH is a third choice alongside the two
     * single languages.
     */
    public enum PrintLanguage {
        ENGLISH,
        LOCAL,
        BOTH
    }


    /**
     * Section-level flags, each true until changed through its setter.
     */
    private boolean showCompanyName = true;
    private boolean showCompanyAddress = true;
    private boolean showHeaderDetails = true;
    private boolean showFooterMessage = true;

    private PrintLanguage printLanguage = PrintLanguage.ENGLISH;

    // Bold Settings
    private boolean boldCompanyName = true;
    private boolean boldHeaderLabels = true;
    private boolean boldItemNames = false;
    private boolean boldTotals = true;

    // Spacing settings
    private boolean compactMode = false;

    // Field Configurations
    private Map<String, FieldConfig> fields = new HashMap<>();

    /**
     * Line width in characters, 32 unless set; the setter stores any int as given, with no range
     * check.
     */
    private int nbrCharactersPerLine = 32;

    /**
     * A new instance already holds every key listed in initializeDefaults.
     */
    public TemplateConfig() {
        initializeDefaults();
    }


    public int getNbrCharactersPerLine ()
    {
        return nbrCharactersPerLine;
    }

    public void setNbrCharactersPerLine(int nbrCharactersPerLine) {
        this.nbrCharactersPerLine = nbrCharactersPerLine;
    }

    /**
     * Each call passes visible, align, bold and size in that order to addField. Because addField
     * skips keys already present, calling this again leaves existing entries as they are and only
     * adds keys that are missing.
     */
    public void initializeDefaults() {
        // Company
        addField("Company Logo", true, 1, false, 0);
        addField("Company Name", true, 1, true, 1);
        addField("Company Address", true, 1, false, 0);
        addField("Company Address Line 1", false, 1, false, 0);
        addField("Company City", false, 1, false, 0);
        addField("Company Pincode", false, 1, false, 0);
        addField("Company Mobile", true, 1, false, 0);
        addField("Company Email", true, 1, false, 0);
        addField("Company Website", true, 1, false, 0);
        addField("Industry Type", true, 1, false, 0);
        addField("Company CIN", true, 1, false, 0);
        addField("Company GST", true, 1, true, 0);

        // Customer
        addField("Customer Name", true, 0, false, 0);
        addField("Customer Address", true, 0, false, 0);
        addField("Customer Mobile", true, 0, false, 0);
        addField("Customer GST", true, 0, false, 0);
        addField("Customer Email", true, 0, false, 0);
        addField("Credit Limit", true, 0, false, 0);
        addField("Outstanding", true, 0, false, 0);

        // Transaction Header
        addField("Print Title (Tax Invoice)", true, 1, true, 0);
        addField("Order Type", true, 1, true, 1);
        addField("Bill Number", true, 1, true, 0);
        addField("Table Number", true, 1, true, 3);

        addField("Date & Time", true, 0, false, 0);
        // Bill Date and Bill Time start hidden, while the combined Date & Time entry above starts
        // visible.
        addField("Bill Date", false, 0, false, 0);
        addField("Bill Time", false, 0, false, 0);
        addField("Cashier Name", true, 0, false, 0);
        addField("Salesman Name", true, 0, false, 0);

        // Item Grid
        addField("Item Grid Title", true, 0, true, 0);
        addField("Item HSN", true, 0, false, 0);
        addField("Item Details", true, 0, false, 0);
        addField("Tax Type Label", true, 0, false, 0);

        // Pricing Footer
        addField("Total Discount", true, 2, false, 0);
        addField("Total Amount", true, 2, true, 1);
        addField("Total Items", true, 0, true, 0);
        addField("Total Qty", true, 0, true, 0);
        addField("Sub Total", true, 2, false, 0);
        addField("Total Tax", true, 2, false, 0);

        addField("Total CGST", true, 2, false, 0);
        addField("Total SGST", true, 2, false, 0);
        addField("Order Amount", true, 2, false, 0);
        addField("Bill Discount", true, 2, false, 0);
        addField("Round Off", true, 2, false, 0);
        addField("Loyalty Points", true, 0, false, 0);
        addField("Loyalty Discount", true, 0, false, 0);

        // GST Summary
        addField("GST Summary Header", true, 0, true, 0);
        addField("GST Summary Details", true, 0, false, 0);

        // Payments
        addField("Payment: Cash", true, 2, false, 0);
        addField("Payment: Card", true, 2, false, 0);
        addField("Payment: UPI", true, 2, false, 0);
        addField("Payment: Credit", true, 2, false, 0);

        addField("Credit Cash", true, 2, false, 0);
        addField("Credit Card", true, 2, false, 0);
        addField("Credit UPI", true, 2, false, 0);
        addField("Balance Amount", true, 2, true, 0);
        addField("Previous Balance", true, 2, false, 0);
        addField("Received Amount", true, 2, false, 0);
        addField("Customer Paid", true, 2, false, 0);
        addField("Refund Amount", true, 2, false, 0);

        // Footer
        addField("You Saved", true, 1, true, 0);
        addField("Footer Message", true, 1, false, 0);
        addField("Delivery Contact", true, 1, true, 0);
        addField("Thank You Message", true, 1, true, 0);
        addField("QR Code", true, 1, false, 0);
        addField("Return Policy", true, 1, false, 0);
    }

    /**
     * Creates a FieldConfig only when the key is new, sets its label to the key itself, and stores
     * it; an existing entry, with any edited label or flags, is left untouched.
     */
    private void addField(String key, boolean visible, int align, boolean bold, int size) {
        if (!fields.containsKey(key)) {
            FieldConfig fc = new FieldConfig(visible, align, bold, size);
            fc.setLabel(key);
            fields.put(key, fc);
        }
    }

    /**
     * Returns the live map, not a copy, so entries the caller puts or removes change this
     * configuration and are what saveConfig serializes.
     */
    public Map<String, FieldConfig> getFields() {
        return fields;
    }

    /**
     * For an unknown key this returns a fresh FieldConfig from the no-argument constructor,
     * labelled with the key; it is not added to the map, so changes made to it are lost. For a
     * stored entry whose label is null, the key is written into that stored entry as its label.
     */
    public FieldConfig getField(String key) {
        FieldConfig fc = fields.get(key);
        if (fc == null) {
            fc = new FieldConfig(); // Safe fallback
            fc.setLabel(key);
        } else if (fc.getLabel() == null) {
            // If label is missing, fallback to key
            fc.setLabel(key);
        }
        return fc;
    }

    public boolean isShowCompanyName() {
        return showCompanyName;
    }

    public void setShowCompanyName(boolean showCompanyName) {
        this.showCompanyName = showCompanyName;
    }

    public boolean isShowCompanyAddress() {
        return showCompanyAddress;
    }

    public void setShowCompanyAddress(boolean showCompanyAddress) {
        this.showCompanyAddress = showCompanyAddress;
    }

    public boolean isShowHeaderDetails() {
        return showHeaderDetails;
    }

    public void setShowHeaderDetails(boolean showHeaderDetails) {
        this.showHeaderDetails = showHeaderDetails;
    }

    public boolean isShowFooterMessage() {
        return showFooterMessage;
    }

    public void setShowFooterMessage(boolean showFooterMessage) {
        this.showFooterMessage = showFooterMessage;
    }

    public boolean isBoldCompanyName() {
        return boldCompanyName;
    }

    public void setBoldCompanyName(boolean boldCompanyName) {
        this.boldCompanyName = boldCompanyName;
    }

    public boolean isBoldHeaderLabels() {
        return boldHeaderLabels;
    }

    public void setBoldHeaderLabels(boolean boldHeaderLabels) {
        this.boldHeaderLabels = boldHeaderLabels;
    }

    public boolean isBoldItemNames() {
        return boldItemNames;
    }

    public void setBoldItemNames(boolean boldItemNames) {
        this.boldItemNames = boldItemNames;
    }

    public boolean isBoldTotals() {
        return boldTotals;
    }

    public void setBoldTotals(boolean boldTotals) {
        this.boldTotals = boldTotals;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public PrintLanguage getPrintLanguage() {
        return printLanguage;
    }

    /**
     * Stores whatever value it is given, including null.
     */
    public void setPrintLanguage(PrintLanguage printLanguage) {
        this.printLanguage = printLanguage;
    }
}
