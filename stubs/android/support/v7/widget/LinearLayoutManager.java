// Stand-in for the support library's LinearLayoutManager (not served by the registry): the
// called members only, on the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
  public LinearLayoutManager(Context context)
  {
  }

  public void scrollToPosition(int position)
  {
    // Dropped when unattached; the library applies it later.
    if (recyclerView != null) {
      recyclerView.setSelection(position);
    }
  }

  public int findFirstCompletelyVisibleItemPosition()
  {
    if (recyclerView != null) {
      for (int i = 0; i < recyclerView.getChildCount(); i++) {
        View child = recyclerView.getChildAt(i);
        if ((child.getTop() >= 0) && (child.getBottom() <= recyclerView.getHeight())) {
          return recyclerView.getFirstVisiblePosition() + i;
        }
      }
    }
    return -1;
  }
}
