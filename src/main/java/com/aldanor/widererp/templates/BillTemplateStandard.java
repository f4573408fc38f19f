/*
 * Builds a receipt as one markup string from a PrintData record and a TemplateConfig, using
 * alignment tags ([L], [C], [R]) and inline tags such as <b>, <font>, <img> and <qr>. The
 * two-argument render method walks fixed sections in order: header, invoice or KOT info, customer,
 * item grid, totals, tax summary, payments, extras and footer. Most lines go through renderField
 * or renderFieldSplit, which look up a FieldConfig by string key for visibility, alignment, bold
 * and font size. A KOT or ORDER model switches to a kitchen layout with no prices, totals or bill
 * footer.
 */
package com.aldanor.widererp.templates;

import android.util.Log;

import com.aldanor.widererp.data.PrintData;
import com.aldanor.widererp.data.PrintItem;

import java.util.Map;

/**
 * Generates the text content for a thermal bill.
 */
public class BillTemplateStandard implements PrintTemplate {

    @Override
    public String renderEscPos(PrintData d) {
        // Uses whatever config TemplateManager returns for a null key, then delegates to the
        // two-argument overload.
        return renderEscPos(d, TemplateManager.getInstance().getConfig(null));
    }

    @Override
    public String renderEscPos(PrintData d, TemplateConfig config) {
        StringBuilder b = new StringBuilder();
        // The divider is computed once and reused; its width equals the configured characters per
        // line.
        String divider = getDivider(config);

        // ===== HEADER =====
        if (config.getField("Company Logo").isVisible() && !isZeroOrEmpty(d.getCompanyLogo())) {
            // Trimmed so stray whitespace does not break the prefix and hex checks below.
            String logoData = d.getCompanyLogo().trim();
            // Branch order matters: data with this prefix or longer than 100 characters is sent as
            // a base64 image even if it is pure hex, so only shorter hex strings reach the <img>
            // branch.
            if (logoData.startsWith("iVBOR") || logoData.length() > 100) {
                b.append("[C]<base64img>").append(logoData).append("</base64img>\n");
            } else if (isHexadecimal(logoData) && logoData.length() > 10) {
                // Requires more than 10 hex digits, so a 12-digit hex string passes while an
                // 8-digit one is logged and dropped.
                b.append("[C]<img>").append(logoData).append("</img>\n");
            } else {
                Log.w("WiderERP_Print", "Logo data invalid/too short, skipping: " + logoData);
            }
        }

        // With BOTH, the local name and address print before the English ones, and both use the
        // same field keys and styling.
        if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.LOCAL || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
            renderField(b, "Company Name", d.getCompanyLocalName(), null, config);
            renderField(b, "Company Address", d.getCompanyLocalAddress(), null, config);
        }
        if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.ENGLISH || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
            renderField(b, "Company Name", d.getCompanyName(), null, config);
            renderField(b, "Company Address", d.getCompanyAddress(), null, config);
        }
        renderField(b, "Company Address Line 1", d.getCompanyAddressLine1(), null, config);
        renderField(b, "Company City", d.getCompanyCity(), null, config);
        renderField(b, "Company Pincode", d.getCompanyPincode(), "PIN: ", config);
        renderField(b, "Company Email", d.getCompanyEmail(), null, config);
        renderField(b, "Company Website", d.getCompanyWebsite(), null, config);
        renderField(b, "Industry Type", d.getIndustryType(), "Type: ", config);
        renderField(b, "Company CIN", d.getCinNo(), "CIN: ", config);
        renderField(b, "Company Mobile", d.getCompanyMob(), "Mob: ", config);
        renderField(b, "Company GST", d.getCompanyGst(), "GST: ", config);

        // Compact mode drops this section divider; the item grid and tax summary dividers below
        // print regardless.
        if (!config.isCompactMode()) b.append(divider).append("\n");

        // ===== INVOICE INFO =====
        String title = "TAX INVOICE";
        // Matching is case-insensitive, so 'kot', 'Order' and 'KOT' all select the kitchen layout.
        boolean isKot = "KOT".equalsIgnoreCase(d.getModel()) || "ORDER".equalsIgnoreCase(d.getModel());
        
        if (isKot) {
            title = "KOT BILL";
            renderField(b, "Print Title (Tax Invoice)", title, null, config);
            // Order type is appended directly, bypassing field config, so when present it is
            // always bold and centered.
            if (d.getPosDelType() != null && !d.getPosDelType().isEmpty())
                b.append("[C]<b>").append(d.getPosDelType()).append("</b>\n");
            // These KOT lines use isZeroOrEmpty, so an order number or table of '0' is hidden,
            // whereas the invoice branch's renderField hides only null or empty values.
            if (!isZeroOrEmpty(d.getBillNo()))
                b.append("[L]Order No: ").append(d.getBillNo()).append("\n");
            if (!isZeroOrEmpty(d.getDateTime()))
                b.append("[L]Date: ").append(d.getDateTime()).append("\n");
            
            if (!isZeroOrEmpty(d.getWaiterName()))
                b.append("[L]Waiter: ").append(d.getWaiterName()).append("\n");
            if (!isZeroOrEmpty(d.getHallName()))
                b.append("[L]Hall: ").append(d.getHallName()).append("\n");
            if (!isZeroOrEmpty(d.getTableNo()))
                b.append("[L]Table: ").append(d.getTableNo()).append("\n");
            if (!isZeroOrEmpty(d.getNumberOfChairs()))
                b.append("[L]Chairs: ").append(d.getNumberOfChairs()).append("\n");
            
        } else {
            renderField(b, "Print Title (Tax Invoice)", title, null, config);
            renderField(b, "Order Type", d.getPosDelType(), null, config);
            renderField(b, "Table Number", d.getTableNo(), "TABLE: ", config);
            renderField(b, "Bill Number", d.getBillNo(), "Bill No: ", config);
            renderField(b, "Date & Time", d.getDateTime(), "Date: ", config);
            // Date & Time and the separate Bill Date and Bill Time are independent keys, so both
            // forms print if all are visible and filled.
            renderField(b, "Bill Date", d.getBillDate(), "Date: ", config);
            renderField(b, "Bill Time", d.getBillTime(), "Time: ", config);
            renderField(b, "Cashier Name", d.getCashierName(), "Cashier: ", config);
            renderField(b, "Salesman Name", d.getSalesmanName(), "Salesman: ", config);
            b.append("\n");
        }

        // ===== CUSTOMER =====
        if (!isZeroOrEmpty(d.getCustomerName()) || !isZeroOrEmpty(d.getCustomerLocalName())) {
            if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.LOCAL || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
                renderField(b, "Customer Name", d.getCustomerLocalName(), "Customer: ", config);
            }
            if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.ENGLISH || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
                renderField(b, "Customer Name", d.getCustomerName(), "Customer: ", config);
            }
            renderField(b, "Customer Mobile", d.getCustomerMob(), "Mob: ", config);
            renderField(b, "Customer Email", d.getCustomerEmail(), "Email: ", config);
            renderField(b, "Customer GST", d.getCustomerGst(), "GST: ", config);
            if (!config.isCompactMode()) b.append(divider).append("\n");
        }

        // ===== ITEM GRID =====
        if (config.getField("Item Grid Title").isVisible()) {
            b.append(divider).append("\n");
            b.append("[L]Item Name/Qty UOM Rate").append("[R]Amount").append("\n");
            b.append(divider).append("\n");
        }

        // The Item Details field controls all item rows as one unit; its alignment applies to
        // names, while quantity lines are always left-aligned.
        FieldConfig itemFc = config.getField("Item Details");
        if (itemFc.isVisible() && d.getItems() != null) {
            String itemAlign = getAlignTag(itemFc.getAlignment());

            // Detail lines under each item name are indented; wider lines get a larger indent.
            int indentSize = (config.getNbrCharactersPerLine() > 40) ? 12 : 10;
            String indent = "";
            for(int i=0; i < indentSize; i++) indent += " ";

            for (PrintItem it : d.getItems()) {
                String englishName = it.getName();
                String localName = it.getLocalName();
                
                if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.ENGLISH) {
                    b.append(itemAlign).append("<b>").append(englishName).append("</b>\n");
                } else if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.LOCAL) {
                    // Falls back to the English name only when the local name is null; an empty
                    // local name prints an empty bold line.
                    String nameToPrint = (localName != null) ? localName : englishName;
                    b.append(itemAlign).append("<b>").append(nameToPrint).append("</b>\n");
                } else {
                    // BOTH
                    b.append(itemAlign).append("<b>").append(englishName).append("</b>\n");
                    // The local name is added as a second, two-space-indented line only when it is
                    // non-empty and differs from the English one.
                    if (localName != null && !localName.isEmpty() && !localName.equals(englishName)) {
                        b.append(itemAlign).append("  ").append(localName).append("\n");
                    }
                }
                
                // HSN Code
                if (it.getHsn() != null && !it.getHsn().trim().isEmpty()) {
                    // HSN uses the Item HSN field's own alignment and styling, not the item
                    // alignment.
                    renderField(b, "Item HSN", it.getHsn(), "HSN: ", config);
                }

                // Missing values get defaults so the row never prints 'null': quantity 1, blank
                // unit, and rate and amount of 0.00.
                String qty = (it.getQty() != null) ? it.getQty() : "1";
                String uom = (it.getUom() != null) ? it.getUom() : "";
                String rate = (it.getRate() != null) ? it.getRate() : "0.00";
                String amt = (it.getAmount() != null) ? it.getAmount() : "0.00";

                if (isKot) {
                    b.append("[L]").append(indent).append(qty).append(" ").append(uom).append("\n");
                } else {
                    // For example, qty '2', uom 'PCS' and rate '45.00' with a 10-space indent give
                    // ten spaces then '2 PCS  45.00' on the left, with the amount right-aligned
                    // via [R].
                    String line = indent + qty + " " + uom + "  " + rate;
                    b.append("[L]").append(line).append("[R]").append(amt).append("\n");
                }
            }
        }

        // Closes the item grid in every mode, including compact and KOT.
        b.append(divider).append("\n");

        // KOT prints no totals
        if (!isKot) {
            // ===== TOTALS =====
            if ((d.getTotalItems() != null && !isZeroOrEmpty(d.getTotalItems())) || 
                (d.getTotalQty() != null && !isZeroOrEmpty(d.getTotalQty()))) {
                // If either count is non-zero, both are printed, with '0' substituted for a null
                // one.
                String totItems = (d.getTotalItems() != null) ? d.getTotalItems() : "0";
                String totQty = (d.getTotalQty() != null) ? d.getTotalQty() : "0";
                b.append("[L]Total Items: ").append(totItems)
                 .append("[R]Total Qty: ").append(totQty).append("\n");
            }

            // Each total is skipped when zero, so a 0.00 discount or round-off never appears;
            // renderField then also checks visibility.
            if (!isZeroOrEmpty(d.getSubTotal())) renderField(b, "Sub Total", d.getSubTotal(), "Sub Total: ", config);
            if (!isZeroOrEmpty(d.getTaxAmount())) renderField(b, "Total Tax", d.getTaxAmount(), "Total Tax: ", config);
            if (!isZeroOrEmpty(d.getTotalCGST())) renderField(b, "Total CGST", d.getTotalCGST(), "CGST: ", config);
            if (!isZeroOrEmpty(d.getTotalSGST())) renderField(b, "Total SGST", d.getTotalSGST(), "SGST: ", config);
            if (!isZeroOrEmpty(d.getOrderAmount())) renderField(b, "Order Amount", d.getOrderAmount(), "Order Amt: ", config);
            if (!isZeroOrEmpty(d.getBillDiscount())) renderField(b, "Bill Discount", d.getBillDiscount(), "Bill Disc: ", config);
            if (!isZeroOrEmpty(d.getTaxType())) renderField(b, "Tax Type Label", d.getTaxType(), "Tax Info: ", config);
            if (!isZeroOrEmpty(d.getRoundOff())) renderField(b, "Round Off", d.getRoundOff(), "Round Off: ", config);
            if (!isZeroOrEmpty(d.getTotalDiscount())) renderField(b, "Total Discount", d.getTotalDiscount(), "Total Disc: ", config);
            
            FieldConfig totalFc = config.getField("Total Amount");
            // Grand total has no zero check, so a total of '0' still prints whenever the field is
            // visible and the value is non-empty.
            if (totalFc.isVisible()) {
                renderField(b, "Total Amount", d.getGrandTotal(), "Total: ", config);
            }
            if (!isZeroOrEmpty(d.getLoyaltyPoints())) renderField(b, "Loyalty Points", d.getLoyaltyPoints(), "Loyalty Pts: ", config);
            if (!isZeroOrEmpty(d.getLoyaltyDiscount())) renderField(b, "Loyalty Discount", d.getLoyaltyDiscount(), "Redeemed: ", config);
            if (!isZeroOrEmpty(d.getPreviousBalance())) renderFieldSplit(b, "Previous Balance", "Prev. Bal: ", d.getPreviousBalance(), config);

            if (!config.isCompactMode()) b.append(divider).append("\n");

            FieldConfig taxFc = config.getField("GST Summary Details");
            if (taxFc.isVisible() && d.getTaxSummary() != null && !d.getTaxSummary().isEmpty()) {
                b.append("[C]<b>GST Summary</b>\n");
                b.append(divider).append("\n");
                // Three-column header; each row below puts the percent left, the taxable value
                // centered and the GST amount right, with null parts shown as '0'.
                b.append("[L]GST%").append("[C]Taxable").append("[R]GST Amt\n");
                
                for (PrintData.TaxSummaryItem tax : d.getTaxSummary()) {
                    String percent = (tax.percent != null) ? tax.percent : "0";
                    String taxable = (tax.taxable != null) ? tax.taxable : "0";
                    String amount = (tax.amount != null) ? tax.amount : "0";
                    b.append("[L]").append(percent).append("%").append("[C]").append(taxable).append("[R]").append(amount).append("\n");
                }
                b.append(divider).append("\n");
            }

            // ===== PAYMENT =====
            if (!isZeroOrEmpty(d.getPaymentCash())) renderFieldSplit(b, "Payment: Cash", "Cash: ", d.getPaymentCash(), config);
            if (!isZeroOrEmpty(d.getPaymentCard())) renderFieldSplit(b, "Payment: Card", "Card: ", d.getPaymentCard(), config);
            if (!isZeroOrEmpty(d.getPaymentUpi())) renderFieldSplit(b, "Payment: UPI", "UPI: ", d.getPaymentUpi(), config);
            if (!isZeroOrEmpty(d.getPaymentCredit())) renderFieldSplit(b, "Payment: Credit", "Credit: ", d.getPaymentCredit(), config);
            if (!isZeroOrEmpty(d.getPaymentCreditCash())) renderFieldSplit(b, "Credit Cash", "Cr.Cash: ", d.getPaymentCreditCash(), config);
            if (!isZeroOrEmpty(d.getPaymentCreditCard())) renderFieldSplit(b, "Credit Card", "Cr.Card: ", d.getPaymentCreditCard(), config);
            if (!isZeroOrEmpty(d.getPaymentCreditUpi())) renderFieldSplit(b, "Credit UPI", "Cr.UPI: ", d.getPaymentCreditUpi(), config);
            if (!config.isCompactMode()) b.append(divider).append("\n");

            if (!isZeroOrEmpty(d.getReceivedAmount())) renderFieldSplit(b, "Received Amount", "Received: ", d.getReceivedAmount(), config);
            if (!isZeroOrEmpty(d.getCustomerPaid())) renderFieldSplit(b, "Customer Paid", "Paid: ", d.getCustomerPaid(), config);
            if (!isZeroOrEmpty(d.getPreviousBalance())) renderFieldSplit(b, "Previous Balance", "Prev. Bal: ", d.getPreviousBalance(), config);
            // Balance has no zero guard, so it prints whenever it is visible and non-empty,
            // including a balance of 0.
            renderFieldSplit(b, "Balance Amount", "Balance: ", d.getBalanceAmount(), config);
            if (!isZeroOrEmpty(d.getCustomerCreditLimit())) renderFieldSplit(b, "Credit Limit", "Cr.Limit: ", d.getCustomerCreditLimit(), config);
            if (!isZeroOrEmpty(d.getCustomerCreditOutstanding())) renderFieldSplit(b, "Outstanding", "Outstd: ", d.getCustomerCreditOutstanding(), config);
            if (!isZeroOrEmpty(d.getRefundAmount())) renderFieldSplit(b, "Refund Amount", "Refund: ", d.getRefundAmount(), config);
            if (!isZeroOrEmpty(d.getYouSaved())) renderField(b, "You Saved", d.getYouSaved(), "You Saved: ", config);

            // EXTRAS
            if (d.getExtras() != null && !d.getExtras().isEmpty()) {
                // Each extra's key serves as both the field config key and, with ': ' appended,
                // its label; rows follow the map's iteration order.
                for (Map.Entry<String, String> entry : d.getExtras().entrySet()) {
                    if (!isZeroOrEmpty(entry.getValue())) {
                        renderField(b, entry.getKey(), entry.getValue(), entry.getKey() + ": ", config);
                    }
                }
            }
        }

        if (!config.isCompactMode()) b.append(divider).append("\n");

        // ===== FOOTER =====
        if (isKot) {
            // A KOT ends with a single blank line and gets no footer messages, QR code or feed
            // lines.
            b.append("\n");
        } else {
            // Local footer first, then English
            if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.LOCAL || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
                renderField(b, "Footer Message", d.getFooterLocalMessage(), null, config);
            }
            if (config.getPrintLanguage() == TemplateConfig.PrintLanguage.ENGLISH || config.getPrintLanguage() == TemplateConfig.PrintLanguage.BOTH) {
                renderField(b, "Footer Message", d.getFooterMessage(), null, config);
            }
            
            // These three use fixed field keys, and the delivery and thank-you texts are
            // constants, so config can change only their visibility and style.
            renderField(b, "Return Policy", d.getNoReturnPolicy(), null, config);
            renderField(b, "Delivery Contact", "For Home Delivery: 5550100199", null, config);
            renderField(b, "Thank You Message", "*** Thank You !!! Visit Again !!! ***", null, config);

            // The QR code prints centered only when its content is non-blank and not a numeric
            // zero.
            if (!isZeroOrEmpty(d.getQrCode())) {
                b.append("[C]<qr>").append(d.getQrCode()).append("</qr>\n");
            }
            b.append("\n\n\n\n\n"); // Extra line feeds at the end of the bill
        }

        return b.toString();
    }

    /**
     * Returns an empty string when the width is zero or negative.
     */
    private String getDivider(TemplateConfig config) {
        int nbr = config.getNbrCharactersPerLine();
        // A divider of exactly nbr '-' characters
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nbr; i++) {
            sb.append("-");
        }
        return sb.toString();
    }

    /**
     * Appends one styled line, or nothing when the field is hidden or the value is null or empty;
     * numeric zeros are not filtered here. End tags are prepended, so closing order mirrors
     * opening: bold with size 3 yields <b><font size='big'>label value</font></b>.
     */
    private void renderField(StringBuilder b, String key, String value, String label, TemplateConfig config) {
        FieldConfig fc = config.getField(key);
        if (!fc.isVisible() || value == null || value.isEmpty()) return;
        String alignTag = getAlignTag(fc.getAlignment());
        String startTags = "";
        String endTags = "";
        if (fc.isBold()) {
            startTags += "<b>";
            endTags = "</b>" + endTags;
        }
        // Sizes 3, 2 and 1 map to big, tall and wide; any other size adds no font tag.
        if (fc.getFontSize() == 3) {
            startTags += "<font size='big'>";
            endTags = "</font>" + endTags;
        } else if (fc.getFontSize() == 2) {
            startTags += "<font size='tall'>";
            endTags = "</font>" + endTags;
        } else if (fc.getFontSize() == 1) {
            startTags += "<font size='wide'>";
            endTags = "</font>" + endTags;
        }

        b.append(alignTag).append(startTags);
        // A null label prints the value alone, and a label sits inside the same style tags as the
        // value.
        if (label != null) b.append(label);
        b.append(value);
        b.append(endTags).append("\n");
    }

    /**
     * The label comes before the value here, the reverse of renderField, and must not be null
     * because its length is used. Only bold and size 3 are applied, and the field's alignment is
     * ignored: the line always starts at [L].
     */
    private void renderFieldSplit(StringBuilder b, String key, String label, String value, TemplateConfig config) {
        FieldConfig fc = config.getField(key);
        if (!fc.isVisible() || value == null || value.isEmpty()) return;
        
        int totalWidth = config.getNbrCharactersPerLine();
        
        String startTags = "";
        String endTags = "";
        if (fc.isBold()) {
            startTags += "<b>";
            endTags = "</b>" + endTags;
        }
        if (fc.getFontSize() == 3) {
            startTags += "<font size='big'>";
            endTags = "</font>" + endTags;
        }

        // Label on the left, value padded to the right edge; on overflow, use two lines
        int padding = totalWidth - (label.length() + value.length());
        if (padding < 1) {
            b.append("[L]").append(startTags).append(label).append(endTags).append("\n");
            b.append("[R]").append(startTags).append(value).append(endTags).append("\n");
        } else {
            b.append("[L]").append(startTags).append(label).append(endTags);
            for (int i = 0; i < padding; i++) b.append(" ");
            b.append(startTags).append(value).append(endTags).append("\n");
        }
    }

    /**
     * Any value other than 1 or 2, including negatives, falls back to left.
     */
    private String getAlignTag(int alignment) {
        if (alignment == 1) return "[C]"; // CENTER
        if (alignment == 2) return "[R]"; // RIGHT
        return "[L]"; // LEFT (0)
    }

    private String truncate(String s, int max) {
        if (s == null) return "";
        if (s.length() > max) {
            return s.substring(0, max);
        }
        return s;

    }

    /**
     * The anchored pattern needs at least one character, so an empty string is not hex; null is
     * rejected first.
     */
    private boolean isHexadecimal(String s) {
        return s != null && s.matches("^[0-9a-fA-F]+$");
    }

    /**
     * Treats null, blank and numeric values at or below zero as empty. Cleaning keeps only digits
     * and dots: '₹12.50' becomes '12.50' and is kept, '0.00' parses to 0 and is hidden, and text
     * like 'N/A' cleans to an empty string whose parse throws, so it counts as present.
     */
    private boolean isZeroOrEmpty(String value) {
        if (value == null || value.trim().isEmpty()) return true;
        try {
            // Keep only digits and dots, then parse
            String clean = value.replaceAll("[^\\d.]", "");
            return Double.parseDouble(clean) <= 0;
        } catch (Exception e) {
            return false;
        }
    }



}
