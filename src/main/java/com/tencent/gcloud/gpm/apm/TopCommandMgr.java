/*
 * Reads this process's CPU and resident-memory columns from the output of the shell top command.
 * The constructor sets a capability bit for each column by API level. init either clears both bits
 * or runs top once to find the column positions in its header, and drops the bit for any column it
 * cannot find. GetInfoByTopCmd then runs top filtered by pid and picks those columns from the
 * matching row. getInstance creates the single instance on first call without locking.
 */
package com.tencent.gcloud.gpm.apm;

import android.os.Build;

import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TopCommandMgr {
    private static TopCommandMgr sTopCommandMgr;
    // bit 0x10: cpu column usable, bit 0x01: res column usable
    private int mEnable = 0;
    /**
     * Column positions in a header split that starts at the pid column; -1 until findIndex finds
     * them.
     */
    private int mCpuIdx = -1;
    private int mResIdx = -1;

    public boolean isEnable() {return mEnable != 0;}

    public static TopCommandMgr getInstance() {
        if (sTopCommandMgr == null) {
            sTopCommandMgr = new TopCommandMgr();
        }
        return sTopCommandMgr;
    }

    /**
     * API 26 to 28 gives 0x10 (CPU only); API 29 and up gives 0x11.
     */
    private TopCommandMgr() {
        int level = Build.VERSION.SDK_INT;

        if (level >= 26) {
            mEnable |= 0x10;
        }
        if (level >= 29) {
            mEnable |= 0x01;
        }

    }

    /**
     * GetInfoByTopCmd depends on init(true) having run first; without it both indices stay -1,
     * both strings come out empty and it returns null.
     */
    public void init(boolean enable) {
        if (!enable) {
            mEnable = 0;
        } else {
            findIndex();
        }
    }

    private void findIndex() {
        Process process = null;
        BufferedReader reader = null;
        String cmds = "top -n 1";
        try {
            process = Runtime.getRuntime().exec(new String[] {"sh","-c",new String(cmds.getBytes())});

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String str = null;

             while ((str = reader.readLine()) != null) {
                str = str.trim();
                if ( str.length() == 0) {
                    continue;
                }
                // The header is the first non-empty line containing "pid" in any case. Splitting
                // from that point lines up the column numbers with data rows, which start with the
                // pid.
                int pidIndex = str.toLowerCase().indexOf("pid");
                if (pidIndex == -1) {
                    continue;
                }

                String[] resp = str.substring(pidIndex).split(" +");
                 if (resp == null) {
                     continue;
                 }

                 for (int i = 0; i < resp.length; i++) {
                     if (resp[i].toLowerCase().contains("cpu")) {
                         // A token that starts with 's' and contains cpu stands for a state column
                         // followed by the CPU column in data rows, so the value sits one position
                         // later. Example: such a token at index 7 gives mCpuIdx 8.
                         mCpuIdx = resp[i].toLowerCase().charAt(0) == 's' ? i + 1 : i;
                     } else if (resp[i].toLowerCase().contains("res")) {
                         mResIdx = i;
                     }
                 }
                 // Only the first header line is parsed; any later lines are ignored.
                 break;
             }
        } catch (IOException e) {
            e.printStackTrace();
            GPMLogger.e("CPU ERROR: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mCpuIdx == -1) {
            GPMLogger.i("failed to get cpu%");
            // Masking with 0x01 clears only the CPU bit and keeps the res bit; the mask on the
            // next check does the reverse.
            mEnable &= 0x01;
        }
        if (mResIdx == -1) {
            GPMLogger.i("failed to get res%");
            mEnable &= 0x10;
        }
    }

    public Pair<String, String> GetInfoByTopCmd() {

        if (mEnable == 0) {
            return null;
        }

        Process process = null;
        BufferedReader reader = null;
        // grep matches any line that contains the pid digits, so the first column is compared with
        // the pid exactly further down.
        String cmds = "top -n 1|grep " + android.os.Process.myPid();
        try {
            process = Runtime.getRuntime().exec(new String[] {"sh","-c",new String(cmds.getBytes())});

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String str = null;

            while ((str = reader.readLine()) != null) {
                str = str.trim();
                if (str.length() == 0) {
                    continue;
                }

                // Skips header and other lines whose first character is not a digit.
                if (str.charAt(0) < '0' || str.charAt(0) > '9') {
                    continue;
                }

                String[] resp = str.split(" +");

                if (resp == null) {
                    continue;
                }

                if (resp[0].equals(Integer.toString(android.os.Process.myPid()))) {
                    // A column is used only if its bit is set and its index falls inside this row;
                    // otherwise it becomes an empty string.
                    String cpu = ((mEnable & 0x10) != 0 && mCpuIdx >= 0 && mCpuIdx < resp.length) ?  resp[mCpuIdx] : "";
                    String res = ((mEnable & 0x01) != 0 && mResIdx >= 0 && mResIdx < resp.length) ? resp[mResIdx] : "";

                    // Returns null when neither column gives a value; the first row whose pid
                    // matches ends the search either way.
                    if (!cpu.equals("") || !res.equals("")) {
                        return new Pair<>(cpu, res);
                    } else {
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            GPMLogger.e("TOP command ERROR: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
