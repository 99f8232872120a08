/*
 * RecyclerView adapter that pages a flat list of menu items three per page. It fills the three
 * FloatMenuItem slots of each inflated page and hides any slot past the end of the list. Clicking
 * a slot passes that item's ID to the click listener. After each page lays out, its slot heights
 * are summed and sent to the height listener whenever a page is taller than any seen before,
 * letting the host size the pager to the tallest page.
 */
package com.example.floatingball;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.floatingball.FloatMenuItem;
import com.belvonor.cloudphone.floatingball.LocalFloatButtonView;
import com.belvonor.cloudphone.floatingball.R;

import java.util.List;

public class FloatButtonMenuAdapter extends RecyclerView.Adapter<FloatButtonMenuAdapter.ViewPagerViewHolder> {
  private final static String TAG = "FloatButtonMenuAdapter";

  private List<FloatMenuItemData> data;
  private LocalFloatButtonView.OnFloatViewClickListener listener;
  /**
   * Largest summed slot height reported so far. It is never reset, so a later setData with shorter
   * items reports nothing new.
   */
  private int maxHeight = 0;

  private OnHeightChangeListener onHeightChangeListener;

  /**
   * Replaces the list reference and rebinds every page.
   */
  public void setData(List<FloatMenuItemData> data) {
    this.data = data;
    notifyDataSetChanged();
  }
  private Context context;


  public FloatButtonMenuAdapter(Context context) {
    Log.i(TAG, "onCreate");
    this.context = context;
  }

  @Override
  public ViewPagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    Log.i(TAG, "onCreateViewHolder");
    return new ViewPagerViewHolder(LayoutInflater.from(context).inflate(R.layout.float_button_pager_item, parent, false));
  }

  /**
   * Page position maps to items position*3 through position*3+2. With 7 items, page 2 shows item 6
   * in the first slot and hides the other two. If data is null, the slots keep whatever they were
   * bound to before.
   */
  @Override
  public void onBindViewHolder(@NonNull ViewPagerViewHolder holder, int position) {
    Log.i(TAG, "onBindViewHolder");

    if (data != null) {
      if (data.size() > position* 3) {
        holder.floatMenuItem1.setVisibility(View.VISIBLE);
        holder.floatMenuItem1.setItemSrc(data.get(position* 3).getMenuItemImage());
        holder.floatMenuItem1.setItemText(data.get(position * 3).getMenuItemText());
        holder.floatMenuItem1.setOnClickListener(view -> {
          // The listener is read at click time, so a listener set after binding still receives
          // clicks.
          if (listener != null) {
            listener.onclick(data.get(position * 3).getId());
          }
        });
      } else {
        holder.floatMenuItem1.setVisibility(View.GONE);
      }

      if (data.size() > position * 3 + 1) {
        holder.floatMenuItem2.setVisibility(View.VISIBLE);
        holder.floatMenuItem2.setItemSrc(data.get(position * 3 + 1).getMenuItemImage());
        holder.floatMenuItem2.setItemText(data.get(position * 3 + 1).getMenuItemText());
        holder.floatMenuItem2.setOnClickListener(view -> {
          if (listener != null) {
            listener.onclick(data.get(position * 3 + 1).getId());
          }
        });
      } else {
        holder.floatMenuItem2.setVisibility(View.GONE);
      }

      if (data.size() > position * 3 + 2) {
        holder.floatMenuItem3.setVisibility(View.VISIBLE);
        holder.floatMenuItem3.setItemSrc(data.get(position * 3 + 2).getMenuItemImage());
        holder.floatMenuItem3.setItemText(data.get(position * 3 + 2).getMenuItemText());
        holder.floatMenuItem3.setOnClickListener(view -> {
          if (listener != null) {
            listener.onclick(data.get(position * 3 + 2).getId());
          }
        });
      } else {
        holder.floatMenuItem3.setVisibility(View.GONE);
      }
    }
    // Measured heights are known only after layout, so the sum is taken in a one-shot global
    // layout callback that removes itself on its first call.
    holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (onHeightChangeListener != null) {
          int size = holder.floatMenuItem1.getMeasuredHeight() + holder.floatMenuItem2.getMeasuredHeight() + holder.floatMenuItem3.getMeasuredHeight();
          if (size > maxHeight) {
            maxHeight = size;
            onHeightChangeListener.onHeightChange(size);
          }
        }
      }
    });
  }

  public void setOnHeightChangeListener(OnHeightChangeListener onHeightChangeListener) {
    this.onHeightChangeListener = onHeightChangeListener;
  }

  @Override
  public int getItemCount() {
    if (data == null) {
      return 0;
    }
    // Ceiling of size / 3: 6 items give 2 pages, 7 give 3, and an empty list gives 0.
    return data.size() % 3 == 0 ? data.size() / 3 : data.size() / 3 + 1;
  }

  public void setOnFloatMenuClickListener(LocalFloatButtonView.OnFloatViewClickListener listener) {
    Log.i(TAG, "setListener");
    this.listener = listener;
    notifyDataSetChanged();
  }

  /**
   * Holds the three slot views of one page, looked up once when the page is inflated.
   */
  static class ViewPagerViewHolder extends RecyclerView.ViewHolder {
    FloatMenuItem floatMenuItem1;
    FloatMenuItem floatMenuItem2;
    FloatMenuItem floatMenuItem3;

    public ViewPagerViewHolder(@NonNull View itemView) {
      super(itemView);
      floatMenuItem1 = itemView.findViewById(R.id.float_button_mean_first);
      floatMenuItem2 = itemView.findViewById(R.id.float_button_mean_second);
      floatMenuItem3 = itemView.findViewById(R.id.float_button_mean_third);
    }
  }

  public interface OnHeightChangeListener {
    void onHeightChange(int maxHeight);
  }
}
