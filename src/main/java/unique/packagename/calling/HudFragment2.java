package unique.packagename.calling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.webrtc.StatsReport;

import java.util.Locale;

/**
 * The call's statistics overlay: the CPU use and the number of media statistics reports last
 * received. It keeps the figures while it has no view, and shows them once it has one.
 */
public class HudFragment2 extends Fragment {

    private CpuMonitor mCpuMonitor;
    private TextView mText;
    private String mStatus = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mText = new TextView(inflater.getContext());
        mText.setText(mStatus);
        return mText;
    }

    public void setCpuMonitor(CpuMonitor cpuMonitor) {
        mCpuMonitor = cpuMonitor;
    }

    public void updateEncoderStatistics(StatsReport[] reports) {
        mStatus = String.format(Locale.US, "CPU %d%%, %d reports",
                mCpuMonitor != null ? mCpuMonitor.getCpuUsage() : 0, reports.length);
        if (mText != null) {
            mText.setText(mStatus);
        }
    }
}
