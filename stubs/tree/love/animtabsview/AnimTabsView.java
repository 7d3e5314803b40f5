// Stand-in for the AnimTabsView library: a row of tabs. The app only declares a field of this type.
package tree.love.animtabsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimTabsView extends LinearLayout {

    public AnimTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
