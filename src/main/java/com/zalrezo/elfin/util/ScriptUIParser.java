/*
 * Builds Android widgets at run time from a script's JSON UI description, puts them into a
 * ScrollView, and loads or saves the widgets' values through a separate JSON config file.
 * initUIFile reads the UI text and hands it to ParsUIFile, which streams it with a JsonReader.
 * ParsUIFile passes the matching top-level value to ParMainLayout, which sends each key to a
 * widget parser; horizontal layouts recurse into themselves. Every EditText, CheckBox and Spinner
 * built is appended to a per-type list. parseSetUIConfig and saveUIConfigFile work only through
 * those lists, using each widget's tag as its JSON key, so parsing must come before either config
 * call.
 */
package com.zalrezo.elfin.util;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.JsonReader;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrezo.elfin.entity.Script;
import com.zalrezo.mqm.MiscUtilities;
import com.dgahbgackhmcmlno.yuanhongcanyue.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptUIParser {

    private Context mContext;
    private ScrollView mScrollView;
    /**
     * Checkboxes in the order they were parsed; the config loader and saver walk this list and use
     * each box's tag as the JSON key for its boolean state.
     */
    private List<CheckBox> mArrayListCheckBox = new ArrayList<CheckBox>();
    /**
     * Spinners in parse order; their selected positions are stored in the config as ints under
     * each spinner's tag.
     */
    private List<Spinner> mArrayListSpinner = new ArrayList<Spinner>();
    /**
     * Edit texts in parse order; their text is stored in the config as a string under each field's
     * tag.
     */
    private List<EditText> mArrayListEditText = new ArrayList<EditText>();


    /**
     * @Title: initUIFile
     * @Description: 初始化ui界面
     * @param script
     */
    public void initUIFile(Script script) {
        // 获取UI内容并解析，解析出控件时替换原有布局
        String JsonUI = new MiscUtilities().LoadUIFile(script.getUiFile().getAbsolutePath(), true);
        // ParsUIFile swallows parse errors, so this is either the parsed vertical layout or a bare
        // empty LinearLayout when no matching key was found or parsing failed before one was
        // built.
        LinearLayout mainLinearLayout = ParsUIFile(JsonUI);

        // The old content is replaced only when at least one widget was parsed; an empty result
        // leaves the existing layout in place. ScrollView accepts a single direct child, so the
        // old child at index 0 must be removed before the new one is added, or addView throws.
        if (mainLinearLayout.getChildCount() > 0) {
            mScrollView.removeViewAt(0);
            mScrollView.addView(mainLinearLayout);
        }

        // Config values must be applied after parsing because they are looked up through the
        // widget lists that parsing fills. A JSONException, for example a tag missing from the
        // config, stops the loading part way: widgets handled before the failure keep their config
        // values and the rest keep their UI-file defaults.
        try {
            parseSetUIConfig(script.getCfgFile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The scroll view is expected to already hold one child, since initUIFile removes index 0
     * before adding the parsed layout.
     */
    public ScriptUIParser(Context context, ScrollView scrollview) {
        this.mContext = context;
        this.mScrollView = scrollview;
    }

    /**
     * @param JsonUI
     * @return LinearLayout
     * @Title: ParsUIFile
     * @Description: 解析整个JSON文件
     */
    private LinearLayout ParsUIFile(String JsonUI) {
        // Any exception while reading is swallowed. If it happens inside ParMainLayout, the
        // assignment never takes place and the empty layout created here is returned. If it
        // happens on a later top-level key, the layout already parsed is returned.
        JsonReader reader = new JsonReader(new StringReader(JsonUI));
        LinearLayout mainLinearLayout = new LinearLayout(mContext);

        try {
            String nodeName = "";
            reader.beginObject();
            while (reader.hasNext()) {
                nodeName = reader.nextName();
                // The top-level key is matched with startsWith, not equality, so any key that
                // begins with this resource string is accepted. If several keys match, each one
                // replaces the previous result and the last one wins.
                if (nodeName.startsWith(mContext
                        .getString(R.string.ui_activity))) {
                    mainLinearLayout = ParMainLayout(reader);
                } else
                    reader.skipValue();
            }
            reader.endObject();
            // The reader is closed only on the success path; reaching here means the whole
            // top-level object was consumed.
            reader.close();
        } catch (Exception e) {
        }
        return mainLinearLayout;
    }

    /**
     * @param reader
     * @return LinearLayout
     * @throws IOException
     * @Title: ParMainLayout
     * @Description: 解析主界面的竖直布局
     */
    private LinearLayout ParMainLayout(JsonReader reader) throws IOException {
        // The root is a vertical layout that fills its parent. Each recognised key becomes one
        // child view, in the order the keys appear in the JSON.
        LinearLayout mainLinearLayout = new LinearLayout(mContext);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainLinearLayout.setLayoutParams(linearLayoutParams);
        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);

        String nodeName = "";
        LinearLayout layout;
        reader.beginObject();
        while (reader.hasNext()) {
            nodeName = reader.nextName();
            // Widget keys are matched by case-insensitive equality, unlike the startsWith test on
            // the top-level key.
            if (mContext.getString(R.string.ui_linearlayout).equalsIgnoreCase(
                    nodeName)) {
                layout = ParsHorizontalLayout(reader);
                mainLinearLayout.addView(layout);
            } else if (mContext.getString(R.string.ui_textview)
                    .equalsIgnoreCase(nodeName)) {
                TextView textView = ParsTextView(reader);
                mainLinearLayout.addView(textView);
            } else if (mContext.getString(R.string.ui_edittext)
                    .equalsIgnoreCase(nodeName)) {
                EditText editText = ParsEditText(reader);
                mainLinearLayout.addView(editText);
            } else if (mContext.getString(R.string.ui_checkbox).equalsIgnoreCase(
                    nodeName)) {
                CheckBox checkBox = ParsCheckBox(reader);
                mainLinearLayout.addView(checkBox);
            } else if (mContext.getString(R.string.ui_spinner).equalsIgnoreCase(
                    nodeName)) {
                Spinner spinner = ParSpinner(reader);
                mainLinearLayout.addView(spinner);
            } else {
                // An unrecognised key has its entire value skipped, including nested objects or
                // arrays, so the reader stays on the next key.
                reader.skipValue();
            }
        }
        // Consuming the closing brace returns the reader to the enclosing object, so the caller's
        // loop can continue with its next key.
        reader.endObject();
        return mainLinearLayout;
    }

    /**
     * @param reader
     * @return LinearLayout
     * @throws IOException
     * @Title: ParsHorizontalLayout
     * @Description: 解析水平布局，可嵌套
     */
    private LinearLayout ParsHorizontalLayout(JsonReader reader)
            throws IOException {
        // Handles the same widget keys as ParMainLayout, but lays children out side by side. A
        // nested layout key recurses, so rows can hold further rows, as deep as the JSON nests.
        LinearLayout currentLinearLayout = new LinearLayout(mContext);
        String nodeName = "";

        LinearLayout layout = null;

        currentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        currentLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The row wraps its content instead of filling the parent, so its size comes from the
        // widgets inside it.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        currentLinearLayout.setLayoutParams(linearLayoutParams);

        reader.beginObject();
        while (reader.hasNext()) {
            nodeName = reader.nextName();

            if (mContext.getString(R.string.ui_linearlayout).equalsIgnoreCase(
                    nodeName)) {
                layout = ParsHorizontalLayout(reader);
                currentLinearLayout.addView(layout);
            } else if (mContext.getString(R.string.ui_textview)
                    .equalsIgnoreCase(nodeName)) {
                TextView textView = ParsTextView(reader);
                currentLinearLayout.addView(textView);
            } else if (mContext.getString(R.string.ui_edittext)
                    .equalsIgnoreCase(nodeName)) {
                EditText editText = ParsEditText(reader);
                currentLinearLayout.addView(editText);
            } else if (mContext.getString(R.string.ui_checkbox).equalsIgnoreCase(nodeName)) {
                CheckBox checkBox = ParsCheckBox(reader);
                currentLinearLayout.addView(checkBox);
            } else if (mContext.getString(R.string.ui_spinner).equalsIgnoreCase(
                    nodeName)) {
                Spinner spinner = ParSpinner(reader);
                currentLinearLayout.addView(spinner);
            } else {
                reader.skipValue();
            }

        }
        reader.endObject();
        return currentLinearLayout;
    }

    /**
     * @param reader
     * @return TextView
     * @throws IOException
     * @Title: ParsTextView
     * @Description: 解析文本控件
     */
    private TextView ParsTextView(JsonReader reader) throws IOException {
        String nodeName = "";
        // Defaults for gravity, size and colour are set before reading keys; any key absent from
        // the JSON leaves its default in place.
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvlp);
        tv.setTextSize(getInteger(R.integer.ui_textSize_normal));
        tv.setTextColor(Color.WHITE);

        reader.beginObject();
        while (reader.hasNext()) {

            nodeName = reader.nextName();
            if (mContext.getString(R.string.ui_name).equalsIgnoreCase(nodeName)) {
                // The name becomes the view tag. For text views nothing in this class reads it
                // back, because text views are not added to any config list.
                String tag = reader.nextString();
                tv.setTag(tag);
            } else if (mContext.getString(R.string.ui_textview_textcontent)
                    .equalsIgnoreCase(nodeName)) {
                String text = reader.nextString();
                tv.setText(text);
            } else if (mContext.getString(R.string.ui_textsize).equalsIgnoreCase(
                    nodeName)) {
                // A size above ui_textsize_min is used as given. A size at or below that minimum
                // is raised to the minimum, unless it equals ui_textSize_default, in which case
                // the normal size set above is kept. That default value therefore means "leave
                // unchanged". setTextSize with a single argument takes scaled-pixel units.
                int size = reader.nextInt();
                if (size > getInteger(R.integer.ui_textsize_min))
                    tv.setTextSize(size);
                else {
                    if (size != getInteger(R.integer.ui_textSize_default)) {
                        tv.setTextSize(getInteger(R.integer.ui_textsize_min));
                    }
                }
            } else if (mContext.getString(R.string.ui_layout_height)
                    .equalsIgnoreCase(nodeName)) {
                int height = reader.nextInt();
                // A height or width is applied only when it is strictly greater than the matching
                // default resource; otherwise the view keeps wrap_content. TextView.setHeight and
                // setWidth take pixels.
                if (height > getInteger(R.integer.ui_default_height))
                    tv.setHeight(height);
            } else if (mContext.getString(R.string.ui_layout_width)
                    .equalsIgnoreCase(nodeName)) {
                int width = reader.nextInt();
                if (width > getInteger(R.integer.ui_default_width))
                    tv.setWidth(width);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return tv;
    }

    /**
     * @param reader
     * @return EditText
     * @throws IOException
     * @Title: ParsEditText
     * @Description: 解析输入框控件
     */
    private EditText ParsEditText(JsonReader reader) throws IOException {
        String nodeName = "";
        // Fields are single-line and start with the same text size and colour as text views. The
        // name key supplies the tag under which the field's text is saved and loaded.
        EditText et = new EditText(mContext);
        LinearLayout.LayoutParams etlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(etlp);
        et.setTextSize(getInteger(R.integer.ui_textSize_normal));
        et.setTextColor(Color.WHITE);
        et.setSingleLine(true);
        reader.beginObject();
        while (reader.hasNext()) {

            nodeName = reader.nextName();
            if (mContext.getString(R.string.ui_name).equalsIgnoreCase(nodeName)) {
                String tag = reader.nextString();
                et.setTag(tag);
            } else if (mContext.getString(R.string.ui_edittext_hintcontent)
                    .equalsIgnoreCase(nodeName)) {
                String text = reader.nextString();
                et.setHint(text);
            } else if (mContext.getString(R.string.ui_textsize).equalsIgnoreCase(
                    nodeName)) {
                int size = reader.nextInt();
                if (size > getInteger(R.integer.ui_textsize_min))
                    et.setTextSize(size);
                else {
                    if (size != getInteger(R.integer.ui_textSize_default)) {
                        et.setTextSize(getInteger(R.integer.ui_textsize_min));
                    }
                }
            } else if (mContext.getString(R.string.ui_layout_height)
                    .equalsIgnoreCase(nodeName)) {
                int height = reader.nextInt();
                if (height > getInteger(R.integer.ui_default_height))
                    et.setHeight(height);
            } else if (mContext.getString(R.string.ui_layout_width)
                    .equalsIgnoreCase(nodeName)) {
                int width = reader.nextInt();
                if (width > getInteger(R.integer.ui_default_width))
                    et.setWidth(width);
            } else if (mContext.getString(R.string.ui_edittext_maxlength)
                    .equalsIgnoreCase(nodeName)) {
                // Only a positive length installs a LengthFilter; zero or a negative value leaves
                // input unlimited. Setting the filters replaces any filters the view already had.
                int maxLenth = reader.nextInt();
                if (maxLenth > 0) {
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLenth)});
                }
            } else if (mContext.getString(R.string.ui_edittext_inputnumber)
                    .equalsIgnoreCase(nodeName)) {
                // A non-boolean value, such as the string "true", makes nextBoolean throw without
                // consuming the token. skipValue then moves past it, and the flag stays false, so
                // the field keeps ordinary text input.
                boolean flag = false;
                try {
                    flag = reader.nextBoolean();
                } catch (Exception e) {
                    reader.skipValue();
                }
                if (flag)
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (mContext.getString(R.string.ui_edittext_defaultcontent).equalsIgnoreCase(nodeName)) {
                // This text is only the starting value; parseSetUIConfig later overwrites it with
                // the saved string when a config file exists.
                String defaultContent = reader.nextString();
                et.setText(defaultContent);
            } else
                reader.skipValue();
        }
        // The field is registered only after all its keys are read, so its tag, if given, is
        // already set when config code reads it.
        mArrayListEditText.add(et);
        reader.endObject();
        return et;
    }

    /**
     * @param reader
     * @return CheckBox
     * @throws IOException
     * @Title: ParsCheckBox
     * @Description: 解析复选框控件
     */
    private CheckBox ParsCheckBox(JsonReader reader) throws IOException {
        String nodeName = "";
        // Checkboxes share the text size and colour defaults of text views. The name key becomes
        // the tag under which the checked state is persisted.
        CheckBox cb = new CheckBox(mContext);
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cb.setLayoutParams(cblp);
        cb.setTextSize(getInteger(R.integer.ui_textSize_normal));
        cb.setTextColor(Color.WHITE);
        reader.beginObject();
        while (reader.hasNext()) {

            nodeName = reader.nextName();
            if (mContext.getString(R.string.ui_name).equalsIgnoreCase(nodeName)) {
                String tag = reader.nextString();
                cb.setTag(tag);
            } else if (mContext.getString(R.string.ui_checkbox_hintcontent)
                    .equalsIgnoreCase(nodeName)) {
                String text = reader.nextString();
                cb.setText(text);
            } else if (mContext.getString(R.string.ui_checkbox_checked)
                    .equalsIgnoreCase(nodeName)) {
                // This reads a strict JSON boolean. Any other value type throws
                // IllegalStateException, which ParsUIFile discards, leaving the empty layout when
                // the failure occurs inside the main layout.
                cb.setChecked(reader.nextBoolean());
            } else if (mContext.getString(R.string.ui_textsize).equalsIgnoreCase(
                    nodeName)) {
                int size = reader.nextInt();
                if (size > getInteger(R.integer.ui_textsize_min))
                    cb.setTextSize(size);
                else {
                    if (size != getInteger(R.integer.ui_textSize_default)) {
                        cb.setTextSize(getInteger(R.integer.ui_textsize_min));
                    }
                }
            } else if (mContext.getString(R.string.ui_layout_height)
                    .equalsIgnoreCase(nodeName)) {
                int height = reader.nextInt();
                if (height > getInteger(R.integer.ui_default_height))
                    cb.setHeight(height);
            } else if (mContext.getString(R.string.ui_layout_width)
                    .equalsIgnoreCase(nodeName)) {
                int width = reader.nextInt();
                if (width > getInteger(R.integer.ui_default_width))
                    cb.setWidth(width);
            } else {
                reader.skipValue();
            }
        }
        mArrayListCheckBox.add(cb);
        reader.endObject();
        return cb;
    }

    /**
     * @param reader
     * @return Spinner
     * @throws IOException
     * @Title: ParSpinner
     * @Description: 解析下拉列表控件
     */
    private Spinner ParSpinner(JsonReader reader) throws IOException {
        String nodeName = "";
        // Unlike the other widgets, a spinner gets no default text size or colour here; its look
        // comes from the adapter layouts and background set when items are present.
        Spinner sp = new Spinner(mContext);
        LinearLayout.LayoutParams splp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setLayoutParams(splp);

        reader.beginObject();
        while (reader.hasNext()) {

            nodeName = reader.nextName();
            // A fresh list is made for every key, but only the items branch fills and uses it.
            ArrayList<String> list = new ArrayList<String>();
            if (mContext.getString(R.string.ui_name).equalsIgnoreCase(nodeName)) {
                String tag = reader.nextString();
                sp.setTag(tag);
            } else if (mContext.getString(R.string.ui_spinner_items).equalsIgnoreCase(nodeName))// 下拉列表框是一个个的选项了
            {
                // Items must be a JSON array of strings, and their order gives the positions that
                // the default item and the saved config refer to.
                reader.beginArray();
                while (reader.hasNext()) {
                    String item = reader.nextString();
                    list.add(item);
                }
                reader.endArray();
                // The closed spinner uses the app's own item layout, and the open list uses the
                // platform's dropdown item layout. The background is changed only when an items
                // key is present.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.scriptui_spinner_textview, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setBackgroundResource(R.drawable.scriptui_spinner_text);
                sp.setAdapter(adapter);
            } else if (mContext.getString(R.string.ui_spinner_defaultitem)
                    .equalsIgnoreCase(nodeName)) {
                // The default item is an index into the items list. If setSelection throws, the
                // selection falls back to position 0.
                int defaultItem = reader.nextInt();
                try {
                    sp.setSelection(defaultItem, true);
                } catch (Exception e) {
                    sp.setSelection(0);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        mArrayListSpinner.add(sp);
        return sp;
    }

    /**
     * @param cfgfile
     * @throws JSONException
     * @Title: parseSetUIConfig
     * @Description: 顺便设置UI界面－－解析设置文件
     */
    private void parseSetUIConfig(File cfgfile) throws JSONException {
        // Widgets are updated by type: spinners first, then checkboxes, then edit texts.
        // org.json's getInt and getBoolean also accept numeric strings and "true"/"false" strings,
        // but throw JSONException when a key is missing or cannot be converted. The first such
        // widget stops the remaining updates.
        String json;

        // A missing file, a null file, a directory or a file that can't be read means nothing is
        // applied, and the widgets keep the defaults from the UI file.
        if ((cfgfile != null) && cfgfile.exists() && !cfgfile.isDirectory()) {
            try {
                // A read failure is printed and the method returns without touching any widget.
                json = FileUtils.readFileToString(cfgfile, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Text that is not a JSON object throws JSONException to the caller; initUIFile
            // catches it and leaves all widgets at their UI-file values.
            JSONObject optionJsonObject = new JSONObject(json);

            for (Spinner sp : mArrayListSpinner) {
                String tag = sp.getTag().toString();
                int sel = optionJsonObject.getInt(tag);
                sp.setSelection(sel);
            }

            for (CheckBox cb : mArrayListCheckBox) {
                boolean b = optionJsonObject.getBoolean(cb.getTag().toString());
                cb.setChecked(b);
            }

            for (EditText et : mArrayListEditText) {
                String str = optionJsonObject.getString(et.getTag().toString());
                et.setText(str);
            }
        }
    }

    /**
     * 保存设定
     *
     * @throws Exception
     */
    public void saveUIConfigFile(File cfgfile) throws Exception {
        // The file need not exist yet; commons-io creates it, and any missing parent directories,
        // when writing. Each value is written in the type parseSetUIConfig reads back: boolean for
        // checkboxes, int for spinners, string for edit texts.
        if ((cfgfile != null) && !cfgfile.isDirectory()) {
            JSONObject optionJsonObject = new JSONObject();
            for (CheckBox cb : mArrayListCheckBox) {
                // put replaces an earlier value under the same key. If two widgets share a tag,
                // only the last one written is saved, and loading then gives both the same value.
                optionJsonObject.put(cb.getTag().toString(), cb.isChecked());
            }

            for (Spinner sp : mArrayListSpinner) {
                // getSelectedItemPosition returns -1, Spinner's invalid position, when nothing is
                // selected, for instance when the spinner has no items.
                optionJsonObject.put(sp.getTag().toString(), sp.getSelectedItemPosition());
            }

            for (EditText et : mArrayListEditText) {
                optionJsonObject.put(et.getTag().toString(), et.getText().toString());
            }
            String json = optionJsonObject.toString();
            // The whole file is overwritten with a single compact JSON object, using the same
            // UTF-8 charset that parseSetUIConfig reads with.
            FileUtils.writeStringToFile(cfgfile, json, "UTF-8");
        }
    }

    /**
     * 读取整数资源
     */
    private int getInteger(int id) {
        // Looks up the integer resource on every call; an id with no resource throws
        // Resources.NotFoundException.
        return mContext.getResources().getInteger(id);
    }

}
