/*
 * Holds one printer's settings: how it is connected, the paper size, the font type, the device
 * identifier and name, and three on/off flags, all exposed through plain getters and setters.
 */
package com.aldanor.widererp;

public class PrinterConfig {

    public enum PaperSize {
        SIZE_2_INCH,
        SIZE_3_INCH,
        SIZE_4_INCH,
        SIZE_A5,
        SIZE_A4
    }

    public enum FontType {
        FONT_NORMAL,
        FONT_CONDENSED
    }
    public enum ConnectionType {
        INBUILD,
        BLUETOOTH,
        WIFI,
        USB
    }

    /**
     * Connection type, paper size and the two device strings stay null unless set through the
     * four-argument constructor or the setters.
     */
    private ConnectionType connectionType;
    private PaperSize paperSize;
    /**
     * FONT_NORMAL by default, and setFontType may still store null.
     */
    private FontType fontType = FontType.FONT_NORMAL;
    private String deviceIdentifier;
    private String deviceName;
    /**
     * Auto cut starts on, while the drawer and auto back flags start off.
     */
    private boolean autoCut = true;
    private boolean openDrawer = false;
    private boolean autoBack = false;


    // Default Constructor
    public PrinterConfig() {}

    /**
     * The font type and the flags keep their defaults.
     */
    public PrinterConfig(ConnectionType connectionType,PaperSize paperSize, String deviceIdentifier, String deviceName) {
        this.connectionType = connectionType;
        this.paperSize = paperSize;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceName = deviceName;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isAutoCut() {
        return autoCut;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    public boolean isOpenDrawer() {
        return openDrawer;
    }

    public void setOpenDrawer(boolean openDrawer) {
        this.openDrawer = openDrawer;
    }

    public FontType getFontType() {
        // Unlike the other getters this one never returns null, so callers can switch on it
        // without a null check.
        return fontType == null ? FontType.FONT_NORMAL : fontType;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    public boolean isAutoBack() {
        return autoBack;
    }

    public void setAutoBack(boolean autoBack) {
        this.autoBack = autoBack;
    }
}
