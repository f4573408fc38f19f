/*
 * Edits one PrinterConfig at a time, the one for the role picked in the role spinner, and keeps
 * the option views and that object in step. showRole loads the role's stored config, or a fresh
 * one, into the views, and every view listener leads into updateFromViews, which copies the views
 * back into config. scanDevices lists devices for the chosen connection type, or asks for an
 * address for Wi-Fi, and a pick goes through chooseDevice. The screen also edits the ERP URL in
 * MainActivity's preference file, which MainActivity reloads on resume.
 */
package com.aldanor.widererp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the printer of each role (bill, kitchen, label) and the ERP URL. A role's printer is
 * saved with PrinterManager.saveConfig once its device is chosen; after that every change of an
 * option is saved at once.
 */
public class PrinterSettingsActivity extends AppCompatActivity {
    /**
     * Parallel arrays: spinner position i shows ROLE_NAMES[i] and edits the config stored under
     * ROLE_KEYS[i], so both arrays must keep the same length and order.
     */
    private static final String[] ROLE_NAMES = {"Bill", "KOT", "Label"};
    private static final String[] ROLE_KEYS = {PrinterManager.KEY_BILL, PrinterManager.KEY_KOT, PrinterManager.KEY_LABEL};

    private PrinterManager printerManager;
    private Spinner spinnerRole;
    private Spinner spinnerConnection;
    private Spinner spinnerPaper;
    private RadioGroup rgFontType;
    private CheckBox cbAutoCut;
    private CheckBox cbOpenDrawer;
    private CheckBox cbAutoBack;
    private TextView tvConnectedDevice;
    private PrinterDeviceAdapter deviceAdapter;

