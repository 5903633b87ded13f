/*
 * Robolectric tests that start ScriptUIActivity on UI and config files written into a temporary
 * folder, then inspect the widget tree built inside its scroll view. Every test goes through open,
 * directly or through openExample and openWidgets. open writes the files, passes their paths as
 * intent extras and keeps the controller so a test can pause the screen to trigger saving. The
 * cases cover building each widget kind, restoring from and saving to the config file, and how
 * odd, unknown or broken input is handled or falls back to the placeholder text.
 */
package com.zalrezo.elfin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dgahbgackhmcmlno.yuanhongcanyue.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScriptUIActivityTest {

    /**
     * Each test gets a fresh directory that is removed afterwards, so ui.json and cfg.json never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Kept after open returns so a test can drive later lifecycle steps, such as pause, on the
     * same activity.
     */
    private ActivityController<ScriptUIActivity> mController;
    private File mCfgFile;

    /** Opens the screen on a UI file with this text (none when null) and a config file (none when null). */
    private ScrollView open(String ui, String cfg) throws IOException {
        File uiFile = new File(mFolder.getRoot(), "ui.json");
        // Needed because one test may call open several times: without the delete, open(null,
        // null) would find the previous call's ui.json instead of a missing file.
        FileUtils.deleteQuietly(uiFile);
        if (ui != null)
            FileUtils.writeStringToFile(uiFile, ui, StandardCharsets.UTF_8);
        mCfgFile = new File(mFolder.getRoot(), "cfg.json");
        // With cfg null no file is written here, so the widgets keep the defaults from the UI
        // file.
        if (cfg != null)
            FileUtils.writeStringToFile(mCfgFile, cfg, StandardCharsets.UTF_8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScriptUIActivity.class)
                .putExtra(ScriptUIActivity.EXTRA_UI_FILE, uiFile.getPath())
                .putExtra(ScriptUIActivity.EXTRA_CFG_FILE, mCfgFile.getPath());
        // setup() takes the activity through create and resume, so widgets are already built and
        // restored from the config when this returns; pausing, and with it saving, is left to the
        // caller.
        mController = Robolectric.buildActivity(ScriptUIActivity.class, intent).setup();
        return mController.get().findViewById(R.id.scriptui_scrollview);
    }

    private ScrollView openExample(String cfg) throws IOException {
        return open(IOUtils.resourceToString("/example-ui.json", StandardCharsets.UTF_8), cfg);
    }

    /** Opens a UI file whose activity holds these widgets, and returns the built root layout. */
    private LinearLayout openWidgets(String widgets) throws IOException {
        // Callers must give at least one widget that gets built, otherwise child 0 is the
        // placeholder TextView and this cast throws.
        return (LinearLayout) open("{\"activity\": {" + widgets + "}}", null).getChildAt(0);
    }

    /**
     * The expected text is read through getString, so the check holds under any locale the
     * resources provide.
     */
    private static void assertPlaceholder(ScrollView scrollView) {
        assertEquals(1, scrollView.getChildCount());
        assertEquals(scrollView.getContext().getString(R.string.scriptui_no_settings),
                ((TextView) scrollView.getChildAt(0)).getText().toString());
    }

    @Test
    public void buildsEveryWidgetKindFromTheUiFile() throws IOException {
        // No config file: the UI file's defaults stand.
        ScrollView scrollView = openExample(null);
        assertEquals(1, scrollView.getChildCount());
        LinearLayout main = (LinearLayout) scrollView.getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, main.getOrientation());
        // The example UI has five top-level entries, built in file order: title text, number
        // field, checkbox, spinner and a horizontal row.
        assertEquals(5, main.getChildCount());

        TextView title = (TextView) main.getChildAt(0);
        assertEquals("title", title.getTag());
        assertEquals("Speed", title.getText().toString());
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(120, title.getMaxWidth());
        assertEquals(40, title.getMaxHeight());

        EditText count = (EditText) main.getChildAt(1);
        assertEquals("How many", count.getHint().toString());
        assertEquals("10", count.getText().toString());
        // The UI file's maxlength is expected to arrive as the first input filter, a LengthFilter
        // of 4.
        assertEquals(4, ((InputFilter.LengthFilter) count.getFilters()[0]).getMax());
        assertEquals(InputType.TYPE_CLASS_NUMBER, count.getInputType());

        CheckBox loop = (CheckBox) main.getChildAt(2);
        assertEquals("Repeat", loop.getText().toString());
        assertTrue(loop.isChecked());

        Spinner mode = (Spinner) main.getChildAt(3);
        assertEquals(3, mode.getCount());
        assertEquals("normal", mode.getSelectedItem());

        LinearLayout row = (LinearLayout) main.getChildAt(4);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals("Nick", ((TextView) row.getChildAt(0)).getText().toString());
        // The row's second child is itself a LinearLayout wrapping the EditText, so nested layouts
        // keep their own level in the tree.
        EditText nick = (EditText) ((LinearLayout) row.getChildAt(1)).getChildAt(0);
        assertEquals("bot", nick.getText().toString());
    }

    @Test
    public void restoresSavedValuesFromTheConfigFile() throws IOException {
        // Values are keyed by widget name, which the test finds again as the view tag: a spinner
        // stores an item position, a checkbox a boolean and an edit field a string.
        ScrollView scrollView = openExample("{\"mode\": 2, \"loop\": false, \"count\": \"7\", \"nick\": \"me\"}");
        assertEquals(2, ((Spinner) scrollView.findViewWithTag("mode")).getSelectedItemPosition());
        assertFalse(((CheckBox) scrollView.findViewWithTag("loop")).isChecked());
        assertEquals("7", ((EditText) scrollView.findViewWithTag("count")).getText().toString());
        assertEquals("me", ((EditText) scrollView.findViewWithTag("nick")).getText().toString());
    }

    @Test
    public void savesValuesToTheConfigFileOnPause() throws Exception {
        ScrollView scrollView = openExample(null);
        ((Spinner) scrollView.findViewWithTag("mode")).setSelection(2);
        ((CheckBox) scrollView.findViewWithTag("loop")).setChecked(false);
        ((EditText) scrollView.findViewWithTag("count")).setText("25");
        mController.pause();

        JSONObject saved = new JSONObject(FileUtils.readFileToString(mCfgFile, StandardCharsets.UTF_8));
        // One key per named input widget; the title is not saved, and "nick", left untouched, is
        // saved with its default "bot".
        assertEquals(4, saved.length());
        assertEquals(2, saved.getInt("mode"));
        assertFalse(saved.getBoolean("loop"));
        assertEquals("25", saved.getString("count"));
        assertEquals("bot", saved.getString("nick"));
    }

    @Test
    public void textSizeIsUsedAboveTheMinimumKeptAtTheDefaultAndRaisedOtherwise() throws IOException {
        LinearLayout main = openWidgets("\"textview\": {\"textsize\": 30},"
                + "\"edittext\": {\"name\": \"e\", \"textsize\": 0},"
                + "\"checkbox\": {\"name\": \"c\", \"textsize\": 5}");
        // Worked cases: textsize 30 is applied as is, 0 leaves the widget's default of 16, and 5
        // is raised to 8.
        assertEquals(30f, ((TextView) main.getChildAt(0)).getTextSize(), 0.01f);
        assertEquals(16f, ((TextView) main.getChildAt(1)).getTextSize(), 0.01f);
        assertEquals(8f, ((TextView) main.getChildAt(2)).getTextSize(), 0.01f);
    }

    @Test
    public void sizesAndMaxLengthAtOrBelowZeroAreNotApplied() throws IOException {
        LinearLayout main = openWidgets("\"edittext\": {\"name\": \"e\", \"width\": 0, \"height\": -5, \"maxlength\": 0}");
        EditText et = (EditText) main.getChildAt(0);
        // Width 0 and height -5 leave the view's defaults, Integer.MAX_VALUE and -1, in place.
        assertEquals(Integer.MAX_VALUE, et.getMaxWidth());
        assertEquals(-1, et.getMaxHeight());
        // maxlength 0 must not add a filter with a limit of 0, which would block all typing.
        for (InputFilter filter : et.getFilters())
            assertFalse(filter instanceof InputFilter.LengthFilter && ((InputFilter.LengthFilter) filter).getMax() == 0);
    }

    @Test
    public void numberInputOnlyOnTrueAndANonBooleanValueLeavesThePlainType() throws IOException {
        // Both "edittext" keys must produce widgets, in order; "yes" is a string rather than true,
        // so field a stays plain text and still takes its default content.
        LinearLayout main = openWidgets("\"edittext\": {\"name\": \"a\", \"inputnumber\": \"yes\", \"defaultcontent\": \"x\"},"
                + "\"edittext\": {\"name\": \"b\", \"inputnumber\": false}");
        EditText a = (EditText) main.getChildAt(0);
        assertEquals(InputType.TYPE_CLASS_TEXT, a.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("x", a.getText().toString());
        EditText b = (EditText) main.getChildAt(1);
        assertEquals(InputType.TYPE_CLASS_TEXT, b.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void unknownKeysAreSkippedAtEveryLevel() throws IOException {
        // Unknown names appear at each level: a top-level "title", a "button" widget, and
        // attributes whose values are strings, arrays or objects.
        ScrollView scrollView = open("{\"title\": {\"x\": [1, 2]}, \"activity\": {"
                + "\"button\": {\"a\": 1},"
                + "\"textview\": {\"textcontent\": \"t\", \"color\": \"red\"},"
                + "\"linearlayout\": {\"image\": [1], \"checkbox\": {\"name\": \"c\", \"style\": {}}},"
                + "\"spinner\": {\"name\": \"s\", \"kind\": \"x\", \"items\": [\"p\"]}}}", null);
        LinearLayout main = (LinearLayout) scrollView.getChildAt(0);
        // Three children: the text view, the layout and the spinner; the unknown button adds
        // nothing.
        assertEquals(3, main.getChildCount());
        assertEquals("t", ((TextView) main.getChildAt(0)).getText().toString());
        // Inside the layout only the checkbox is built; the unknown "image" array is skipped.
        assertEquals(1, ((LinearLayout) main.getChildAt(1)).getChildCount());
        assertEquals(1, ((Spinner) main.getChildAt(2)).getCount());
    }

    @Test
    public void theActivityKeyIsMatchedByPrefix() throws IOException {
        String widgets = "{\"textview\": {\"textcontent\": \"t\"}}";
        // "activity_main" begins with "activity" and is accepted; "main_activity" does not, so its
        // screen shows only the placeholder.
        assertTrue(open("{\"activity_main\": " + widgets + "}", null).getChildAt(0) instanceof LinearLayout);
        assertPlaceholder(open("{\"main_activity\": " + widgets + "}", null));
    }

    @Test
    public void anEmptyMissingOrMalformedUiFileLeavesThePlaceholder() throws IOException {
        // An empty file, a missing file, an activity with no widgets and a truncated file must all
        // give the placeholder.
        assertPlaceholder(open("", null));
        assertPlaceholder(open(null, null));
        assertPlaceholder(open("{\"activity\": {}}", null));
        // The text view before the cut is complete, yet nothing from it may be shown.
        assertPlaceholder(open("{\"activity\": {\"textview\": {\"textcontent\": \"t\"}, ", null));
    }

    @Test
    public void aConfigFileMissingAWidgetKeyStopsRestoringAtThatWidget() throws IOException {
        // Spinners are restored first, then checkboxes: the missing "loop" stops the rest.
        ScrollView scrollView = openExample("{\"mode\": 2, \"count\": \"7\", \"nick\": \"me\"}");
        assertEquals(2, ((Spinner) scrollView.findViewWithTag("mode")).getSelectedItemPosition());
        assertTrue(((CheckBox) scrollView.findViewWithTag("loop")).isChecked());
        // "count" is present in the config as "7" but keeps "10", so edit fields are restored
        // after checkboxes.
        assertEquals("10", ((EditText) scrollView.findViewWithTag("count")).getText().toString());
    }
}
