// Stand-in for the support library's RecyclerView (not served by the registry): the called
// members only, on the framework's ListView, which makes the adapter's rows, rebinds them when
// the data change and scrolls them.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView
{
  public RecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setAdapter(Adapter adapter)
  {
    super.setAdapter(adapter);
  }

  @Override
  public Adapter getAdapter()
  {
    return (Adapter) super.getAdapter();
  }

  /**
   * Ignored here; the support library uses the flag to skip resizing the list when only its items
   * change.
   */
  public void setHasFixedSize(boolean hasFixedSize)
  {
  }

  public void setLayoutManager(LayoutManager layoutManager)
  {
    layoutManager.recyclerView = this;
  }

  public abstract static class ViewHolder
  {
    public final View itemView;

    public ViewHolder(View itemView)
    {
      this.itemView = itemView;
    }
  }

  public abstract static class LayoutManager
  {
    RecyclerView recyclerView;
  }

  public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter
  {
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    @Override
    public int getCount()
    {
      return getItemCount();
    }

    @Override
    public long getItemId(int position)
    {
      // Uses the position as id, whereas the support library's adapter returns NO_ID by default.
      return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent)
    {
      VH holder = (convertView != null) ? (VH) convertView.getTag() : onCreateViewHolder(parent, getItemViewType(position));
      holder.itemView.setTag(holder);
      onBindViewHolder(holder, position);
      return holder.itemView;
    }
  }
}
