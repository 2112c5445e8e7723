/*
 * Reads one child-process stream on its own thread, decoding it as GBK. Each line is logged with
 * the printType prefix and, when logFile is set, appended to it as ">line<br>". The collected text
 * is kept for getResult.
 */
package com.hs.platfromservice.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RunThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(RunThread.class);
    InputStream is;
    String printType;
    String result;
    File logFile;

    RunThread(InputStream is, String printType, File logFile) {
        this.is = is;
        this.printType = printType;
        this.logFile = logFile;
    }

    /**
     * Stays null until run has read the stream to its end without an IOException, so callers must
     * wait for the thread to finish first.
     */
    public String getResult() {
        return result;
    }

    @Override
    public void run() {
        try {
            StringBuffer output = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(is, "GBK");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                output.append(line);
                if (this.logFile != null) {
                    FileUtil.appendFileContent(logFile, ">" + line + "<br>");
                }
                log.info(printType + ">" + line);
            }
            // Lines are joined with no separator, so "a" and "b" become "ab".
            result = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
