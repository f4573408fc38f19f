/*
 * Lays out and renders an invoice as a multi-page PDF for the Android print framework. The
 * constructor stores the print data and reads a template config once. onLayout then builds a new
 * PrintedPdfDocument for the chosen attributes and sets pageCount at twenty items a page. onWrite
 * draws each page through drawPage, writes the PDF to the destination and closes the document.
 * pdfDocument and pageCount are the state shared between these calls, so onWrite relies on an
 * onLayout having run first; drawPage moves a running baseline down the page and prints the totals
 * and footer only on the last page.
 */
package com.aldanor.widererp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.aldanor.widererp.data.PrintData;
import com.aldanor.widererp.data.PrintItem;
import com.aldanor.widererp.templates.TemplateConfig;
import com.aldanor.widererp.templates.TemplateManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class A4InvoiceAdapter extends PrintDocumentAdapter {
    private Context context;
    private PrintData data;
    /**
     * Created by each onLayout, then closed and set to null at the end of onWrite, whether the
     * write finished, failed or was cancelled.
     */
    private PrintedPdfDocument pdfDocument;
    private TemplateConfig config;
    /**
     * Written by onLayout and read by onWrite for its loop bound and by drawPage to find the last
     * page.
     */
    private int pageCount = 1;

    public A4InvoiceAdapter(Context context, PrintData data) {
        this.context = context;
        this.data = data;
        // Read once here; drawPage only consults it for whether the company name is shown.
        config = TemplateManager.getInstance().getConfig(context);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // A fresh document is built for each layout pass so it matches the newly chosen paper size
        // and margins. Any document from an earlier pass is closed first.
        if (pdfDocument != null) pdfDocument.close();
        pdfDocument = new PrintedPdfDocument(context, newAttributes);

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Simple pagination: Max 20 items per page for A4
        pageCount = 1;
        if (data.getItems() != null && data.getItems().size() > 20) {
            // For example, 25 or 40 items give 2 pages. With 20 or fewer items, or no item list,
            // the count stays at 1.
            pageCount = (data.getItems().size() + 19) / 20;
        }

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("invoice_" + data.getBillNo() + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();

        // Passing true reports the content as changed on every layout pass.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The requested page ranges are not consulted: every page from 0 to pageCount - 1 is
        // drawn, matching the ALL_PAGES answer sent at the end.
        for (int i = 0; i < pageCount; i++) {
            PdfDocument.Page page = pdfDocument.startPage(i);

            // Cancellation is checked after a page is started; the document is closed and cleared,
            // so a further write needs a new layout pass.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                pdfDocument.close();
                pdfDocument = null;
                return;
            }

            drawPage(page, i);
            pdfDocument.finishPage(page);
        }

        try {
            // The finally block closes and clears the document on success and failure alike; on
            // failure the exception text goes to the callback and onWriteFinished is skipped.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }

        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    private void drawPage(PdfDocument.Page page, int pageNumber) {
        // Traced with a company name and address: the baseline goes 72, 96, 110, then 130 for the
        // title, 160 for the bill line, 176 for the customer line, 196 for the first rule, 211 for
        // the column titles, 219 for the second rule and 234 for the first item.
        int y = 72; // Top margin approx 1 inch
        int x = 54; // Left margin

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);

        // 1. Header
        if (config.isShowCompanyName() && data.getCompanyName() != null) {
            Paint headerPaint = new Paint();
            headerPaint.setTextSize(18);
            headerPaint.setFakeBoldText(true);
            headerPaint.setTextAlign(Paint.Align.CENTER);
            // With center alignment the x coordinate is the middle of the page, not the left edge
            // of the text.
            canvas.drawText(data.getCompanyName(), page.getInfo().getPageWidth() / 2, y, headerPaint);
            y += 24;
        }

        // Address
        paint.setTextAlign(Paint.Align.CENTER);
        // paint stays center-aligned from here until the info row switches it to left.
        if (data.getCompanyAddress() != null) {
            canvas.drawText(data.getCompanyAddress(), page.getInfo().getPageWidth() / 2, y, paint);
            y += 14;
        }
        
        y += 20; // Spacing

        // Title
        Paint titlePaint = new Paint();
        titlePaint.setTextSize(14);
        titlePaint.setUnderlineText(true);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("TAX INVOICE", page.getInfo().getPageWidth() / 2, y, titlePaint);
        y += 30;

        // 2. Info Row
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Bill No: " + (data.getBillNo() != null ? data.getBillNo() : "-"), x, y, paint);
        // The date starts 200 points in from the right edge, so it follows the page width while
        // the column x positions below are fixed.
        canvas.drawText("Date: " + (data.getDateTime() != null ? data.getDateTime() : "-"), page.getInfo().getPageWidth() - 200, y, paint);
        y += 16;
        canvas.drawText("Customer: " + (data.getCustomerName() != null ? data.getCustomerName() : "-"), x, y, paint);
        y += 20;

        // 3. Table Header
        paint.setStrokeWidth(1);
        canvas.drawLine(x, y, page.getInfo().getPageWidth() - x, y, paint);
        y += 15;
        
        canvas.drawText("Item Name", x, y, paint);
        canvas.drawText("Qty", 300, y, paint);
        canvas.drawText("Rate", 400, y, paint);
        canvas.drawText("Amount", 500, y, paint);
        y += 8;
        canvas.drawLine(x, y, page.getInfo().getPageWidth() - x, y, paint);
        y += 15;

        // 4. Items: up to 20 a page. Missing values print as on the receipt.
        if (data.getItems() != null) {
            // The slice covers this page's items: with 25 items page 1 takes indices 20 to 24,
            // because the end is capped at the list size.
            for (PrintItem item : data.getItems().subList(pageNumber * 20, Math.min(data.getItems().size(), pageNumber * 20 + 20))) {
                canvas.drawText(item.getName() != null ? item.getName() : "", x, y, paint);
                canvas.drawText(item.getQty() != null ? item.getQty() : "1", 300, y, paint);
                canvas.drawText(item.getRate() != null ? item.getRate() : "0.00", 400, y, paint);
                canvas.drawText(item.getAmount() != null ? item.getAmount() : "0.00", 500, y, paint);
                // Each row moves the baseline down 15 points.
                y += 15;
            }
        }
        y += 10;
        canvas.drawLine(x, y, page.getInfo().getPageWidth() - x, y, paint);
        y += 20;
        // The totals and footer go on the last page only.
        if (pageNumber < pageCount - 1) return;

        // 5. Footer/Totals
        Paint boldPaint = new Paint();
        boldPaint.setFakeBoldText(true);
        boldPaint.setTextSize(12);
        // Continuing the trace above, with 20 rows the last sits at 519, so the closing rule is at
        // 544 and the total at 564, lined up with the Rate column at x 400.
        canvas.drawText("Grand Total: " + (data.getGrandTotal() != null ? data.getGrandTotal() : "0.00"), 400, y, boldPaint);
        
        y += 50;
        // The footer is centered 50 points below the total.
        paint.setTextAlign(Paint.Align.CENTER);
        if (data.getFooterMessage() != null) {
            canvas.drawText(data.getFooterMessage(), page.getInfo().getPageWidth() / 2, y, paint);
        }
    }
}
