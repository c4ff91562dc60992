/*
 * Appends colour-measurement records to a text file on external storage. The constructor resolves
 * the storage root, and setSavePath creates the DataAcquition directory and shootPicture.txt
 * inside it. Each saveData call opens the file in append mode, writes one timestamped line for the
 * whole list, then closes it. IO errors are printed and not thrown.
 */
package com.alravik.urinecheck;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MsgLogger {

    private File f;
    private FileWriter writer = null;

    public MsgLogger()
    {
        //获取sd卡以及log所在文件
        String sdCardPath = Environment.getExternalStorageDirectory().getPath();
        setSavePath(sdCardPath);
    }

    //set file to save log data
    private void setSavePath(String savePath) {
        if (savePath != "") {
            f = new File(savePath, "DataAcquition/");
            if (!f.exists())
                f.mkdirs();

            // From here on f names the log file itself, not the directory, and saveData opens this
            // path.
            f = new File(f.getAbsoluteFile(), "shootPicture.txt");

            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //保存数据到本地
    public void saveData( ArrayList<double[]> msg) {
        // This zero-filled array is replaced by the first entry. With an empty list, the trailing
        // index-12 block prints zeros from it.
        double[] rgbAverArray = new double[24];
        openFile(f);
        DecimalFormat df = new DecimalFormat("#0.00");
        // Writing is skipped when the writer could not be opened.
        if (null != writer) {
            try {
                writer.write(getTime() + " ");
                for (int i = 0; i <msg.size(); i++) {
                    // Each pass replaces rgbAverArray, so after the loop it holds the last entry
                    // for the trailing block. Every entry needs at least 9 elements, and the last
                    // one at least 20. Elements 0–2 print in reverse order after "RGB:".
                    rgbAverArray = msg.get(i);
                    writer.write(" index: " + i + " RGB: " + df.format(rgbAverArray[2]) + " " + df.format(rgbAverArray[1]) + " " + df.format(rgbAverArray[0]) +
                            " HSV: " + df.format(rgbAverArray[3]) + " " + df.format(rgbAverArray[4]) + " " + df.format(rgbAverArray[5]) +
                            " lab: " + df.format(rgbAverArray[6]) + " " + df.format(rgbAverArray[7]) + " " + df.format(rgbAverArray[8])  + " ");
                }

                // 最后一组数据的第11~19位作为index 12写入
                writer.write(" index: " + 12 + " RGB: " + df.format(rgbAverArray[13]) + " " + df.format(rgbAverArray[12]) + " " + df.format(rgbAverArray[11]) +
                        " HSV: " + df.format(rgbAverArray[14]) + " " + df.format(rgbAverArray[15]) + " " + df.format(rgbAverArray[16]) +
                        " lab: " + df.format(rgbAverArray[17]) + " " + df.format(rgbAverArray[18]) + " " + df.format(rgbAverArray[19]) + " " + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is closed on every call, so each record is flushed before saveData returns.
        closeFile();
    }

    private void openFile(File fileName) {
        try {
            // Passing true appends to the existing file instead of truncating it.
            writer = new FileWriter(fileName, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeFile() {
        if (null != writer) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the current local time in 24-hour year-month-day hour:minute:second form.
     */
    public String getTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }
}
