/*
 * Robolectric tests that drive the print queue screen and the receipt template screen through
 * their real views, dialogs and stored preferences. Queue jobs are added through
 * PrintQueueManager, and the test then steps the main looper by hand to watch the queue list
 * reload after a delete. Template edits are made in the edit dialog and saved from the settings
 * screen. TestSupport.newProcess is then called before reading them back, and a bill is sent to a
 * FakePrinter to see the saved layout in the printed text.
 */
package com.aldanor.widererp;

import static com.aldanor.widererp.PrinterConfig.ConnectionType.WIFI;
import static com.aldanor.widererp.PrinterConfig.PaperSize.SIZE_2_INCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aldanor.widererp.TestSupport.FakePrinter;
import com.aldanor.widererp.templates.FieldConfig;
import com.aldanor.widererp.templates.TemplateConfig;
import com.aldanor.widererp.templates.TemplateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 6 and 8: the print queue screen and the receipt template screen. */
@RunWith(RobolectricTestRunner.class)
public class QueueAndTemplateTest {

    /**
     * Each test starts with TestSupport.newProcess and an ERP address saved in MainActivity's
     * preferences, before any activity is launched.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.context().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.KEY_ERP_URL, "https://erp.example/pos").commit();
    }

    @Test
    public void theQueueScreenListsDeletesAndClearsPendingPrints() throws Exception {
        PrintQueueManager.getInstance().addJob("first receipt", "BILL");
        // Lets a minute of main-looper time pass between the two jobs; the rows below expect the
        // first job in the first row and the second job after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        PrintQueueManager.getInstance().addJob("second receipt", "USB_DIRECT");
        ActivityController<? extends Activity> mainController = TestSupport.launch();
        Activity main = mainController.get();
        TextView pending = main.findViewById(R.id.fab_pending_prints);
        assertEquals("Pending prints: 2", pending.getText().toString());

        pending.performClick();
        PrintQueueActivity queue = TestSupport.open(PrintQueueActivity.class, shadowOf(main).getNextStartedActivity());
        // Stops MainActivity, as happens when the queue screen covers it, so the restart and
        // resume at the end show whether the pending count is read again.
        mainController.pause().stop();
        RecyclerView list = queue.findViewById(R.id.recycler_queue);
        // The queue list is filled after a wait rather than at once, so the test polls until both
        // rows are laid out.
        TestSupport.waitFor("two rows", () -> list.getChildCount() == 2);
        assertEquals("Type: BILL", rowText(list, 0, R.id.tv_job_type));
        assertTrue(rowText(list, 0, R.id.tv_job_time).startsWith("Time: "));
        assertEquals("first receipt", rowText(list, 0, R.id.tv_job_snippet));
        assertEquals("second receipt", rowText(list, 1, R.id.tv_job_snippet));

        // The delete is stepped one main-thread task at a time: wait for a post, run it, then wait
        // for the next post. The adapter still reports 2 items until that second task runs.
        list.getChildAt(0).findViewById(R.id.btn_delete_job).performClick();
        awaitPost();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the reload starts; its list must wait for the adapter's notice
        awaitPost();
        assertEquals(2, list.getAdapter().getItemCount());
        TestSupport.waitFor("one row", () -> list.getChildCount() == 1);
        assertEquals("second receipt", rowText(list, 0, R.id.tv_job_snippet));
        assertEquals(1, PrintQueueManager.getInstance().getPendingJobCount());

        queue.findViewById(R.id.btn_clear_queue).performClick();
        TestSupport.waitFor("the empty text", () -> queue.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());
        assertEquals(0, PrintQueueManager.getInstance().getPendingJobCount());

        mainController.restart().resume();
        assertEquals("Pending prints: 0", pending.getText().toString());
    }

    /**
     * Blocks until another thread posts work to the main looper, which shows up as the looper no
     * longer being idle. It uses waitWithoutRunning so the posted task stays queued for the test
     * to run or check.
     */
    private static void awaitPost() throws InterruptedException {
        TestSupport.waitWithoutRunning("a main-thread post", () -> !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Reads a text view inside the row's child view; only rows that are laid out exist as
     * children, so row must be under the list's child count.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void templateSettingsAreSavedAndTheNextBillFollowsThem() throws Exception {
        FakePrinter printer = new FakePrinter();
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, printer.address());
        TemplateSettingsActivity templates = openTemplateSettings();
        RecyclerView list = templates.findViewById(R.id.recycler_fields);
        // The screen lists fields in key order, so sorting the default keys gives the adapter
        // position of each field.
        List<String> keys = new ArrayList<>(new TemplateConfig().getFields().keySet());
        Collections.sort(keys);
        assertEquals(keys.size(), list.getAdapter().getItemCount());
        assertEquals(keys.get(0), ((TextView) row(list, 0).findViewById(R.id.tv_field_label)).getText().toString());

        ((CheckBox) row(list, keys.indexOf("Company Name")).findViewById(R.id.cb_visible)).performClick();
        // Clicking a row opens its edit dialog; choosing right and pressing the positive button
        // stores the change for that field.
        row(list, keys.indexOf("Company Address")).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_right)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        templates.findViewById(R.id.btn_save_template).performClick();
        // Saving closes the screen, which is how the test knows the save ran.
        assertTrue(templates.isFinishing());

