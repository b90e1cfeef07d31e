package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header area inside a screen's toolbar.
 */
public class ActionBarView extends LinearLayout {

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
