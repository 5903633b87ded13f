package com.zalrezo.mqm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class MiscUtilities {

    /**
     * Reads a whole UI file as text, in UTF-8 when utf8 is set and the platform's default
     * otherwise. A file that can't be read gives "", which the parser treats as an empty UI.
     */
    public String LoadUIFile(String path, boolean utf8) {
        try {
            return FileUtils.readFileToString(new File(path),
                    utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
