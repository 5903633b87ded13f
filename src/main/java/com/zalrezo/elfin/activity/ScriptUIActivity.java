package com.zalrezo.elfin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dgahbgackhmcmlno.yuanhongcanyue.R;
import com.zalrezo.elfin.entity.Script;
import com.zalrezo.elfin.util.ScriptUIParser;

import java.io.File;

/**
 * The script settings screen: builds its widgets from the script's UI file, restores them from
 * the config file and saves them back when the screen is paused.
 */
public class ScriptUIActivity extends Activity {

    public static final String EXTRA_UI_FILE = "uiFile";
    public static final String EXTRA_CFG_FILE = "cfgFile";

    private Script mScript;
    private ScriptUIParser mParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scriptui);
        mScript = new Script(new File(getIntent().getStringExtra(EXTRA_UI_FILE)),
                new File(getIntent().getStringExtra(EXTRA_CFG_FILE)));
        mParser = new ScriptUIParser(this, findViewById(R.id.scriptui_scrollview));
        mParser.initUIFile(mScript);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mParser.saveUIConfigFile(mScript.getCfgFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
