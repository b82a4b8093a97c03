/*
 * Gives each RecyclerView item half the spacing on every side and the full spacing on any side
 * that touches the list's outer border, so inner gaps and borders come out equal. getItemOffsets
 * reads the orientation and span count once, looks up the item's span size and index, and hands
 * them to applyOffsets, which asks four edge tests. Edges across the scroll axis come from the
 * span index. Edges along it come from summing span sizes from the list's start or end, with the
 * roles swapped for horizontal layouts.
 */
package com.renrilin.advantage.launcher.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
  /**
   * -1 means not read yet: getItemOffsets reads it once and reuses it afterwards. An unknown
   * layout manager yields -1, which makes getItemOffsets stop before setting any offsets.
   */
  private int spanCount = -1;

  private int spacing;
  /**
   * Two neighbouring items each add halfSpacing, making one full spacing between them. With an odd
   * spacing such as 15 px, the integer halving gives 7, so inner gaps are 14.
   */
  private int halfSpacing;
  private int orientation = -1;

  public SpacingItemDecoration(Context context, int spacingResId) {
    this.spacing = context.getResources().getDimensionPixelSize(spacingResId);
    this.halfSpacing = spacing / 2;
  }

  @Override
  public void getItemOffsets(final Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, recyclerView, state);
      if(this.orientation == -1) this.orientation = getOrientation(recyclerView);
      if(this.spanCount == -1) this.spanCount = getSpanCount(recyclerView);
    final int itemCount = recyclerView.getLayoutManager().getItemCount();
    final int itemPosition = recyclerView.getChildAdapterPosition(view);
    final int spanSize = getSpanSize(recyclerView, itemPosition);
      final int spanIndex = getSpanIndex(recyclerView, itemPosition);
      // Checked after the span lookups because, for an unknown layout manager, they return -1
      // without dividing. The offsets then stay at the zeros set by the base call.
      if(spanCount < 1) return;
    applyOffsets(outRect, recyclerView, itemCount, itemPosition, spanSize, spanIndex);
  }

  /**
   * Starts every side at halfSpacing, then widens each side on an outer edge to the full spacing.
   * Example: a vertical grid of 3 spans, 10 items of size 1 and spacing 16. Item 0 gets top 16,
   * left 16, right 8 and bottom 8. Item 9 gets top 8, left 16, right 8 and bottom 16.
   */
  protected void applyOffsets(Rect outRect, RecyclerView recyclerView, int itemCount, int itemPosition, int spanSize, int spanIndex)
  {
    outRect.top = halfSpacing;
    outRect.bottom = halfSpacing;
    outRect.left = halfSpacing;
    outRect.right = halfSpacing;
    if(isTopEdge(recyclerView, itemCount, itemPosition, spanSize, spanIndex)) outRect.top = spacing;
    if(isLeftEdge(recyclerView, itemCount, itemPosition, spanSize, spanIndex)) outRect.left = spacing;
    if(isRightEdge(recyclerView, itemCount, itemPosition, spanSize, spanIndex)) outRect.right = spacing;
    if(isBottomEdge(recyclerView, itemCount, itemPosition, spanSize, spanIndex)) outRect.bottom = spacing;
  }

  protected int getSpanCount(RecyclerView recyclerView)
  {
    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    // GridLayoutManager is tested before LinearLayoutManager because it is a subclass of it and
    // would otherwise be reported as one span.
    if(layoutManager instanceof GridLayoutManager) return ((GridLayoutManager) layoutManager).getSpanCount();
    if(layoutManager instanceof StaggeredGridLayoutManager) return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
    if(layoutManager instanceof LinearLayoutManager) return 1;
    return -1;
  }

  protected int getSpanSize(RecyclerView recyclerView, int itemPosition)
  {
    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if(layoutManager instanceof GridLayoutManager) {
      return ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(itemPosition);
    }
    if(layoutManager instanceof StaggeredGridLayoutManager) return 1;
    if(layoutManager instanceof LinearLayoutManager) return 1;
    return -1;
  }

  protected int getSpanIndex(RecyclerView recyclerView, int itemPosition)
  {
    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if(layoutManager instanceof GridLayoutManager) {
      return ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanIndex(itemPosition, spanCount);
    }
    if(layoutManager instanceof StaggeredGridLayoutManager) {
      return itemPosition % spanCount;
    }
    if(layoutManager instanceof LinearLayoutManager) return 0;
    return -1;
  }

  protected int getOrientation(RecyclerView recyclerView)
  {
    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if(layoutManager instanceof LinearLayoutManager) {
      return ((LinearLayoutManager) layoutManager).getOrientation();
    }
    else
    if(layoutManager instanceof GridLayoutManager) {
      return ((GridLayoutManager) layoutManager).getOrientation();
    }
    else
    if(layoutManager instanceof StaggeredGridLayoutManager) {
      return ((StaggeredGridLayoutManager) layoutManager).getOrientation();
    }
    return OrientationHelper.VERTICAL;
  }

  protected boolean isLeftEdge(RecyclerView parent, int itemCount, int itemPosition, int spanSize, int spanIndex)
  {
    if(this.orientation == OrientationHelper.VERTICAL) return spanIndex == 0;
    return itemPosition == 0 || fitsWithinSpan(itemPosition < spanCount, parent, itemPosition);
  }

  protected boolean isRightEdge(RecyclerView parent, int itemCount, int itemPosition, int spanSize, int spanIndex)
  {
    if(this.orientation == OrientationHelper.VERTICAL) return (spanIndex + spanSize) == spanCount;
    return fitsWithinSpanFrom(itemPosition >= itemCount - spanCount, parent, itemCount, itemPosition, spanIndex);
  }

  protected boolean isTopEdge(RecyclerView parent, int itemCount, int itemPosition, int spanSize, int spanIndex)
  {
    if(this.orientation == OrientationHelper.VERTICAL) return itemPosition == 0 || fitsWithinSpan(itemPosition < spanCount, parent, itemPosition);
    return spanIndex == 0;
  }

  protected boolean isBottomEdge(RecyclerView parent, int itemCount, int itemPosition, int spanSize, int spanIndex)
  {
    if(orientation == OrientationHelper.VERTICAL) return fitsWithinSpanFrom(itemPosition >= itemCount - spanCount, parent, itemCount, itemPosition, spanIndex);
    return (spanIndex + spanSize) == spanCount;
  }

  /**
   * True only when condition holds and the span sizes of this item and every earlier one add up to
   * at most spanCount, meaning the item still sits in the first row. Example with 3 spans and
   * sizes 2, 2: item 1 passes the position test but totals 4, so it has wrapped and is not on the
   * leading edge.
   */
  protected boolean fitsWithinSpan(final boolean condition, final RecyclerView parent, final int itemPosition)
  {
    int total = 0;
    if(condition) {
      for(int i = itemPosition; i >= 0; i--) {
        total += getSpanSize(parent, i);
      }
    }
    return condition && (total <= spanCount);
  }

  /**
   * True only when condition holds and the span sizes from this item up to itemEnd fit into the
   * spans from spanIndex onward, so nothing after it wraps to a new row. Example with 10 items of
   * size 1 and 3 spans: item 8 at index 2 totals 2 against 1 free span and fails, while item 9 at
   * index 0 totals 1 against 3 and passes.
   */
  protected  boolean fitsWithinSpanFrom(final boolean condition, final RecyclerView parent, final int itemEnd, final int itemPosition, final int spanIndex)
  {
    int total = 0;

    if(condition) {
      for(int i = itemPosition; i < itemEnd; i++) {
        total += getSpanSize(parent, i);
      }
    }

    return (condition && total <= (spanCount - spanIndex));
  }

}
