/*
 * Drives a RecyclerView list of stories. Each row shows its 1-based number, the theme's
 * placeholder image and a thumbnail, and the row at currentPosition gets an outline. Thumbnails
 * are fetched after layout through the active bundle, sized to the image view, and kept in a
 * 20-entry LRU cache keyed by URL under the adapter's lock. Clicking a row calls onItemSelected
 * and then moves the highlight to that row. setItems and both setCurrentPosition overloads redraw
 * every row through notifyDataSetChanged.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class NavigatorAdapter extends RecyclerView.Adapter<NavigatorAdapter.ViewHolder> {

    /**
     * Called with the clicked story and its position. When it is null, rows are given no click
     * listener.
     */
    final IRunnableWith2<Story, Integer> onItemSelected;
    /**
     * Replaced wholesale by setItems, which stores the caller's list itself rather than a copy.
     */
    List<Story> items = new ArrayList<>();
    /**
     * Holds at most 20 drawables, evicting the least recently used. The keys are thumbnail URLs.
     */
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(20);

    private Drawable getCachedDrawable(String thumbnailUrl) {
        // Gets and puts both lock the adapter, so cache reads and writes from the loader callback
        // never overlap.
        synchronized (this) {
            return cachedDrawables.get(thumbnailUrl);
        }
    }

    private void putCachedDrawable(String thumbnailUrl, Drawable drawable) {
        synchronized (this) {
            cachedDrawables.put(thumbnailUrl, drawable);
        }
    }
    /**
     * Index of the highlighted row. It is not range-checked, so a value outside the list just
     * highlights no row.
     */
    int currentPosition = 0;

    public int getCurrentPosition() {
        return currentPosition;
    }
    public NavigatorAdapter(IRunnableWith2<Story, Integer> onItemSelected) {
        this.onItemSelected = onItemSelected;
    }


    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        // Rebinds every row, since both the old and the new highlighted rows must change.
        notifyDataSetChanged();
    }

    public void setCurrentPosition(Story story) {

        // Matches by absolute URL and takes the first equal entry. With a null story or no match,
        // the position and rows stay as they were.
        if(story != null) {
            String url = story.getAbsoluteUrl();
            for(int i = 0; i < items.size(); i++) {
                if(url.equals(items.get(i).getAbsoluteUrl())) {
                    currentPosition = i;
                    notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    public void setItems(List<Story> list, int currentPosition) {
        // The position is set before the notify so the rebuilt rows draw the right highlight.
        items = list;
        this.currentPosition = currentPosition;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read once per holder from the app theme. It both styles the title view and transforms
         * the number text.
         */
        final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();
        final ImageView image, placeHolderImage;
        final TextView title;
        final FrameLayout selectedHighlight;

        public ViewHolder(ViewGroup parent) {
            // Inflates against the parent for layout parameters but does not attach, because
            // RecyclerView adds the view itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_navigator_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);
            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }


        public void onBind(final Story item, final int position) {

            // Compares the bound position with currentPosition, so after a rebind the outline
            // follows setCurrentPosition.
            boolean isCurrent = position == currentPosition;

            Drawable drawable = null;

            if(isCurrent) {

                // Draws an unfilled rectangle with a 3 dp stroke in the theme's selected tint.
                // Non-current rows get null, which removes an outline left on a recycled view.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setStroke(Display.dpToPixels(3), App.getTheme().getNavigator_selected_tint_colour());

                drawable = shape;
            }

            // Numbers are 1-based: position 0 shows 1, after the font style's transform.
            title.setText(titleFontStyle.transform(Integer.toString(position+1)));
            selectedHighlight.setBackground(drawable);
            placeHolderImage.setImageDrawable(App.getTheme().getNavigator_placeholder_image());

            final String thumbnailUrl = item.getThumbnailUrl();
            final Drawable cachedDrawable = getCachedDrawable(thumbnailUrl);
            // The tag marks which thumbnail this view currently shows or is waiting for
            image.setTag(thumbnailUrl);
            if(cachedDrawable == null) {
                // Clears a recycled row's previous thumbnail until this one arrives
                image.setImageDrawable(null);

                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    // Posted so the request runs after layout, when getWidth and getHeight return
                    // the view's real size rather than 0.
                    image.post(() -> {
                        BoltBundle.activeBundle.getBitmapDrawable(thumbnailUrl, new Size(image.getWidth(), image.getHeight()), result -> {
                            // If the row was rebound meanwhile, its tag holds another URL and the
                            // late result is dropped without caching. A null result is ignored
                            // too.
                            if(thumbnailUrl.equals(image.getTag()) && result != null) {
                                image.setImageDrawable(result);
                                putCachedDrawable(thumbnailUrl, result);
                            }
                        });
                    });
                }
            } else {
                image.setImageDrawable(cachedDrawable);
            }

            if(onItemSelected != null) {
                itemView.setOnClickListener(v -> {
                    // The callback runs first, then the highlight moves to the position this row
                    // was bound with.
                    onItemSelected.run(item, position);
                    setCurrentPosition(position);
                });
            }
        }
    }

}