    /**
     * Key of the role on screen; it is null until the first showRole, which lets that first call
     * past the same-role check.
     */
    private String roleKey;
    /**
     * The config being edited: the stored object for the role, or a fresh default that exists only
     * here until a device is chosen.
     */
    private PrinterConfig config;
    /**
     * Whether config is already stored under roleKey; option changes are written only when this is
     * true.
     */
    private boolean saved;
    /**
     * True while showRole fills the views, so listeners fired by that filling do not copy half-set
     * views into config.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);
        printerManager = PrinterManager.getInstance();

        spinnerRole = findViewById(R.id.spinner_printer_role);
        spinnerConnection = findViewById(R.id.spinner_connection_type);
        spinnerPaper = findViewById(R.id.spinner_paper_size);
        rgFontType = findViewById(R.id.rg_font_type);
        cbAutoCut = findViewById(R.id.cb_auto_cut);
        cbOpenDrawer = findViewById(R.id.cb_open_drawer);
        cbAutoBack = findViewById(R.id.cb_auto_back);
        tvConnectedDevice = findViewById(R.id.tv_connected_device);

        spinnerRole.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ROLE_NAMES));
        // The enum values are listed in declaration order, so a spinner position equals the enum's
        // ordinal; showRole selects by ordinal and updateFromViews casts the selected item back.
        spinnerConnection.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                PrinterConfig.ConnectionType.values()));
        spinnerPaper.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                PrinterConfig.PaperSize.values()));

        // Starts empty; a tapped row is handed to chooseDevice.
        deviceAdapter = new PrinterDeviceAdapter(new ArrayList<>(), this::chooseDevice);
        RecyclerView recyclerDevices = findViewById(R.id.recycler_devices);
        recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
        recyclerDevices.setAdapter(deviceAdapter);

        // Called before the listeners are attached. A Spinner also reports its initial selection
        // once laid out, which calls showRole(0) again and returns at the same-role check.
        showRole(0);
        spinnerRole.setOnItemSelectedListener(onSelected(() -> showRole(spinnerRole.getSelectedItemPosition())));
        spinnerConnection.setOnItemSelectedListener(onSelected(this::updateFromViews));
        spinnerPaper.setOnItemSelectedListener(onSelected(this::updateFromViews));
        rgFontType.setOnCheckedChangeListener((group, checkedId) -> updateFromViews());
        cbAutoCut.setOnCheckedChangeListener((button, checked) -> updateFromViews());
        cbOpenDrawer.setOnCheckedChangeListener((button, checked) -> updateFromViews());
        cbAutoBack.setOnCheckedChangeListener((button, checked) -> updateFromViews());
        findViewById(R.id.btn_scan_devices).setOnClickListener(v -> scanDevices());

        EditText etErpUrl = findViewById(R.id.et_erp_url);
        SharedPreferences appPrefs = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        etErpUrl.setText(appPrefs.getString(MainActivity.KEY_ERP_URL, ""));
        findViewById(R.id.btn_save_erp_url).setOnClickListener(v -> {
            // The URL is stored trimmed in MainActivity's preference file; an empty value leaves
            // MainActivity with no page to load.
            appPrefs.edit().putString(MainActivity.KEY_ERP_URL, etErpUrl.getText().toString().trim()).apply();
            Toast.makeText(this, "ERP URL saved", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btn_template_settings).setOnClickListener(v -> startActivity(new Intent(this, TemplateSettingsActivity.class)));
        findViewById(R.id.btn_view_queue).setOnClickListener(v -> startActivity(new Intent(this, PrintQueueActivity.class)));
    }

    private AdapterView.OnItemSelectedListener onSelected(Runnable action) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                action.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private void showRole(int position) {
        // Re-selecting the role already shown returns here, so unsaved edits of a role without a
        // device are not thrown away.
        if (ROLE_KEYS[position].equals(roleKey)) return;
        roleKey = ROLE_KEYS[position];
        PrinterConfig savedConfig = printerManager.getConfig(this, roleKey);
        saved = savedConfig != null;
        config = saved ? savedConfig : new PrinterConfig();

        loading = true;
        // A missing type or paper size shows position 0, the first enum value.
        spinnerConnection.setSelection(config.getConnectionType() == null ? 0 : config.getConnectionType().ordinal());
        spinnerPaper.setSelection(config.getPaperSize() == null ? 0 : config.getPaperSize().ordinal());
        rgFontType.check(config.getFontType() == PrinterConfig.FontType.FONT_CONDENSED
                ? R.id.rb_font_condensed : R.id.rb_font_normal);
        cbAutoCut.setChecked(config.isAutoCut());
        cbOpenDrawer.setChecked(config.isOpenDrawer());
        cbAutoBack.setChecked(config.isAutoBack());
        loading = false;

        // One pass after the views are set copies them into config. For a fresh config with no
        // connection type, this sets the type shown at position 0 and clears the device fields.
        updateFromViews();
        // Rows found for the previous role would not apply to this one.
        deviceAdapter.updateList(new ArrayList<>());
        showDevice();
    }

    private void updateFromViews() {
        if (loading) return;
        PrinterConfig.ConnectionType type = (PrinterConfig.ConnectionType) spinnerConnection.getSelectedItem();
        // Compared first, so a spinner callback that repeats the current type keeps the chosen
        // device.
        if (type != config.getConnectionType()) {
            // A device of the other connection type no longer applies.
            config.setConnectionType(type);
            config.setDeviceIdentifier(null);
            config.setDeviceName(null);
            deviceAdapter.updateList(new ArrayList<>());
            showDevice();
        }
        config.setPaperSize((PrinterConfig.PaperSize) spinnerPaper.getSelectedItem());
        config.setFontType(rgFontType.getCheckedRadioButtonId() == R.id.rb_font_condensed
                ? PrinterConfig.FontType.FONT_CONDENSED : PrinterConfig.FontType.FONT_NORMAL);
        config.setAutoCut(cbAutoCut.isChecked());
        config.setOpenDrawer(cbOpenDrawer.isChecked());
        config.setAutoBack(cbAutoBack.isChecked());
        // A role without a device keeps its options only in memory; switching roles before
        // choosing a device discards them.
        if (saved) {
            printerManager.saveConfig(this, roleKey, config);
        }
    }

    private void showDevice() {
        if (config.getDeviceName() == null) {
            tvConnectedDevice.setText("No device chosen");
        } else {
            // A device without an identifier, like the built-in printer, shows only its name, as
            // in Device: Built-in printer.
            tvConnectedDevice.setText("Device: " + config.getDeviceName()
                    + (config.getDeviceIdentifier() != null ? " (" + config.getDeviceIdentifier() + ")" : ""));
        }
    }

    private void chooseDevice(PrinterDeviceAdapter.DeviceItem device) {
        config.setDeviceIdentifier(device.identifier);
        config.setDeviceName(device.name);
        // From here on the role counts as stored, so later option changes are saved at once.
        saved = true;
        printerManager.saveConfig(this, roleKey, config);
        showDevice();
        Toast.makeText(this, "Printer saved: " + device.name, Toast.LENGTH_SHORT).show();
    }

    private void scanDevices() {
        List<PrinterDeviceAdapter.DeviceItem> devices = new ArrayList<>();
        switch (config.getConnectionType()) {
            case BLUETOOTH:
                // From Android 12, reading bonded devices and their names needs the
                // BLUETOOTH_CONNECT runtime permission. The method requests it and returns;
                // nothing here repeats the scan, so the list appears on the next tap of the scan
                // button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
                    return;
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only devices that are already paired are listed and no discovery is run; the one
                // whose address equals the stored identifier is marked.
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    devices.add(new PrinterDeviceAdapter.DeviceItem(device.getName(), device.getAddress(),
                            device.getAddress().equals(config.getDeviceIdentifier())));
                }
                break;
            case USB:
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    // Built with PrinterManager's USB_ID_FORMAT, so it equals the stored
                    // identifier for the same vendor and product IDs, even after the device is
                    // plugged in again under another path.
                    String identifier = "USB:" + String.format(PrinterManager.USB_ID_FORMAT, device.getVendorId(), device.getProductId());
                    // getProductName can be null; the fallback is the device path name, such as
                    // /dev/bus/usb/001/004.
                    String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
                    devices.add(new PrinterDeviceAdapter.DeviceItem("USB Device " + name, identifier,
                            identifier.equals(config.getDeviceIdentifier())));
                }
                break;
            case WIFI:
                // Network printers are not listed, so the address is typed in instead.
                askNetworkAddress();
                return;
            // Any other connection type is chosen at once with a null identifier, without listing
            // anything.
            default:
                // The built-in printer is found among the paired printers when printing.
                chooseDevice(new PrinterDeviceAdapter.DeviceItem("Built-in printer", null, true));
                return;
        }
        // The list is still replaced below, so an empty scan also clears the earlier rows.
        if (devices.isEmpty()) {
            Toast.makeText(this, "No devices found", Toast.LENGTH_SHORT).show();
        }
        deviceAdapter.updateList(devices);
    }

    private void askNetworkAddress() {
        EditText input = new EditText(this);
        input.setHint("host[:port]");
        // Prefilled with the current identifier, so an address can be edited rather than typed
        // again.
        input.setText(config.getDeviceIdentifier());
        new AlertDialog.Builder(this)
                .setTitle("Printer address")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    String address = input.getText().toString().trim();
                    if (!address.isEmpty()) {
                        chooseDevice(new PrinterDeviceAdapter.DeviceItem("Wi-Fi printer", address, true));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
