package unique.packagename.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;

/** Samples the CPU use from /proc/stat every 2 s from creation, except while paused. */
public class CpuMonitor {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mLastTotal;
    private long mLastIdle;
    private int mCpuUsage;

    private final Runnable mSample = new Runnable() {
        @Override
        public void run() {
            long[] times = readCpuTimes();
            if (times != null) {
                long total = 0;
                for (long time : times) {
                    total += time;
                }
                long idle = times[3] + times[4]; // user nice system idle iowait ...
                if (mLastTotal > 0 && total > mLastTotal) {
                    mCpuUsage = (int) (100 - 100 * (idle - mLastIdle) / (total - mLastTotal));
                }
                mLastTotal = total;
                mLastIdle = idle;
            }
            mHandler.postDelayed(this, 2000);
        }
    };

    /** False where the system keeps /proc/stat from apps. */
    public static boolean isSupported() {
        return readCpuTimes() != null;
    }

    public CpuMonitor(Context context) {
        resume();
    }

    public void pause() {
        mHandler.removeCallbacks(mSample);
    }

    public void resume() {
        pause();
        mHandler.post(mSample);
    }

    /** The CPU time in use between the last two samples, in percent. */
    public int getCpuUsage() {
        return mCpuUsage;
    }

    /** The times of the "cpu" line (all cores), null when it can't be read. */
    private static long[] readCpuTimes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            long[] times = new long[fields.length - 1];
            for (int i = 0; i < times.length; i++) {
                times[i] = Long.parseLong(fields[i + 1]);
            }
            return fields[0].equals("cpu") && times.length > 4 ? times : null;
        } catch (Exception e) {
            return null;
        }
    }
}
