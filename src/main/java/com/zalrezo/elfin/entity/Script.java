package com.zalrezo.elfin.entity;

import java.io.File;

/**
 * A script as its settings screen sees it: the JSON UI file that describes the screen and the
 * config file that holds the saved values.
 */
public class Script {

    private File mUiFile;
    private File mCfgFile;

    public Script(File uiFile, File cfgFile) {
        this.mUiFile = uiFile;
        this.mCfgFile = cfgFile;
    }

    public File getUiFile() {
        return mUiFile;
    }

    public File getCfgFile() {
        return mCfgFile;
    }
}
