/*
 * Fills a keypad grid with one touchable icon for each StatusInfo, picking the image from the
 * entry's code. Each bind clears the image, resets the icon to fill its cell and applies the image
 * for the code. It then posts a check that shrinks the icon once the container has a measured
 * width. Touching a key reports its StatusInfo to the KeypadFragment on finger down and plays a
 * press animation through AnimationHelper.
 */
package com.cylevel.desktop_android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.fragments.KeypadFragment;
import com.cylevel.desktop_android.model.StatusInfo;
import com.cylevel.desktop_android.utils.AnimationHelper;
import com.cylevel.desktop_android.utils.ScreenUtils;

import java.util.ArrayList;

public class IconListAdapter extends RecyclerView.Adapter<IconListAdapter.IconHolder> {

    /**
     * Gets onKeyPressed for every key touched; this is the KeypadFragment itself, not an
     * interface.
     */
    private KeypadFragment listener;
    /**
     * Used for drawable resources and for the large-screen check during each bind.
     */
    private Activity activity;
    private ArrayList<StatusInfo> modules;

    public IconListAdapter(Activity activity, KeypadFragment listener, ArrayList<StatusInfo> modules) {
        new Handler();
        this.activity = activity;
        this.listener = listener;
        this.modules = modules;
    }

    @Override
    public void onBindViewHolder(IconHolder holder, int position) {
        bindIcon(holder);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindIcon(IconHolder holder) {
        // The position comes from the holder's current adapter position, not from the bind
        // argument.
        int position = holder.getAdapterPosition();
        StatusInfo module = modules.get(position);
        // A null entry returns early, so the holder keeps the image, size and touch listener from
        // its previous bind.
        if (module == null) return;

        FrameLayout container = holder.container;
        ImageView icon = holder.icon;

        // On large screens the icon's padding is set to zero so the image uses the whole cell; on
        // other screens the padding from the layout stays.
        if (ScreenUtils.isLargeScreen(activity))
            icon.setPadding(0, 0, 0, 0);

        // Codes 0 to 8 show keypad_1 to keypad_9, and code 9 shows keypad_0. Any other code shows
        // no image here, not the one a rebound holder showed for another row.
        icon.setImageDrawable(null);
        switch (module.getCode()) {
            case 0:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_1));
            break;
            case 1:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_2));
            break;
            case 2:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_3));
            break;
            case 3:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_4));
            break;
            case 4:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_5));
            break;
            case 5:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_6));
            break;
            case 6:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_7));
            break;
            case 7:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_8));
            break;
            case 8:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_9));
            break;
            case 9:
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_0));
            break;
            default:
            break;
        }
        // A rebound holder keeps the size an earlier bind gave its icon, so the icon fills its
        // cell again before any resizing below.
        icon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        icon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        icon.requestLayout();
        // Code -1 is the non-digit key. When pending it shows the pending image at a fixed 140×140
        // px. Otherwise it shows the trash image only if valid. If neither holds, it shows no
        // image.
        if (module.getCode() == -1) {
            if (module.isPending()) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_pending));
                icon.getLayoutParams().width = 140;
                icon.getLayoutParams().height = 140;
                icon.requestLayout();
            } else if (module.isValid()) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.keypad_trash));
            }
        }

        // Posting defers the check until after the pending layout pass, when getWidth and
        // getHeight return measured sizes rather than 0 for a freshly inflated row.
        container.post(new Runnable() {
            @Override
            public void run() {

                // Below 190 px wide, each side is cut by a third using integer division. For
                // example, a 140 px icon becomes 140 - 46 = 94 px.
                if (container.getWidth() < 190) {
                    // The cast requires the icon's parent to be a FrameLayout; any other parent
                    // makes it throw ClassCastException.
                    FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
                    iconParams.width = icon.getWidth() - (icon.getWidth() / 3);
                    iconParams.height = icon.getHeight() - (icon.getHeight() / 3);
                    icon.setLayoutParams(iconParams);
                }
            }
        });

        // A touch listener is used instead of a click listener so the key fires as soon as the
        // finger goes down, without waiting for release.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onKeyPressed(module);
                    // The press animation runs on the whole container, not just the icon, and has
                    // no completion callback.
                    AnimationHelper.getInstance().animatePress(container, true, null);
                }
                // Returning false leaves the event unconsumed, so the container's own touch
                // handling still runs after this.
                return false;
            }
        });
    }

    @Override
    public IconListAdapter.IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_icon, parent, false);

        return new IconListAdapter.IconHolder(view);
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (modules != null) ? modules.size() : 0;
    }

    /**
     * Holds the container and icon found once in each inflated adapter_icon row. bindIcon reuses
     * them on every rebind.
     */
    public class IconHolder extends RecyclerView.ViewHolder {

        private FrameLayout container;
        private ImageView icon;

        public IconHolder(View view) {
            super(view);

            container = view.findViewById(R.id.fl_container);
            icon = view.findViewById(R.id.ai_icon);
        }
    }

}
