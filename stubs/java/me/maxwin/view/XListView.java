// Stand-in for the XListView pull-to-refresh list, which is not served: a plain ListView with the
// listener interface its users implement.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class XListView extends ListView {

    /**
     * Nothing here calls these, whereas the real list calls them on pull or scroll.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