        // Reading the config after newProcess shows that the field changes were stored, not just
        // held in memory.
        TestSupport.newProcess();
        TemplateConfig saved = TemplateManager.getInstance().getConfig(TestSupport.context());
        assertFalse(saved.getField("Company Name").isVisible());
        // Alignment 2 is what choosing rb_right stores, as the edit dialog test also shows.
        assertEquals(2, saved.getField("Company Address").getAlignment());

        Activity main = TestSupport.launch().get();
        TestSupport.bridge(main, b -> b.printJson("{\"companyName\":\"Corner Mart\",\"companyAddress\":\"12 Market Road\","
                + "\"billNo\":\"B-18\",\"grandTotal\":\"5.00\"}"));
        String printed = printer.waitForJob();
        printer.close();
        assertFalse(printed, printed.contains("Corner Mart"));
        // A 2-inch line is 32 characters. "12 Market Road" is 14 characters, so 18 spaces put it
        // flush with the right edge; centred text would have 9 spaces before it.
        assertTrue(printed, printed.contains("                  12 Market Road\n")); // right edge of 32, not centred
    }

    @Test
    public void theEditDialogShowsAndAppliesTheFieldCodes() throws Exception {
        TemplateSettingsActivity templates = openTemplateSettings();
        RecyclerView list = templates.findViewById(R.id.recycler_fields);
        List<String> keys = new ArrayList<>(new TemplateConfig().getFields().keySet());
        Collections.sort(keys);
        // By default Table Number is centred, bold and big, which the dialog must show checked
        // when it opens.
        int position = keys.indexOf("Table Number"); // centre, bold, big

        row(list, position).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.id.rb_center, ((RadioGroup) dialog.findViewById(R.id.rg_alignment)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_big, ((RadioGroup) dialog.findViewById(R.id.rg_size)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_dialog_bold)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.rb_right)).performClick();
        ((RadioButton) dialog.findViewById(R.id.rb_tall)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        FieldConfig field = TemplateManager.getInstance().getConfig(templates).getField("Table Number");
        assertEquals(2, field.getAlignment());
        // Choosing tall stores font size 2, and the row's summary is rebuilt from the new
        // alignment, the kept bold flag and the new size.
        assertEquals(2, field.getFontSize());
        assertEquals("Right, Bold, Tall", ((TextView) row(list, position).findViewById(R.id.tv_field_desc)).getText().toString());
    }

    @Test
    public void aStoredConfigMissingKeysGetsTheDefaults() {
        // The stored JSON lists only two fields, each with a single property. Reading it must keep
        // those values, fill every other field with its default, and give each field its label and
        // default visibility, bold and size.
        TestSupport.context().getSharedPreferences("TemplatePrefs", Context.MODE_PRIVATE).edit()
                .putString("TemplateConfig_Global", "{\"fields\":{\"Company Name\":{\"visible\":false},\"Bill Number\":{\"alignment\":2}}}")
                .commit();

        TemplateConfig config = TemplateManager.getInstance().getConfig(TestSupport.context());

        assertEquals(new TemplateConfig().getFields().keySet(), config.getFields().keySet());
        assertFalse(config.getField("Company Name").isVisible());
        assertEquals("Company Name", config.getField("Company Name").getLabel());
        FieldConfig billNumber = config.getField("Bill Number");
        assertTrue(billNumber.isVisible());
        assertEquals(2, billNumber.getAlignment());
        FieldConfig total = config.getField("Total Amount");
        assertTrue(total.isVisible() && total.isBold());
        assertEquals(1, total.getFontSize());
    }

    /**
     * Reaches template settings the way a user does: main screen, then printer settings, then the
     * template button, opening each screen from the intent the one before it started.
     */
    private static TemplateSettingsActivity openTemplateSettings() throws Exception {
        Activity main = TestSupport.launch().get();
        main.findViewById(R.id.fab_settings).performClick();
        Activity settings = TestSupport.open(PrinterSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        settings.findViewById(R.id.btn_template_settings).performClick();
        return TestSupport.open(TemplateSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    /**
     * RecyclerView binds view holders only for rows near the visible area, so the list is scrolled
     * and idled first; otherwise findViewHolderForAdapterPosition can return null.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
